/*
 * Posts form-encoded requests to the push server. The notifications flag goes to the api host's
 * /notifications path, and named events go to the whq host's /events path. Hosts, app id and
 * package id are kept in static fields that the setters fill, and both kinds of request carry
 * those ids plus the stored user id. The flag is written to PushPreferences only when post returns
 * true. Nothing is sent while CyPushAPI reports the connection disabled.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * プッシュサーバーへ通知許可とイベントを送信する既定の送信者。
 */
class DefaultRequestSender implements RequestSender {
	/**
	 * Static, so a value set through setHosts is shared by every instance and read at each post.
	 * It stays null until it is set.
	 */
	private static String apiHost;
	private static String whqHost;
	private static String appId;
	private static String packageId;

	/**
	 * 送信先ホストを設定する。
	 * @param api 通知許可の送信先
	 * @param whq イベントの送信先
	 * @param third 外部連携用 (このSDKの送信では使わない)
	 */
	public static void setHosts(String api, String whq, String third) {
		apiHost = api;
		whqHost = whq;
	}

	public static void setAppId(String id) {
		appId = id;
	}

	public static void setPackageId(String id) {
		packageId = id;
	}

	@Override
	public void onEventFlag(String notificationsId, boolean enabled) {
		List<NameValuePair> params = buildParams();
		params.add(new BasicNameValuePair("notifications_id", notificationsId));
		params.add(new BasicNameValuePair("notify", String.valueOf(enabled)));
		// post returns true only when sendRequest returned without an IOException, so a failed
		// send leaves the stored flag as it was.
		if (post(apiHost, "/notifications", params)) {
			new PushPreferences(getContext()).setNotificationsEnabled(enabled);
		}
	}

	@Override
	public void onEvent(String eventName, JSONObject parameters) {
		List<NameValuePair> params = buildParams();
		params.add(new BasicNameValuePair("tag", eventName));
		// String.valueOf gives the JSON text of the object, or the word null when parameters is
		// null.
		params.add(new BasicNameValuePair("record", String.valueOf(parameters)));
		// The result is ignored, so a failed event is neither retried nor reported beyond the log
		// line.
		post(whqHost, "/events", params);
	}

	private List<NameValuePair> buildParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", appId));
		params.add(new BasicNameValuePair("package_id", packageId));
		// A new PushPreferences is built from the application context for each request, so the
		// user id is read again every time.
		params.add(new BasicNameValuePair("user_id", new PushPreferences(getContext()).getUserId()));
		return params;
	}

	private boolean post(String host, String path, List<NameValuePair> params) {
		// Checked before the URL is built. A disabled connection sends nothing and returns false,
		// which also keeps onEventFlag from saving the flag.
		if (!CyPushAPI.isConnectionEnabled()) {
			Logger.warn("Push Notification: Connection is disabled.");
			return false;
		}
		UrlBuilder builder = new UrlBuilder();
		builder.setHost(host);
		builder.setPath(path);
		try {
			HttpPost request = new HttpPost(builder.build());
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			String response = new HttpRequestExecutor().sendRequest(CyPushManager.getInstance().getRequestTracker(), request);
			Logger.debug("%s%s: %s", host, path, response);
			return true;
		} catch (URISyntaxException e) {
			Logger.warn("Invalid push server URL: %s%s", host, path);
		} catch (IOException e) {
			Logger.warn("Push server request failed: %s%s (%s)", host, path, e.getMessage());
		}
		return false;
	}

	private static Context getContext() {
		return CyPushManager.getInstance().getApplicationContext();
	}
}
