/*
 * Receives ad info from a server request and turns it into an on-screen ad of the promise's type.
 * onRequestSuccess stops on empty results, removed promises, a veto from onPreShowAd or a
 * collected Activity. Otherwise it switches to the UI thread, builds the matching Ad and hands it
 * to the AdViewPromise under the promise's lock. The Activity and parent are held weakly, so a
 * pending request does not keep them alive. A single banner re-requests itself every
 * AUTO_RELOAD_TIME_MSEC through AdReloader and showAdInMainLoop, which passes this drawer back to
 * Omotenashi.showAd as the listener.
 */
package jp.zenvanex.omotenashi.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import jp.zenvanex.omotenashi.AdApiListener;
import jp.zenvanex.omotenashi.AdInfo;
import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.Omotenashi;

@SuppressWarnings("UnusedParameters")
public class AdDrawer implements AdApiListener {
    @NonNull
    private final WeakReference<Activity> mWeakRefActivity;
    /**
     * Null when no parent was supplied, which differs from a parent that was supplied and later
     * collected: the latter aborts the display in onRequestSuccess.
     */
    @Nullable
    private final WeakReference<ViewGroup> mWeakRefParent;
    /**
     * Shared with AdReloader and the caller; it is both the lock for showing and the record of
     * which Ad is on screen.
     */
    @NonNull
    private final AdViewPromise mPromise;
    @NonNull
    private final String mPosition;
    private final float mDensity;


    public AdDrawer(@NonNull Activity activity, @Nullable ViewGroup parent,
                    @NonNull AdViewPromise promise, @NonNull String position,
                    float density) {
        mWeakRefActivity = new WeakReference<>(activity);
        mWeakRefParent = (parent != null) ? new WeakReference<>(parent) : null;
        mPromise = promise;
        mPosition = position;
        mDensity = density;
    }

