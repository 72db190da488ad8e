/*
 * Callback that MeasurementAdApiRequest runs after it opens the ad's redirect URL.
 */
package jp.zenvanex.omotenashi;

public interface MeasurementAdApiListener {
    /**
     * 成功時のコールバック
     */
    void onRequestSuccess();
}
