/*
 * Debug-only entry points that read and override the app ID and the development server URL. Every
 * getter and setter here first requires ConfigManager's debug mode, which setConfigDebugMode
 * switches, and throws IllegalStateException when it is off.
 */
package jp.zenvanex.omotenashi;

/**
 * Omotenashi Debug SDKの公開インタフェース。
 */
public final class OmotenashiPrivate {
    /**
     * コンストラクタ。
     * 通常は呼び出さない。
     */
    private OmotenashiPrivate() {
    }

    /**
     * 設定値の読み込み許可を行う。
     * <p/>
     * ON にしたうえで、{@link #setAppId(int)} や {@link #setServerUrl(String)} などを使って読み込み設定値を変更する。
     *
     * @param isDebug デバッグモードのオンオフ
     */
    public static void setConfigDebugMode(boolean isDebug) {
        ConfigManager.setModeDebug(isDebug);
    }

    /**
     * 現在設定されている AppID を返す。
     *
     * @return AppID
     */
    public static int getAppId() {
        if (!ConfigManager.isModeDebug()) {
            throw new IllegalStateException("ConfigDebugMode が ON になっていません。");
        }
        String appIdStr = ConfigManager.getDefaultConfig().get(ConfigKey.APP_ID);
        // App IDs are stored with an "appid_" prefix: setAppId(42) stores "appid_42", and
        // stripping the prefix here gives back 42. replace removes every occurrence of the text,
        // not only the leading one.
        appIdStr = appIdStr.replace("appid_", "");
        try {
            return Integer.parseInt(appIdStr);
        } catch (NumberFormatException e) {
            OmoteLog.e(e.getMessage());
            // The parse failure is logged and then rethrown to the caller unchanged.
            throw e;
        }
    }

    /**
     * AppID を設定する。
     *
     * @param appId AppID
     */
    public static void setAppId(int appId) {
        if (!ConfigManager.isModeDebug()) {
            throw new IllegalStateException("ConfigDebugMode が ON になっていません。");
        }
        DebugConfig.setValue(ConfigKey.APP_ID, String.format("appid_%d", appId));
    }

    /**
     * デバッグ用のサーバーのURLを設定する。
     *
     * @param url デバッグ用サーバーのURL
     */
    public static void setServerUrl(String url) {
        if (!ConfigManager.isModeDebug()) {
            throw new IllegalStateException("ConfigDebugMode が ON になっていません。");
        }
        // This is the key OmoteServerUrl.getUrl consults when the default config is in debug mode.
        DebugConfig.setValue(ConfigKey.DEV_SERVER_URL, url);
    }

}
