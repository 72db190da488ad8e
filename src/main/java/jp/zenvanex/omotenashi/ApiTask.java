/*
 * Sends one API request on an AsyncTask background thread and reports the outcome to an optional
 * callback on the UI thread. doInBackground builds the request, adds the common headers, logs it
 * with the salt masked, and sends it with timeouts read from Config. After a success it starts one
 * extra thread that drains up to five queued retries from RetryQueue. A timed-out request carrying
 * a single Retry-count header below RetryQueue.MAX_RETRY_COUNT is queued for a later run. The
 * background result is the response body String or the Exception that stopped the send, and
 * onPostExecute turns it into the matching callback.
 */
package jp.zenvanex.omotenashi;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * リトライ配信対応のため共通APIコマンドの送信処理は
 * こちらのユーティリティを使用して下さい。
 *
 */
class ApiTask extends AsyncTask<AbstractApiRequest, Void, Object> {
    private ResponseCallback mCallback;
    private AbstractHttpClient mClient;

    /**
     * When false, a timed-out primary request is only logged and not queued. Queued retries that
     * time out on the retry thread are re-queued whatever this flag says. Only the boolean
     * constructor can clear it.
     */
    private boolean retryFlg = true;
    private Config config;

    public ApiTask(AbstractHttpClient httpClient) {
        this.mClient = httpClient;
        // Config is fetched once per task, so a debug-mode switch made after construction does not
        // change this task's timeouts.
        this.config = ConfigManager.getDefaultConfig();
    }

    public ApiTask() {
        this(new DefaultHttpClient());
    }

    public ApiTask(boolean isRetry) {
        this(new DefaultHttpClient());
        retryFlg = isRetry;
    }

    public interface ResponseCallback {
        public void onRequestSuccess(String response);

        public void onRequestError(Exception e);
    }

    public void setResponseCallback(ResponseCallback callback) {
        this.mCallback = callback;
    }

    @Override
    protected Object doInBackground(AbstractApiRequest... params) {

        OmoteLog.i("Wait in ApiTask.doInBackground");

        HttpRequestBase request = null;
        try {
            // buildRequest must run before GetRequest. A null request ends the task with a null
            // result, which onPostExecute reports as a generic IOException.
            params[0].buildRequest();
            request = params[0].GetRequest();
            if (request == null) {
                OmoteLog.e("request が null です！");
                return null;
            }

            // 共通パラメータ付与
            request = CommonHeaderBuilder.setCommonHeaders(request);

            OmoteLog.i("おもてなし通信 HTTP リクエストを送信します。");
            OmoteLog.i("[URI] %s", request.getURI().toString());
            OmoteLog.i("[Header]");
            for (Header header : request.getAllHeaders()) {
                // ソルトの値はログに出さない
                if ("App-salt".equalsIgnoreCase(header.getName())) {
                    OmoteLog.i("%s : %s", header.getName(), "***");
                    continue;
                }
                OmoteLog.i("%s : %s", header.getName(), header.getValue());
            }

            HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
            OmoteLog.i("[Body] %s", EntityUtils.toString(entity));

            // sendRetryRequest is reached only when this call returns normally; any exception
            // skips the queue drain for this task.
            String responseBody = sendPriorRequest(request);

            sendRetryRequest();

            return responseBody;
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            // request is still null if the timeout was thrown before GetRequest returned;
            // processTimedOutRequest ignores null.
            handleTimeoutException(request);
            return e;
        } catch (Exception e) {
            OmoteLog.w(e.toString());
            return e;
        }
    }

    private void handleTimeoutException(HttpRequestBase request) {
        OmoteLog.w("API問い合わせがタイムアウトしました。");
        if (retryFlg) {
            processTimedOutRequest(request);
        } else {
            OmoteLog.w("リトライフラグがOFFなのでリトライしません。");
        }
    }

    private String sendPriorRequest(HttpRequestBase request)
            throws ConnectTimeoutException, IOException {
        return this.sendRequestWithClient(mClient, request);
    }

