package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * アプリごとにパラメータを設定可能にするためのインタフェース
 */
interface Config {
    /**
     * @param key キー文字列
     * @return 設定値を返す。
     */
    @Nullable
    String get(@NonNull String key);

    /**
     * @param key キー文字列
     * @param value 設定値
     */
    void set(@NonNull String key, @NonNull String value);

    /**
     * @return デバッグモードか否かを返す。
     */
    boolean isDebugMode();

    /**
     * @param isDebug デバッグにするか否か
     */
    void setDebugMode(boolean isDebug);
}
