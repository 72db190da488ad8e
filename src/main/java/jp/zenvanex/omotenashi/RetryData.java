/*
 * Holds one failed event request as plain fields so it can be stored in the retry table and
 * rebuilt later. encodeRequest reads the URL, the Event-Date and Retry-Count headers and the body
 * out of an HttpPost. restoreHttpRequest goes the other way: it raises count by one and writes the
 * new value both into the URL's RETRY_COUNT parameter and into the common headers. The id is 0 for
 * freshly encoded data and becomes the table row id once RetryQueue reads a row back.
 */
package jp.zenvanex.omotenashi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * SQLite に格納された再送データを表します。
 */
class RetryData {
    
    /** レコードID */
    public long id;
    
    /** 宛先 URL */
    public String url;
    
    /** イベントリクエストを送った時刻 */
    public String event_date;
    
    /** POST Body */
    public String body;
    
    /** リトライ回数 */
    public int count;
    
    /** インスタンス作成 */
    public RetryData (long id, String url, String event_date, String body, int count) {
        this.id = id;
        this.url = url;
        this.event_date = event_date;
        this.body = body;
        this.count = count;
    }
    
    /**
     * このインスタンスを、情報を元にして HttpPost クラスのリクエストに変換します。
     * event_date とリトライ回数は共通ヘッダーとしてセットされます。
     * 
     * @return
     * 生成されたリクエストを返します。<br />
     * 予期せぬ例外が生成された場合 <code>null</code> が返ります。
     */
    public HttpRequestBase restoreHttpRequest () {
        HttpPost request = null;
        
        try {
            // リトライ回数を加算
            String retry_url = setRetryCountEncodedInUrl(this.url, ++this.count);
            
            request = new HttpPost(new URI(retry_url));
            request.setEntity(new StringEntity(this.body));
            
            // 共通ヘッダをセットする (リトライ回数（新規インクリメントされたもの）もセットされる)
            CommonHeaderBuilder.setCommonHeaders(request, this.event_date, this.count);
            
            // setHeader replaces any header of the same name, so this Content-type holds whatever
            // was set before it.
            request.setHeader("Content-type", "application/x-www-form-urlencoded");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            request = null;
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
            request = null;
        }

        return request;
    }
    
    /**
     * リクエストから再送用データを構成します。
     * 使い方:
     * <pre>
     * queue.enqueue(RetryData.encodeRequest(request));
     * </pre>
     */
    public static RetryData encodeRequest (HttpPost request) {
        String url = request.getURI().toString();
        // The request must already carry Event-Date and Retry-Count headers; getHeaders returns an
        // empty array when a header is absent, so indexing [0] would throw.
        String event_date = request.getHeaders("Event-Date")[0].getValue();
        String body = "";
        
        try {
            // If reading the entity fails, the stored body stays the empty string and the data is
            // still built.
            body = EntityUtils.toString(request.getEntity());
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        // The count comes from the Retry-Count header, not from the URL's RETRY_COUNT parameter.
        int count = Integer.valueOf(request.getHeaders("Retry-Count")[0].getValue());
        
        // Id 0 is never stored: enqueue leaves out the id column, so SQLite autoincrement assigns
        // the real one.
        return new RetryData(0, url, event_date, body, count);
    }
    
    /** 与えられた url に含まれる RETRY_COUNT の値を置き換えて返します */
    private String setRetryCountEncodedInUrl (String url, int count) {
        // Every RETRY_COUNT=<digits> occurrence is rewritten, and a URL without the parameter
        // comes back unchanged; for example, ?RETRY_COUNT=12&x=1 with count 13 becomes
        // ?RETRY_COUNT=13&x=1.
        return url.replaceAll("RETRY_COUNT=\\d+", String.format("RETRY_COUNT=%d", count));
    }
}
