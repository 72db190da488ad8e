/*
 * Callback for named events with JSON parameters and for per-notification flag changes.
 */
package jp.co.zenvanex.sdk;

import org.json.JSONObject;

public interface PushEventListener {
	void onEvent(String eventName, JSONObject parameters);
	void onEventFlag(String notificationsId, boolean enabled);
}
