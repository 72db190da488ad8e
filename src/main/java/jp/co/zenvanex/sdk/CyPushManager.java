/*
 * Process-wide singleton that holds the SDK's shared state: context, request tracker, command
 * queue, preferences, launch target and receive callback. initialize reads an XML config and
 * returns early with a log line when a required key is missing or invalid. Otherwise it sets the
 * notification title and icons, then the server hosts. Only when CyPushAPI reports the connection
 * enabled does it start a CommandService and set the static initialized flag. Settings changes and
 * events become commands enqueued at priority flag 1 on that queue, so they depend on initialize
 * having reached the queue start; until then getCommandQueue returns null. registerPush registers
 * with GcmRegistrar when no registration id is stored; otherwise it enqueues the current enabled
 * flag as a NotificationsSettingCommand.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

class CyPushManager {

    private Context context;

    private RequestTracker requestTracker;
    private CommandService commandQueue;
    private PushPreferences preferences;

    private String launchPackage;
	private String launchActivityName;

	private Handler handler = new Handler();
    /**
     * Read by CyPushNotificationsService to decide whether to call initialize; it is set only at
     * the end of a full initialize, so an early return leaves it false and the next service start
     * tries again.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

	private Set<String> pendingTags = new HashSet<String>();
	private IReceiveNotificationsCallback receiveCallback = null;

	private CyPushManager() {
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization guarantees a single instance across threads.
	 */
	private static class SingletonHolder {
		private static final CyPushManager instance = new CyPushManager();
	}

	public static CyPushManager getInstance() {
		return SingletonHolder.instance;
	}


	/**
	 * 初期化。
	 * @param context アプリケーションのコンテキスト
	 */
	public void initialize(Context context) {

        // Must be stored first, because getResourceId below reads it back through
        // getInstance().getApplicationContext(); initialize therefore has to be called on the
        // singleton itself.
        this.context = context;

        // 設定XMLを読み込む
        Map<String, String> configuration = XmlConfigReader.readXmlConfig(this.context, getResourceId("cypush_config", "xml"));

        // ApplicationIdか無い場合は接続しない
        String appId = configuration.get("ApplicationId");
        if (appId == null || appId.equals(""))
        {
            Log.d("CyPush", "Can not get config(ApplicationId)");
            return;
        }

        // TEST判定
        String isTestxml = configuration.get("IsTest");
        // IsTest must be exactly "true" or "false"; a value such as "TRUE" or "1" aborts
        // initialization.
        if (isTestxml == null || isTestxml.equals("") || !(isTestxml.equals("true") || isTestxml.equals("false")))
        {
            Log.d("CyPush", "Can not get config(IsTest)");
            return;
        }

        String notificationLaunchActivityPackage = configuration.get("NotificationLaunchActivityPackage");
		if (notificationLaunchActivityPackage == null || notificationLaunchActivityPackage.equals(""))
		{
			Log.d("CyPush", "Can not get config(NotificationLaunchActivityPackage)");
			return;
		}

		String notificationLaunchActivityName = configuration.get("NotificationLaunchActivityName");
		if (notificationLaunchActivityName == null || notificationLaunchActivityName.equals(""))
		{
			Log.d("CyPush", "Can not get config(NotificationLaunchActivityName)");
			return;
		}

		String serviceTitle = configuration.get("NotificationTitle");
		if (serviceTitle == null || serviceTitle.equals(""))
		{
			Log.d("CyPush", "Can not get config(NotificationTitle)");
			return;
		}

		String iconName = configuration.get("NotificationIcon");
		if (iconName == null || iconName.equals(""))
		{
			Log.d("CyPush", "Can not get config(NotificationIcon)");
			return;
		}

		// The small icon is optional: when it is missing, only a log line is written and
		// setSmallIconResourceId is skipped, leaving the service value at -1 so the main icon is
		// used as the small icon.
		boolean getSmallIcon = true;
		String smallIcon = configuration.get("NotificationSmallIcon");
		if (smallIcon == null || smallIcon.equals(""))
		{
			getSmallIcon = false;
			Log.d("CyPush", "Can not get config(NotificationSmallIcon)");
		}

        ErrorReporter.init();

        final String packageName = context.getPackageName();
        final boolean isTest = (isTestxml.equals("true"));
		this.launchPackage = notificationLaunchActivityPackage;
		this.launchActivityName = notificationLaunchActivityName;

		// Resources.getIdentifier returns 0 when no drawable has that name, and that 0 is passed
		// on unchanged.
		final int iconId = getResourceId(iconName, "drawable");
        requestTracker = new RequestTracker();
        requestTracker.initRequests();

		CyPushNotificationsService.setTitle(serviceTitle);
		CyPushNotificationsService.setIconResourceId(iconId);

		if (getSmallIcon) {
			final int smallIconId = getResourceId(smallIcon, "drawable");
			CyPushNotificationsService.setSmallIconResourceId(smallIconId);
		}

		// Created before the connection check, so preferences exist even when the command queue is
		// never started.
		this.preferences = new PushPreferences(this.context);

        // サーバーホスト名決定
        configureHosts(appId, packageName, isTest);

        // 接続が無効の場合はここで終了
        if (!CyPushAPI.isConnectionEnabled())
        {
            // Returning here leaves commandQueue null and initialized false, so the next
            // CyPushNotificationsService start calls initialize again.
            Log.i("CyPush", "Push Notification: Connection is disabled.");
            return;
        }
		if (isTest) {
			Toast.makeText(this.context, "Notification SDK サンドボックスに接続", Toast.LENGTH_SHORT).show();
		}

        // コマンドキューを開始
        commandQueue = new CommandService();
        // The queue is started before initialized is set, so the flag only turns true once
        // commands can be enqueued.
        commandQueue.startProcessing();
        initialized.set(true);
	} // initialize()

    private void configureHosts(@NonNull String appId, @NonNull String packageName, boolean isTest) {
        // All three host values switch together on isTest: sandbox hosts in test mode, production
        // hosts otherwise.
        String api = isTest ? "https://sandbox.push-service.example" : "https://push-service.example";
        String whq = isTest ? "https://sandbox.push-service.example" : "https://push-service.example";
        DefaultRequestSender.setHosts(api, whq, isTest ? "https://sandbox.push-service.example" : "https://push-service.example");
        DefaultRequestSender.setAppId(appId);
        DefaultRequestSender.setPackageId(packageName);
    }

    /**
	 * 終了時処理.
	 */
	@Override
	public void finalize() {
        // Outstanding requests are cancelled first; stopProcessing then blocks until any command
        // in progress returns.
        if (requestTracker != null) {
            requestTracker.cancelAll();
            requestTracker = null;
        }

        if (commandQueue != null) {
            commandQueue.stopProcessing();
        } // if
    } // finalize()

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

    public RequestTracker getRequestTracker() {
        return requestTracker;
    }

    /**
     * @return コマンドキュー
     */
    public CommandService getCommandQueue() {
        return commandQueue;
    }

    /** @return プリファレンス */
    public PushPreferences getPreferences() {
        return preferences;
    }

    /**
     * 通知の送受信を開始
     */
    public void registerPush() {
        // Devices below API level 8 return without registering.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return;
        // 端末、AndroidManifestが適正かチェック
        GcmRegistrar.checkDevice(context);
        GcmRegistrar.checkManifest(context);

        // GCM登録チェック
        String registrationId = GcmRegistrar.getRegistrationId(context);
        // An empty string means no stored registration; the new id arrives later through the
        // service's onRegistered callback.
        if (registrationId.equals("")) {
            // GCMに未登録の場合はGCM登録
        	String sdkSenderId = CyPushAPI.getSenderId(context);
        	GcmRegistrar.register(context, new String[]{sdkSenderId});
        } else {
            // すでにGCM登録済みの場合には、PUSH通知可否をサーバーに送信
            PushPreferences prefs = new PushPreferences(context.getApplicationContext());
            // The id is stored before the setting command is queued at priority flag 1 with a
            // DefaultCallback.
            prefs.setRegistrationId(registrationId);

            NotificationsSettingCommand c = new NotificationsSettingCommand(registrationId, prefs.isNotificationsEnabled());
            CyPushManager.getInstance().getCommandQueue().enqueue(c, new DefaultCallback(), 1);
        }

    } // registerPush()
	
	/**
	 * Looks the name up in the app's own package and returns 0 when nothing matches; it needs
	 * initialize to have stored the context, because getApplicationContext dereferences it.
	 */
	public static int getResourceId(String resourceName, String type) {
		Context context = CyPushManager.getInstance().getApplicationContext();
		Resources r = context.getResources();
        return r.getIdentifier(resourceName, type, context.getPackageName());
    }
	
	/**
	 * コンテキストを返す
	 * @return ApplicationContext
	 */
	public Context getApplicationContext() {
		return context.getApplicationContext();
	} // getApplicationContext()

	/**
	 * 起動するアクティビティのパッケージ名を返す
	 * @return パッケージ名
	 */
	public String getLaunchPackage() {
		return launchPackage;
	} // getLaunchPackage()
	public String getLaunchActivityName() {
		return launchActivityName;
	} // getLaunchActivityName()

	/**
	 * 通知許可の設定
	 */
	public void setNotificationsEnabled(boolean enabled) {
		// If a put throws, the enqueue is skipped and the exception goes to ErrorReporter.
		try {
			PushPreferences prefs = new PushPreferences(context);
			String notifications_id = prefs.getRegistrationId();

			JSONObject trackingData = new JSONObject();
			trackingData.put("notifications_id", notifications_id);
			trackingData.put("notify", enabled);

			// No callback is passed, so enqueue leaves the command's callback untouched; flag 1
			// places it ahead of normal-queue commands.
			getCommandQueue().enqueue(new NotificationsSettingCommand(notifications_id, enabled), null, 1);
		} catch (JSONException ex) {
			ErrorReporter.reportCrash(ex);
		}
	}

	public boolean isNotificationsEnabled() {
		// Each call builds a fresh PushPreferences on the stored context and reads the current
		// stored value.
		PushPreferences prefs = new PushPreferences(context);
		return prefs.isNotificationsEnabled();
	}

	public void sendEvent(String tag,JSONObject param) {
		EventCommand c = new EventCommand(tag,param);
		// Sent at priority flag 1 with no callback; needs a started command queue.
		CyPushManager.getInstance().getCommandQueue().enqueue(c,null, 1);
	}

	public void setEnableNotificationDialog(boolean flag) {
		PushPreferences prefs = new PushPreferences(context);
		prefs.setEnableNotificationDialog(flag);
	}

	public boolean isEnableNotificationDialog() {
		PushPreferences prefs = new PushPreferences(context);
		return prefs.isEnableNotificationDialog();
	}

	public void setReceiveCallback(IReceiveNotificationsCallback callback) {
		this.receiveCallback = callback;
	}

	/**
	 * The notifications service calls this for every parsed message, before deciding whether to
	 * show it, and the callback runs on the caller's thread.
	 */
	public void notifyReceived(String message) {
		if (receiveCallback != null) {
			receiveCallback.onReceiveNotifications(message);
		}
	}

	/**
	 * Returns the live set itself, so callers read and change the same instance this manager
	 * holds.
	 */
	public Set<String> getPendingTags() {
		return pendingTags;
	}
}
