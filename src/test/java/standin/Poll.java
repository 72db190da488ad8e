package standin;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits, with a bound, for work on background threads and the main looper to reach a state. */
public final class Poll {
    private static final long TIMEOUT_MILLIS = 15000;

    private Poll() {
    }

    /** Runs the main looper's due tasks until condition holds; fails after the bound. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            // Runs tasks that background threads posted to the main looper, so the condition can
            // see their results.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A short pause gives background threads time to make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
