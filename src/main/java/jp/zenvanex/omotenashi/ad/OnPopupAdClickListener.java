/*
 * Click listener for a popup ad that registers itself as the measurement callback, so the popup's
 * dialog closes once the click's measurement request succeeds.
 */
package jp.zenvanex.omotenashi.ad;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.AdInfo;
import jp.zenvanex.omotenashi.MeasurementAdApiListener;

class OnPopupAdClickListener extends OnAdClickListener implements MeasurementAdApiListener {

    @NonNull
    private final Dialog mDialog;

    public OnPopupAdClickListener(@NonNull Context context, @NonNull Dialog dialog, @NonNull AdInfo info) {
        super(context, info);
        mDialog = dialog;
    }

    @Override
    protected MeasurementAdApiListener getMeasurementAdApiListener() {
        return this;
    }

    @Override
    public void onRequestSuccess() {
        // Closes the popup on success; the inherited five-second lock still blocks repeat clicks.
        mDialog.dismiss();
    }
}
