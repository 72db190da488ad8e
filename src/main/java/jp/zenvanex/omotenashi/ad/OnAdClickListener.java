/*
 * Handles a click on an ad view by sending a measurement request for that ad's id, then ignoring
 * further clicks for five seconds. Subclasses choose the request's callback through
 * getMeasurementAdApiListener.
 */
package jp.zenvanex.omotenashi.ad;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import jp.zenvanex.omotenashi.AdInfo;
import jp.zenvanex.omotenashi.MeasurementAdApiListener;
import jp.zenvanex.omotenashi.Omotenashi;

class OnAdClickListener implements View.OnClickListener {

    @NonNull
    private final Context mContext;

    @NonNull
    private final AdInfo mAdInfo;

    /**
     * Static, so the lock is shared by every listener: a click on any ad blocks clicks on all ads
     * until the delayed reset runs.
     */
    private static boolean sClicked = false;
    private static final int INTERVAL_FORBID_CLICK_MSEC = 5000;

    public OnAdClickListener(@NonNull Context context, @NonNull AdInfo info) {
        mContext = context;
        mAdInfo = info;
    }

    @Override
    public void onClick(View view) {
        if (sClicked) {
            return;
        }

        sClicked = true;
        Omotenashi.measurementAd(mContext, mAdInfo.getId(), getMeasurementAdApiListener());

        // The Handler binds to the looper of the thread running onClick, the UI thread. The flag
        // clears after INTERVAL_FORBID_CLICK_MSEC, which is 5000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sClicked = false;
            }
        }, INTERVAL_FORBID_CLICK_MSEC);
    }

    /**
     * Returns null here, so icon and banner clicks pass no callback with their request.
     */
    protected MeasurementAdApiListener getMeasurementAdApiListener() {
        return null;
    }
}
