/*
 * Trampoline activity started from a notification. On resume it records its own launch intent and
 * builds an explicit intent to the activity named in the cypush_config XML resource, copying all
 * extras and adding START_FROM_PUSH. It starts that activity and finishes itself. The forwarded
 * intent also goes to CyPushAPI.setLaunchIntent, and handleLaunchIntent later prefers it over the
 * intent it is passed.
 */
package jp.co.zenvanex.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 *アプリ起動のためのライフサイクル管理のクラス。
 *
 */
public class AppLauncherActivity extends Activity {

	private static Intent launchIntent = null ;
	
	/**
	 * 静的にlaunchIntetを受け渡しする。
	 * @return　インテント
	 */
	public static Intent intentLaunchBy() {
		return launchIntent;
	}

	public static void setIntentLaunchBy(Intent launchBy) {
		AppLauncherActivity.launchIntent = launchBy;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replaces any value given to setIntentLaunchBy, so intentLaunchBy then returns this
		// activity's own intent.
		launchIntent = getIntent();
		Intent startIntent = new Intent();
		startIntent.setAction(Intent.ACTION_MAIN);
		startIntent.addCategory (Intent.CATEGORY_LAUNCHER);
		Map<String, String> config = XmlConfigReader.readXmlConfig(this, this.getResources().getIdentifier("cypush_config", "xml", getPackageName()));
		String activityPackageName = config.get("NotificationLaunchActivityPackage");
		String activityClassName = config.get("NotificationLaunchActivityName");
		// The class name is the configured package plus "." plus the configured name, so "a.b"
		// with "Main" gives "a.b.Main". The component's package is always the app's own package.
		startIntent.setClassName(getApplicationContext().getPackageName(), 
				activityPackageName + "." + activityClassName);
		startIntent.putExtras(launchIntent.getExtras());
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setupNotifications sees this flag and skips push registration for launches that come
		// from a notification.
		startIntent.putExtra("START_FROM_PUSH", true);
		startActivity(startIntent);
		
		CyPushAPI.setLaunchIntent(startIntent);
		// Finishing here keeps this activity out of the back stack.
		finish();
	}
}
