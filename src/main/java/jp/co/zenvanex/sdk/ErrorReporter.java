/*
 * Turns a Throwable into a JSON crash report with device, app and stack-trace details, then hands
 * it to the command queue as a "crash.report" event. The report is built inside a Runnable posted
 * to a static Handler, so init must run first on a thread that has a Looper. Every failure along
 * the way is only printed.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ErrorReporter {
	private static Handler handler = null;
	
	/**
	 * new Handler() binds to the calling thread's Looper, so reports are later built on that
	 * thread.
	 */
	public static void init() {
		handler = new Handler();
	}
	
	public static void reportCrash(final Throwable t) {
		t.printStackTrace();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Context c = CyPushManager.getInstance().getContext();
					
					String packageName = c.getPackageName();
					PackageInfo pinfo = c.getPackageManager().getPackageInfo(packageName, 0);
					int versionCode = pinfo.versionCode;
					
					JSONObject report = new JSONObject();
					
					report.put("os", "Android");												//OS名
					report.put("os_version", android.os.Build.VERSION.SDK_INT);					//OSレベル
					report.put("brand", android.os.Build.BRAND);								//ブランド
					report.put("device", android.os.Build.DEVICE);								//デバイス名
					report.put("app_package", packageName);										//アプリのパッケージ名
					report.put("app_version", versionCode);										// アプリのバージョン
					report.put("sdk_version", "1.0.0");												// SDKバージョン
					report.put("description", t.toString());										// エラー種別
	
					report.put("message", t.getMessage());										// エラー内容
					
					JSONArray stacktrace = new JSONArray();
					// Each stack frame becomes one object with file, class, method and line, in
					// the throw-site-first order of getStackTrace.
					for (StackTraceElement ste : t.getStackTrace()) {
						JSONObject log = new JSONObject();
						log.put("file", ste.getFileName());
						log.put("class", ste.getClassName());
						log.put("method", ste.getMethodName());
						log.put("line", ste.getLineNumber());
						stacktrace.put(log);
					}
					report.put("stacktrace", stacktrace);  										
					EventCommand command = new EventCommand("crash.report", report);
					CyPushManager.getInstance().getCommandQueue().enqueue(command, null, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (Throwable ee) {
					ee.printStackTrace();
				}				
			}
		};
		
		// Before init, handler is null and post throws NullPointerException; it is caught here so
		// reporting a crash never raises a new error.
		try {
			handler.post(r);
		} catch (Throwable tt) {
			tt.printStackTrace();
		}
	}


	public static void consume(Object msg) {

	}
}
