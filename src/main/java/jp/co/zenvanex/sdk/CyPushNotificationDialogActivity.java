/*
 * Shows a NotificationDialogFragment, over the lock screen when needed, for an incoming
 * notification. onCreate takes a 15-second wake lock that turns the screen on, adds a black
 * full-screen background when the keyguard is showing, and reads the dialog Bundle from the
 * launching intent; onNewIntent and state restore replace that Bundle. The dialog is shown from
 * onResumeFragments, but only while resumed and not finishing, and it is dismissed in onPause. A
 * static count of resumed instances lets ForegroundDetector treat the app as background while this
 * activity is on screen.
 */
package jp.co.zenvanex.sdk;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class CyPushNotificationDialogActivity extends FragmentActivity {

    /**
     * Shared by all instances: incremented in onResume and decremented in onPause, so it counts
     * instances currently resumed.
     */
    private static AtomicInteger activeCount = new AtomicInteger(0);
    private boolean resumed;
    private DialogFragment dialogFragment;
    private Bundle dialogBundle;

    private PowerManager.WakeLock wakeLock;

    /**
     * True while any instance is between onResume and onPause.
     */
    public static synchronized boolean isThisActivityActive() {
        return activeCount.get() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ロック画面を抜ける為にもWakelock取得
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        int levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;

        wakeLock = pm.newWakeLock(levelAndFlags, "CyPushNotificationDialog");

        // Without reference counting, one release frees the lock however many acquires were made;
        // the 15000 ms timeout releases it on its own if onDestroy does not come first.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(15000);

        // ロック画面中か
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen is showing.
        boolean isLocked = km.inKeyguardRestrictedInputMode();

        if (isLocked) {
            // ロック画面中は黒い背景Viewをセットする
            FrameLayout view = new FrameLayout(this);
            // Opaque black, with the alpha byte at ff.
            view.setBackgroundColor(0xff000000);
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(view);
        }

        dialogBundle = getIntent().getBundleExtra("dialog_bundle");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (dialogBundle != null) {
            // Saved so that a recreated activity restores the Bundle and shows the same dialog
            // again.
            savedInstanceState.putBundle("dialog_bundle", dialogBundle);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            dialogBundle = savedInstanceState.getBundle("dialog_bundle");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The replacement Bundle is shown on the next onResumeFragments.
        dialogBundle = intent.getBundleExtra("dialog_bundle");
    }

    private void displayDialog(final Bundle bundle) {
        // Committing a fragment while finishing or after state is saved can throw
        // IllegalStateException, so the dialog is shown only while resumed and not finishing.
        if (!isFinishing() && resumed) {
            // The window flags let the dialog appear above the keyguard, turn the screen on and
            // dismiss a non-secure keyguard.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Dialogの設定
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    );

                    dialogFragment = new NotificationDialogFragment();
                    dialogFragment.setArguments(bundle);
                    // Every resume that has a Bundle creates a new fragment, tagged "Dialog".
                    dialogFragment.show(getSupportFragmentManager(), "Dialog");
                }
            });
        } else {
            Log.v("CyPush", "Dialog is not set up to avoid an error.");
        }
    }

    @Override
    protected void onResume() {
        activeCount.incrementAndGet();

        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        if (dialogFragment != null) {
            // dismissAllowingStateLoss does not throw if state is already saved; dialogBundle is
            // kept, so returning to the activity shows a fresh dialog.
            dialogFragment.dismissAllowingStateLoss();
        }
        resumed = false;

        super.onPause();
        activeCount.decrementAndGet();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // ダイアログ用のBundleがあれば表示
        if (dialogBundle != null) {
            displayDialog(dialogBundle);
        }
    }

    @Override
    protected void onDestroy() {
        // The timed acquire may already have expired after 15 s, hence the isHeld check before
        // releasing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }
}
