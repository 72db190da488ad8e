/*
 * Stores the install id and a status flag in this app's SharedPreferences file, which is named
 * after its package, using separate keys in debug mode. read checks a static cache and then the
 * app's own file. Failing that, it searches the preference files of installed apps whose signature
 * matches this app and copies the first id found into the local file. write and deleteLocal clear
 * the cache. delete blanks the id and the flag in the local file and in the file of each installed
 * package it can open.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * SharedPreferences に install_id を保存します。
 */
class SharedPreferencesInstallIdManager implements InstallIdManger {
	/**
	 * Static, so every instance shares the cache; only readLocal and read fill it, and write and
	 * deleteLocal clear it.
	 */
	protected static String _cachedId = null;

	protected String getInstallIdKey() {
		// Debug mode switches to the _DEV keys, so debug and release ids are kept apart.
		return ConfigManager.getDefaultConfig().isDebugMode() ? "OMOTENASHI_INSTALL_ID_DEV" : "OMOTENASHI_INSTALL_ID";
	}

	private String getStatusFlagKey(){
		return ConfigManager.getDefaultConfig().isDebugMode() ? "OMOTENASHI_STATUS_FLG_DEV" : "OMOTENASHI_STATUS_FLG";
	}
	
	/** SharedPreferencesからInstallIdを読み込む */
	protected String readLocal() {
		if (_cachedId != null)
            return _cachedId;
		
		Context context = Component.getInstance().getContext();	
		SharedPreferences pref = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE);
		
		String id = pref.getString(getInstallIdKey(), "");
		// An empty stored value, which deleteInstallId writes, counts as no id, and null is
		// returned.
		if (!id.equals(""))
		{
			_cachedId = id;
	        return id;
		}
        return null;
		
	}
	
	@Override
	public String read() {
		String retid = readLocal();
		if (retid != null && !retid.equals(""))
            return retid;
		
		
		// 自分のアプリのSharedPreferencesにInstallIdが無いなら、同じ署名の他のアプリのSharedPreferencesにないか探す。
		Context context = Component.getInstance().getContext();
		List<ApplicationInfo> appInfoList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : appInfoList) {
			// Only packages signed like this app are searched, and this app is one of them.
			if (context.getPackageManager().checkSignatures(context.getPackageName(), appInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
				continue;
			}
			try {
				// CONTEXT_IGNORE_SECURITY lets a context be created for another package; that
				// package's preferences file is assumed to be named after it, as this class names
				// its own.
				Context ctxt = context.createPackageContext(appInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
				SharedPreferences pref = ctxt.getSharedPreferences(
				                appInfo.packageName, Context.MODE_PRIVATE);
				
				String str = pref.getString(getInstallIdKey(), "");
				if (!str.equals(""))
	    		{
					// write clears the cache, so the cache is set again right after; later reads
					// then find the id locally.
					write(str);
					_cachedId = str;
	    		    return str;
	    		}
			}
			catch (PackageManager.NameNotFoundException e) {
				// A package that cannot be found is logged and the scan moves on.
				OmoteLog.e("SharedPref: %s", e.getLocalizedMessage());
			}
		}
		
		return null;
	}
	
	/** SharedPreferencesにInstallIdを書き込む */
	@Override
	public void write(String installId) {
		// The cache is cleared rather than set, so the next readLocal reloads the id from the
		// file.
		_cachedId = null;
		Context context = Component.getInstance().getContext();
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  pref.edit();
		editor.putString(getInstallIdKey(), installId);
		// commit writes synchronously, so the id is stored before write returns.
		editor.commit();
	}

	@Override
	public void writeStatus() {
	    Context context = Component.getInstance().getContext();
	    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor =  pref.edit();
	    editor.putBoolean(getStatusFlagKey(), true);
	    editor.commit();	    
	}

	@Override
	public boolean getStatus() {
	    Context context = Component.getInstance().getContext();
	    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
	    boolean flg = pref.getBoolean(getStatusFlagKey(), false);
	    return flg;
	}

	/** 自分のアプリの SharedPreferences の install_id を破棄します。 */
	protected void deleteLocal(){
		Context context = Component.getInstance().getContext();
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  pref.edit();
		// deleteInstallId commits the blanked id and the false flag itself.
		deleteInstallId(editor);

		_cachedId = null;
	}
	
	@Override
	public void delete() {
		deleteLocal();

		Context context = Component.getInstance().getContext();
		List<ApplicationInfo> appInfoList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : appInfoList) {
			try {
				Context ctxt = context.createPackageContext(appInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
				SharedPreferences pref = ctxt.getSharedPreferences(
				                appInfo.packageName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor =  pref.edit();
				deleteInstallId(editor);
			}
			catch (PackageManager.NameNotFoundException e) {
				OmoteLog.e("SharedPref: %s", e.getLocalizedMessage());
			}
		}
	}
	
	private void deleteInstallId(SharedPreferences.Editor editor) {
		// The keys are blanked, not removed; readLocal and read treat an empty string as absent.
		// Each put is committed separately on the same editor.
		editor.putString(getInstallIdKey(), "").commit();
		editor.putBoolean(getStatusFlagKey(), false).commit();
	}
}
