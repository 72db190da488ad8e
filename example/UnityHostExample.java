/*
 * Runs the plug-in's Java entry points under Robolectric the way the game's scripts would call
 * them, against a local OmotenashiServer holding one BANNER ad. A plain Activity stands in as the
 * player and UnityPlayer.currentActivity points at it. The SDK is aimed at the server's URL, then
 * it sends a conversion, asks for a banner, registers push callbacks, schedules a local
 * notification and opens a dialog. Once an install id and a banner view both exist, it prints what
 * the server, the layout, AlarmManager, the dialog and the UnityPlayer log each recorded.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

import jp.co.zenvanex.chogeplugin.Bridge;
import jp.co.zenvanex.sdk.CyPushAPI;
import jp.co.zenvanex.sdk.ICyPushNotificationsCallback;
import jp.zenvanex.omotenashi.Omotenashi;
import jp.zenvanex.omotenashi.OmotenashiPrivate;
import jp.zenvanex.omotenashi.unity.OmotenashiUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.OmotenashiServer;
import standin.Poll;
import standin.StandInServer.Request;

/**
 * The start: plays Unity's part under Robolectric. Unity's player activity is a plain Activity,
 * the Omotenashi server is the stand-in, and the calls are the ones Unity's scripts make.
 * Run: mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void startAsUnity() throws Exception {
        OmotenashiServer server = new OmotenashiServer();
        // The type string BANNER here is the same one later passed to OmotenashiUnity.showAd.
        server.addAd(1, 100, "BANNER", 320, 50, "https://example.org/ad/1", false);

        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // Fixes ANDROID_ID before the SDK starts, so any id read from Settings.Secure is the same
        // on every run.
        Settings.Secure.putString(player.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // Set before any plug-in call, so code that reads UnityPlayer.currentActivity finds this
        // activity.
        UnityPlayer.currentActivity = player;

        // The debug and server settings come before initialize, so the requests it starts already
        // go to the local server.
        OmotenashiPrivate.setConfigDebugMode(true);
        OmotenashiPrivate.setServerUrl(server.url());
        Omotenashi.setDebugMode(true);
        OmotenashiUnity.initialize(player);
        OmotenashiUnity.sendConversion("player-1");
        OmotenashiUnity.showAd(player, "BANNER", "BOTTOM", 100, 0);

        CyPushAPI.initialize(player, new ICyPushNotificationsCallback() {
            public void onLaunchFromPushNotification(String id, String message, JSONObject extra) {
                System.out.println("Game: launched from push " + id);
            }

            public void onLaunchFromLocalNotification(String id, String label, Date date, String message) {
                System.out.println("Game: launched from local notification " + label);
            }

            public void onSetNotificationsEnabled(boolean enabled) {
                System.out.println("Game: notifications " + enabled);
            }

            public void onSaveAccount(String accountId) {
                System.out.println("Game: account " + accountId);
            }
        });
        // 60000 ms puts the notification one minute ahead; the alarm time printed later shows
        // this.
        CyPushAPI.scheduleLocalNotificationByMsec("Come back and play", 60000, "daily", 1);

        Bridge.showDialog("juuryoku", "Welcome back");

        ViewGroup content = player.findViewById(android.R.id.content);
        // Requests run on background executors, so the test polls until both the stored install id
        // and a child of the content view exist.
        Poll.until("the install id and the banner",
                () -> Omotenashi.getInstallIdLocal() != null && content.getChildCount() > 0);

        for (Request request : server.requests()) {
            System.out.println("Server received: " + request);
        }
        System.out.println("Install id stored: " + Omotenashi.getInstallId());
        // The banner is the first child of the first view added to content, and is cast to
        // ImageView to read its drawable size.
        View banner = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println("Banner shown: " + ((ImageView) banner).getDrawable().getIntrinsicWidth() + "x"
                + ((ImageView) banner).getDrawable().getIntrinsicHeight());
        AlarmManager alarms = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
        System.out.println("Local notification set for: " + new Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Dialog shown: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // Clicking the positive button posts work to the main looper, and idleMainLooper runs it
        // before the log is read. Messages sent to Unity appear under the tag UnityPlayer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity received: " + item.msg);
        }
        server.stop();
    }
}
