/*
 * Static facade of a push-notification SDK. initialize wires the host callback into
 * ProviderFactory, initializes CyPushManager and watches for configuration changes. Registration
 * events store the token in PushPreferences and queue a settings command. Remote pushes from the
 * configured sender, and fired local alarms, are forwarded to CyPushNotificationsService.
 * processIntent and handleLaunchIntent turn a launch intent into onMessageOpened or
 * onMessageReceived callbacks. Local notifications are AlarmManager alarms keyed by a
 * label-derived action, and their labels are tracked in CyPushManager's pending tags. Many entry
 * points return early unless CyPushManager.initialized is set and the connection is enabled, and
 * failures go to ErrorReporter.
 */
package jp.co.zenvanex.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CyPushAPI {
	
	/**
	 * Set by AppLauncherActivity and consumed once by handleLaunchIntent.
	 */
	private static Intent pendingLaunchIntent = null;

	public static void initialize( Context context, ICyPushNotificationsCallback callback )
	{
		try {
			PushListener asyncCallback = new CallbackWrapper(callback);
			// The callback is installed before the manager is initialized.
			ProviderFactory.setCallback(asyncCallback);
			Logger.info("Notification SDK Version: %s", VersionInfo.getVersionName());
			CyPushManager.getInstance().initialize(context);
			// This check reads the manager's context, so it has to come after initialize. When the
			// connection is disabled, no configuration receiver is registered.
			if(!isConnectionEnabled())
			{
				Logger.warn("Push Notification: Connection is disabled.");
				return;
			}
			// Sets the flag that the delayed runnable in processIntent checks.
			configChangeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
						configurationChanged = true;
					}
				}
			}; 
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

			context.registerReceiver(configChangeReceiver, filter);

		} catch (Throwable e) {
			ErrorReporter.reportCrash(e);
		}
	}
	protected static void setLaunchIntent(Intent intent) {
		pendingLaunchIntent = intent;
	}
	
	
	public static void onRegistered(Context context, String registrationId){
		if(!isConnectionEnabled())
		{
			Logger.warn("Push Notification: Connection is disabled.");
			return;
		}
		// Does nothing before initialization, and nothing when the connection is disabled.
		if(CyPushManager.initialized.get())
		{
			try {
				PushPreferences prefs = new PushPreferences(context);
				prefs.setRegistrationId(registrationId);
					
				// The queued command carries the new token together with the currently stored
				// enabled flag. The host callback's onTokenChanged is notified only after the
				// command has been queued.
				NotificationsSettingCommand command = new NotificationsSettingCommand(registrationId, prefs.isNotificationsEnabled());
				CyPushManager.getInstance().getCommandQueue().enqueue(command, new DefaultCallback(), 1);
				ProviderFactory.getCallback().onTokenChanged(registrationId);
			} catch (Throwable e) {
				ErrorReporter.reportCrash(e);
			}
		}
	}
	/**
	 * Clears the stored token. Unlike onRegistered, this does not check whether the connection is
	 * enabled.
	 */
	public static void onUnregistered(Context context, String registrationId){
		if(CyPushManager.initialized.get())
		{
			try {
				PushPreferences prefs = new PushPreferences(context);
				prefs.setRegistrationId(null);
			} catch (Throwable e) {
				ErrorReporter.reportCrash(e);
			}
		}
	}
	
	public static String getSenderId(Context context){
		Map<String, String> config = XmlConfigReader.readXmlConfig(context, CyPushManager.getResourceId("cypush_config", "xml"));
		String senderId = config.get("SenderId");
		// A missing or empty SenderId falls back to a fixed placeholder string, and
		// processNotifications compares incoming senders against whatever this returns.
		if(senderId==null || senderId.equals(""))
			senderId = "YOUR_SENDER_ID";
		
		return senderId;
	}
	
	public static String getSdkVersionName() {
		return VersionInfo.getVersionName();
	}
	
	public static void setupNotifications(Intent intent) {
		if(CyPushManager.initialized.get())
		{
			if(!isConnectionEnabled())
			{
				Logger.warn("Push Notification: Connection is disabled.");
				return;
			}
			// A null intent goes straight on to registration. An intent whose START_FROM_PUSH
			// extra is true returns without registering.
			if(intent!=null)
			{
				boolean bStartFromPush;
				bStartFromPush = intent.getBooleanExtra("START_FROM_PUSH", false);

				if(bStartFromPush)
				{
					return;
				}
			}
			try {
				CyPushManager.getInstance().registerPush();
			} catch (Throwable e) {
				e.printStackTrace();
				ErrorReporter.reportCrash(e);
			}
		}
	}
	
	public static void setNotificationsEnabled(boolean enabled) {
		if(!isConnectionEnabled())
		{
			Logger.warn("Push Notification: Connection is disabled.");
			return;
		}
		try {
			CyPushManager.getInstance().setNotificationsEnabled(enabled);
		} catch (Throwable e) {
			ErrorReporter.reportCrash(e);
		}
	}
	
	/**
	 * Returns false if the manager call throws.
	 */
	public static boolean isNotificationsEnabled() {
		boolean result = false;
		try {
			result = CyPushManager.getInstance().isNotificationsEnabled();
		} catch (Throwable e) {
			ErrorReporter.reportCrash(e);
		}
		return result;
	}
	/**
	 * Written by the configuration receiver and read by the delayed runnable in processIntent.
	 */
	static boolean configurationChanged = false;
	
	static BroadcastReceiver configChangeReceiver = null;
	public static void processIntent(final Intent intent) {
		if(CyPushManager.initialized.get())
		{
			configurationChanged = false;
			// new Handler() binds to the calling thread's Looper, so this must be called on a
			// thread that has one, such as the main thread.
			Handler handler = new Handler();
			handler.postDelayed( new Runnable(){
				public void run() {
					if(!configurationChanged)
					{
						handleLaunchIntent(intent);
					}
				};
			}, 100); // start launching application process after 100ms and do nothing if ConfiguratinoChanged.
		}
	}
	private static void handleLaunchIntent(Intent intent) {
		
		try {
			// A pending intent from AppLauncherActivity takes precedence, and it is cleared so it
			// is used only once.
			if(pendingLaunchIntent!=null){
				intent = pendingLaunchIntent;
			}
			pendingLaunchIntent = null;
			
			final String action = intent.getStringExtra("action");
			NotificationTypeResolver.NotificationType notificationType = NotificationTypeResolver.resolve(action);
			if( notificationType == NotificationTypeResolver.NotificationType.Remote ){          
				PushListener callback = ProviderFactory.getCallback();
				String id = intent.getStringExtra("id");
				String message = intent.getStringExtra("message");
				JSONObject extra = null;
				// Malformed extra JSON is ignored, leaving extra null, and the message is still
				// delivered.
				try {
					if(intent.hasExtra("extra")){
						extra = new JSONObject(intent.getStringExtra("extra"));
					}
				} catch (JSONException e1) {
				}
				callback.onMessageOpened(id, message, extra);
			} else if( notificationType == NotificationTypeResolver.NotificationType.Local ){          
				PushListener callback = ProviderFactory.getCallback();
				
				// The envelope must contain message, schedule_id, scheduled_at and label. Any
				// missing key throws a JSONException, which is reported, and no callback is made.
				JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
				String message = envelop.getString("message");
				String scheduleId = envelop.getString("schedule_id");
				// scheduled_at is stored in seconds and converted to milliseconds, so 90 becomes
				// 90000.
				long scheduled = envelop.getLong("scheduled_at") * 1000L;
				String label = envelop.getString("label");
				callback.onMessageReceived(scheduleId, label, new Date(scheduled), message);
			}
		} catch (Throwable e) {
			ErrorReporter.reportCrash(e);
		}
	}
	
	/**
	 * 送信元がSDKのSenderIdと一致する通知をCyPushNotificationsServiceへ渡す。
	 * 
	 * @return 常にfalse。
	 */
	public static boolean processNotifications( Context context, Intent intent ){
		if(CyPushManager.initialized.get())
		{
			Logger.debug("PushNotification Received.");
			Logger.debug("Intent: %s", intent.toString());
			Logger.debug("[Extras]");
			// Logs every extra at debug level before the sender check.
			for(String key : intent.getExtras().keySet()){
				Logger.debug("%s: %s", key, intent.getExtras().get(key));
			}
			try {
				String fromId = intent.getStringExtra("from");
				// A missing "from" extra gives null, and equals then returns false, so the push is
				// not forwarded.
				boolean isSdkNotification = getSenderId(context).equals(fromId);
				
				if(isSdkNotification)
				{
					Context appContext = context.getApplicationContext(); 
					Intent msgIntent = new Intent(appContext, CyPushNotificationsService.class);
					msgIntent.setAction(NotificationTypeResolver.REMOTE_ACTION);
					// The push's "message" extra becomes the service's "envelop" extra.
					msgIntent.putExtra("envelop", intent.getStringExtra("message"));
					appContext.startService(msgIntent);
				}
			} catch (Throwable e) {
				ErrorReporter.reportCrash(e);
			}
		}
		return false;
	}
	public static void scheduleLocalNotificationByMsec(String text, long delayMsec, String label, int id){
		// The delay is added to the current wall-clock time, so 60000 means one minute from now.
		long time = new Date().getTime();
		time += delayMsec;
		scheduleLocalNotification(text, new Date(time), label, id);
	}
	/**
	 * Builds a JSON envelope with a fresh random schedule_id and cancels any earlier alarm for the
	 * same label, so at most one alarm per label is pending. It then sets an RTC_WAKEUP alarm for
	 * dateTime. The envelope is saved as PushPreferences' single stored envelope, and the label is
	 * added to the pending tags.
	 */
	public static void scheduleLocalNotification(String text, Date dateTime, String label, int id){
		Context context = CyPushManager.getInstance().getContext().getApplicationContext();
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		JSONObject record = new JSONObject();
		try {
			record.put("label", label);
			record.put("scheduled_at", dateTime.getTime()/1000L);
			
			record.put("schedule_id", UUID.randomUUID().toString());
			
			// cancelLocalNotification also removes the label from the pending tags, and the label
			// is added back at the end of this method.
			cancelLocalNotification(label);
			
			record.put("message", text);
			record.put("notification_id", id);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String actionName = ActionNames.toActionName(label); 
		String envelop = record.toString();
		Intent msgIntent = new Intent(context, CyPushLocalNotificationsReceiver.class);
		msgIntent.setAction(actionName);
		msgIntent.putExtra("message", text);
		msgIntent.putExtra("envelop", envelop);
		// Alarms with different actions are separate PendingIntents even though all use request
		// code 1. FLAG_CANCEL_CURRENT replaces the previous one for the same action.
		PendingIntent sender = PendingIntent.getBroadcast(context, 1, msgIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getTime(), sender);
		
		PushPreferences prefs = new PushPreferences(context);
		prefs.setEnvelop(envelop);
		CyPushManager.getInstance().getPendingTags().add(label);
	}
	
	/**
	 * Called when an alarm fires. FLAG_NO_CREATE returns null rather than creating a PendingIntent
	 * when none exists, so a missing alarm is just skipped before the label is dropped from the
	 * pending tags.
	 */
	static void clearLocalNotificationAction(String action) {
		Context context = CyPushManager.getInstance().getContext().getApplicationContext();
		Intent msgIntent = new Intent(context, CyPushLocalNotificationsReceiver.class);
		msgIntent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, msgIntent, PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent != null){
			pendingIntent.cancel();
		}
		String label = ActionNames.toLabel(action);
		CyPushManager.getInstance().getPendingTags().remove(label);
	}

	/**
	 * Removes the label from the pending tags in every case. Returns true only if an alarm for the
	 * label existed and an envelope is stored.
	 */
	public static boolean cancelLocalNotification(String label) {
		Context context = CyPushManager.getInstance().getContext().getApplicationContext();
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		String actionName = ActionNames.toActionName(label); 
		Intent msgIntent = new Intent(context, CyPushLocalNotificationsReceiver.class);
		msgIntent.setAction(actionName);
		CyPushManager.getInstance().getPendingTags().remove(label);
		// Matching uses component and action and ignores extras, so this bare intent finds the
		// alarm set by scheduleLocalNotification.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, msgIntent, PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent != null){
			pendingIntent.cancel();
			alarmManager.cancel(pendingIntent);

			PushPreferences prefs = new PushPreferences(context);
			String record = prefs.getEnvelop();
			if(record!=null)
				return true;
			else
				return false;
		}
		else{
			return false;
		}
		
	}
	
	public static void cancelAllLocalNotification() {
		Set<String> labels = CyPushManager.getInstance().getPendingTags();
		// Holds the set's monitor while cancelling each pending label.
		synchronized(labels)
		{
			// The labels are copied to an array first because cancelLocalNotification removes
			// entries from this same set while the loop runs.
			String[] fixedActionNames = labels.toArray(new String[0]);
			for(String name : fixedActionNames){
				cancelLocalNotification(name);
			}
		}
	}

	/**
	 * 通知ダイアログ表示のオンオフ指定。
	 * @param enable
	 */
	public static void setEnableNotificationDialog(boolean enable) {
		try {
			CyPushManager.getInstance().setEnableNotificationDialog(enable);
		} catch (Throwable e) {
			ErrorReporter.reportCrash(e);
		}
	}
	public static boolean isEnableNotificationDialog() {
		boolean result = false;
		try {
			result = CyPushManager.getInstance().isEnableNotificationDialog();
		} catch (Throwable e) {
			ErrorReporter.reportCrash(e);
		}
		return result;
	}

	public static void setReceiveNotificationsCallback(IReceiveNotificationsCallback callback) {
		CyPushManager.getInstance().setReceiveCallback(callback);
	}
	
	/**
	 * Both connection accessors go through the manager's context, so they depend on CyPushManager
	 * having one.
	 */
	public static void setConnectionEnabled(boolean isEnabled) {
		Context context = CyPushManager.getInstance().getContext().getApplicationContext();
		PushPreferences prefs = new PushPreferences(context);
		prefs.setConnectionEnabled(isEnabled);
	}
	
	public static boolean isConnectionEnabled() {
		Context context = CyPushManager.getInstance().getContext().getApplicationContext();

		PushPreferences prefs = new PushPreferences(context);
		return prefs.isConnectionEnabled();
	}
}
