/*
 * Reads a user ID from a private SharedPreferences file, and returns null when none has been
 * stored.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;

class CyPushUserId {
	private static final String PREFS_NAME = "com_unicon_ltd_konect_sdk_push";
	private static final String USER_ID_KEY = "userId";

	public static String getUserId() {
        Context context = Component.getInstance().getContext();
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(USER_ID_KEY, null);
	}
}
