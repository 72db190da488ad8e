/*
 * Stamps each outgoing request with the SDK's shared headers, built from Config, stored
 * preferences, the package manager and the push SDK, so Component.setUp must have run. App ID and
 * environment mode lose their config prefixes. Event date and retry count can be supplied by the
 * caller. The request is changed in place and also returned, so callers may chain or reassign it.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * おもてなしSDK共通ヘッダ生成クラス
 */
class CommonHeaderBuilder {
    private static final String APP_ID_KEY = "App-id";
    private static final String SERVER_URL_KEY = "Server-url";
    private static final String APP_SALT_KEY = "App-salt";
    private static final String ENVIRONMENT_MODE_KEY = "Environment-mode";
    private static final String INSTALL_ID_KEY = "Install-id";
    private static final String APP_VERSION_KEY = "App-version";
    private static final String EVENT_DATE_KEY = "Event-date";
    private static final String SDK_VERSION_KEY = "Sdk-version";
    private static final String SDK_EDITION_KEY = "Sdk-edition";
    private static final String APP_VIEWER_ID_KEY = "App-viewer-id";
    private static final String APP_OPTIONS_KEY = "App-options";
    private static final String OS_KEY = "Os";
    /**
     * Sent as "Retry-count"; ApiTask reads it back by case-insensitive lookup to decide whether a
     * timed-out request may be re-queued.
     */
    private static final String RETRY_COUNT_KEY = "Retry-count";

    /**
     * おもてなし通信専用の共通ヘッダを設定
     *
     * @param request HTTPリクエスト
     * @return HTTPリクエストを返す。
     */
    public static HttpRequestBase setCommonHeaders(
            HttpRequestBase request, String date, int retry_count) {
        if (request == null) {
            return null;
        }
        // Without a supplied date, the current device time is formatted as yyyy-MM-dd HH:mm:ss in
        // the default time zone. Locale.JAPAN fixes only digits and symbols, not the zone.
        if (date == null) {
            Date date_tmp = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            date = simpleDateFormat.format(date_tmp);
        }

        Config config = ConfigManager.getDefaultConfig();
        String _app_options = config.get(ConfigKey.APP_OPTIONS);
        // replace removes every occurrence, not just a leading prefix: "opt_dev" gives "dev" and
        // "opt_a_opt_b" gives "a_b". A null value stays null.
        String app_options = _app_options != null ? _app_options.replace("opt_", "") : null;

        String _app_id = config.get(ConfigKey.APP_ID);
        String app_id = _app_id != null ? _app_id.replace("appid_", "") : null;

        String app_viewer_id = AppViewerIdPreference.safeGet();
        // An empty viewer ID is only logged; the header is still sent with an empty value.
        if (app_viewer_id.length() == 0) {
            OmoteLog.e("AppViewer ID が空です。インストール計測が行われていない可能性があります。");
        }

        // setHeader replaces any header of the same name, so running this again on a retried
        // request overwrites its headers rather than duplicating them.
        request.setHeader(APP_ID_KEY, app_id);
        request.setHeader(SERVER_URL_KEY, OmoteServerUrl.getUrl());
        request.setHeader(APP_SALT_KEY, config.get(ConfigKey.APP_SALT));
        request.setHeader(ENVIRONMENT_MODE_KEY, app_options);
        request.setHeader(INSTALL_ID_KEY, InstallIdApi.getInstallId());
        request.setHeader(APP_VERSION_KEY, getAppVersion());
        request.setHeader(EVENT_DATE_KEY, date);
        request.setHeader(SDK_VERSION_KEY, config.get("OMOTENASHI_SDK_VERSION"));
        request.setHeader(SDK_EDITION_KEY, config.get("OMOTENASHI_SDK_EDITION"));
        request.setHeader(APP_VIEWER_ID_KEY, app_viewer_id);
        request.setHeader(OS_KEY, "Android");
        // 追加　プッシュSDK用の対応
        request.setHeader(PushSdkAccessor.PUSH_SDK_VERSION_HEADER_KEY, PushSdkAccessor.getPushSdkVersionName());
        // retry_count is sent as decimal text, for example 2 becomes "2"; the one-argument
        // overload always sends "0".
        request.setHeader(RETRY_COUNT_KEY, String.valueOf(retry_count));

        return request;
    }

    /**
     * OmoteApiに与えられたrequestに、
     * 共通ヘッダを設定する
     * retry検索用にDateが前回から変化しないように設定
     * Date,Retry_countをdefalt値で実行
     *
     * @param request requestは書き換えられる
     */
    public static HttpRequestBase setCommonHeaders(HttpRequestBase request) {
        // A null date makes the header carry the current time.
        return setCommonHeaders(request, null, 0);
    }

    /**
     * ToDo: Appverssionを変えなくても送信してよいように変える。
     * App versionを動的生成
     *
     * @return App version
     */
    private static String getAppVersion() {
        Context context = Component.getInstance().getContext();
        String appVersion = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            // appVersion stays "" when the package cannot be found; otherwise it takes whatever
            // versionName holds.
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }
}
