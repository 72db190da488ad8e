package jp.zenvanex.omotenashi;

import android.app.Activity;
import android.provider.Settings;

import jp.zenvanex.omotenashi.unity.OmotenashiUnity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.OmotenashiServer;

/** Unity's player activity with the SDK initialized and pointed at the Omotenashi stand-in. */
public abstract class OmotenashiTestBase {

    /**
     * A fresh server for each test, so request lists start empty.
     */
    protected OmotenashiServer server;
    protected Activity activity;

    @Before
    public void setUpOmotenashi() throws Exception {
        server = new OmotenashiServer();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1"); // as a device has
        // Config debug mode comes first, because the private setters refuse without it.
        OmotenashiPrivate.setConfigDebugMode(true);
        OmotenashiPrivate.setServerUrl(server.url());
        Omotenashi.setDebugMode(true);
        // Initialized last, once the server URL is in place.
        OmotenashiUnity.initialize(activity);
    }

    @After
    public void tearDownOmotenashi() {
        Omotenashi.deleteInstallIdLocal(); // drops the cached id, which outlives a test
        // Without this, the next test's initialize would be refused as a second setUp.
        OmotenashiUnity.tearDown();
        server.stop();
    }
}
