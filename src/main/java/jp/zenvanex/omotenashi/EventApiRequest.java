/*
 * Sends an event measurement to "/MeasurementEvent". sendEvent checks ApiRequestMode and builds a
 * new instance. It fills the instance's map with nine fields and passes it to
 * doSendWaitConversion. buildRequest later turns the basic params plus that map into a
 * form-encoded POST body. The constructor is private, so instances come only from sendEvent, which
 * sets map before sending.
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

class EventApiRequest extends AbstractApiRequest {

    private Map<String, String> map;

    private static final String ENDPOINT = "/MeasurementEvent";

    /**
     * イベント送信オプションのキー
     */
    public static final String EVENT_PARAM_EVENT_ID = "EVENT_ID";      // イベントID
    public static final String EVENT_PARAM_ACTION = "ACTION";          // アクション
    public static final String EVENT_PARAM_LABEL = "LABEL";            // ラベル
    public static final String EVENT_PARAM_ORDER_ID = "ORDER_ID";      // 注文識別ID
    public static final String EVENT_PARAM_SKU = "SKU";                // アイテムコード
    public static final String EVENT_PARAM_ITEM_NAME = "ITEM_NAME";    // アイテム名
    public static final String EVENT_PARAM_PRICE = "PRICE";            // 価格
    public static final String EVENT_PARAM_QUANTITY = "QUANTITY";      // 数量
    public static final String EVENT_PARAM_CURRENCY = "CURRENCY";      // 通貨コード

    /**
     * イベントを送信します.
     *
     * @param eventId   イベントID
     * @param action    アクション
     * @param label     ラベル
     * @param order_id  オーダーID
     * @param sku       商品ID
     * @param item_name アイテム名
     * @param newPrice  価格
     * @param number    数量
     * @param currency  通貨
     */
    public static void sendEvent(
            final int eventId,
            final String action,
            final String label,
            final String order_id,
            final String sku,
            final String item_name,
            final double newPrice,
            final int number,
            final String currency
    ) {
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
            return;
        }
        EventApiRequest instance = new EventApiRequest();

        // A null currency becomes "JPY". The other null strings are sent as "" by putOption.
        String newCurrency = currency;
        if (newCurrency == null) {
            newCurrency = "JPY";
        }

        instance.map = new ConcurrentHashMap<>();

        putOption(instance.map, EVENT_PARAM_EVENT_ID, String.valueOf(eventId));
        putOption(instance.map, EVENT_PARAM_ACTION, action);
        putOption(instance.map, EVENT_PARAM_LABEL, label);
        putOption(instance.map, EVENT_PARAM_ORDER_ID, order_id);
        putOption(instance.map, EVENT_PARAM_SKU, sku);
        putOption(instance.map, EVENT_PARAM_ITEM_NAME, item_name);
        // String.valueOf(double) writes 1200 as "1200.0" and 10,000,000 as "1.0E7".
        putOption(instance.map, EVENT_PARAM_PRICE, String.valueOf(newPrice));
        putOption(instance.map, EVENT_PARAM_QUANTITY, String.valueOf(number));
        putOption(instance.map, EVENT_PARAM_CURRENCY, newCurrency);

        instance.doSendWaitConversion();
    }

    /**
     * Needed because ConcurrentHashMap throws on a null value. Empty strings keep every key
     * present in the body.
     */
    private static void putOption(final Map<String, String> map, final String key, final String value) {
        if (value == null) {
            map.put(key, "");
        } else {
            map.put(key, value);
        }
    }

    @Override
    public void buildRequest() {
        // リクエストを作成
        try {
            // No query parameters are passed here, unlike the install request.
            request = new HttpPost(CommonQueryStringBuilder.buildFullURI(ENDPOINT, null));

            final List<NameValuePair> paramPairs = buildBasicParams();
            // The map is not cleared, so rebuilding the request resends the same fields.
            // ConcurrentHashMap iteration order is unspecified, so field order in the body may
            // vary.
            final Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                final String param = map.get(key);
                paramPairs.add(new BasicNameValuePair(key, param));
            }

            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(paramPairs, "UTF-8"));
        } catch (final Exception ex) {
            OmoteLog.e(ex.getMessage());
        }
    }

    private EventApiRequest() {
    }

}
