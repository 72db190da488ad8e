package jp.co.zenvanex.sdk;

/**
 * コマンドがイベントと通知許可を送る送信者 (PushEventListener の別名)。
 */
interface RequestSender extends PushEventListener {
}
