/*
 * Queued command holding a registration id and a notify flag; executing it hands both to the
 * RequestSender's onEventFlag. CyPushManager enqueues it from registerPush and
 * setNotificationsEnabled.
 */
package jp.co.zenvanex.sdk;

public class NotificationsSettingCommand extends CallbackTask {
	private String notificationsId;
	private boolean notify;
	
	/**
	 * コンストラクタ
	 * @param notificationsId 端末のID
	 * @param notify 通知許可
	 */
	public NotificationsSettingCommand(String notificationsId, boolean notify) {
		this.notificationsId = notificationsId;
		this.notify = notify;
	}

    @Override
    protected void doExecute() {
        RequestSender provider = ProviderFactory.getSender();
        provider.onEventFlag(notificationsId, notify);
    }
}
