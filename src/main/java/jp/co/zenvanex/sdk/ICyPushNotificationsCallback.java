package jp.co.zenvanex.sdk;

import java.util.Date;

import org.json.JSONObject;

public interface ICyPushNotificationsCallback {
    void onLaunchFromPushNotification(String category, String tag, JSONObject extra);

    void onLaunchFromLocalNotification(String category, String tag, Date date, String extra);

    void onSetNotificationsEnabled(boolean enabled);

    void onSaveAccount(String accountId);
}
