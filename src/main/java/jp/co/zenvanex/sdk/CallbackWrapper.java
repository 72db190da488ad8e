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
	public void onMessageReceived(String id, String title, Date receivedAt, String body) {
		if (callback != null)
			callback.onLaunchFromLocalNotification(id, title, receivedAt, body);
	}

	@Override
	public void onMessageOpened(String id, String title, JSONObject envelop) {
		if (callback != null)
			callback.onLaunchFromPushNotification(id, title, envelop);
	}

	@Override
	public void onNotificationStateChanged(boolean state) {
		if (callback != null)
			callback.onSetNotificationsEnabled(state);
	}
}
