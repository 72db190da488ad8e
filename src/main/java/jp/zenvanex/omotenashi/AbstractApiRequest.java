/*
 * Base for API calls. A subclass fills request in buildRequest, and doSend or doSendWaitConversion
 * hands this object to an ApiTask, or to an ApiTaskWaitConversion. The task reports back through
 * onRequestSuccess and onRequestError, which by default only log. Overridable hooks choose whether
 * timeouts are retried and which executor runs the task.
 */
package jp.zenvanex.omotenashi;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * おもてなし API リクエストの共通処理。送信は ApiTask を使う。
 */
abstract class AbstractApiRequest implements ApiTask.ResponseCallback {

    /** buildRequest で組み立てるリクエスト */
    protected HttpRequestBase request;

    /** リクエストを組み立てて request に設定する */
    public abstract void buildRequest();

    public HttpRequestBase GetRequest() {
        return request;
    }

    /**
     * POST パラメータのリストを返す。
     * 共通の値はクエリストリングとヘッダで送るので、ここでは空の可変リストになる。
     */
    protected List<NameValuePair> buildBasicParams() {
        return new ArrayList<NameValuePair>();
    }

    /** タイムアウト時にリトライキューへ積むか */
    protected boolean isRetryEnabled() {
        return true;
    }

    /** true の場合、並列ではなく直列 (AsyncTask.SERIAL_EXECUTOR) で送る */
    protected boolean isSync() {
        return false;
    }

    /** 送信 */
    public void doSend() {
        execute(new ApiTask(isRetryEnabled()));
    }

    /** InstallID と AppViewerID ができるまで待ってから送信 */
    public void doSendWaitConversion() {
        execute(new ApiTaskWaitConversion(isRetryEnabled()));
    }

    private void execute(ApiTask task) {
        // The callback is set before the task starts, since the task may run at once on another
        // thread.
        task.setResponseCallback(this);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, while THREAD_POOL_EXECUTOR
        // lets them overlap. This request is also the task's single parameter.
        task.executeOnExecutor(isSync() ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    public void onRequestSuccess(String response) {
        OmoteLog.i("API リクエスト成功: %s", response);
    }

    @Override
    public void onRequestError(Exception e) {
        OmoteLog.w("API リクエスト失敗: %s", e.toString());
    }
}
