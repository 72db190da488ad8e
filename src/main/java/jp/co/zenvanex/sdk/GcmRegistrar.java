/*
 * Static helpers for GCM. The two checks turn failed package or permission lookups into unchecked
 * exceptions, getRegistrationId reads the saved id from PushPreferences, and register asks the
 * framework package to register. Its answer arrives later as a broadcast that
 * BaseNotificationsService handles.
 */
package jp.co.zenvanex.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * 端末の GCM サービスへの登録を扱う。
 */
final class GcmRegistrar {
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";

	/** GCM (Google Services Framework) を持たない端末では UnsupportedOperationException を投げる。 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/** アプリが C2D_MESSAGE パーミッションを宣言していなければ IllegalStateException を投げる。 */
	public static void checkManifest(Context context) {
		// For a package named com.example.game this is com.example.game.permission.C2D_MESSAGE.
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/** 保存済みの登録ID。未登録なら空文字。 */
	public static String getRegistrationId(Context context) {
		return new PushPreferences(context).getRegistrationId();
	}

	/** GCM に登録を要求する。結果は REGISTRATION ブロードキャストで届く。 */
	public static void register(Context context, String[] senderIds) {
		Intent intent = new Intent(ACTION_REGISTER);
		// Limits the intent to the framework package, so only that package's service can receive
		// it.
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// Sender ids are sent as one comma-joined string, so {"a", "b"} becomes "a,b".
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}
}
