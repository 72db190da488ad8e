/*
 * Runs a subclass's doExecute between optional listener onStart and onEnd calls, reading the
 * listener once per execute; if doExecute throws, onEnd is not called.
 */
package jp.co.zenvanex.sdk;

abstract class CallbackTask implements Task {
	private TaskListener callback;
	
	@Override
	public Task setCallback(TaskListener callback) {
		this.callback = callback; 
		return this;
	}
	
	public TaskListener getCallback() {
		return callback;
	}
		
	abstract protected void doExecute();
	
	@Override
	public final void execute() {
		TaskListener listener = getCallback();
		if (listener != null) {
			listener.onStart(this);
		}
		doExecute();
		if (listener != null) {
			listener.onEnd(this);
		}
	}
	
}
