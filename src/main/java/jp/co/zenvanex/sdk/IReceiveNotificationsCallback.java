/*
 * Receives each incoming message's text; set through CyPushManager.setReceiveCallback.
 */
package jp.co.zenvanex.sdk;

public interface IReceiveNotificationsCallback {
    void onReceiveNotifications(String message);
}
