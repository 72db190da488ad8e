/*
 * Classifies an intent action as a remote launch, a local notification, or unknown; a null action
 * is unknown.
 */
package jp.co.zenvanex.sdk;

/**
 * インテントのアクションから通知の種類を判定する。
 */
final class NotificationTypeResolver {
	static final String REMOTE_ACTION = "jp.co.zenvanex.sdk.launch_from_remote_notification";

	enum NotificationType { Remote, Local, Unknown }

	public static NotificationType resolve(String action) {
		if (action == null) {
			return NotificationType.Unknown;
		}
		if (action.equals(REMOTE_ACTION)) {
			return NotificationType.Remote;
		}
		// toActionName("") returns only the prefix, so every action that starts with it counts as
		// Local.
		if (action.startsWith(ActionNames.toActionName(""))) {
			return NotificationType.Local;
		}
		return NotificationType.Unknown;
	}
}
