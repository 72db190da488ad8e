/*
 * Callback for when ad info and its images are ready; the array may be null.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.Nullable;

public interface AdApiListener {
    /**
     * 広告情報の取得と画像のダウンロードが済んだ時のコールバック
     *
     * @param info 広告情報
     */
    void onRequestSuccess(@Nullable AdInfo[] info);
}
