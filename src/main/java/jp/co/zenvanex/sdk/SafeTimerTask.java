/*
 * Runs runTask, passing failures to the onError hook and reporting at most one crash per 5000 ms
 * across all instances.
 */
package jp.co.zenvanex.sdk;

import java.util.TimerTask;

abstract class SafeTimerTask extends TimerTask {

	public abstract void runTask();
	
	private static long lastErrorTime = 0;

	@Override
	public final void run() {
		try {
			runTask();
		} catch (Throwable t) {
			onError(t);
			long current = System.currentTimeMillis();
			// lastErrorTime is static; errors 3000 ms and 6000 ms after a reported one: only the
			// second is reported.
			if (current > lastErrorTime + 5000) {
				ErrorReporter.reportCrash(t);
				lastErrorTime = current;
			}
		}
	}
	
	public void onError(Throwable t) {
	}

}
