/*
 * Drives the SDK's measurement calls through both the Java entry point and the Unity bridge
 * against the local HTTP server that the base class starts, and checks the form fields, query
 * parameters and headers each request carries. Most tests convert first, because the install id
 * the conversion stores holds back later calls such as the session. Sending happens off the test
 * thread, so the helpers convert and awaitOne poll the server's record of requests instead of
 * expecting it at once. Some state outlives a single call: the stored ids, the retry queue, the
 * request switch and the debug flags. Tests therefore compare queue counts with values taken at
 * their start, and they restore the switches they change.
 */
package jp.zenvanex.omotenashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.nio.file.Files;
import java.util.List;

import jp.co.zenvanex.sdk.CyPushAPI;
import jp.co.zenvanex.sdk.PushPreferences;
import jp.zenvanex.omotenashi.unity.OmotenashiUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.Poll;
import standin.StandInServer.Request;

/**
 * Robolectric simulates the activity, the settings store and the main looper, and work queued on
 * the main looper runs only when a test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class OmotenashiMeasurementTest extends OmotenashiTestBase {

    /** Runs the conversion as Unity does and waits until the INSTALL_ID it answered is stored. */
    private Request convert(String appViewerId) {
        // sendConversion returns before the install request finishes, so the helper polls until
        // the id is stored. It then takes the first recorded Install request, which is the right
        // one only when the test converts at most once before calling it.
        OmotenashiUnity.sendConversion(appViewerId);
        Poll.until("the install id", () -> Omotenashi.getInstallIdLocal() != null);
        return server.requests("/Install").get(0);
    }

    /**
     * The helper polls until exactly one request sits on the path, so callers use it only where a
     * single request is expected; two requests would never satisfy the condition.
     */
    private Request awaitOne(String path) {
        Poll.until(path, () -> server.requests(path).size() == 1);
        return server.requests(path).get(0);
    }

    @Test
    public void everyCallNeedsSetUpAndSetUpRunsOnce() {
        try {
            // setUp already ran in the base class's @Before, so a second call is expected to
            // throw.
            Omotenashi.setUp(activity);
            fail("a second setUp must be refused");
        } catch (IllegalStateException expected) {
        }
        OmotenashiUnity.tearDown();
        try {
            Omotenashi.sendSession();
            fail("a call after tearDown must be refused");
        } catch (IllegalStateException expected) {
        }
        try {
            OmotenashiUnity.tearDown();
            fail("tearDown without setUp must be refused");
        } catch (IllegalStateException expected) {
        }
        // Initializing again leaves a set-up SDK behind for the base class's @After tearDown,
        // which would otherwise be refused.
        OmotenashiUnity.initialize(activity);
        assertTrue(Omotenashi.isRequestEnabled());
    }

    @Test
    public void conversionStoresTheInstallIdTheServerAnswers() {
        Request install = convert("viewer-1");
        assertEquals("viewer-1", install.form.get("APP_VIEWER_ID"));
        assertEquals("Android", install.form.get("OS"));
        assertTrue(install.form.containsKey("DEVICE_MODEL"));
        // The expected id follows the server's numbering: with the server on port 5000, the first
        // install is answered with iid-5000-1.
        String answered = "iid-" + server.port() + "-1";
        assertEquals(answered, Omotenashi.getInstallIdLocal());
        assertEquals(answered, OmotenashiUnity.getInstallId());
        assertEquals("viewer-1", Omotenashi.getAppViewerId());

        // A second conversion for the same viewer is expected to send no further Install request
        // once an id is stored. Idling the main looper lets any queued work run before the count
        // is checked.
        OmotenashiUnity.sendConversion("viewer-1");
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.requests("/Install").size());

        // Deleting the app viewer id leaves an empty string, not null, while deleting the install
        // id clears both the Java read and the Unity read.
        OmotenashiUnity.deleteAppViewerId();
        assertEquals("", Omotenashi.getAppViewerId());
        OmotenashiUnity.deleteInstallId();
        assertNull(Omotenashi.getInstallId());
        assertNull(OmotenashiUnity.getInstallIdLocal());
    }

    @Test
    public void installIdStaysWithTheApp() throws Exception {
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // world-readable files throw from N on
        PackageInfo other = new PackageInfo(); // another maker's app, which planted an id of its own
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.dataDir = Files.createTempDirectory("other").toString();
        shadowOf(activity.getPackageManager()).installPackage(other);
        // The other package's preferences get a value under the same key name, and getInstallId
        // must still return null before conversion, so the SDK is not reading ids planted by other
        // apps.
        activity.createPackageContext(other.packageName, 0).getSharedPreferences(other.packageName, Context.MODE_PRIVATE)
                .edit().putString("OMOTENASHI_INSTALL_ID_DEV", "planted").commit();
        assertNull(Omotenashi.getInstallId());

        convert("viewer-10");
        assertEquals("iid-" + server.port() + "-1", Omotenashi.getInstallId());
    }

    @Test
    public void deviceWithoutAndroidIdOrAppViewerIdStillConverts() {
        // Clearing the ANDROID_ID that the base class set models a device without one. Both
        // missing ids are expected as empty form fields rather than absent ones.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        Request install = convert(null);
        assertEquals("", install.form.get("APP_VIEWER_ID"));
        assertEquals("", install.form.get("ANDROID_ID"));

        OmotenashiUnity.sendConversion("viewer-11"); // stores the app viewer id that the session waits for
        Omotenashi.sendSession();
        assertEquals("", awaitOne("/Session").form.get("ANDROID_ID"));
    }

    @Test
    public void sessionWaitsForTheConversion() throws Exception {
        // The session is requested before any conversion, and after idling and a 300 ms wait no
        // Session request has been recorded.
        OmotenashiUnity.sendSession();
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertTrue(server.requests("/Session").isEmpty());

        convert("viewer-2");
        // After conversion stores the id, the held session goes out without another call.
        Request session = awaitOne("/Session");
        assertEquals("Android", session.form.get("OS"));
        assertEquals("android-id-1", session.form.get("ANDROID_ID"));
        assertTrue(session.form.containsKey("OS_VERSION"));
    }

    @Test
    public void everyRequestCarriesTheCommonQueryAndHeaders() {
        Request install = convert("viewer-3");
        Omotenashi.sendSession();
        Request session = awaitOne("/Session");
        String installId = Omotenashi.getInstallId();
        // The install and session requests must share these query values and headers. RETRY_COUNT
        // is 0 on a first attempt, and APP_ID 1 matches what getAppId reports by default.
        for (Request r : new Request[]{install, session}) {
            assertEquals("1", r.query.get("APP_ID"));
            assertEquals("viewer-3", r.query.get("APP_VIEWER_ID"));
            assertEquals("0", r.query.get("RETRY_COUNT"));
            assertEquals("2.6.3", r.query.get("SDK_VERSION"));
            assertEquals(CyPushAPI.getSdkVersionName(), r.query.get("PUSH_SDK_VERSION"));
            assertEquals("1", r.header("App-id"));
            assertEquals("2.6.3", r.header("Sdk-version"));
            assertEquals(CyPushAPI.getSdkVersionName(), r.header("Push-sdk-version"));
            assertEquals("1", r.header("Environment-mode"));
        }
        // Only the session is checked for the install id, because the install request is the one
        // that obtains it.
        assertEquals(installId, session.query.get("INSTALL_ID"));
        assertEquals(installId, session.header("Install-id"));
        assertEquals("viewer-3", session.header("App-viewer-id"));
    }

    @Test
    public void ltvSendsItsParametersOnce() {
        convert("viewer-4");
        OmotenashiUnity.addParameter(LtvApiRequest.LTV_PARAM_PRICE, "120");
        // A parameter with an empty key is expected to be dropped rather than sent as a field
        // named "".
        OmotenashiUnity.addParameter("", "dropped");
        OmotenashiUnity.sendLtv(5);
        Request first = awaitOne("/MeasurementLTV");
        assertEquals("5", first.form.get("LTV_PARAM_ID"));
        assertEquals("120", first.form.get("LTV_PARAM_PRICE"));
        assertFalse(first.form.containsKey(""));

        // Parameters go with the next LTV only, so the second send no longer carries the price.
        Omotenashi.sendLtv(6);
        Poll.until("the second LTV", () -> server.requests("/MeasurementLTV").size() == 2);
        Request second = server.requests("/MeasurementLTV").get(1);
        assertEquals("6", second.form.get("LTV_PARAM_ID"));
        assertFalse(second.form.containsKey("LTV_PARAM_PRICE"));
    }

    @Test
    public void eventSendsItsFieldsWithJpyByDefault() {
        convert("viewer-5");
        // The null order id is expected as an empty field and the null currency as JPY, while 1.5
        // and 2 are sent as their decimal strings.
        OmotenashiUnity.sendEvent(7, "buy", "label", null, "sku-1", "sword", 1.5, 2, null);
        Request event = awaitOne("/MeasurementEvent");
        assertEquals("7", event.form.get("EVENT_ID"));
        assertEquals("buy", event.form.get("ACTION"));
        assertEquals("label", event.form.get("LABEL"));
        assertEquals("", event.form.get("ORDER_ID"));
        assertEquals("sku-1", event.form.get("SKU"));
        assertEquals("sword", event.form.get("ITEM_NAME"));
        assertEquals("1.5", event.form.get("PRICE"));
        assertEquals("2", event.form.get("QUANTITY"));
        assertEquals("JPY", event.form.get("CURRENCY"));

        Omotenashi.sendEvent(8, "buy", null, null, null, null, 3, 1, "USD");
        Poll.until("the USD event", () -> server.requests("/MeasurementEvent").size() == 2);
        assertEquals("USD", server.requests("/MeasurementEvent").get(1).form.get("CURRENCY"));
    }

    @Test
    public void pushEventsUseThePushSdkUserId() throws Exception {
        convert("viewer-6");
        // Before the push SDK has a user id, the token call sends nothing.
        OmotenashiUnity.sendUidAndToken("reg-1");
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertTrue("no push user id yet: nothing to send", server.requests("/MeasurementEvent").isEmpty());

        String userId = new PushPreferences(activity).getUserId();
        OmotenashiUnity.sendLaunchFromNotification("n-1", "hello", new JSONObject("{\"k\":1}"));
        OmotenashiUnity.sendUidAndToken("reg-1");
        OmotenashiUnity.sendIsEnablePush(false);
        Poll.until("three push events", () -> server.requests("/MeasurementEvent").size() == 3);
        List<Request> events = server.requests("/MeasurementEvent");
        Request launch = null, token = null, enabled = null;
        // The events are matched by id rather than by position: 10001 is the launch from a
        // notification, 10002 the token and 10003 the push switch.
        for (Request r : events) {
            switch (r.form.get("EVENT_ID")) {
                case "10001": launch = r; break;
                case "10002": token = r; break;
                case "10003": enabled = r; break;
                default: fail("unexpected event " + r);
            }
        }
        assertEquals("LaunchFromNotification", launch.form.get("ACTION"));
        assertEquals("n-1", launch.form.get("LABEL"));
        // The notification's JSON extras travel in SKU and its message in ITEM_NAME, and a false
        // push switch is sent as "OFF".
        assertEquals("{\"k\":1}", launch.form.get("SKU"));
        assertEquals("hello", launch.form.get("ITEM_NAME"));
        assertEquals(userId, token.form.get("LABEL"));
        assertEquals("reg-1", token.form.get("ITEM_NAME"));
        assertEquals(userId, enabled.form.get("LABEL"));
        assertEquals("OFF", enabled.form.get("ITEM_NAME"));
    }

    @Test
    public void requestSwitchStopsEveryRequestAndThePushConnection() throws Exception {
        // The push SDK is started first so that the switch has a connection to turn off and on.
        CyPushAPI.initialize(activity, null);
        OmotenashiUnity.setRequestEnabled(false);
        assertFalse(OmotenashiUnity.isRequestEnabled());
        assertFalse(CyPushAPI.isConnectionEnabled());

        // Every kind of call, ads included, is expected to send nothing while the switch is off.
        Omotenashi.sendConversion("viewer-7");
        Omotenashi.sendSession();
        Omotenashi.sendLtv(1);
        Omotenashi.sendEvent(1, "a", null, null, null, null, 0, 0, null);
        Omotenashi.showAd("BANNER", "TOP", 1, null);
        Thread.sleep(300);
        assertTrue(server.requests().isEmpty());

        // Turning the switch back on restores the push connection, and convert then succeeds
        // again.
        OmotenashiUnity.setRequestEnabled(true);
        assertTrue(CyPushAPI.isConnectionEnabled());
        convert("viewer-7");
    }

    @Test
    public void timedOutRequestIsRetriedAfterTheNextSuccess() {
        convert("viewer-8");
        // The retry queue is a single shared instance, so the test works with counts relative to
        // its starting value.
        long queued = RetryQueue.getInstance().count();
        server.setDelayMillis(1500); // past HTTP_SO_TIMEOUT
        Omotenashi.sendEvent(21, "late", null, null, null, null, 0, 0, null);
        // A reply slower than the client timeout fails the event, and the event is expected to
        // land in the queue.
        Poll.until("the timed-out request in the queue", () -> RetryQueue.getInstance().count() == queued + 1);

        server.setDelayMillis(0);
        // A later request that succeeds is expected to resend the queued event. The resend carries
        // retry count 1, and the queue drops back to its starting count.
        Omotenashi.sendEvent(22, "prompt", null, null, null, null, 0, 0, null);
        Poll.until("the retry", () -> retried("21") != null);
        Request retry = retried("21");
        assertEquals("1", retry.header("Retry-count"));
        assertEquals("late", retry.form.get("ACTION"));
        assertEquals(queued, RetryQueue.getInstance().count());
    }

    /**
     * The helper finds an event's resend by its RETRY_COUNT of 1, which skips the first timed-out
     * attempt that the server also recorded.
     */
    private Request retried(String eventId) {
        for (Request r : server.requests("/MeasurementEvent")) {
            if ("1".equals(r.query.get("RETRY_COUNT")) && eventId.equals(r.form.get("EVENT_ID"))) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void timedOutConversionIsNotQueued() {
        long queued = RetryQueue.getInstance().count();
        server.setDelayMillis(1500);
        Omotenashi.sendConversion("viewer-9");
        // Nothing else signals the failure, so the test waits for the SDK's failure log. The
        // timed-out conversion must then be neither queued nor stored as an install id.
        Poll.until("the conversion to fail", () -> loggedFailure());
        assertEquals(queued, RetryQueue.getInstance().count());
        assertNull(Omotenashi.getInstallIdLocal());
    }

    /**
     * The helper scans the log that Robolectric captured under the SDK's tag for the
     * request-failure message prefix.
     */
    private static boolean loggedFailure() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("omote_sdk")) {
            if (item.msg.startsWith("API リクエスト失敗")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void displayAndServerInfo() {
        assertEquals(0.5f, Omotenashi.getDensity(), 0.001f); // mdpi: 160 / 320
        assertEquals(50, OmotenashiUnity.getAdHeight());
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/omotenashi_cache/900150983cd24fb0d6963f7d28e17f72",
                Omotenashi.getImageFileFullPath("abc"));
        assertEquals("2.6.3", OmotenashiUnity.getSdkVersion());
        assertEquals("", OmotenashiUnity.getSdkEdition());
        assertEquals(1, OmotenashiPrivate.getAppId());
        OmotenashiPrivate.setAppId(42);
        assertEquals(42, OmotenashiPrivate.getAppId());

        assertEquals(server.url(), Omotenashi.getServerUrl());
        // Resetting DebugConfig drops the server URL that the base class set, which leaves the
        // debug URL. Turning debug mode off then selects the production URL.
        DebugConfig.resetAllValue();
        assertEquals("https://staging.api.example/api/v1", Omotenashi.getServerUrl());
        Omotenashi.setDebugMode(false);
        assertEquals("https://api.example/api/v1", Omotenashi.getServerUrl());
        OmotenashiPrivate.setConfigDebugMode(false);
        // setAppId is refused once config debug mode is off.
        try {
            OmotenashiPrivate.setAppId(3);
            fail("setAppId needs the config debug mode");
        } catch (IllegalStateException expected) {
        }
        // Both flags go back to the values the base class set.
        OmotenashiPrivate.setConfigDebugMode(true);
        Omotenashi.setDebugMode(true);
    }
}
