/*
 * Forwards each received broadcast to the service class the subclass names by retargeting the same
 * intent and starting that service.
 */
package jp.co.zenvanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * GCM から届いたブロードキャストをサービスへ渡すレシーバー。
 */
public abstract class BaseNotificationsReceiver extends BroadcastReceiver {

	protected abstract String getServiceClassName(Context context);

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getServiceClassName(context));
		context.startService(intent);
	}
}