    /**
     * Both timeouts are set in milliseconds on the client's params before executing, and the
     * config values must parse as integers. BasicResponseHandler returns the body for status codes
     * below 300 and otherwise throws HttpResponseException, an IOException, which callers treat as
     * a non-timeout failure.
     */
    private String sendRequestWithClient(
            AbstractHttpClient httpClient, HttpRequestBase request)
            throws ConnectTimeoutException, IOException {
        // タイムアウト時間を設定
        HttpParams httpParams = httpClient.getParams();
        //TCPコネクション確立時のタイムアウト設定
        int connectionTimeoutMilis =
                Integer.valueOf(
                        this.config.get(
                                "HTTP_CONNECTION_TIMEOUT"));
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMilis);
        //データ読み取り時のタイムアウト設定
        int soTimeoutMilis =
                Integer.valueOf(
                        this.config.get(
                                "HTTP_SO_TIMEOUT"));
        HttpConnectionParams.setSoTimeout(httpParams, soTimeoutMilis);
        HttpResponse serverResponse =
                httpClient.execute(request);

        BasicResponseHandler handler = new BasicResponseHandler();
        String responseBody = handler.handleResponse(serverResponse);
        return responseBody;
    }

    private void sendRetryRequest() {
        // Each call creates a fresh single-thread executor. shutdown right after execute lets the
        // submitted job finish and then lets the thread end, and this method returns without
        // waiting.
        ExecutorService retryTask = Executors.newSingleThreadExecutor();
        retryTask.execute(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                RetryQueue queue = RetryQueue.getInstance();
                // At most five entries are sent per drain. Each entry is dequeued before sending,
                // so a timed-out one returns to the queue only through processTimedOutRequest, and
                // any other IOException drops it. Either way the loop stops at the first failure.
                // Example: with 7 queued and all succeeding, 5 are sent and 2 wait for the next
                // successful request.
                while (count < 5 && queue.count() != 0) {
                    RetryData data = queue.dequeue();
                    HttpRequestBase retryRequest =
                            data.restoreHttpRequest();
                    try {
                        ApiTask.this.sendRequestWithClient(
                                new DefaultHttpClient(),
                                retryRequest);
                    } catch (SocketTimeoutException e) {
                        OmoteLog.w("API問い合わせ(リトライ分)がタイムアウトしました。");
                        processTimedOutRequest(retryRequest);
                        e.printStackTrace();
                        return;
                    } catch (ConnectTimeoutException e) {
                        OmoteLog.w("API問い合わせ(リトライ分)がタイムアウトしました。");
                        processTimedOutRequest(retryRequest);
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        // その他の例外時
                        e.printStackTrace();
                        return;
                    }
                    ++count;
                    OmoteLog.d("リトライデータを %d 個送信しました。", count);
                }
            }
        });
        retryTask.shutdown();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mCallback != null) {
            if (result instanceof String) {
                mCallback.onRequestSuccess((String) result);
            } else if (result instanceof Exception) {
                mCallback.onRequestError((Exception) result);
            } else {
                mCallback.onRequestError(
                        new IOException("Unknown Error Contacting Host"));
            }
        }
    }

    private void processTimedOutRequest(
            HttpRequestBase request) {
        if (request == null) {
            return;
        }
        // HttpClient's header lookup ignores case, so this finds the Retry-count header set by
        // CommonHeaderBuilder. Zero or several matches leave the count unknown, and the request is
        // dropped.
        Header[] headers = request.getHeaders("Retry-Count");
        if (headers.length != 1) {
            // リトライ回数が特定できないので再送しない
            return;
        }
        int retryCount = Integer.parseInt(headers[0].getValue());
        if (retryCount < RetryQueue.MAX_RETRY_COUNT) {
            RetryQueue queue = RetryQueue.getInstance();
            // Only HttpPost requests can be encoded for the queue. A request whose count already
            // equals MAX_RETRY_COUNT goes to the else branch and is logged and dropped.
            queue.enqueue(RetryData.encodeRequest((HttpPost) request));
        } else {
            OmoteLog.w("リトライ上限に達したのでこのリクエストは破棄します。");
            OmoteLog.w(request.toString());
        }
    }

}
