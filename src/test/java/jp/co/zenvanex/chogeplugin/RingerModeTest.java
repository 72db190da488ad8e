package jp.co.zenvanex.chogeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Bridge registers its ringer-mode receiver once, on the activity Unity runs when the class loads:
 * a sandbox of its own (instrumentedPackages) loads Bridge anew for this test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.zenvanex.chogeplugin")
public class RingerModeTest {

    @Test
    public void ringerModeChangeReachesUnityAndGetRingerMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Before any broadcast the mode reads as RINGER_MODE_ERROR, so the later value can only
        // come from the receiver.
        assertEquals(RingerModeManager.RINGER_MODE_ERROR, Bridge.GetRingerMode(activity));

        Intent changed = new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION);
        changed.putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE);
        // Sent on the activity set as Unity's current one when Bridge was loaded in this sandbox.
        activity.sendBroadcast(changed);
        ShadowLooper.idleMainLooper();

        // The 1 is AudioManager.RINGER_MODE_VIBRATE as passed on to Unity.
        assertTrue(BridgeTest.unityMessages().contains("UnitySendMessage(SoundManager, OnRingerModeChanged, 1)"));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, Bridge.GetRingerMode(activity));
    }
}
