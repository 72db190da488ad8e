/*
 * Callbacks an app receives for token changes, received and opened push messages, and changes to
 * the notifications-enabled setting.
 */
package jp.co.zenvanex.sdk;

import java.util.Date;

import org.json.JSONObject;

public interface PushListener {
	void onTokenChanged(String token);
	void onMessageReceived(String id, String label, Date scheduledAt, String message);
	void onMessageOpened(String id, String message, JSONObject extra);
	void onNotificationStateChanged(boolean state);
}
