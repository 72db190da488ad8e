/*
 * Runs doWork and sends any Throwable it throws to ErrorReporter.reportCrash instead of
 * propagating it.
 */
package jp.co.zenvanex.sdk;

abstract class SafeRunnable implements Runnable {

	public abstract void doWork();	
	
	@Override
	public final void run() {
		try {
			doWork();
		} catch (Throwable t) {
			ErrorReporter.reportCrash(t);
		}		
	}

	
}
