/*
 * Downloads one ad image from the AdInfo URL into the shared file cache on the calling thread.
 * Errors are printed rather than thrown, and the stream is closed in finally.
 */
package jp.zenvanex.omotenashi;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class ImageDownloader {
	private final AdInfo mAdInfo;

	public ImageDownloader(AdInfo ad) {
		mAdInfo = ad;
	}

	public void startDownload() {
		InputStream in = null;
		try {
			String url = mAdInfo.getUrl();
			URL u = new URL(url);
			in = new BufferedInputStream(u.openStream());
			// The cache reads from the open stream, so it must finish before the finally block
			// closes it.
			ImageCacheManager im = ImageFileCacheManager.getInstance();
			im.save(url, in);
			im.readAsBitmap(url);
		} catch (MalformedURLException e) {
			OmoteLog.w("URLの形式が不正です");
			e.printStackTrace();
		} catch (IOException e) {
			// ネットワークエラー
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
