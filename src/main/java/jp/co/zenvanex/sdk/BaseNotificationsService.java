/*
 * Dispatches intents started by the receiver. A REGISTRATION intent goes to the registered,
 * unregistered or error handler, a RECEIVE intent goes to onMessageReceived, and any other action
 * is ignored.
 */
package jp.co.zenvanex.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * GCM の REGISTRATION と RECEIVE を振り分けるサービス。
 */
public abstract class BaseNotificationsService extends Service {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistrationError(Context context, String errorId);

	protected abstract void onMessageReceived(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			// Extras are checked in a fixed order. An intent with both registration_id and error
			// reports only the registration, and one with none of the three calls no handler.
			if (registrationId != null) {
				onRegistered(this, registrationId);
			} else if (unregistered != null) {
				onUnregistered(this, unregistered);
			} else if (error != null) {
				onRegistrationError(this, error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessageReceived(this, intent);
		}
		// With START_NOT_STICKY the system does not restart a killed service with a null intent,
		// so getAction above is only called on a delivered intent.
		return START_NOT_STICKY;
	}
}
