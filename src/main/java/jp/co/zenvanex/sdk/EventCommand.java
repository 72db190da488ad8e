/*
 * Queued command built by CyPushManager.sendEvent; when executed, it passes its tag and JSON
 * record to the RequestSender from ProviderFactory through onEvent.
 */
package jp.co.zenvanex.sdk;

import org.json.JSONObject;

class EventCommand extends CallbackTask {
	private String tag;
	private JSONObject	record;
	
	/**
	 * コンストラクタ
	 * @param tag イベントのタグ名
	 * @param record サーバに送信したいJSONレコード
	 */
	public EventCommand(String tag, JSONObject record) {
		this.tag = tag;
		this.record = record;
	}

    @Override
    protected void doExecute() {
        RequestSender provider = ProviderFactory.getSender();
        provider.onEvent(tag, record);
    }
}
