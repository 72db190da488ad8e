/*
 * Notified with the task before and after it runs.
 */
package jp.co.zenvanex.sdk;

interface TaskListener {
	void onStart(Task t);
	void onEnd(Task t);
}
