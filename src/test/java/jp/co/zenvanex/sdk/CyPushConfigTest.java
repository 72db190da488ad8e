/*
 * Initializes the SDK from a context whose package has no cypush_config and checks that it stays
 * uninitialised. The first CyPush log line must name the missing ApplicationId, and getSenderId
 * must return its literal default. Later setup and registration calls must neither reach the test
 * server nor start a service.
 */
package jp.co.zenvanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.CyPushServer;

/**
 * A first initialize in a process of its own (instrumentedPackages gives this class a fresh
 * sandbox), from an app whose package has no cypush_config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.zenvanex.sdk")
public class CyPushConfigTest {

    /** An app whose resources hold no cypush_config. */
    static final class AppWithoutConfig extends ContextWrapper {
        AppWithoutConfig(Context base) {
            super(base);
        }

        @Override
        public String getPackageName() {
            return "jp.co.zenvanex.noconfig";
        }

        /**
         * Returning itself keeps the overridden package name when the SDK asks for the application
         * context. The base application would report its own package instead.
         */
        @Override
        public Context getApplicationContext() {
            return this;
        }
    }

    @Test
    public void configWithoutApplicationIdLeavesTheSdkUninitialised() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CyPushServer server = new CyPushServer();
        try {
            CyPushAPI.initialize(new AppWithoutConfig(app), null);
            DefaultRequestSender.setHosts(server.url(), server.url(), server.url());
            assertFalse(CyPushManager.initialized.get());
            assertTrue(ShadowLog.getLogsForTag("CyPush").get(0).msg.contains("ApplicationId"));
            assertEquals("YOUR_SENDER_ID", CyPushAPI.getSenderId(app));

            CyPushAPI.setupNotifications(null);
            CyPushAPI.onRegistered(app, "reg-1");
            // The sleep and the idle give any background send or queued main-thread task time to
            // run before the checks that nothing was sent and no service started.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertTrue(server.requests().isEmpty());
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            server.stop();
        }
    }
}
