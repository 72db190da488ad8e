/*
 * Packs push message fields into a Bundle and turns that Bundle into an Intent that opens the app.
 * The Intent goes to AppLauncherActivity when that class can be loaded, otherwise to the launch
 * activity configured in CyPushManager with MAIN and LAUNCHER set.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

final class LaunchIntentFactory {

	/**
	 * envelop must be non-null because its JSON text is stored; the other values may be null.
	 */
	public static Bundle createBundle(String action, String id, String message, String extra, JSONObject envelop) {
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("id", id);
		bundle.putString("message", message);
		bundle.putString("extra", extra);
		bundle.putString("envelop", envelop.toString());

		return bundle;
	}
	
	public static Intent createLaunchIntent(Context context, Bundle bundle) {
		/*
		 * AppLauncherActivityが存在すればそれを起動し、
		 * 存在しなければランチャーアクティビティを起動する
		 */
		Intent intent = null;	
		String targetPackage = null;
		
		targetPackage = context.getPackageName();

		boolean launcher = isLauncherActivityAvailable();
		
		intent = new Intent();
		intent.putExtra("action", bundle.getString("action"));
		intent.putExtra("id", bundle.getString("id"));
		intent.putExtra("message", bundle.getString("message"));
		intent.putExtra("extra", bundle.getString("extra"));
		intent.putExtra("envelop", bundle.getString("envelop"));
		
		if (launcher) {
			//通常起動
			intent.setClassName(targetPackage, "jp.co.zenvanex.sdk.AppLauncherActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			CyPushManager manager = CyPushManager.getInstance();
			// Joins package and activity name with a dot, e.g. "a.b" and "Main" give "a.b.Main";
			// the component's package is still the app's own.
			String launchClassName = manager.getLaunchPackage() + "." + manager.getLaunchActivityName();
			intent.setClassName(targetPackage, launchClassName);
			//通常起動
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		return intent;
	}
	
	/**
	 * Class.forName succeeds only when that class is present in the app.
	 */
	private static boolean isLauncherActivityAvailable() {
		boolean ret = false;
		
		try {
			Class.forName("jp.co.zenvanex.sdk.AppLauncherActivity");
			ret = true;
		} catch (ClassNotFoundException e) {
		}
		return ret;
	}
}
