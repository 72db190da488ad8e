package jp.zenvanex.omotenashi;

import static org.junit.Assert.assertFalse;

import jp.zenvanex.omotenashi.unity.OmotenashiUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The game turns requests off before it started the push SDK: a sandbox of its own
 * (instrumentedPackages) keeps CyPushAPI.initialize from other test classes out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.zenvanex.omotenashi")
public class RequestSwitchWithoutPushSdkTest extends OmotenashiTestBase {

    /**
     * Passes as long as turning requests off does not throw when CyPushAPI was never initialized.
     */
    @Test
    public void requestSwitchWorksWithoutThePushSdk() {
        OmotenashiUnity.setRequestEnabled(false);
        assertFalse(OmotenashiUnity.isRequestEnabled());
    }
}
