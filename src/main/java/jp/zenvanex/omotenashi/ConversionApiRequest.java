/*
 * Sends the one-time install measurement to the "/Install" endpoint and stores the install ID the
 * server returns. sendConversion first checks ApiRequestMode and records the app viewer ID. It
 * then sends only while the install ID manager's status flag is unset. The constructor gathers
 * device fields into mParameters, buildRequest turns them into a form-encoded POST, and
 * onRequestSuccess saves the returned ID and then sets the status flag.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class ConversionApiRequest extends AbstractApiRequest {

    private final InstallIdManger mInstallIdManger;
	private final Map<String, String> mParameters;
	private final String mAppViewerId;

	private static final String ENDPOINT = "/Install";

	/**
	 * ANDROID_ID and appViewerId fall back to "" because ConcurrentHashMap throws on null values.
	 * Note that DEVICE_MODEL is filled from Build.DEVICE and CARRIER from Build.BRAND.
	 */
	private ConversionApiRequest(String appViewerId) {
        Context context = Component.getInstance().getContext();
        mInstallIdManger = new SharedPreferencesInstallIdManager();
		mParameters = new ConcurrentHashMap<>();
		// デバイスモデル, キャリア, オペレーティングシステム, オペレーティングシステムバージョン,
		// ANDROID_ID
		mParameters.put("DEVICE_MODEL", android.os.Build.DEVICE);
		mParameters.put("CARRIER", android.os.Build.BRAND);
		mParameters.put("OS", "Android");
		mParameters.put("OS_VERSION", android.os.Build.VERSION.RELEASE);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		mParameters.put("ANDROID_ID", androidId == null ? "" : androidId);
		mAppViewerId = appViewerId == null ? "" : appViewerId;
		mParameters.put("APP_VIEWER_ID", mAppViewerId);
	}

	/**
	 * インストール計測APIにリクエストを送信します.
	 */
	public static void sendConversion(String appViewerId) {
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        // The ID is stored even when no request is sent, because the status check comes after it.
        AppViewerIdPreference.set(appViewerId);
		InstallIdManger idManager = new SharedPreferencesInstallIdManager();
		if (!idManager.getStatus()) {
            ConversionApiRequest apiRequest = new ConversionApiRequest(appViewerId);
            apiRequest.doSend();
		}

        // The SDK version is logged on every enabled call, whether or not a request went out.
        Config config = ConfigManager.getDefaultConfig();
        OmoteLog.i("Omotenashi SDK version: %s", config.get("OMOTENASHI_SDK_VERSION"));
	}

	@Override
	public void buildRequest() {
		// リクエストを作成
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("APP_VIEWER_ID", this.mAppViewerId));
			// APP_VIEWER_ID goes into the query string as well as the form body, since mParameters
			// also holds it.
			request = new HttpPost(CommonQueryStringBuilder.buildFullURI(ENDPOINT, pairs));

			List<NameValuePair> paramPairs = buildBasicParams();

			Iterator<String> iterator = mParameters.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String param = mParameters.get(key);
				paramPairs.add(new BasicNameValuePair(key, param));
			}

			((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(paramPairs, "UTF-8"));

			// Clearing the map means a second buildRequest on the same instance would send only
			// the basic params. Any exception above is only logged, and the clear is skipped.
			mParameters.clear();
		} catch (Exception ex) {
			OmoteLog.e(ex.getMessage());
		}
	}

	@Override
	public void onRequestSuccess(String responseBody) {
		OmoteLog.i(responseBody);
		try {
			JSONObject obj = new JSONObject(responseBody);
            // write comes before writeStatus, so the flag is set only once an ID is stored. If
            // "INSTALL_ID" is missing, getString throws, neither value is written, and the next
            // sendConversion sends again.
            mInstallIdManger.write(obj.getString("INSTALL_ID"));
			mInstallIdManger.writeStatus();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
    protected boolean isRetryEnabled() {
        return false;
    }
}
