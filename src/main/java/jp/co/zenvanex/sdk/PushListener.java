package jp.co.zenvanex.sdk;

import java.util.Date;

import org.json.JSONObject;

public interface PushListener {
	void onTokenChanged(String token);
	void onMessageReceived(String id, String title, Date receivedAt, String body);
	void onMessageOpened(String id, String title, JSONObject envelop);
	void onNotificationStateChanged(boolean state);
}
