/*
 * Downloads images by URL in the background and hands them to callbacks on the Handler's thread,
 * caching each result in memory. requestImage queues a URL and starts a 10 ms timer; each tick
 * takes one pending URL, downloads it on the timer thread, stores the bitmap and posts a drain
 * that delivers all ready images. When a tick finds nothing pending, it posts a stop that cancels
 * the timer only if the queue is still empty. Changes to the lists, maps and timer go through
 * synchronized methods or blocks.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class ImageLoader {
	private static ImageLoader instance = null;
	private ArrayList<String> pendingUrls = null;
	private ArrayList<String> loadingUrls = null;
	private HashMap<String, Bitmap> readyImages = null;
	private Map<String, ArrayList<ImageCallback>> callbacks = null;
	private Map<String, Bitmap> imageCache = null;
	private Handler handler = null;
	private Timer timer = null;
		
	/**
	 * new Handler() binds to the constructing thread's Looper, so callbacks and the timer stop run
	 * on that thread.
	 */
	public ImageLoader(Context ctx) {
		pendingUrls = new ArrayList<String>();
		loadingUrls = new ArrayList<String>();
		callbacks = new HashMap<String, ArrayList<ImageCallback>>();
		handler = new Handler();
		imageCache = new HashMap<String, Bitmap>();
		readyImages = new HashMap<String, Bitmap>();
	}
	
	public Bitmap getCachedImage(String url) {
		Bitmap image = null;
		if (imageCache.containsKey(url)) {
			image = imageCache.get(url);
		}
		return image;		
	}

	/**
	 * A URL already loading or pending is not queued again, but its callback is still added, so
	 * every view waiting on one URL gets the result of a single download.
	 */
	public synchronized void requestImage(String url, ImageCallback callback) {
		if (!loadingUrls.contains(url)) {
			if (!pendingUrls.contains(url)) {
				pendingUrls.add(url);
			}
		}
		if (!callbacks.containsKey(url)) {		
			callbacks.put(url, new ArrayList<ImageCallback>());
		}
		ArrayList<ImageCallback> list = callbacks.get(url);
		list.add(callback);
		
		TimerTask task = new SafeTimerTask() {			
			@Override
			public void runTask() {
				processQueue();
			}
		};
		
		// A new task object is built on every call but scheduled only when no timer is running.
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(task, 10, 10);		
		}		
	}

	/**
	 * Takes the first pending URL and moves it into loadingUrls in one locked step.
	 */
	private synchronized String nextPendingUrl() {
		String url = null;
		Iterator<String> it = pendingUrls.iterator();
		if (it.hasNext()) {
			url = it.next();
		}
		pendingUrls.remove(url);
		loadingUrls.add(url);
		return url;
	}

	private synchronized void storeReadyImage(String url, Bitmap image) {
		readyImages.put(url, image);
	}

	/**
	 * Copies and clears under the lock, so when several posted drains run, the first delivers
	 * every ready image and later ones find an empty map.
	 */
	private synchronized HashMap<String, Bitmap> drainReadyImages() {
		HashMap<String, Bitmap> ret = (HashMap<String, Bitmap>) readyImages.clone();
		readyImages.clear();
		return ret;
	}
	
	public void processQueue() {
		String url = nextPendingUrl();

		if (url != null) {
			
			// The download blocks the single timer thread, so URLs are fetched one at a time.
			Bitmap image = downloadBitmap(url);
			storeReadyImage(url, image);
 
			handler.post(new SafeRunnable() {				
				@Override
				public void doWork() {
					HashMap<String, Bitmap> images = drainReadyImages();
					for (String key : images.keySet()) {
						deliverImage(key, images.get(key));
					}
				}
			});
		} else {
			handler.post(new SafeRunnable() {				
				@Override
				public void doWork() {
					synchronized (ImageLoader.this) {
						// 止めるまでに新たな要求があればタイマーは動かし続ける
						if (timer != null && pendingUrls.isEmpty()) {
							timer.cancel();
							timer = null;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Caches even a null result; getCachedImage then returns null, so a later request for that URL
	 * downloads again. Callbacks are removed after running, so each fires once.
	 */
	synchronized void deliverImage(String url, Bitmap image) {
		imageCache.put(url, image);
		ArrayList<ImageCallback> list = callbacks.get(url);
		Iterator<ImageCallback> it = list.iterator();
		while (it.hasNext()) {
			ImageCallback callback = it.next();
			callback.onImageLoaded(url, image);
		}
		callbacks.remove(url);						
		loadingUrls.remove(url);		
	}
	
	/**
	 * Returns null for status 400 or above, an IOException, or data BitmapFactory cannot decode;
	 * both timeouts are 1000 ms.
	 */
	private Bitmap downloadBitmap(String sUrl) {

		InputStream in = null;
		DefaultHttpClient objHttp = new DefaultHttpClient();

		HttpParams httpParameters = objHttp.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
		HttpConnectionParams.setSoTimeout(httpParameters, 1000);

		try {
			HttpGet objGet = new HttpGet(sUrl);

			HttpResponse objResponse = objHttp.execute(objGet);

			int iHttpStatus = objResponse.getStatusLine().getStatusCode();

			if (iHttpStatus < 400)
			{
				//gzip形式で返された場合に対応
				if (isGzipEncoded(objResponse)) {
					in = new GZIPInputStream(objResponse.getEntity().getContent());		
				} else {
					in = objResponse.getEntity().getContent();
				}
				Bitmap ret = BitmapFactory.decodeStream(in);

				return ret;
			} 
		} catch (IOException e) {
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			objHttp.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Gzipにエンコードされたレスポンスかどうか判定する
	 * @return true:エンコードされたコンテンツ / false:エンコードされていないコンテンツ
	 */
	private boolean isGzipEncoded(final HttpResponse response) {
		Header header = response.getEntity().getContentEncoding();
		if (header != null) {
			String encoding = header.getValue();
			// Substring match, so any encoding value containing "gzip" counts.
			return !TextUtils.isEmpty(encoding) && encoding.contains("gzip");			
		}
		return false;
	}
	
}
