package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App viewer id の SharedPreference への読み書きを行う。
 */
final class AppViewerIdPreference {

    /**
     * App viewer id を SharedPreference に書き込む。
     *
     * @param appViewerId App viewer id
     */
    public static void set(String appViewerId) {
        // Null and empty ids are never stored by this method, so an empty result from safeGet
        // means it stored nothing.
        if (appViewerId != null && appViewerId.length() != 0) {
            OmoteLog.i("AppViewerId[%s] を SharedPreference に書き込みます。", appViewerId);
            // apply writes to disk asynchronously, but safeGet sees the new value at once.
            getSharedPreference().edit().putString(getKey(), appViewerId).apply();
        } else {
            OmoteLog.e("AppViewerId が null または空なので SharedPreference に書き込みません。");
        }
    }

    /**
     * App viewer id を SharedPreference から安全に取得する。値がない場合は空文字が返る。
     *
     * @return App viewer id
     */
    public static String safeGet() {
        return getSharedPreference().getString(getKey(), "");
    }

    /**
     * SharedPreference から App viewer id を削除する。
     */
    public static void delete() {
        OmoteLog.i("AppViewerId を SharedPreference から削除します。");
        getSharedPreference().edit().remove(getKey()).apply();
    }

    /**
     * デバッグモードでは "_DEV" が付与されたキーを使用する。
     *
     * @return SharedPreference のキー
     */
    private static String getKey() {
        // Debug and release ids live under different keys in the same file. Switching
        // ConfigManager's mode therefore changes which id is read, written and deleted.
        final boolean isDebug = ConfigManager
                .getDefaultConfig()
                .isDebugMode();
        return isDebug
                ? "OMOTENASHI_APP_VIEWER_ID_DEV"
                : "OMOTENASHI_APP_VIEWER_ID";
    }

    private static SharedPreferences getSharedPreference() {
        final Context context = Component.getInstance().getContext();
        return context.getSharedPreferences(
                context.getPackageName(),
                Context.MODE_PRIVATE
        );
    }

}
