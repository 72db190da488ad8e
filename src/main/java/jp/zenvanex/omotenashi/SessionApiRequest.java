/*
 * Sends device and app details to the /Session endpoint as a form-encoded POST. sendSession
 * returns early when the API mode is off; otherwise it builds a request and hands it to
 * doSendWaitConversion. The constructor gathers the values into mRequestParams. buildRequest adds
 * them after the basic parameters and puts the result in the POST body as UTF-8.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * セッション系情報を送信します。
 */
class SessionApiRequest extends AbstractApiRequest {
	
	/** エンドポイント */
	private static final String ENDPOINT = "/Session";
	
	/** リクエストパラメータ */
	private final Map<String, String> mRequestParams;
	
	/** 送信処理 (リトライあり) */
	public static void sendSession () {
		if (!ApiRequestMode.isEnabled()) {
			// API 通信モードが停止されている場合は通信を中止
			OmoteLog.i ("API 通信モードが停止されているため、起動計測を行いません。");
			return;
		}
	
		SessionApiRequest request = new SessionApiRequest();
		request.doSendWaitConversion();
	}
	
	/**
	 * SessionApiRequest を構築します
	 */
	public SessionApiRequest() {
		Context context = Component.getInstance().getContext();
		
		// リクエストパラメータ生成
		mRequestParams = new ConcurrentHashMap<String, String>();
		mRequestParams.put("DEVICE_MODEL", Build.DEVICE);
		mRequestParams.put("CARRIER", Build.BRAND);
		mRequestParams.put("OS", "Android");
		mRequestParams.put("OS_VERSION", Build.VERSION.RELEASE);
		String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		// A null Android ID becomes an empty string, because ConcurrentHashMap rejects null
		// values.
		mRequestParams.put("ANDROID_ID", androidId == null ? "" : androidId);
		mRequestParams.put("APP_VIEWER_ID", AppViewerIdPreference.safeGet());
	}

	/** リクエストを組み立てます */
	@Override
	public void buildRequest () {
		try {
			// URL にはクエリパラメータを付けない。
			request = new HttpPost(CommonQueryStringBuilder.buildFullURI(ENDPOINT, null));
			
			// 基本パラメータをセット
			List<NameValuePair> postparams = buildBasicParams();
			
			Iterator<String> itr = mRequestParams.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = mRequestParams.get(key);
				
				postparams.add(new BasicNameValuePair(key, value));
			}

			// application/x-www-form-urlencoded の形で、UTF-8 でエンコードして送信します。
			((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(postparams, "UTF-8"));

		} catch (Exception e) {
			// Failures are only logged; no exception reaches the caller.
			OmoteLog.e(e.getMessage());
			return;
		}
		
	}
}
