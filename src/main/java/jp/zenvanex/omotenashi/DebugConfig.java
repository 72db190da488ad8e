/*
 * Overrides set at run time in a static map are shared by every instance and kept until
 * resetAllValue.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 実行時に設定された値を優先し、未設定の場合は DefaultConfig の値を返す設定.
 */
class DebugConfig extends DefaultConfig {

	private static Map<String, String> debugValue = new ConcurrentHashMap<String, String>();

	@Nullable
	@Override
	public String get(@NonNull String key) {
		// A key with no override falls through to DefaultConfig: manifest meta-data first, then
		// built-in defaults.
		String val = debugValue.get(key);
		return val == null ? super.get(key) : val;
	}

	public static void setValue(@NonNull String key, @NonNull String value){
		debugValue.put(key, value);
	}

	public static void resetAllValue(){
		debugValue.clear();
	}

}
