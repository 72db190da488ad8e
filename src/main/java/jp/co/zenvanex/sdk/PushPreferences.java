/*
 * Stores the SDK's push settings in one private SharedPreferences file, reopened on each call and
 * written with commit, which blocks until saved. Getters fall back to defaults when a key was
 * never written: "" for registration id and envelop, true for notifications and connection. The
 * notification-dialog flag instead takes its default from the XML config and lets a stored value
 * override it.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class PushPreferences {
	private Context context;
	/**
	 * Every instance uses this one file name, so all PushPreferences objects see the same values.
	 */
	private final String prefsName = "com_unicon_ltd_konect_sdk_push";
	
	public PushPreferences(Context c) {
		context = c;
	}

	/**
	 * The first call creates and stores a random UUID, so later calls return the same id.
	 */
	public String getUserId() {        
		SharedPreferences pref = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
		String key = "userId";
		String ret = null;
		
		if (pref.contains(key) == false) {
			ret = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(key, ret);
			edit.commit();
		}
		ret = pref.getString(key, null);
		
		return ret;
	}
	
	public void setRegistrationId(String regid) {        
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "registrationId";
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, regid);
		edit.commit();
	}

	public String getRegistrationId() {        
		SharedPreferences pref = context.getSharedPreferences(prefsName ,Context.MODE_PRIVATE);
		String key = "registrationId";
		String ret = pref.getString(key, "");
		
		return ret;
	}
	
	public void setNotificationsEnabled(boolean enabled) {        
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "notificationsEnabled";
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, enabled);
		edit.commit();
		// Calls the listener from ProviderFactory only after the value is saved.
		PushListener callback = ProviderFactory.getCallback();
		callback.onNotificationStateChanged(enabled);
	}

	public boolean isNotificationsEnabled() {        
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "notificationsEnabled";
		boolean ret = pref.getBoolean(key, true);
		
		return ret;
	}
	
	public void setEnvelop(String envelop) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "envelop";
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, envelop);
		edit.commit();
	}

	public String getEnvelop() {        
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "envelop";
		String ret = pref.getString(key, "");
		
		return ret;
	}
	
	public void setEnableNotificationDialog(boolean enabled){
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "enableNotificationDialog";
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, enabled);
		edit.commit();
	}
	
	public boolean isEnableNotificationDialog(){
		
		boolean defaultConfig = false;
		Map<String, String> map = null;
		String notificationDialogEnabled;
				
		// The config file is parsed again on every call.
		map = XmlConfigReader.readXmlConfig(context, CyPushManager.getResourceId("cypush_config","xml"));
		
		notificationDialogEnabled = map.get("EnableNotificationDialog");
		
		// Only the exact strings "true" and "false" count; a missing, empty or other value is
		// logged and leaves the default false. Example: "true" gives true, "TRUE" gives false.
		if (notificationDialogEnabled == null || notificationDialogEnabled.equals("") == true || 
				(notificationDialogEnabled.equals("true") == false && notificationDialogEnabled.equals("false") == false) ) {
			Log.d("CyPush", "Can not get config(EnableNotificationDialog)");		
		} else {
			if(notificationDialogEnabled.equals("false") == false){
				defaultConfig = true;			
			}
		}
						
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "enableNotificationDialog";
		boolean ret = defaultConfig;
	
		// 一度でもデータを設定している場合はそちらを返す
		if(pref.contains(key)){
			ret = pref.getBoolean(key, defaultConfig);
		}
		return ret;
	}
	
	public void setConnectionEnabled(boolean isEnabled) {
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "connectionenabled";
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, isEnabled);
		edit.commit();
	}

	public boolean isConnectionEnabled() {        
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String key = "connectionenabled";
		boolean ret = pref.getBoolean(key, true);
		
		return ret;
	}

}
