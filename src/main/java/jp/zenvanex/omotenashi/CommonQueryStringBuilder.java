/*
 * Builds request URIs of the form server URL + path + "?" + query string. The query holds the
 * caller's parameters followed by the SDK's common ones: app ID, install ID, event time, retry
 * count, viewer ID, push SDK version, SDK version and edition. It is the query-string counterpart
 * of CommonHeaderBuilder, but its retry count is fixed at "0" and its SDK version comes from
 * SdkVersion rather than Config.
 */
package jp.zenvanex.omotenashi;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * おもてなしSDK共通クエリストリング生成クラス
 */
final class CommonQueryStringBuilder {
    private static final String APP_ID_KEY = "APP_ID";
    private static final String INSTALL_ID_KEY = "INSTALL_ID";
    private static final String EVENT_DATE_KEY = "EVENT_DATE";
    private static final String RETRY_COUNT_KEY = "RETRY_COUNT";
    private static final String APP_VIEWER_ID_KEY = "APP_VIEWER_ID";
    private static final String SDK_VERSION = "SDK_VERSION";
    private static final String SDK_EDITION = "SDK_EDITION";

    /*
     * インスタンス化不可
     */
    private CommonQueryStringBuilder() {
    }

    /**
     * 共通クエリストリング文字列を生成する
     *
     * @param additionalParams クエリストリングの付加情報
     * @return 共通クエリストリング
     */
    private static String build(List<NameValuePair> additionalParams) {
        Config config = ConfigManager.getDefaultConfig();

        // 現在の時刻を取得し、SimpleDateFormatを用意
        Date date = new Date(System.currentTimeMillis());
        // Locale.JAPAN fixes only digit and symbol rendering; the time is the device's default
        // zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        // AppIDを取得
        String _app_id =
                config.get(ConfigKey.APP_ID);
        // "appid_"を除去
        String app_id = (_app_id != null ? _app_id.replace("appid_", "") : null);

        String app_viewer_id = AppViewerIdPreference.safeGet();

        // 渡されたList<NameValuePair>に共通情報を追加
        List<NameValuePair> params = new ArrayList<>();
        if (additionalParams != null) {
            params.addAll(additionalParams);
        }
        params.add(new BasicNameValuePair(APP_ID_KEY, app_id));
        params.add(new BasicNameValuePair(INSTALL_ID_KEY, InstallIdApi.getInstallId()));
        params.add(new BasicNameValuePair(EVENT_DATE_KEY, simpleDateFormat.format(date)));
        params.add(new BasicNameValuePair(RETRY_COUNT_KEY, "0"));
        params.add(new BasicNameValuePair(APP_VIEWER_ID_KEY, app_viewer_id));
        // 追加　プッシュSDK用の対応
        params.add(new BasicNameValuePair(PushSdkAccessor.PUSH_SDK_VERSION_QUERY_KEY, PushSdkAccessor.getPushSdkVersionName()));
        // SDKのバージョンの追加
        params.add(new BasicNameValuePair(SDK_VERSION, SdkVersion.getSdkVersion()));
        params.add(new BasicNameValuePair(SDK_EDITION, SdkVersion.getSdkEdition()));
        // Encodes as application/x-www-form-urlencoded in UTF-8. For example, pairs (A,"x y") and
        // (B,"1") become "A=x+y&B=1", and a null value gives only the name.
        return URLEncodedUtils.format(params, "UTF-8");
    }

    /**
     * 共通クエリストリング文字列を生成し、URIオブジェクトで返す
     *
     * @param params クエリストリングの付加情報
     * @return 共通クエリストリング付きのURI、フォーマットが不正な場合はnull
     */
    public static URI buildFullURI(String pathTail, List<NameValuePair> params) {
        // pathTail is appended as given, so "/event" yields "<server url>/event?…". Null is
        // returned on a syntax error, so callers must check the result before use.
        URI uri = null;
        try {
            // URIを生成（サーバURL + パス + クエリストリング）
            uri = new URI(OmoteServerUrl.getUrl()
                    + pathTail
                    + "?"
                    + build(params)
            );
        } catch (URISyntaxException e) {
            // フォーマットが不正な場合
            OmoteLog.e("URLのフォーマットが不正です。");
            e.printStackTrace();
        }
        return uri;
    }
}
