/*
 * End-to-end Robolectric tests of the push SDK against a test server that records form posts by
 * path. setUp initializes CyPushAPI with a recording callback and points DefaultRequestSender at
 * that server. The tests act for Android by hand: they send GCM broadcasts, run the service intent
 * that was started, fire alarms through the receiver, and drive the dialog activity through its
 * lifecycle. Posts happen off the test thread, so tests wait for them with Poll.until instead of
 * reading the server log at once.
 */
package jp.co.zenvanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.CyPushServer;
import standin.OmotenashiServer;
import standin.Poll;
import standin.StandInServer.Request;

@RunWith(RobolectricTestRunner.class)
public class CyPushTest {

    /**
     * Must match the sender in that config. Registration requests carry it, and remote messages
     * from any other sender are dropped.
     */
    static final String SENDER_ID = "123456789012"; // res/xml/cypush_config.xml

    /** The app's callback, as a game would hand it in. */
    static final class RecordingCallback implements ICyPushNotificationsCallback, IReceiveNotificationsCallback {
        /**
         * Synchronized because the SDK may call back from other threads while a test polls the
         * list. Each entry is a one-line string, so tests compare whole calls.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onLaunchFromPushNotification(String id, String message, JSONObject extra) {
            calls.add("push " + id + " " + message + " " + extra);
        }

        @Override
        public void onLaunchFromLocalNotification(String id, String label, Date date, String message) {
            // The date is recorded as epoch milliseconds so that a test can compare an exact
            // number.
            calls.add("local " + id + " " + label + " " + date.getTime() + " " + message);
        }

        @Override
        public void onSetNotificationsEnabled(boolean enabled) {
            calls.add("enabled " + enabled);
        }

        @Override
        public void onSaveAccount(String accountId) {
            calls.add("account " + accountId);
        }

        @Override
        public void onReceiveNotifications(String message) {
            calls.add("received " + message);
        }
    }

    private CyPushServer server;
    private Application app;
    private RecordingCallback callback;

    @Before
    public void setUp() throws Exception {
        server = new CyPushServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        callback = new RecordingCallback();
        CyPushAPI.initialize(activity, callback);
        // All three hosts point at one server, so requests are told apart only by path:
        // /notifications for the flag and /events for events.
        DefaultRequestSender.setHosts(server.url(), server.url(), server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void installGcm() {
        // A package named GSF_PACKAGE makes the device look GCM-capable. Tests that skip this take
        // the no-GCM path, as deviceWithoutGcmReportsACrash shows.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = GcmRegistrar.GSF_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    private void setInBackground() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.pkgList = new String[]{app.getPackageName()};
        // Lists the app's own process as cached. The SDK then treats the app as being in the
        // background, so messages post notifications instead of being ignored as in the foreground
        // tests.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** Plays Android's part: the service the last startService named runs the intent. */
    private Intent runStartedService() {
        // Takes the oldest started service not yet consumed, so each call handles one
        // startService, in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("a service was started", intent);
        assertEquals(CyPushNotificationsService.class.getName(), intent.getComponent().getClassName());
        // create followed by startCommand (flags 0, startId 1) runs the service right here, on the
        // test thread.
        Robolectric.buildService(CyPushNotificationsService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private Request awaitRequest(String path, int count) {
        // Waits until at least count requests have reached the path, then returns the count-th
        // one. Awaiting 2 therefore yields the second post, not the first.
        Poll.until(count + " requests to " + path, () -> server.requests(path).size() >= count);
        return server.requests(path).get(count - 1);
    }

    private static Intent gcmBroadcast(String action) {
        Intent intent = new Intent(action);
        // The category is the app's package, so the broadcast is addressed to this app.
        intent.addCategory("jp.co.zenvanex.juuryoku");
        return intent;
    }

    private Intent remoteMessage(String from, String envelop) {
        // Sends the broadcast, lets the receiver run on the main looper, then runs the service
        // that the receiver started. It returns that first service intent.
        Intent receive = gcmBroadcast(BaseNotificationsService.ACTION_RECEIVE);
        receive.putExtra("from", from);
        receive.putExtra("message", envelop);
        app.sendBroadcast(receive);
        ShadowLooper.idleMainLooper();
        return runStartedService();
    }

    @Test
    public void initializeStartsTheCommandQueue() {
        // Set by a successful initialize with a config. CyPushConfigTest covers the case without
        // one.
        assertTrue(CyPushManager.initialized.get());
        CyPushManager.getInstance().sendEvent("start", new JSONObject());
        Request event = awaitRequest("/events", 1);
        assertEquals("start", event.form.get("tag"));
        // The app_id and package_id come from the test app's config and its package name.
        assertEquals("juuryoku", event.form.get("app_id"));
        assertEquals("jp.co.zenvanex.juuryoku", event.form.get("package_id"));
        assertEquals(new PushPreferences(app).getUserId(), event.form.get("user_id"));
    }

    @Test
    public void registrationIsRequestedFromGcmAndItsIdSentToThePushServer() {
        installGcm();
        // With GCM present and no stored id, setupNotifications starts GCM's register service with
        // the sender id and an app PendingIntent.
        CyPushAPI.setupNotifications(new Intent());
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(GcmRegistrar.ACTION_REGISTER, register.getAction());
        assertEquals(GcmRegistrar.GSF_PACKAGE, register.getPackage());
        assertEquals(SENDER_ID, register.getStringExtra("sender"));
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

        // GCM's answer arrives as a registration broadcast that carries the new id. The service
        // then posts that id with notify true.
        Intent registration = gcmBroadcast(BaseNotificationsService.ACTION_REGISTRATION);
        registration.putExtra("registration_id", "reg-1");
        app.sendBroadcast(registration);
        ShadowLooper.idleMainLooper();
        runStartedService();

        Request sent = awaitRequest("/notifications", 1);
        assertEquals("reg-1", sent.form.get("notifications_id"));
        assertEquals("true", sent.form.get("notify"));
        assertEquals("juuryoku", sent.form.get("app_id"));
        assertEquals("jp.co.zenvanex.juuryoku", sent.form.get("package_id"));
        assertEquals(new PushPreferences(app).getUserId(), sent.form.get("user_id"));
        assertEquals("reg-1", new PushPreferences(app).getRegistrationId());
        // The callback is reached asynchronously, so the test polls for it.
        Poll.until("the id to reach the app", () -> callback.calls.contains("account reg-1"));

        CyPushAPI.setupNotifications(null); // an id is stored: sent at once, GCM not asked
        assertEquals("reg-1", awaitRequest("/notifications", 2).form.get("notifications_id"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void launchFromPushSkipsRegistration() {
        installGcm();
        // START_FROM_PUSH marks a launch from a notification tap. No register service is started,
        // even though GCM is installed.
        CyPushAPI.setupNotifications(new Intent().putExtra("START_FROM_PUSH", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deviceWithoutGcmReportsACrash() throws Exception {
        // No GCM package is installed here, so setupNotifications sends a crash.report event. Its
        // message names the missing GSF package and its record names the app.
        CyPushAPI.setupNotifications(null);
        Request report = awaitRequest("/events", 1);
        assertEquals("crash.report", report.form.get("tag"));
        JSONObject record = new JSONObject(report.form.get("record"));
        assertTrue(record.getString("message").contains(GcmRegistrar.GSF_PACKAGE));
        assertEquals("jp.co.zenvanex.juuryoku", record.getString("app_package"));
    }

    @Test
    public void unregistrationForgetsTheId() {
        // An unregistered extra that names the stored id makes the service clear it.
        // getRegistrationId then returns an empty string, not null.
        new PushPreferences(app).setRegistrationId("reg-2");
        Intent registration = gcmBroadcast(BaseNotificationsService.ACTION_REGISTRATION);
        registration.putExtra("unregistered", "reg-2");
        app.sendBroadcast(registration);
        ShadowLooper.idleMainLooper();
        runStartedService();
        assertEquals("", GcmRegistrar.getRegistrationId(app));
    }

    @Test
    public void remoteMessageFromTheSenderBecomesANotificationAndOpensTheDialog() throws Exception {
        setInBackground();
        CyPushAPI.setReceiveNotificationsCallback(callback);
        // The envelope is JSON whose extra field holds JSON text again, so extra arrives as a
        // string.
        remoteMessage(SENDER_ID, "{\"id\":\"m-1\",\"message\":\"Hello\",\"extra\":\"{\\\"k\\\":1}\"}");
        runStartedService(); // launch_from_remote_notification

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The remote message is posted under notification id 0. Local notifications use the id
        // given when they were scheduled, such as 7 below.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("juuryoku", shadowOf(notification).getContentTitle().toString());
        assertEquals("Hello", shadowOf(notification).getContentText().toString());
        assertEquals(app.getResources().getIdentifier("notify_icon_small", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        // Tapping the notification opens AppLauncherActivity with the message id.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppLauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("m-1", launch.getStringExtra("id"));
        assertTrue(callback.calls.contains("received Hello"));

        // In the background, with the dialog enabled by default, the service also opens the dialog
        // activity with the message.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(CyPushNotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Hello", dialog.getBundleExtra("dialog_bundle").getString("dialog_message"));
    }

    @Test
    public void remoteMessageFromAnotherSenderIsDropped() {
        setInBackground();
        // A message whose from is not SENDER_ID starts no second service. The first service ran
        // inside remoteMessage and dropped the message.
        remoteMessage("999", "{\"message\":\"Spam\"}");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void remoteMessageInTheForegroundPostsNothing() {
        // In the foreground the second service still runs, but it posts no notification and opens
        // no dialog.
        remoteMessage(SENDER_ID, "{\"message\":\"Hello\"}");
        runStartedService();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private PendingIntent scheduledAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Returns null once no alarm remains, which the cancel test uses to see that every alarm
        // is gone.
        return shadowOf(am).peekNextScheduledAlarm() == null ? null : shadowOf(am).peekNextScheduledAlarm().operation;
    }

    /** Plays AlarmManager's part: the alarm's broadcast reaches the receiver, which starts the service. */
    private void fireAlarm() throws Exception {
        PendingIntent alarm = scheduledAlarm();
        // Calls the receiver directly with the alarm's saved intent instead of waiting for the
        // trigger time, then runs the service the receiver started.
        new CyPushLocalNotificationsReceiver().onReceive(app, shadowOf(alarm).getSavedIntent());
        runStartedService();
    }

    @Test
    public void localNotificationFiresFromItsAlarm() throws Exception {
        setInBackground();
        // The dialog is turned off, so the background notification starts no activity; the last
        // assertion checks this.
        CyPushAPI.setEnableNotificationDialog(false);
        long before = System.currentTimeMillis();
        CyPushAPI.scheduleLocalNotificationByMsec("Time to play", 60000, "daily", 7);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // triggerAtTime is at least the time read before scheduling plus 60000 ms, so the delay
        // counts from the call.
        assertTrue(shadowOf(am).peekNextScheduledAlarm().triggerAtTime >= before + 60000);

        fireAlarm();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 7 is the notification id passed to scheduleLocalNotificationByMsec.
        Notification notification = shadowOf(nm).getNotification(7);
        assertEquals("Time to play", shadowOf(notification).getContentText().toString());
        // Firing also removes the label from the pending tags.
        assertFalse(CyPushManager.getInstance().getPendingTags().contains("daily"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void localNotificationInTheForegroundIsReportedAsIgnored() throws Exception {
        // Scheduled for now. When it fires in the foreground, it posts nothing and instead sends a
        // local_notification event with action ignore_schedule, the label and the id.
        CyPushAPI.scheduleLocalNotification("Now", new Date(), "now", 8);
        fireAlarm();
        Request event = awaitRequest("/events", 1);
        assertEquals("local_notification", event.form.get("tag"));
        JSONObject record = new JSONObject(event.form.get("record"));
        assertEquals("ignore_schedule", record.getString("action"));
        assertEquals("now", record.getString("label"));
        assertEquals(8, record.getInt("notification_id"));
    }

    @Test
    public void cancelRemovesTheAlarms() {
        CyPushAPI.scheduleLocalNotificationByMsec("a", 60000, "first", 1);
        // Cancel returns true only while the label is pending. The second cancel of first finds
        // nothing and returns false.
        assertTrue(CyPushAPI.cancelLocalNotification("first"));
        assertNull(scheduledAlarm());
        assertFalse(CyPushAPI.cancelLocalNotification("first"));

        CyPushAPI.scheduleLocalNotificationByMsec("b", 60000, "second", 2);
        CyPushAPI.scheduleLocalNotificationByMsec("c", 60000, "third", 3);
        // Clears both remaining alarms and every pending tag.
        CyPushAPI.cancelAllLocalNotification();
        assertNull(scheduledAlarm());
        assertTrue(CyPushManager.getInstance().getPendingTags().isEmpty());
    }

    @Test
    public void launcherStartsTheGameAndProcessIntentCallsTheApp() throws Exception {
        // The intent that a tapped remote notification carries, with id m-2, message Hello and
        // extra text {"k":2}.
        Intent tapped = LaunchIntentFactory.createLaunchIntent(app, LaunchIntentFactory.createBundle(
                NotificationTypeResolver.REMOTE_ACTION, "m-2", "Hello", "{\"k\":2}", new JSONObject()));
        AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class, tapped).setup().get();
        // The launcher finishes at once after starting the Unity player activity with
        // START_FROM_PUSH set.
        assertTrue(launcher.isFinishing());
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("START_FROM_PUSH", false));

        CyPushAPI.processIntent(game);
        // The looper is advanced 100 ms so that work processIntent queued on the main thread runs
        // before the last recorded call is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("push m-2 Hello {\"k\":2}", callback.calls.get(callback.calls.size() - 1));

        // scheduled_at is in seconds: 1700000000 reaches the callback as 1700000000000 ms, and
        // schedule_id s-1 becomes the id.
        JSONObject envelop = new JSONObject().put("message", "Time to play").put("schedule_id", "s-1")
                .put("scheduled_at", 1700000000L).put("label", "daily");
        // The action must be the one ActionNames derives from the label daily, or processIntent
        // will not treat the intent as a local notification.
        Intent local = new Intent().putExtra("action", ActionNames.toActionName("daily")).putExtra("envelop", envelop.toString());
        CyPushAPI.processIntent(local);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("local s-1 daily 1700000000000 Time to play", callback.calls.get(callback.calls.size() - 1));
    }

    @Test
    public void notificationsFlagIsStoredOnceTheServerAcceptsIt() {
        // While the server refuses, the post fails, so the stored flag stays enabled and the
        // callback is not told. The same call succeeds once refusing is turned off.
        server.setRefusing(true);
        CyPushAPI.setNotificationsEnabled(false);
        awaitRequest("/notifications", 1);
        // Idled so that any callback queued after the failed post would have run before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertTrue(CyPushAPI.isNotificationsEnabled());
        assertFalse(callback.calls.contains("enabled false"));

        server.setRefusing(false);
        CyPushAPI.setNotificationsEnabled(false);
        assertEquals("false", awaitRequest("/notifications", 2).form.get("notify"));
        Poll.until("the app to hear the flag", () -> callback.calls.contains("enabled false"));
        assertFalse(CyPushAPI.isNotificationsEnabled());
    }

    @Test
    public void withoutTheAppsCallbackTheIdIsSentAndNothingFails() throws Exception {
        // Re-initialized with no callback. The hosts are set again after initialize, as in setUp.
        CyPushAPI.initialize(app, null);
        DefaultRequestSender.setHosts(server.url(), server.url(), server.url());
        CyPushAPI.onRegistered(app, "reg-3");
        assertEquals("reg-3", awaitRequest("/notifications", 1).form.get("notifications_id"));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(); // a crash report would be queued here
        Thread.sleep(200);
        // An empty /events log shows that the null callback led to no crash report.
        assertTrue(server.requests("/events").isEmpty());
    }

    @Test
    public void connectionSwitchStopsSending() throws Exception {
        installGcm();
        // With the connection off, the flag post and the alarm's event stay unsent.
        // setupNotifications also starts no register service, even though GCM is installed.
        CyPushAPI.setConnectionEnabled(false);
        assertFalse(CyPushAPI.isConnectionEnabled());
        CyPushAPI.setupNotifications(null);
        CyPushAPI.setNotificationsEnabled(false);
        CyPushAPI.scheduleLocalNotification("Now", new Date(), "now", 8);
        fireAlarm(); // in the foreground: its ignore_schedule event is not sent either
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(server.requests().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        // Restored so that later tests see sending enabled.
        CyPushAPI.setConnectionEnabled(true);
        assertTrue(CyPushAPI.isConnectionEnabled());
    }

    @Test
    public void settingsAndInfo() {
        assertEquals(SENDER_ID, CyPushAPI.getSenderId(app));
        assertEquals("M151217-0", CyPushAPI.getSdkVersionName());
        assertTrue(CyPushAPI.isEnableNotificationDialog()); // the config's default
        CyPushAPI.setEnableNotificationDialog(false);
        assertFalse(CyPushAPI.isEnableNotificationDialog());
    }

    private Intent dialogIntent() {
        // The dialog activity reads everything from the dialog_bundle extra: title, message,
        // default icon, and the launch bundle that OK passes on.
        Bundle launch = LaunchIntentFactory.createBundle(NotificationTypeResolver.REMOTE_ACTION, "m-3", "Hello", "", new JSONObject());
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "juuryoku");
        bundle.putString("dialog_message", "Hello");
        bundle.putInt("dialog_default_icon_id", CyPushNotificationsService.getIconResourceId());
        bundle.putBundle("dialog_launch_extra_bundle", launch);
        return new Intent(app, CyPushNotificationDialogActivity.class).putExtra("dialog_bundle", bundle);
    }

    private Dialog showDialog(ActivityController<CyPushNotificationDialogActivity> controller) {
        // setup creates, starts and resumes the activity. The idle lets the dialog it shows appear
        // before the latest dialog is fetched.
        controller.setup();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Plays Android's part once the activity finished: it is paused and destroyed. */
    private static void assertClosed(ActivityController<CyPushNotificationDialogActivity> controller) {
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    private View popupView(Dialog dialog, String name) {
        // Views are found by resource name through CyPushManager.getResourceId, so name is the
        // suffix after the popup prefix.
        return dialog.findViewById(CyPushManager.getResourceId("jp_co_zenvanex_sdk_notification_popup_" + name, "id"));
    }

    @Test
    public void dialogShowsTheMessageAndOkLaunchesTheApp() {
        ActivityController<CyPushNotificationDialogActivity> controller =
                Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent());
        Dialog dialog = showDialog(controller);
        assertEquals("juuryoku", ((TextView) popupView(dialog, "name")).getText().toString());
        assertEquals("Hello", ((TextView) popupView(dialog, "text")).getText().toString());
        // With no icon URL, the icon comes from the default icon resource id in the bundle.
        assertEquals(CyPushNotificationsService.getIconResourceId(),
                shadowOf(((ImageView) popupView(dialog, "icon")).getDrawable()).getCreatedFromResId());

        // OK starts AppLauncherActivity with the launch bundle's id and finishes the dialog
        // activity.
        popupView(dialog, "button_positive").performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("m-3", launch.getStringExtra("id"));
        assertClosed(controller);
    }

    @Test
    public void dialogCancelAndBackClose() {
        ActivityController<CyPushNotificationDialogActivity> cancelled =
                Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent());
        // Cancel and Back each finish the activity without launching anything. That no activity
        // was started is checked once, after both.
        popupView(showDialog(cancelled), "button_negative").performClick();
        assertClosed(cancelled);

        ActivityController<CyPushNotificationDialogActivity> backed =
                Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent());
        showDialog(backed).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertClosed(backed);
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<CyPushNotificationDialogActivity> popup =
                Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent());
        View cancel = popupView(showDialog(popup), "button_negative");
        List<View> clicks = new ArrayList<>();
        // Replacing the Cancel listener lets the test count clicks without finishing the activity.
        cancel.setOnClickListener(clicks::add);
        CyPushRelativeLayout layout = (CyPushRelativeLayout) cancel.getParent();
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // one press of Back
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The layout turns one Back press, down then up, into exactly one click on the Cancel
        // button.
        assertEquals(1, clicks.size());
        // Closed by hand, since the counting listener never finishes the activity.
        popup.pause().stop().destroy();
    }

    @Test
    public void dialogIconIsDownloadedFromTheThumbnail() throws Exception {
        OmotenashiServer images = new OmotenashiServer(); // any server of PNGs does
        images.addAd(1, 1, "ICON", 64, 64, "", false);
        Intent intent = dialogIntent();
        // dialog_icon_url makes the activity download the thumbnail. The poll waits for a bitmap
        // 64 pixels wide, the size of image 1.
        intent.getBundleExtra("dialog_bundle").putString("dialog_icon_url", images.imageUrl(1));
        ActivityController<CyPushNotificationDialogActivity> controller =
                Robolectric.buildActivity(CyPushNotificationDialogActivity.class, intent);
        ImageView icon = (ImageView) popupView(showDialog(controller), "icon");
        Poll.until("the thumbnail", () -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);
        images.stop();
        controller.pause().stop().destroy();
    }

    @Test
    public void imageRequestedAsTheLoaderWindsDownIsStillDelivered() throws Exception {
        OmotenashiServer images = new OmotenashiServer();
        images.addAd(1, 1, "ICON", 64, 64, "", false);
        images.addAd(2, 1, "ICON", 32, 32, "", false);
        ImageLoader loader = new ImageLoader(app);
        List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
        ImageCallback callback = (url, image) -> loaded.add(url);
        loader.requestImage(images.imageUrl(1), callback);
        Thread.sleep(500); // the queue runs empty: the loader asks the main thread to stop its timer
        // This second request arrives while the loader is winding down, and both URLs must still
        // reach the callback.
        loader.requestImage(images.imageUrl(2), callback);
        // The queued stop runs only now, after the second request was made, which is the order
        // this test checks.
        ShadowLooper.idleMainLooper();
        Poll.until("both images", () -> loaded.size() == 2);
        images.stop();
    }
}
