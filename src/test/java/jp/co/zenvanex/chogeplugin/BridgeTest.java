/*
 * Robolectric tests for Bridge's dialogs. Each test shows a dialog, presses a button and checks
 * the UnitySendMessage lines logged under the UnityPlayer tag. setUp builds a fresh activity and
 * sets it as UnityPlayer.currentActivity before each test. The main looper is idled after showing
 * a dialog and after each click, so that work queued to it has run before the checks.
 */
package jp.co.zenvanex.chogeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Package-private and static so that RingerModeTest can reuse it. Messages come back in log
     * order, which the OK/Cancel test relies on.
     */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static AlertDialog shownDialog() {
        // Runs queued main-thread work first, so that a dialog shown through the looper exists
        // before the latest dialog is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void showDialogSubmitsZeroToDialogManager() {
        Bridge.showDialog("Title", "Text");
        AlertDialog dialog = shownDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Text", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(unityMessages().contains("UnitySendMessage(DialogManager, OnSubmit, 0)"));
    }

    @Test
    public void showDialogWithCallbackSendsOneAndOmitsEmptyMessage() {
        // An empty text still gives an empty message. The four-argument form reports 1 to the
        // named object and method, while the two-argument form reports 0 to DialogManager.
        Bridge.showDialog("Title", "", "Game", "OnOk");
        AlertDialog dialog = shownDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(unityMessages().contains("UnitySendMessage(Game, OnOk, 1)"));
    }

    @Test
    public void okCancelDialogSendsOneForOkAndZeroForCancel() {
        // OK on the first dialog must send 1 and Cancel on the second must send 0, in that order.
        // The idle inside the second shownDialog runs the first click's work. The size check of
        // two rules out any other UnitySendMessage line.
        Bridge.showDialogWithOKCacel("Title", "Text", "Game", "OnAnswer");
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bridge.showDialogWithOKCacel("Title", "", "Game", "OnAnswer");
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<String> messages = unityMessages();
        assertEquals(2, messages.size());
        assertEquals("UnitySendMessage(Game, OnAnswer, 1)", messages.get(0));
        assertEquals("UnitySendMessage(Game, OnAnswer, 0)", messages.get(1));
    }
}
