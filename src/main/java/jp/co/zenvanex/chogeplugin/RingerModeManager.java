/*
 * Lazily created singleton that caches the device ringer mode from system broadcasts and forwards
 * each change to registered Unity callbacks. The constructor registers a receiver on the
 * application context of UnityPlayer.currentActivity. For each ringer-mode broadcast, the receiver
 * stores the new mode and then calls every registered callback in the order they were added. The
 * receiver is not unregistered here, so it stays active for the life of the application context.
 */
package jp.co.zenvanex.chogeplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class RingerModeManager {
	/**
	 * Sentinel value, used both as the starting mode and as the fallback when the broadcast lacks
	 * the ringer-mode extra.
	 */
	public static final int RINGER_MODE_ERROR = -1;
	private static RingerModeManager instance = null;
	/**
	 * Duplicates are kept, so a callback registered twice receives each change twice.
	 */
	private ArrayList<UnityCallbackObject> callbackList = new ArrayList<UnityCallbackObject>();
	private int currentRingerMode = RINGER_MODE_ERROR;
	private RingerModeManager() {
		Activity activity = UnityPlayer.currentActivity;

		BroadcastReceiver mReceiver = new BroadcastReceiver() { 
			@Override
			public void onReceive(Context context, Intent intent) {
				// This literal is the value of AudioManager.RINGER_MODE_CHANGED_ACTION, the same
				// action the filter below subscribes to.
				if (intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
					currentRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, RINGER_MODE_ERROR);
					onRingerModeChanged(currentRingerMode);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		// Registering on the application context rather than the activity keeps the receiver tied
		// to the application's lifetime.
		activity.getApplicationContext().registerReceiver(mReceiver, filter);
	}
	/**
	 * The first call builds the instance and registers the receiver, and later calls return that
	 * same object.
	 */
	public static RingerModeManager getInstance() {
		if (instance == null) {
			instance = new RingerModeManager();
		}
		return instance;
	}
	public int getCurrentRingerMode() {
		return currentRingerMode;
	}
	public void registerCallback(UnityCallbackObject callback){
		callbackList.add(callback);
	}
	protected void onRingerModeChanged(int ringerMode) {
		for (UnityCallbackObject callback : callbackList) {
			// The mode goes to Unity as a decimal string, for example 2 becomes "2".
			callback.call(Integer.toString(ringerMode));
		}
	}
}
