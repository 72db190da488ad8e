/*
 * Logs the simple class name of each task at debug level when it starts and when it ends.
 */
package jp.co.zenvanex.sdk;

/**
 * コマンドの開始と終了をログに出す既定のリスナー。
 */
class DefaultCallback implements TaskListener {
	@Override
	public void onStart(Task t) {
		Logger.debug("Task started: %s", t.getClass().getSimpleName());
	}

	@Override
	public void onEnd(Task t) {
		Logger.debug("Task finished: %s", t.getClass().getSimpleName());
	}
}
