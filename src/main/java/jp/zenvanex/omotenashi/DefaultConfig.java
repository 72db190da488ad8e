/*
 * Resolves configuration values from the app manifest's meta-data, falling back to a static table
 * of built-in defaults. All state is static, so every instance shares the cached ApplicationInfo,
 * the per-key cache, the defaults and the debug flag.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DefaultConfig implements Config {
	@Nullable
    private static ApplicationInfo mCachedInfo;
	@NonNull
    private static final Map<String, String> mCachedPair = new ConcurrentHashMap<>();

	private static boolean sIsDebugMode = false;

	/**
	 * For example, HTTP_SO_TIMEOUT comes back as "1000" unless the manifest has meta-data with
	 * that name.
	 */
	public static final Map<String, String> sDefaultValues = new ConcurrentHashMap<String, String>() {

		private static final long serialVersionUID = 6137533681099709619L;

		{
	        this.put("HTTP_CONNECTION_TIMEOUT", "5000");
	        this.put("HTTP_SO_TIMEOUT", "1000");
			this.put("OMOTENASHI_SDK_VERSION", SdkVersion.getSdkVersion());
			this.put("OMOTENASHI_SDK_EDITION", SdkVersion.getSdkEdition());
	    }
	};

	public DefaultConfig() {
	}

	@Nullable
	@Override
	public String get(@NonNull String key) {
		// A manifest value always wins, so a value put with set only shows for keys the manifest
		// lacks.
		String val = getFromManifest(key);
		return val == null ? sDefaultValues.get(key) : val;
	}

	@Override
	public void set(@NonNull String key, @NonNull String value) {
		// This writes into the shared static table, so the change is seen by every Config
		// instance.
		sDefaultValues.put(key, value);
	}

    @Nullable
    private String getFromManifest(@NonNull String key) {
        Context context = Component.getInstance().getContext();
        try {
            // ApplicationInfo is fetched once and reused for later keys.
            if (mCachedInfo == null) {
                mCachedInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.e(e.getMessage());
        }

        String value;
        if (mCachedInfo.metaData == null) {
            OmoteLog.e("AndroidManifest.xml: <meta-data> is missing in <application>...</application>. (%s)",key);
            value = null;
        } else {
            value = mCachedPair.get(key);
            if (value != null) {
                OmoteLog.d("Get config value from cached pair. (%s: %s)",key, value);
            } else {
                // Bundle.getString returns null for non-string meta-data, such as a bare number,
                // so such entries fall through to the defaults. Only non-null values are cached,
                // so a missing key is looked up again on each call.
                value = mCachedInfo.metaData.getString(key);
                if (value != null) {
                    OmoteLog.d("Get config value from manifest. (%s: %s)",key, value);
                    mCachedPair.put(key, value);
                }
            }
        }
        return value;
    }

    @Override
    public boolean isDebugMode() {
        return sIsDebugMode;
    }

    @Override
    public void setDebugMode(final boolean isDebugMode) {
        sIsDebugMode = isDebugMode;
    }
}
