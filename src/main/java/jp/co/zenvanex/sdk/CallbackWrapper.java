/*
 * Passes each PushListener event to the matching method of the app's callback, with the arguments
 * unchanged: a token change goes to onSaveAccount, a received message to
 * onLaunchFromLocalNotification, an opened message to onLaunchFromPushNotification, and a state
 * change to onSetNotificationsEnabled.
 */
package jp.co.zenvanex.sdk;

import java.util.Date;

import org.json.JSONObject;

/**
 * SDK 内部の PushListener をアプリの ICyPushNotificationsCallback へ中継する。
 * アプリがコールバックを渡していない場合は何もしない。
 */
class CallbackWrapper implements PushListener {
	private final ICyPushNotificationsCallback callback;

	public CallbackWrapper(ICyPushNotificationsCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onTokenChanged(String token) {
		if (callback != null)
			callback.onSaveAccount(token);
	}

	@Override
	public void onMessageReceived(String id, String label, Date scheduledAt, String message) {
		if (callback != null)
			callback.onLaunchFromLocalNotification(id, label, scheduledAt, message);
	}

	@Override
	public void onMessageOpened(String id, String message, JSONObject extra) {
		if (callback != null)
			callback.onLaunchFromPushNotification(id, message, extra);
	}

	@Override
	public void onNotificationStateChanged(boolean state) {
		if (callback != null)
			callback.onSetNotificationsEnabled(state);
	}
}
