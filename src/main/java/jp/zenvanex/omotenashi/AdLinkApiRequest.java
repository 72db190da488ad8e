/*
 * Sends one POST to /AdLink with the basic parameters plus type, position and show id. It parses
 * the "ads" array of the JSON reply into AdInfo objects and starts an ImageDownloader for each ad
 * on a pooled background thread. The listener then receives the array through AsyncTask's
 * onPostExecute on the main thread. Instances are only created by showAd, which returns early
 * while ApiRequestMode is disabled. buildRequest fills the request field inherited from
 * AbstractApiRequest.
 */
package jp.zenvanex.omotenashi;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示する広告を問い合わせ、画像をキャッシュへダウンロードする。
 */
class AdLinkApiRequest extends AbstractApiRequest {

    private static final String ENDPOINT = "/AdLink";

    private final String mType;
    private final String mPosition;
    private final int mShowId;
    private final AdApiListener mListener;

    private AdLinkApiRequest(String type, String position, int showId, AdApiListener listener) {
        mType = type;
        mPosition = position;
        mShowId = showId;
        mListener = listener;
    }

    /**
     * 広告を問い合わせる。
     *
     * @param type     広告の種類
     * @param position 広告の表示位置
     * @param showId   表示ID
     * @param listener 画像のダウンロード後に呼ばれる
     */
    public static void showAd(String type, String position, int showId, AdApiListener listener) {
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、広告を取得しません。");
            return;
        }
        new AdLinkApiRequest(type, position, showId, listener).doSend();
    }

    @Override
    public void buildRequest() {
        request = new HttpPost(CommonQueryStringBuilder.buildFullURI(ENDPOINT, null));
        List<NameValuePair> params = buildBasicParams();
        params.add(new BasicNameValuePair("TYPE", mType));
        params.add(new BasicNameValuePair("POSITION", mPosition));
        params.add(new BasicNameValuePair("SHOW_ID", String.valueOf(mShowId)));
        // The cast holds because request was set to an HttpPost just above. If encoding fails, the
        // stack trace is printed and the request is left without a form body.
        try {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(String response) {
        final AdInfo[] info;
        try {
            JSONArray ads = new JSONObject(response).getJSONArray("ads");
            // The array is sized from the reply. An empty "ads" list gives a zero-length array,
            // which still reaches the listener, with no downloads started.
            info = new AdInfo[ads.length()];
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                info[i] = new AdInfo(ad.getInt("id"), ad.getString("url"));
            }
        } catch (JSONException e) {
            // A missing "ads" key, a non-object entry, or a missing id or url aborts the whole
            // parse. In that case the listener gets null instead of a partial array.
            OmoteLog.e("広告情報を解析できません: %s", e.getMessage());
            if (mListener != null) {
                mListener.onRequestSuccess(null);
            }
            return;
        }

        // Downloads run one after another on a single pooled thread. The listener is called only
        // after startDownload has returned for every ad.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (AdInfo ad : info) {
                    new ImageDownloader(ad).startDownload();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mListener != null) {
                    mListener.onRequestSuccess(info);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
