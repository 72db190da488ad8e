/*
 * Maps a local-notification label to an action by adding a fixed prefix, and back by removing the
 * prefix's length.
 */
package jp.co.zenvanex.sdk;

/**
 * ローカル通知のラベルとインテントのアクション名を相互に変換する。
 */
final class ActionNames {
	private static final String PREFIX = "jp.co.zenvanex.sdk.local_notification.";

	public static String toActionName(String label) {
		return PREFIX + label;
	}

	public static String toLabel(String action) {
		return action.substring(PREFIX.length());
	}
}
