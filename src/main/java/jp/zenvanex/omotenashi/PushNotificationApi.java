/*
 * Turns push notification events into generic event requests, each with its own fixed event ID and
 * action name. Caller values fill the label, SKU and item name slots of EventApiRequest.sendEvent;
 * price and quantity are sent as zero and currency as null. The token and enablement reports need
 * a CyPush user ID and send nothing when it is null.
 */
package jp.zenvanex.omotenashi;

import org.json.JSONObject;

/**
 * プッシュ通知関連のイベントAPIリクエスト送信をするクラス。
 */
class PushNotificationApi {
    private static final int PUSH_NOTIFICATION_EVENT_ID = 10001;
    private static final String PUSH_NOTIFICATION_ACTION = "LaunchFromNotification";

    private static final int SEND_UUID_DEVTOKEN_EVENT_ID = 10002;
    private static final String SEND_UUID_DEVTOKEN_EVENT_ACTION = "PushDeviceTokenReceived";

    private static final int IS_ENABLED_PUSH_EVENT_ID = 10003;
    private static final String IS_ENABLED_PUSH_EVENT_ACTION = "IsEnabledPush";
    private static final String IS_ENABLED_PUSH_EVENT_DEVICE_ID = "1";
    private static final String IS_ENABLED_PUSH_EVENT_ON = "ON";
    private static final String IS_ENABLED_PUSH_EVENT_OFF = "OFF";


    /**
     * プッシュ通知からの起動計測を行う
     */
    public static void sendLaunchFromNotification(String id, String message, JSONObject extra) {
        OmoteLog.i("プッシュ通知からの起動計測をおこないます。");

        OmoteLog.i("メッセージ id = %s, message = %s, extra = %s", id, message, extra);
        // The notification ID goes in as the label, extra as JSON text (or "" when null) as the
        // SKU, and the message as the item name.
        EventApiRequest.sendEvent(PUSH_NOTIFICATION_EVENT_ID, PUSH_NOTIFICATION_ACTION, id, "", extra == null ? "": extra.toString(), message, 0, 0, null);
    }

    /**
     * ユーザーIDと登録IDを送信する
     */
    public static void sendUidAndToken(String registrationId) {
        String uid = CyPushUserId.getUserId();

        if (uid == null) {
            OmoteLog.i("ユーザーIDがnullです！");
            return;
        }

        // A null registration ID also cancels the send; it is checked after the user ID.
        if (registrationId == null) {
            OmoteLog.i("登録IDがnullです！");
            return;
        }

        OmoteLog.i("プッシュ通知用IDを送信します");
        OmoteLog.i("ユーザーID = %s, 登録ID = %s", uid, registrationId);
        EventApiRequest.sendEvent(SEND_UUID_DEVTOKEN_EVENT_ID, SEND_UUID_DEVTOKEN_EVENT_ACTION, uid, "", "", registrationId, 0, 0, null);
    }

    /**
     * プッシュ通知の可否を送信する
     */
    public static void sendIsEnablePush(boolean isEnable) {
        String uid = CyPushUserId.getUserId();

        if (uid == null) {
            OmoteLog.i("ユーザーIDがnullです！");
            return;
        }

        String isEnableStr = isEnable ? IS_ENABLED_PUSH_EVENT_ON : IS_ENABLED_PUSH_EVENT_OFF;

        OmoteLog.i("プッシュ通知の可不可を送信します");
        OmoteLog.i("ユーザーID = %s, 設定 = %s", uid, isEnableStr);
        // The SKU slot carries the constant "1" and the item name "ON" or "OFF". For example,
        // isEnable false sends the user ID as the label with item name "OFF".
        EventApiRequest.sendEvent(IS_ENABLED_PUSH_EVENT_ID, IS_ENABLED_PUSH_EVENT_ACTION, uid, "", IS_ENABLED_PUSH_EVENT_DEVICE_ID, isEnableStr, 0, 0, null);
    }
}
