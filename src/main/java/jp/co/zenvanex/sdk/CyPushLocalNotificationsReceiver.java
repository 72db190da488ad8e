/*
 * Receives fired local-notification alarms. For actions that resolve to Local, it first
 * initializes CyPushManager if needed, because the next call reads the manager's context. It then
 * clears the label from the pending tags and cancels any leftover PendingIntent. Finally it
 * forwards the envelope to CyPushNotificationsService under the same action.
 */
package jp.co.zenvanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CyPushLocalNotificationsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts with any other action are ignored.
		if(NotificationTypeResolver.resolve(action) == NotificationTypeResolver.NotificationType.Local){
			if(!CyPushManager.initialized.get())
			{
				CyPushManager.getInstance().initialize(context.getApplicationContext());
			}
			CyPushAPI.clearLocalNotificationAction(intent.getAction());
			Context appContext = context.getApplicationContext(); 
			Intent msgIntent = new Intent(appContext, CyPushNotificationsService.class);
			msgIntent.setAction(intent.getAction());
			msgIntent.putExtra("envelop",intent.getStringExtra("envelop"));
			appContext.startService(msgIntent);
		}
	}
}
