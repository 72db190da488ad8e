/*
 * Runnable that stops, postpones or performs a periodic ad reload; subclasses supply the reload
 * itself in onReload.
 */
package jp.zenvanex.omotenashi.ad;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import java.lang.ref.WeakReference;

import jp.zenvanex.omotenashi.OmoteLog;

/**
 * 定期的に広告をリロードする機能を提供する.
 */
public abstract class AdReloader implements Runnable {

    /**
     * Ten seconds, used for the first delay and for each postponement.
     */
    public static final int AUTO_RELOAD_TIME_MSEC = 1000 * 10;
    @NonNull
    final WeakReference<Activity> mActivity;
    @NonNull
    final AdViewPromise mPromise;

    public AdReloader(@NonNull WeakReference<Activity> activity, @NonNull AdViewPromise promise) {
        mActivity = activity;
        mPromise = promise;
    }

    /**
     * run() 時に呼び出されるメソッド.
     */
    protected abstract void onReload();

    /**
     * ウィンドウがフォーカスを持っている場合、刷新処理をおこなう.
     */
    @UiThread
    @Override
    public void run() {
        // Shares the promise lock with AdDrawer.showAdView.
        synchronized (mPromise) {
            if (mPromise.isRemoveCalled() || (mActivity.get() == null)) {
                return;
            }

            // Without window focus, this same runnable is re-posted on the current looper, so it
            // keeps checking every 10 s until focus returns or removal.
            if (!mActivity.get().hasWindowFocus()) {
                OmoteLog.w("Activity is not foreground. Skip reloading.");
                new Handler().postDelayed(this, AUTO_RELOAD_TIME_MSEC);
                return;
            }
            onReload();
        }

    }
}
