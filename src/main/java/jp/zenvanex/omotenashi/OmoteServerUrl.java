/*
 * Chooses the base API URL from the default config. In debug mode it uses the configured
 * development server URL when one is set and the staging constant otherwise; outside debug mode it
 * always uses the production constant.
 */
package jp.zenvanex.omotenashi;

/**
 * オモテナシサーバーのURLを取得するクラス。
 */
final class OmoteServerUrl {

    private final static String SERVER_URL_DEBUG = "https://staging.api.example/api/v1";
    private final static String SERVER_URL_PROD  = "https://api.example/api/v1";

    /**
     * コンストラクタ。
     */
    private OmoteServerUrl() {
    }

    /**
     * オモテナシサーバーのURLを取得する。
     *
     * デバッグモードがONかつデバッグ用のオモテナシのサーバーURLが設定されている場合、デバッグ用のオモテナシのサーバーURLを結果とする。
     * デバッグモードがONかつデバッグ用のオモテナシのサーバーURLが未設定の場合、ステージングに対して接続を行う。
     * その他の場合、プロダクションに接続
     *
     * @return デバッグモードの設定に応じて決められたオモテナシのサーバーURL
     */
    public static String getUrl() {

        Config config = ConfigManager.getDefaultConfig();
        boolean isDebugMode = config.isDebugMode();

        String serverUrl;
        if (isDebugMode) {
            String debugServerUrl = config.get(ConfigKey.DEV_SERVER_URL);
            // Only null falls through to staging; any non-null value, even an empty string, is
            // returned as it was set.
            if (debugServerUrl != null) {
                serverUrl = debugServerUrl;
                return serverUrl;
            }
        }

        serverUrl = isDebugMode ? SERVER_URL_DEBUG : SERVER_URL_PROD;
        return serverUrl;
    }

}
