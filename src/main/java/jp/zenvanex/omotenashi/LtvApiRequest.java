/*
 * Queues LTV measurement parameters in a process-wide map and sends them as a form-encoded POST to
 * the LTV endpoint. Callers add entries through addParam, then sendLtv adds the LTV ID and starts
 * a request. buildRequest copies every queued entry into the body after the basic parameters and
 * then empties the map, so each entry goes out with one request.
 */
package jp.zenvanex.omotenashi;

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
 * LTV 計測の API リクエストを送信するクラス。
 */
class LtvApiRequest extends AbstractApiRequest {

    private static final String ENDPOINT = "/MeasurementLTV";

    /**
     * Shared across threads and requests; a repeated key keeps only its latest value, and
     * ConcurrentHashMap throws NullPointerException on a null value.
     */
    private static Map<String, String> sParameters = new ConcurrentHashMap<>();

    public static final String LTV_PARAM_ID       = "LTV_PARAM_ID";
    public static final String LTV_PARAM_PRICE    = "LTV_PARAM_PRICE";
    public static final String LTV_PARAM_CURRENCY = "LTV_PARAM_CURRENCY";
    public static final String LTV_PARAM_SKU      = "LTV_PARAM_SKU";
    public static final String LTV_PARAM_QUANTITY = "LTV_PARAM_QUANTITY";

    /**
     * コンストラクタ。
     */
    private LtvApiRequest() {
    }

    /**
     * LTV 計測リクエスト用のパラメータを追加する。
     *
     * @param key   パラメータのキー
     * @param value パラメータの値
     */
    public static void addParam(String key, String value) {
        if (key != null && !key.equals("")) {
            sParameters.put(key, value);
        } else {
            OmoteLog.w("パラメータのキーが null または空文字です。");
        }
    }

    /**
     * LTV 計測の API リクエストを送信する。
     *
     * @param ltvId LTV ID
     */
    public static void sendLtv(int ltvId) {

        // Returning here leaves earlier addParam entries queued, so they go out with the next LTV
        // sent while requests are enabled.
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、LTV 計測を行いません。");
            return;
        }

        // For example, addParam(LTV_PARAM_PRICE, "500") then sendLtv(3) sends the basic parameters
        // plus LTV_PARAM_PRICE=500 and LTV_PARAM_ID=3, in map iteration order.
        addParam(LTV_PARAM_ID, String.valueOf(ltvId));
        LtvApiRequest request = new LtvApiRequest();
        request.doSendWaitConversion();
    }

    @Override
    public void buildRequest() {
        try {
            request = new HttpPost(CommonQueryStringBuilder.buildFullURI(ENDPOINT, null));
            List<NameValuePair> params = buildBasicParams();
            for (String key : sParameters.keySet()) {
                String value = sParameters.get(key);
                params.add(new BasicNameValuePair(key, value));
            }
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // The map is cleared only after the entity is set, so if anything above throws, the
            // queued entries stay for the next request.
            sParameters.clear();

        } catch (Exception e) {
            OmoteLog.e(e.getMessage());
        }
    }
}
