/*
 * Receives a requested URL's bitmap, or null when its download failed.
 */
package jp.co.zenvanex.sdk;

import android.graphics.Bitmap;

interface ImageCallback {
	public void onImageLoaded(String url, Bitmap image);  	
}
