/*
 * Stores and looks up ad images by their URL, with a full flush and an age-based clean-up.
 */
package jp.zenvanex.omotenashi;

import android.graphics.Bitmap;

import java.io.InputStream;

interface ImageCacheManager {

	public abstract boolean save(String url, InputStream in);

	public abstract InputStream read(String url);

	public abstract Bitmap readAsBitmap(String url);

	public abstract boolean exists(String url);

	/**
	 * すべての広告用画像キャッシュを削除します.
	 */
	public abstract void flush();

	void gc();
}
