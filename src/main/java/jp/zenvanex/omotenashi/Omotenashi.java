package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Omotenashi SDKの公開インタフェース。
 */
public final class Omotenashi {

    /**
     * コンストラクタ。
     * 通常は呼び出さない。
     */
    private Omotenashi() {
    }

    /**
     * omotenashi SDK 系 API のセットアップを行う。
     * <p/>
     * SDK の API を使う場合、まず最初に 1 回呼ぶ。
     * これ以外の API をこのメソッドより先に呼んだ際には IllegalStateException をスローする。
     *
     * @param context アプリケーションの Context
     */
    public static synchronized void setUp(Context context) {
        // setUp may run only once per tearDown. A second call throws instead of initializing
        // again. Both methods are synchronized, so two threads cannot both pass this check.
        if (Component.isInitialized()) {
            throw new IllegalStateException("Omotenashi SDK は既に初期化済みです。");
        }
        Component.setUp(context);
    }

    /**
     * omotenashi SDK 系 API のセットアップを解除する。
     * <p/>
     * SDK の API の使用終了後に呼ぶ。
     * 一度呼んだ後に、再び SDK API を使用する場合には、再度 setUp を次の呼び出しより先に行う必要がある。
     * setUp 前に呼び出した場合、IllegalStateException をスローする。
     */
    public static synchronized void tearDown() {
        // Calling tearDown before setUp, or twice in a row, throws.
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Component.tearDown();
    }

    /**
     * コンバージョン（CV）計測のAPIリクエストを送信する。
     *
     * @param appViewerId オモテナシ内でアプリのユーザーを特定するID<br>
     */
    public static void sendConversion(String appViewerId) {
        // Every entry point below that reaches the server, stored IDs or display data first checks
        // that setUp has run, and throws IllegalStateException if it has not.
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        ConversionApiRequest.sendConversion(appViewerId);
    }