    @Override
    public void onRequestSuccess(@Nullable final AdInfo[] info) {
        // Null or zero-length results end the call before any UI work, so later code may read
        // info[0].
        if ((info == null) || (info.length == 0)) {
            OmoteLog.w("広告情報がありません。処理を中止します。");
            return;
        }

        // Checked before switching threads; showAdView checks again under the lock because
        // remove() may be called in between.
        if (mPromise.isRemoveCalled()) {
            OmoteLog.i("すでに remove() が呼ばれているので表示を中止します。");
            return;
        }

        final String adType = mPromise.getType();
        OmoteLog.i("広告情報受取り完了 Type: %s", adType);

        // Subclass hook: returning false drops this result without showing anything, and the base
        // version always returns true.
        if (!onPreShowAd(info, mPromise.getType())) {
            return;
        }

        final Activity activity = mWeakRefActivity.get();
        if (activity == null) {
            OmoteLog.i("Activity が破棄されているため広告の表示を中止します。");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A supplied parent that has since been collected stops the display, while an
                // absent parent (null reference) is passed on as null.
                if ((mWeakRefParent != null) && (mWeakRefParent.get() == null)) {
                    OmoteLog.i("親となる ViewGroup が破棄されました。広告表示を中止します。");
                    return;
                }

                final ViewGroup parent = (mWeakRefParent == null) ? null : mWeakRefParent.get();

                switch (adType) {
                    case AdParameter.TYPE_BANNER:
                        // More than one info turns a banner request into an icon banner array,
                        // which does not auto-reload; exactly one gives a simple banner.
                        if (info.length > 1) {
                            showBannerIconArray(activity, parent, info);
                        } else {
                            showBanner(activity, parent, info[0]);
                        }
                        break;

                    case AdParameter.TYPE_ICON:
                        showIcon(activity, parent, info);
                        break;

                    case AdParameter.TYPE_VSCROLL_ICON:
                        showVScrollIcon(activity, parent, info);
                        break;

                    case AdParameter.TYPE_POPUP:
                        // Popups use only the first info; any further entries are ignored.
                        showPopup(activity, info[0]);
                        break;

                    default:
                        OmoteLog.e("不明な広告タイプです (Type: %s)", adType);
                        break;
                }
            }
        });
    }

    @SuppressWarnings("unused")
    protected boolean onPreShowAd(AdInfo[] safeInfo, String adType) {
        return true;
    }

    //-- 表示処理サブルーチン ----------------------------------------------------------------------

    @UiThread
    private void showBanner(
            @NonNull Activity activity, @Nullable ViewGroup parent,
            @NonNull AdInfo info) {
        SimpleBannerAd bannerAd = new SimpleBannerAd(
                activity.getApplicationContext(), parent, info, mPosition, mDensity);
        // An empty banner is neither shown nor scheduled for reload, which ends the reload cycle
        // for this drawer.
        if (!bannerAd.isEmpty()) {
            showAdView(activity, bannerAd);
            // Handler() binds to the current (UI) looper. After 10 s the reloader calls onReload
            // unless the promise was removed or the Activity is gone, and it reschedules itself
            // while the window lacks focus.
            new Handler().postDelayed(new AdReloader(mWeakRefActivity, mPromise) {
                @Override
                protected void onReload() {
                    showAdInMainLoop(AdDrawer.this);
                }
            }, AdReloader.AUTO_RELOAD_TIME_MSEC);
        }
    }

    @UiThread
    private void showBannerIconArray(
            @NonNull Activity activity, @Nullable ViewGroup parent,
            @NonNull AdInfo[] info) {
        IconBannerAd iconBannerAd = new IconBannerAd(
                activity.getApplicationContext(), parent, info, mPosition, mDensity);
        if (!iconBannerAd.isEmpty()) {
            showAdView(activity, iconBannerAd);
        }
    }

    @UiThread
    private void showVScrollIcon(
            @NonNull Activity activity, @Nullable ViewGroup parent,
            @NonNull AdInfo[] info) {
        int sizeType = mPromise.getSizeType();
        // Size type is clamped to at least 1, so 0 or -2 become 1 while 3 stays 3.
        sizeType = Math.max(sizeType, 1);

        VerticalScrollIconAd vscrollIconAd = new VerticalScrollIconAd(
                activity.getApplicationContext(), parent, info, mPosition, sizeType, mDensity);
        if (!vscrollIconAd.isEmpty()) {
            showAdView(activity, vscrollIconAd);
        }
    }

    @UiThread
    private void showIcon(
            @NonNull Activity activity, @Nullable ViewGroup parent,
            @NonNull AdInfo[] info) {
        IconAd iconAd = new IconAd(
                activity.getApplicationContext(), parent, info, mPosition, mDensity);
        if (!iconAd.isEmpty()) {
            showAdView(activity, iconAd);
        }
    }

    @UiThread
    private void showPopup(@NonNull Activity activity, @NonNull AdInfo info) {
        PopupAd popupAd = new PopupAd(activity.getApplicationContext(), info, mDensity);
        if (!popupAd.isEmpty()) {
            showAdView(activity, popupAd);
        }
    }

    @UiThread
    private void showAdView(@NonNull Activity activity, @NonNull Ad adView) {
        // Same lock as AdReloader.run, so a reload check and a show cannot interleave on this
        // promise.
        synchronized (mPromise) {
            //すでに表示を中止しようとしている場合は表示しないで処理する
            if (mPromise.isRemoveCalled()) {
                return;
            }

            // 既に広告を表示している場合は削除
            if (mPromise.isExistView()) {
                // The old view must be cleared first, because resolve throws IllegalStateException
                // while a view is still held.
                mPromise.removeViewOnly();
            }
            // Built before resolve, so if building throws, the promise keeps no reference to the
            // new Ad.
            adView.buildOnMainLooper(activity);
            mPromise.resolve(adView);
        }
    }

    //-- UI操作系共通 ------------------------------------------------------------------------------
    public static void showAdInMainLoop(@NonNull AdDrawer drawer) {
        // Posts to the main looper so it can be called from any thread; the new request reuses the
        // promise's show id and this drawer's position.
        final AdViewPromise promise = drawer.mPromise;
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // VSCROLL_ICON is requested from the server as ICON; other types pass
                        // through unchanged.
                        String requestType =
                                AdParameter.getServerAdTypeFromAdType(promise.getType());
                        Omotenashi.showAd(requestType, drawer.mPosition, promise.getShowId(), drawer);
                    }
                });
    }
}
