package jp.co.zenvanex.sdk;

import java.util.Date;

import org.json.JSONObject;

/**
 * SDK 内部の PushListener をアプリの ICyPushNotificationsCallback へ中継する。
 */
class CallbackWrapper implements PushListener {
	private final ICyPushNotificationsCallback callback;

	public CallbackWrapper(ICyPushNotificationsCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onTokenChanged(String token) {
		callback.onSaveAccount(token);
	}

	@Override
	public void onMessageReceived(String id, String title, Date receivedAt, String body) {
		callback.onLaunchFromLocalNotification(id, title, receivedAt, body);
	}

	@Override
	public void onMessageOpened(String id, String title, JSONObject envelop) {
		callback.onLaunchFromPushNotification(id, title, envelop);
	}

	@Override
	public void onNotificationStateChanged(boolean state) {
		callback.onSetNotificationsEnabled(state);
	}
}