    /**
     * セッション計測のAPIリクエストを送信する。
     */
    public static void sendSession() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        SessionApiRequest.sendSession();
    }

    /**
     * LTV 計測リクエスト用パラメータをセットする。LTV 計測リクエストを送信しない。
     *
     * @param key   パラメータのキー
     * @param value パラメータの値
     */
    public static void addParameter(String key, String value) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // The parameter is only stored. It is sent with the next sendLtv call, not now.
        LtvApiRequest.addParam(key, value);
    }

    /**
     * LTV 計測リクエストを送信する。
     *
     * @param cvPoint LTV ID
     */
    public static void sendLtv(int cvPoint) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // cvPoint is sent as the LTV ID.
        LtvApiRequest.sendLtv(cvPoint);
    }


    /**
     * アプリ内イベントの計測を行う。
     *
     * @param eventId  イベントID
     * @param action   アクション名
     * @param label    ラベル
     * @param orderId  注文ID
     * @param sku      SKU
     * @param itemName アイテム名
     * @param price    価格
     * @param quantity 数量
     * @param currency 通貨コード
     *
     */
    public static void sendEvent(int eventId,
                                 String action, String label,
                                 String orderId,
                                 String sku, String itemName,
                                 double price,
                                 int quantity, String currency) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        EventApiRequest.sendEvent(eventId, action, label, orderId, sku, itemName, price, quantity, currency);
    }

    /**
     * LaunchFromNotification
     * プッシュ通知からの起動計測を行う
     *
     * @param notificationId 通知ID
     * @param message        ユーザに送信する通知メッセージ
     * @param extra          JSONデータ
     */
    public static void sendLaunchFromNotification(String notificationId, String message, JSONObject extra) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        PushNotificationApi.sendLaunchFromNotification(notificationId, message, extra);
    }

    /**
     * PushDeviceTokenReceived
     * ユーザーIDと登録IDを送信する
     *
     * @param registrationId 登録ID
     */
    public static void sendUidAndToken(String registrationId) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        PushNotificationApi.sendUidAndToken(registrationId);
    }

    /**
     * IsEnabledPush
     * プッシュ通知の可否を送信する
     *
     * @param isEnabled プッシュ通知の可否
     */
    public static void sendIsEnablePush(boolean isEnabled) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        PushNotificationApi.sendIsEnablePush(isEnabled);
    }

    /**
     * 広告を表示する。
     *
     * @param type     広告の種類
     * @param position 広告の表示位置
     * @param showId   表示ID
     * @param listener 成功時・失敗時のコールバック処理
     */
    public static void showAd(String type, String position, int showId, AdApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        AdLinkApiRequest.showAd(type, position, showId, listener);
    }

    /**
     * 広告計測のAPIリクエストを送信する。
     *
     * @param context  リダイレクト先を開く Activity の起動に使う Context
     * @param adId     広告ID
     * @param listener 成功時のコールバック
     */
    public static void measurementAd(@NonNull Context context, int adId, @Nullable MeasurementAdApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // context is used for startActivity once the response arrives, so it must still be usable
        // at that point.
        MeasurementAdApiRequest.sendMeasurementAd(context, adId, listener);
    }

    /**
     * API リクエスト送信のオンオフ。
     * <p/>
     * これをオフにすると、SDK は API リクエストの送信を行わなくなる。
     *
     * @param isEnabled true: API リクエストの送信を許可する、false: 送信を許可しない。
     */
    public static void setRequestEnabled(boolean isEnabled) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // While disabled, sendLtv sends nothing, and parameters added through addParameter stay
        // pending.
        ApiRequestMode.setEnabled(isEnabled);
    }

    /**
     * setRequestEnabled で設定された API リクエストを送信できる設定を返す。
     * <p/>
     * セットアップ前に使用した場合、IllegalStateExceptionをスローする。
     *
     * @return true: リクエストを送信できる, false: リクエストを送信できない
     */
    public static boolean isRequestEnabled() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return ApiRequestMode.isEnabled();
    }

    /**
     * 画面の密度を取得する。
     *
     * @return 画面の密度
     */
    public static float getDensity() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return DisplayUtil.getDensity();
    }

    /**
     * 画面の密度に合った広告の高さを取得する。
     *
     * @param imageHeight 画像の高さ
     * @return 画面の密度に合った広告の高さ
     */
    public static int getAdHeight(int imageHeight) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return DisplayUtil.getAdHeight(imageHeight);
    }

    /**
     * URL に対応するキャッシュ画像ファイルのフルパスを取得する。
     *
     * @param url 画像の URL
     * @return 画像ファイルのフルパス
     */
    public static String getImageFileFullPath(String url) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return ImageFileCacheManager.getFileFullPath(url);
    }

    /**
     * debug モードフラグを設定する。
     * <p/>
     * デバッグログ出力の有効/無効も合わせて設定する。
     */
    public static void setDebugMode(boolean isDebugMode) {
        // Works without setUp because it touches only config and logging. It also switches the
        // server URL between the debug and production choices.
        ConfigManager.getDefaultConfig().setDebugMode(isDebugMode);
        OmoteLog.setDebugLogEnabled(isDebugMode);
    }

    /**
     * デバッグログ出力の有効/無効の設定。
     *
     * @param isEnabled true の時デバッグログを出力する
     */
    public static void setDebugLogEnabled(boolean isEnabled) {
        // Unlike setDebugMode, this leaves server selection unchanged.
        OmoteLog.setDebugLogEnabled(isEnabled);
    }

    /**
     * InstallId を取得する
     *
     * @return InstallId
     */
    public static String getInstallId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return InstallIdApi.getInstallId();
    }

    /**
     * 端末内のInstallIdを取得する。
     *
     * @return 端末に保存されているInstallId
     */
    public static String getInstallIdLocal() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return InstallIdApi.getInstallIdLocal();
    }

    /**
     * 端末内外のInstallIdを削除する。
     */
    public static void deleteInstallId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        InstallIdApi.deleteInstallId();
    }

    /**
     * 端末内のInstallIdを削除する。
     */
    public static void deleteInstallIdLocal() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        InstallIdApi.deleteInstallIdLocal();
    }

    /**
     * 生成したApp Viewer IDを取得する。
     *
     * @return 生成されるApp Viewer ID
     */
    public static String getAppViewerId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return AppViewerIdPreference.safeGet();
    }

    /**
     * 生成したApp Viewer IDを削除する。
     */
    public static void deleteAppViewerId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        AppViewerIdPreference.delete();
    }

    /**
     * APIリクエストを送信するオモテナシのサーバーのURLを取得する。
     *
     * @return オモテナシのサーバーのURL
     */
    public static String getServerUrl() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // The result depends on debug mode and DEV_SERVER_URL, as decided by
        // OmoteServerUrl.getUrl.
        return OmoteServerUrl.getUrl();
    }

    /**
     * SDK のバージョンを取得する。
     *
     * @return SDK のバージョン
     */
    public static String getSdkVersion() {
        // Version and edition need no setUp.
        return SdkVersion.getSdkVersion();
    }

    /**
     * SDK のエディションを取得する。
     *
     * @return SDK のエディション
     */
    public static String getSdkEdition() {
        return SdkVersion.getSdkEdition();
    }


}
