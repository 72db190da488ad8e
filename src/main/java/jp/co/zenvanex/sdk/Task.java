/*
 * A runnable unit of work whose setCallback returns the task itself for chaining.
 */
package jp.co.zenvanex.sdk;

interface Task {
	Task setCallback(TaskListener callback);
	void execute();
}
