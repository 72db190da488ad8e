/*
 * Delays the normal ApiTask send until both the install ID and the app viewer ID are present. It
 * polls them every 50 ms for up to 60 seconds, and otherwise gives up with an IOException that
 * reaches onRequestError.
 */
package jp.zenvanex.omotenashi;

import java.io.IOException;

/**
 * InstallID, AppViewerIDが生成されるまで待機した後、
 * 送信処理が動くタスクです。
 */
class ApiTaskWaitConversion extends ApiTask {
    private static final long TIMEOUT_TIME_MSEC = 60 * 1000L;
    private static final long INTERVAL_TIME_MSEC = 50L;

    public ApiTaskWaitConversion(boolean isRetry) {
        super(isRetry);
    }

    @Override
    protected Object doInBackground(AbstractApiRequest... params) {
        // The ID check runs before the timeout check, so checks happen at 0, 50, … 60000 ms (1201
        // in all), and the last one can still succeed. An interrupt only cuts one sleep short;
        // polling goes on.
        for (long waitTime = 0; ; waitTime += INTERVAL_TIME_MSEC) {
            String iid = LocalInstallIdApi.getInstallId();
            String appViewerId = AppViewerIdPreference.safeGet();
            if (iid != null
                    && !iid.equals("")
                    && appViewerId.length() > 0) {
                break;
            }
            if (waitTime >= TIMEOUT_TIME_MSEC) {
                IOException ioException =
                        new IOException(
                                "InstallID または AppViewerId が見つからないため、"
                                        + "おもてなし通信をキャンセルします"
                        );
                return ioException;
            }
            try {
                Thread.sleep(INTERVAL_TIME_MSEC);
            } catch (InterruptedException ignore) {
                // InterruptedExceptionは無視
            }
        }
        return super.doInBackground(params);
    }


}
