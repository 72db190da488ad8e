/*
 * Writes formatted messages to logcat under one tag, with a single flag gating all three levels;
 * formatting happens only when enabled, and a bad format throws.
 */
package jp.co.zenvanex.sdk;

import android.util.Log;

final class Logger {
	private static boolean debugEnabled = true; //DEBUG
	
	public static void debug(String format, Object... args) {
		if (debugEnabled) {
			String s = String.format(format, args);
			Log.d("cy_push", s);
		}
	}
	
	public static void info(String format, Object... args) {
		if (debugEnabled) {
			String s = String.format(format, args);
			Log.i("cy_push", s);
		}
	}

	public static void warn(String format, Object... args) {
		if (debugEnabled) {
			String s = String.format(format, args);
			Log.w("cy_push", s);
		}
	}

}
