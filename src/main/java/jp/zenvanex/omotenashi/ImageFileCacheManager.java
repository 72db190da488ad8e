/*
 * Keeps downloaded ad images as files under the app's files directory, one file per URL named by
 * the URL's MD5 hash. A lazily created singleton serves all callers, and most public methods lock
 * on it. save, exists, readAsBitmap and getFileFullPath build the same path, so a file written by
 * save is found by the others. gc removes files untouched for three minutes, and flush deletes the
 * whole directory.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class ImageFileCacheManager implements ImageCacheManager {

	private static final String CACHE_DIR = "omotenashi_cache";

	private static final float GC_PROBABILITY = 100f; // パーセント

	private static ImageFileCacheManager instance = null;

	/**
	 * 1000 × 60 × 3 = 180,000 ms, or three minutes.
	 */
	private static final int EXPIRATION_TIME_MILLIS = 1000 * 60 * 3;

	private ImageFileCacheManager() {
	}

	public static synchronized ImageFileCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageFileCacheManager();
		}

		return instance;
	}

	/* (非 Javadoc)
	 * @see jp.zenvanex.omotenashi.ImageCacheManager#save(java.lang.String, java.io.InputStream)
	 */
	@Override
	public synchronized boolean save(String url, InputStream in) {
		String md5 = Hash.string2MD5(url);
		FileOutputStream fos = null;
		try {
			// This recreates the directory after a flush has removed it.
			prepareCacheDir();
			// The stream is copied in 1024-byte chunks until read returns -1.
			byte[] buff = new byte[1024];
			String path = getCacheDirPath() + "/" + md5;
			OmoteLog.d("画像を保管します: %s", path);
			fos = new FileOutputStream(path);

			int readBytes = 0;
			while ((readBytes = in.read(buff)) != -1) {
				fos.write(buff, 0, readBytes);
			}
			fos.flush();
			fos.close();

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// 書きかけのファイルを閉じて消す (exists() がキャッシュ済みと答えないように)
			try {
				fos.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			new File(getFileFullPath(url)).delete();
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.zenvanex.omotenashi.ImageCacheManager#read(java.lang.String)
	 */
	@Override
	public InputStream read(String url) {
		return null;
	}

	/* (非 Javadoc)
	 * @see jp.zenvanex.omotenashi.ImageCacheManager#readAsBitmap(java.lang.String)
	 */
	@Override
	public Bitmap readAsBitmap(String url) {
		String md5 = Hash.string2MD5(url);
		Bitmap b = null;
		FileInputStream fis = null;
		try {
			String path = getCacheDirPath() + "/" + md5;
			fis = new FileInputStream(new File(path));
			// The result is null when the file is missing or cannot be decoded as an image.
			b = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	/* (非 Javadoc)
	 * @see jp.zenvanex.omotenashi.ImageCacheManager#exists(java.lang.String)
	 */
	@Override
	public synchronized boolean exists(String url) {
		String md5 = Hash.string2MD5(url);
		String path = getCacheDirPath() + "/" + md5;
		File f = new File(path);
		// Only presence is checked, so a file past its expiry still counts until gc deletes it.
		return f.exists();
	}

	/* (非 Javadoc)
	 * @see jp.zenvanex.omotenashi.ImageCacheManager#flush()
	 */
	@Override
	public synchronized void flush() {
		Runtime r = Runtime.getRuntime();
		String cachePath = getCacheDirPath();
		// The directory itself is removed by an external "rm -R" process. waitFor blocks until it
		// ends, and failures are only printed.
		String[] cmd = {"rm", "-R", cachePath};
		try {
			OmoteLog.w("広告用画像キャッシュを全削除します。");
			Process p = r.exec(cmd);
			p.waitFor();
			p.destroy(); // ストリームを閉じる
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/* (非 Javadoc)
	 * @see jp.zenvanex.omotenashi.ImageCacheManager#gc()
	 */
	@Override
	public synchronized void gc() {
		Random r = new Random();
		// shot is in 0..99. With GC_PROBABILITY at 100 it is never ≥ 100, so every call runs doGC.
		// At 30, only shots 0–29 would run it, about 30% of calls.
		int shot = r.nextInt(100);
		if (shot >= GC_PROBABILITY) { // 乱数が指定確率以上の場合はGC対象外とする
			return;
		}
		OmoteLog.d("画像キャッシュをGCします");
		doGC();
	}


	/**
	 * Uses the singleton's directory, so it matches the path save writes.
	 */
	public static String getFileFullPath(String url) {
		ImageFileCacheManager im = getInstance();
		String hash = Hash.string2MD5(url);
		return im.getCacheDirPath() + "/" + hash;
	}

	private void doGC() {
		long now = System.currentTimeMillis();
		File dir = new File(getCacheDirPath());
		// listFiles returns null when the directory does not exist, for example after a flush, and
		// then nothing happens.
		File[] filelist = dir.listFiles();

		if (filelist != null) {
			for (File f : filelist) {
				if (isExpired(now, f)) {
					OmoteLog.i("期限切れキャッシュ: %s を削除します。", f.getName());
					f.delete();
				}
			}
			long end = System.currentTimeMillis();
			OmoteLog.i("キャッシュGC ブロック時間: %d (ms)", end - now);
		}
	}

	/**
	 * キャッシュファイルの有効性チェック
	 * @param now 現在時刻
	 * @param file キャッシュファイル
	 * @return 有効期限切れの場合にTRUE
	 */
	private boolean isExpired(long now, File file) {
		long created = file.lastModified();
		// Example: now = 1,000,000 and lastModified = 800,000 give 200,000 > 180,000, so the file
		// is expired. A file that has vanished reports 0 and counts as expired.
		return now - created > EXPIRATION_TIME_MILLIS;
	}

	private void prepareCacheDir() {
		String fullpath = getCacheDirPath();
		File dir = new File(fullpath);
		if (!dir.exists()) {
			OmoteLog.i("キャッシュディレクトリが存在しないので作成します");
			// mkdir creates only the last level, which relies on the files directory already
			// existing.
			dir.mkdir();
		}
	}

	private String getCacheDirPath() {
        Context context = Component.getInstance().getContext();
		return context.getFilesDir().getAbsolutePath() + "/" + CACHE_DIR;
	}

}
