/*
 * Points the base notifications receiver at CyPushNotificationsService by returning that class's
 * name as the service class name.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;

public class CyPushNotificationsReceiver extends BaseNotificationsReceiver {

    @Override
    protected String getServiceClassName(Context context) {
        return CyPushNotificationsService.class.getName();
    }
}
