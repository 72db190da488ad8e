/*
 * Wraps android.util.Log, tags every message "omote_sdk" and drops all output unless debug logging
 * has been switched on. It is off by default; Omotenashi.setDebugMode and setDebugLogEnabled turn
 * it on.
 */
package jp.zenvanex.omotenashi;

import android.util.Log;

public class OmoteLog {

    private static final String TAG = "omote_sdk";
    private static boolean sDebugLogEnabled = false;


    /**
     * デバッグログ出力の有効/無効の設定。
     *
     * @param isEnabled true の時デバッグログを出力する
     *
     */
    static void setDebugLogEnabled(boolean isEnabled) {
        sDebugLogEnabled = isEnabled;
    }

    public static void v(String format, Object... args) {
        // Each message goes through String.format, so a literal percent sign must be written as
        // %%, and formatting happens only when logging is on.
        if (sDebugLogEnabled) Log.v(TAG, String.format(format, args));
    }

    public static void d(String format, Object... args) {
        if (sDebugLogEnabled) Log.d(TAG, String.format(format, args));
    }

    public static void i(String format, Object... args) {
        if (sDebugLogEnabled) Log.i(TAG, String.format(format, args));
    }

    public static void w(String format, Object... args) {
        if (sDebugLogEnabled) Log.w(TAG, String.format(format, args));
    }

    public static void e(String format, Object... args) {
        if (sDebugLogEnabled) Log.e(TAG, String.format(format, args));
    }

}
