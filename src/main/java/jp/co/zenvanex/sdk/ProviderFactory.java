/*
 * Holds one process-wide callback and sender. The callback starts as a CallbackWrapper over null
 * and can be swapped, and the sender is created once, lazily, under the class lock.
 */
package jp.co.zenvanex.sdk;

/**
 * アプリのコールバックと送信者を保持するレジストリ。
 */
class ProviderFactory {
	private static PushListener callback = new CallbackWrapper(null);
	private static RequestSender sender = null;

	public static void setCallback(PushListener listener) {
		callback = listener;
	}

	public static PushListener getCallback() {
		return callback;
	}

	public static synchronized RequestSender getSender() {
		if (sender == null) {
			sender = new DefaultRequestSender();
		}
		return sender;
	}
}
