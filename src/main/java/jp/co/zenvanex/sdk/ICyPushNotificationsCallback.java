/*
 * Contract for app-side events: launches from push or local notifications, changes to the enabled
 * flag, and an account id to save.
 */
package jp.co.zenvanex.sdk;

import java.util.Date;

import org.json.JSONObject;

public interface ICyPushNotificationsCallback {
    void onLaunchFromPushNotification(String id, String message, JSONObject extra);

    void onLaunchFromLocalNotification(String id, String label, Date date, String message);

    void onSetNotificationsEnabled(boolean enabled);

    void onSaveAccount(String accountId);
}
