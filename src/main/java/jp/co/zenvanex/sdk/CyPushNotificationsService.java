/*
 * Turns incoming notification intents into a status-bar notification and, optionally, a dialog
 * activity. onStartCommand makes sure CyPushManager is initialized, passes the intent to the base
 * service, maps the action to a notification type and parses the JSON "envelop" extra. Every
 * parsed message goes to the manager's receive callback. When the app counts as foreground the
 * notification is dropped, and a local one is reported as an "ignore_schedule" event; otherwise a
 * launch intent is built and the notification is posted. Title and icon ids are static fields set
 * by CyPushManager.initialize, shared by all instances, and registration callbacks from the base
 * class are forwarded to CyPushAPI.
 */
package jp.co.zenvanex.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CyPushNotificationsService extends BaseNotificationsService {

	/**
	 * -1 means no small icon was configured; showNotification tests for > 0, so a 0 from a failed
	 * resource lookup also counts as none.
	 */
	private static int smallIconResourceId = -1;
    private static int iconResourceId;
    private static String title;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // SDKが未初期化の場合は初期化する
        if (!CyPushManager.initialized.get()) {
        	// Passes the application context, because the manager keeps its context for the life
        	// of the process.
        	CyPushManager.getInstance().initialize(getApplicationContext());
        }

        // This result is returned only for Unknown types; handled intents fall through to
        // START_NOT_STICKY.
        int ret = super.onStartCommand(intent, flags, startId);

        try {
        	String action = intent.getAction();

            NotificationTypeResolver.NotificationType type = NotificationTypeResolver.resolve(action);
            // Unknown actions return before the envelop extra is read.
            if (type == NotificationTypeResolver.NotificationType.Unknown) {
                return ret;
            }
        	
            // A malformed envelop, or one without "message", throws JSONException, which ends
            // handling through the catch below.
            JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));

            String thumbnailUrl = null;
            // An empty thumbnail counts as absent and leaves the URL null.
            if (envelop.has("thumbnail") &&
            		!envelop.getString("thumbnail").equals("")) {
				thumbnailUrl = envelop.getString("thumbnail");
			}
            String id = "";
            if (envelop.has("id")) {
            	id = envelop.getString("id");
            }
            String extra = "";
            if (envelop.has("extra")) {
            	extra = envelop.getString("extra");
            }
            String message = envelop.getString("message");

            // Defaults to 0; it is both the PendingIntent request code and the notification id, so
            // two messages with the same value replace each other.
            int notificationId = 0;
            if (envelop.has("notification_id")) {
                notificationId = envelop.getInt("notification_id");
            }

            boolean enableDialog = CyPushAPI.isEnableNotificationDialog();

            // Runs before the foreground check, so the callback sees both shown and suppressed
            // messages.
            CyPushManager.getInstance().notifyReceived(message);

            // ScreenOn状態で実行されているか、ロック画面中でないか
            boolean isMyAppActive = ForegroundDetector.isAppInForeground(getApplicationContext());
            if (isMyAppActive) {
                Log.i("CyPush", "This application is considered to be active. Notification is to be ignored.");

                if (type == NotificationTypeResolver.NotificationType.Local) {
                    // Copying through toString keeps the added "action" key out of envelop itself.
                    JSONObject param = new JSONObject(envelop.toString());
                    param.put("action", "ignore_schedule");
                    CyPushManager.getInstance().sendEvent("local_notification", param);
                }
			} else {
                // The timestamp is when this service posts the notification.
                long when = System.currentTimeMillis();
                Bundle bundle = LaunchIntentFactory.createBundle(intent.getAction(), id, message, extra, envelop);
                Intent launchIntent = LaunchIntentFactory.createLaunchIntent(getApplicationContext(), bundle);

                // ステータスバーに通知
                showNotification(message, when, launchIntent, notificationId);

                // ダイアログを起動
                if (enableDialog) {
                    // The dialog opens only in the background branch, and only when the dialog
                    // setting is enabled.
                    startDialogActivity(thumbnailUrl, message, bundle);
                }
            }
        } catch (NullPointerException ignore) {
            // Either failure prints the stack trace and returns START_NOT_STICKY without posting
            // anything.
            ErrorReporter.consume(null);
        	ignore.printStackTrace();
		} catch (JSONException e) {
            ErrorReporter.consume(null);
			e.printStackTrace();
		}

        return START_NOT_STICKY;
    }

    private void startDialogActivity(String thumbnailUrl, String message, Bundle launchBundle) {
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("dialog_icon_url", thumbnailUrl);
        dialogBundle.putString("dialog_title", title);
        dialogBundle.putString("dialog_message", message);
        dialogBundle.putInt("dialog_default_icon_id", iconResourceId);
        dialogBundle.putBundle("dialog_launch_extra_bundle", launchBundle);

        Intent startDialogIntent = new Intent(this, CyPushNotificationDialogActivity.class);
        startDialogIntent.putExtra("dialog_bundle", dialogBundle);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP clears activities
        // above an existing dialog activity.
        startDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startDialogIntent);
    }

    private void showNotification(String message, long when, Intent launchIntent, int notificationId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so for a given notificationId the newest launch intent wins.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String notificationsTitle = title;

        Notification notification;

        // The Builder path is taken from API level 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            @SuppressWarnings("deprecation")
            Notification.Builder nbuilder = new Notification.Builder(this)
                    .setContentTitle(notificationsTitle)
                    .setContentText(message)
                    .setTicker(message)
                    .setWhen(when)
                    .setContentIntent(pendingIntent);

            // With a separate small icon, the main icon becomes the large bitmap; decodeResource
            // returns null for an unusable id, and the large icon is then skipped.
            if (smallIconResourceId > 0) {
            	nbuilder.setSmallIcon(smallIconResourceId);
				Resources r = getApplicationContext().getResources();
				Bitmap iconbmp = BitmapFactory.decodeResource(r, iconResourceId);
				if (iconbmp != null) {
					nbuilder.setLargeIcon(iconbmp);
				}
			} else {
				nbuilder.setSmallIcon(iconResourceId);
			}

			// From API level 16, big-text style lets long messages expand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle()
			            .bigText(message);
	            nbuilder.setStyle(bigTextStyle);
			}

            // build() exists from API level 16; getNotification is used below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification = nbuilder.build();
            else
                notification = nbuilder.getNotification();
        } else {
			@SuppressWarnings("deprecation")
			int i = (smallIconResourceId > 0) ? smallIconResourceId : iconResourceId;
            notification = new Notification(i, message, when);

			@SuppressWarnings("deprecation")
            Notification tmpnotification = notification;
			tmpnotification.setLatestEventInfo(this, notificationsTitle, message, pendingIntent);
        }

        // AUTO_CANCEL removes the notification once it is tapped.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        manager.notify(notificationId, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // no binding
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void setIconResourceId(int iconResourceId) {
        CyPushNotificationsService.iconResourceId = iconResourceId;
    }

	public static int getSmallIconResourceId() {
		return smallIconResourceId;
	}

    public static void setSmallIconResourceId(int iconResourceId) {
        CyPushNotificationsService.smallIconResourceId = iconResourceId;
    }

    public static int getIconResourceId() {
        return iconResourceId;
    }

    public static void setTitle(String title) {
        CyPushNotificationsService.title = title;
    }

    public static String getTitle() {
        return title;
    }

	@Override
	protected String[] getSenderIds(Context context) {
		// Uses the one sender id from CyPushAPI, the same one registerPush uses.
		String sdkSenderId = CyPushAPI.getSenderId(context);
		String[] sdkSenderIds = { sdkSenderId };
		return sdkSenderIds;
	}

	@Override
	protected void onRegistrationError(Context context, String errorId) {
		
	}

	@Override
	protected void onMessageReceived(Context context, Intent intent) {
		CyPushAPI.processNotifications(context, intent);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		CyPushAPI.onRegistered(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CyPushAPI.onUnregistered(context, registrationId);
	}
}
