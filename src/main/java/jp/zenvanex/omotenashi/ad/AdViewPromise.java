/*
 * Handle for one requested ad: fixed request parameters, the Ad currently shown, and a one-way
 * removal flag. resolve and removeViewOnly alternate, so at most one Ad is held. Once remove()
 * sets the flag it is never cleared, which makes AdDrawer skip future shows and AdReloader stop.
 */
package jp.zenvanex.omotenashi.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import jp.zenvanex.omotenashi.OmoteLog;

public final class AdViewPromise {
    private final String mType;
    private final int mShowId;
    private final int mSizeType;
    private final int mHandleId;

    private Ad mAdView;
    private boolean mIsRemoveCalled;

    @SuppressWarnings("WeakerAccess")
    public AdViewPromise(@NonNull String type,
                         int showId, int sizeType) {
        mType = type;
        mShowId = showId;
        mSizeType = sizeType;

        // The id comes from the shared list's counter, but the promise is not registered there
        // until recordAd is called.
        mHandleId = AdViewPromiseList.getInstance().generateHandleId();
    }

    @NonNull
    public String getType() {
        return mType;
    }

    public int getShowId() {
        return mShowId;
    }

    public int getSizeType() {
        return mSizeType;
    }

    public int getHandleId() {
        return mHandleId;
    }

    public void resolve(Ad ad) {
        // Callers must call removeViewOnly first; resolving twice in a row throws.
        if (mAdView != null) {
            throw new IllegalStateException("AdViewPromise need removing the ad before resolving.");
        }

        mAdView = ad;
    }

    public boolean isRemoveCalled() {
        return mIsRemoveCalled;
    }

    public boolean isExistView() {
        return mAdView != null;
    }

    public void remove() {
        // The flag is set at once on the calling thread, while the view itself is removed later on
        // the main looper.
        mIsRemoveCalled = true;

        OmoteLog.d("広告を削除します。");

        if (mAdView != null) {
            // ViewGroupのviewを削除
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeViewOnly();
                        }
                    });
        }
    }

    @UiThread
    public void removeViewOnly() {
        if (mAdView != null) {
            mAdView.onRemove();
            mAdView = null;
        }
    }

}
