/*
 * Stores and reads the on/off switch for this SDK's network traffic in the app's package-named
 * private SharedPreferences, reached through the context held by Component, so Component.setUp
 * must have run first. Changing the switch also passes the same flag to the push SDK.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * おもてなし通信のON/OFF制御を扱う
 */
class ApiRequestMode {

    private static final String KEY = "OMOTENASHI_API_REQUEST_ENABLED";

    private ApiRequestMode() {
    }

    /**
     * おもてなし通信のON/OFF設定を返す。
     *
     * @return おもてなし通信がONの場合はtrue、 OFFの場合はfalse
     */
    public static boolean isEnabled() {
        SharedPreferences pref = getPreference();
        // A missing key reads as true, so traffic stays on until setEnabled(false) is called.
        return pref.getBoolean(KEY, true);
    }

    /**
     * おもてなし通信のON/OFF設定を行う。
     *
     * @param enabled すべて通信するならtrue、そうでないならfalseにする。
     */
    public static void setEnabled(boolean enabled) {
        SharedPreferences pref = getPreference();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY, enabled);
        // commit writes synchronously, so the stored value is already in place when the push SDK
        // is told and when the change is logged.
        editor.commit();

        PushSdkAccessor.setPushSdkConnectionEnabled(enabled);

        OmoteLog.i(
                "Omotenashi 通信の設定を %s に切り替えました。",
                (enabled ? "ON" : "OFF"));
    }

    private static SharedPreferences getPreference() {
        Context context = Component.getInstance().getContext();
        return context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
    }

}
