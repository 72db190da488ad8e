/*
 * Posts an ad measurement carrying the ad ID and, on success, opens the URL the server returns.
 * sendMeasurementAd builds one request per call from the context, the ad ID and an optional
 * listener. buildRequest adds AD_ID to the basic form parameters. onRequestSuccess reads the
 * "redirect" field of the JSON response, launches a view intent for it and then notifies the
 * listener.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class MeasurementAdApiRequest extends AbstractApiRequest {

    private static final String ENDPOINT = "/MeasurementAd";

    private final Context mContext;
    private final int mAdId;
    private final MeasurementAdApiListener mListener;

    /**
     * コンストラクタ。
     */
    public MeasurementAdApiRequest(@NonNull Context context, int adId, @Nullable MeasurementAdApiListener listener) {
        mContext = context;
        mAdId = adId;
        mListener = listener;
    }

    /**
     * Ad 計測の API リクエストを送信する。
     *
     * @param context  リダイレクト先を開く Activity の起動に使う Context
     * @param adId     AdID
     * @param listener 成功時のコールバック
     */
    public static void sendMeasurementAd(@NonNull Context context, int adId, @Nullable MeasurementAdApiListener listener) {
        MeasurementAdApiRequest request = new MeasurementAdApiRequest(context, adId, listener);
        request.doSend();
    }

    /**
     * Tells AbstractApiRequest that this request is synchronous.
     */
    @Override
    protected boolean isSync() {
        return true;
    }

    @Override
    public void buildRequest() {
        request = new HttpPost(CommonQueryStringBuilder.buildFullURI(ENDPOINT, null));
        List<NameValuePair> params = buildBasicParams();
        // For example, adId 25 adds AD_ID=25 to the form body.
        params.add(new BasicNameValuePair("AD_ID", String.valueOf(mAdId)));
        try {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getString throws JSONException when the key is absent, so a response without
            // "redirect" opens nothing and skips the listener.
            String redirectUrl = jsonObject.getString("redirect");
            OmoteLog.i("リダイレクトURI：%s", redirectUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(redirectUrl));
            // This flag is required because mContext may be an application Context rather than an
            // Activity, and starting an activity from a non-Activity context needs NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // The listener is optional and runs only after startActivity has returned.
            if (mListener != null) {
                mListener.onRequestSuccess();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
