/*
 * Shows ads through the Unity bridge against the local server. It then checks what they produce:
 * views added under the activity's content view, a popup's dialog, a message logged for Unity, and
 * intents started on a tap. Each test registers ads on the server by id, show id, type, size,
 * click URL and external flag before showing them, and the helpers shown and collect walk the view
 * tree recursively. Loading happens off the test thread and timers run on the main looper, so
 * tests poll and advance the looper clock by set durations. The @After method removes all ads and
 * runs out the tap interval so nothing carries into the next test.
 */
package jp.zenvanex.omotenashi.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.zenvanex.sdk.CyPushAPI;
import jp.zenvanex.omotenashi.MeasurementAdApiListener;
import jp.zenvanex.omotenashi.Omotenashi;
import jp.zenvanex.omotenashi.OmotenashiTestBase;
import jp.zenvanex.omotenashi.unity.OmotenashiUnity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.Poll;
import standin.StandInServer.Request;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiAdTest extends OmotenashiTestBase {

    /**
     * idleFor moves the main looper's clock past the tap interval, so delayed tasks left by taps
     * run before the next test starts.
     */
    @After
    public void removeAds() {
        OmotenashiUnity.removeAdAll();
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idleFor(CLICK_INTERVAL);
    }

    /** The 5 s after a tap in which further taps are ignored. */
    private static final Duration CLICK_INTERVAL = Duration.ofSeconds(5);

    /**
     * The search starts at the activity's content frame, so views in another window, such as a
     * popup dialog, are not found.
     */
    private <T extends View> List<T> shown(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /**
     * The drawable is cast to BitmapDrawable, so an image view holding any other drawable type
     * makes this throw ClassCastException.
     */
    private static int bitmapWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void singleBannerIsDrawnAtItsPositionAndReloaded() {
        // The final false registers an ad the SDK draws itself; true would hand it to Unity
        // instead.
        server.addAd(11, 1, "BANNER", 320, 50, "https://example.org/click/11", false);
        // The returned handle is what removeAd takes later to remove this one ad.
        int handle = OmotenashiUnity.showAd(activity, "BANNER", "TOP", 1, 0);
        Poll.until("the banner", () -> shown(ImageView.class).size() == 1);

        Request adLink = server.requests("/AdLink").get(0);
        assertEquals("BANNER", adLink.form.get("TYPE"));
        assertEquals("TOP", adLink.form.get("POSITION"));
        // SHOW_ID echoes the show id passed to showAd.
        assertEquals("1", adLink.form.get("SHOW_ID"));
        ImageView banner = shown(ImageView.class).get(0);
        assertEquals(320, bitmapWidth(banner));
        assertEquals(50, ((BitmapDrawable) banner.getDrawable()).getBitmap().getHeight());
        RelativeLayout root = (RelativeLayout) banner.getParent();
        // TOP is expected to place the banner at the top, centered horizontally, inside its
        // RelativeLayout.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, root.getGravity());

        // The reload period in milliseconds is divided down to whole seconds for the looper clock;
        // 30000 ms would advance it 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AdReloader.AUTO_RELOAD_TIME_MSEC / 1000));
        // A reload is expected to fetch again, put a new image view in place and detach the old
        // one.
        Poll.until("the reloaded banner", () -> server.requests("/AdLink").size() == 2
                && shown(ImageView.class).size() == 1 && shown(ImageView.class).get(0) != banner);
        assertNull(banner.getParent());

        OmotenashiUnity.removeAd(handle);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(ImageView.class).isEmpty());
    }

    /** Flings the view as a fast swipe does, and tells how far it scrolled in the next 100 ms of frames. */
    private static int flungBy(View view, Runnable fling) {
        // computeScroll before the first reading applies the scroller's position at the current
        // clock, so only movement during the 100 ms idle is counted.
        fling.run();
        view.computeScroll();
        int before = view.getScrollX() + view.getScrollY(); // a scroll view moves along one axis only
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.computeScroll();
        return view.getScrollX() + view.getScrollY() - before;
    }

    @Test
    public void severalBannersScrollAsIcons() {
        for (int id = 21; id <= 27; id++) { // wider than the screen: they scroll
            server.addAd(id, 2, "BANNER", 100, 100, "https://example.org/click/" + id, false);
        }
        OmotenashiUnity.showAdAutoSize(activity, "BANNER", "BOTTOM", 2, 0);
        Poll.until("the icon banner", () -> !shown(HorizontalScrollViewForIconArray.class).isEmpty());
        List<ImageView> icons = shown(ImageView.class);
        assertTrue(icons.size() >= 2);
        // 100 divided by the simulated screen's density gives the expected 50 px width.
        assertEquals(50, bitmapWidth(icons.get(0))); // auto size: 100 px at mdpi's density 0.5

        HorizontalScrollViewForIconArray row = shown(HorizontalScrollViewForIconArray.class).get(0);
        // Stopping the auto scroll first means any movement that is measured comes from the fling
        // alone.
        row.stopAutoScroll();
        assertNotEquals(0, flungBy(row, () -> row.fling(3000)));
    }

    @Test
    public void iconsStandInAColumnAndVscrollAsksForIcons() {
        server.addAd(31, 3, "ICON", 80, 80, "https://example.org/click/31", false);
        server.addAd(32, 3, "ICON", 80, 80, "https://example.org/click/32", false);
        // Two ICON ads under one show id are expected to stand in a vertical LinearLayout, and
        // TOP_RIGHT maps to top and right gravity.
        OmotenashiUnity.showAd(activity, "ICON", "TOP_RIGHT", 3, 0);
        Poll.until("the icons", () -> shown(ImageView.class).size() == 2);
        LinearLayout column = (LinearLayout) shown(ImageView.class).get(0).getParent();
        assertEquals(LinearLayout.VERTICAL, column.getOrientation());
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((RelativeLayout) column.getParent()).getGravity());

        OmotenashiUnity.showAd(activity, "VSCROLL_ICON", "BOTTOM_LEFT", 3, 1);
        Poll.until("the scrolling icons", () -> !shown(VerticalScrollViewForIconArray.class).isEmpty());
        // The second AdLink request belongs to VSCROLL_ICON, which asks the server for type ICON.
        assertEquals("ICON", server.requests("/AdLink").get(1).form.get("TYPE"));

        VerticalScrollViewForIconArray scrolling = shown(VerticalScrollViewForIconArray.class).get(0);
        scrolling.stopAutoScroll();
        assertNotEquals(0, flungBy(scrolling, () -> scrolling.fling(3000)));
    }

    /** Shows a 300x200 popup ad as Unity does; returns its dialog once it is up. */
    private Dialog showPopup(int adId, int showId) {
        server.addAd(adId, showId, "POPUP", 300, 200, "https://example.org/click/" + adId, false);
        OmotenashiUnity.showAd(activity, "POPUP", "CENTER", showId, 0);
        // getLatestDialog stays null until some dialog is shown, so the poll waits for the popup
        // to come up.
        Poll.until("the popup", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void popupShowsADialogThatItsCloseAreaDismisses() {
        Dialog dialog = showPopup(41, 4);
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The popup's layout is expected to have the ad's registered size of 300 by 200 as its
        // minimum.
        assertEquals(300, layout.getMinimumWidth());
        assertEquals(200, layout.getMinimumHeight());
        layout.getChildAt(0).performClick(); // the close area
        assertFalse(dialog.isShowing());
    }

    @Test
    public void externalBannerIsHandedToUnity() {
        // An external ad is not drawn; its image URL is sent to Unity, which the test reads from
        // the log under the UnityPlayer tag.
        server.addAd(51, 5, "BANNER", 320, 50, "https://example.org/click/51", true);
        OmotenashiUnity.showAd(activity, "BANNER", "TOP", 5, 0);
        String expected = "UnitySendMessage(OmotePlugin, showExternalAd, " + server.imageUrl(51) + ")";
        Poll.until("the message to Unity", () -> unityReceived(expected));
        // Idling lets any pending view work run before the test checks that no image was drawn.
        ShadowLooper.idleMainLooper();
        assertTrue(shown(ImageView.class).isEmpty());
    }

    private static boolean unityReceived(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void removeAdAllTakesEveryAdAwayAndAnUnknownHandleIsOnlyLogged() {
        server.addAd(61, 6, "BANNER", 320, 50, "https://example.org/click/61", false);
        server.addAd(62, 7, "ICON", 80, 80, "https://example.org/click/62", false);
        OmotenashiUnity.showAd(activity, "BANNER", "TOP", 6, 0);
        OmotenashiUnity.showAd(activity, "ICON", "TOP_LEFT", 7, 0);
        Poll.until("both ads", () -> shown(ImageView.class).size() == 2);

        // A negative handle matches no ad, so both ads must stay.
        OmotenashiUnity.removeAd(-5);
        ShadowLooper.idleMainLooper();
        assertEquals(2, shown(ImageView.class).size());

        OmotenashiUnity.removeAdAll();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(ImageView.class).isEmpty());
    }

    @Test
    public void tapMeasuresTheAdAndOpensItsRedirectOncePerFiveSeconds() {
        server.addAd(71, 8, "BANNER", 320, 50, "https://example.org/click/71", false);
        OmotenashiUnity.showAd(activity, "BANNER", "TOP", 8, 0);
        Poll.until("the banner", () -> shown(ImageView.class).size() == 1);
        ImageView banner = shown(ImageView.class).get(0);

        banner.performClick();
        // The second tap falls within the click interval, so only one measurement and one started
        // activity are expected.
        banner.performClick();
        Poll.until("the redirect", () -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/click/71", opened.getDataString());
        List<Request> measured = server.requests("/MeasurementAd");
        assertEquals(1, measured.size());
        assertEquals("71", measured.get(0).form.get("AD_ID"));

        // Moving the clock past the interval accepts taps again.
        shadowOf(Looper.getMainLooper()).idleFor(CLICK_INTERVAL);
        banner.performClick();
        Poll.until("the second measurement", () -> server.requests("/MeasurementAd").size() == 2);
    }

    @Test
    public void tappedPopupClosesAfterItsClickIsMeasured() throws Exception {
        Dialog dialog = showPopup(81, 9);
        View popup = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        popup.performClick();
        // Two quick taps are expected to measure the ad once. After the dialog closes, the 200 ms
        // sleep gives any extra measurement time to arrive before the count.
        popup.performClick(); // a second tap before the first is measured
        Poll.until("the popup to close", () -> !dialog.isShowing());
        Thread.sleep(200);
        assertEquals(1, server.requests("/MeasurementAd").size());
        assertEquals("81", server.requests("/MeasurementAd").get(0).form.get("AD_ID"));
        assertEquals("https://example.org/click/81",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownAdIdOpensNothing() throws Exception {
        // A one-element array lets the anonymous listener record the call, since it can only
        // capture effectively final locals.
        final boolean[] called = {false};
        // Ad id 999 was never registered on the server. The request still goes out, but success
        // must not be reported and no redirect must open.
        Omotenashi.measurementAd(activity, 999, new MeasurementAdApiListener() {
            @Override
            public void onRequestSuccess() {
                called[0] = true;
            }
        });
        Poll.until("the measurement", () -> server.requests("/MeasurementAd").size() == 1);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(called[0]);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void noAdWhileRequestsAreOff() throws Exception {
        server.addAd(91, 10, "BANNER", 320, 50, "https://example.org/click/91", false);
        CyPushAPI.initialize(activity, null); // the game starts the push SDK, whose connection the switch sets
        OmotenashiUnity.setRequestEnabled(false);
        // With requests off, showAd must send no AdLink request and draw nothing; the switch is
        // turned back on at the end.
        OmotenashiUnity.showAd(activity, "BANNER", "TOP", 10, 0);
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(server.requests().isEmpty());
        assertTrue(shown(ImageView.class).isEmpty());
        OmotenashiUnity.setRequestEnabled(true);
    }
}
