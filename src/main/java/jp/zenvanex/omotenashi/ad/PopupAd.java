/*
 * Shows one ad image as a popup dialog with an invisible close area in its top-right corner. The
 * constructor sizes a FrameLayout to the scaled image and adds the close area, but only when the
 * image info is valid. buildOnMainLooper wraps that layout in a Dialog and shows it, and onRemove
 * dismisses the dialog and drops every reference. Tapping the image sends a measurement request
 * that closes the dialog on success, while tapping the close area just closes it.
 */
package jp.zenvanex.omotenashi.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import jp.zenvanex.omotenashi.AdInfo;
import jp.zenvanex.omotenashi.OmoteLog;

class PopupAd implements Ad {

    /**
     * Side of the square close area before scaling; for example, scale 0.5 gives 60 px.
     */
    private static final float CLOSE_BUTTON_ORIGINAL_SIZE_BASE = 120.0f;

    @NonNull
    private Context mContext;

    private FrameLayout mLayoutRoot;

    private AdInfo mInfo;

    private AdImageInfo mImageInfo;

    private Dialog mDialog;

    private View mClosePanel;

    public PopupAd(@NonNull Context context, @NonNull AdInfo info, float scale) {
        mContext = context;
        mLayoutRoot = new FrameLayout(context);
        mInfo = info;
        mImageInfo = new AdImageInfo(info, scale);

        if (mImageInfo.isValid()) {
            build(scale);
        }
    }

    private void build(float scale) {
        Drawable imageDrawable = mImageInfo.createDrawable(mContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mLayoutRoot.setBackground(imageDrawable);
        } else {
            mLayoutRoot.setBackgroundDrawable(imageDrawable);
        }
        mLayoutRoot.setLayoutParams(new FrameLayout.LayoutParams(mImageInfo.getResizedWidth(), mImageInfo.getResizedHeight()));
        mLayoutRoot.setMinimumWidth(mImageInfo.getResizedWidth());
        mLayoutRoot.setMinimumHeight(mImageInfo.getResizedHeight());

        mClosePanel = new View(mContext);
        int specifiedSize = (int) (CLOSE_BUTTON_ORIGINAL_SIZE_BASE * scale);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(specifiedSize, specifiedSize);
        // The close area is an empty View laid over the image's top-right corner. Its own listener
        // takes those taps, so they do not reach the root's ad click.
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        mClosePanel.setLayoutParams(lp);

        mLayoutRoot.addView(mClosePanel);
    }

    @Override
    public void buildOnMainLooper(@NonNull Activity activity) {
        // mClosePanel is set only by build, so null here means the image was invalid and no dialog
        // is created or shown.
        if (mClosePanel == null) {
            return;
        }

        mDialog = new Dialog(activity);
        // Window features must be requested before setContentView; the transparent background
        // leaves only the ad image visible.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mDialog.setContentView(mLayoutRoot);

        mLayoutRoot.setOnClickListener(new OnPopupAdClickListener(mContext, mDialog, mInfo));
        mClosePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    @Override
    public void onRemove() {
        // A null dialog means buildOnMainLooper never showed one, for example because the image
        // was invalid, so only a warning is logged.
        if (mDialog == null) {
            OmoteLog.w("ダイアログが null なので削除できません");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mLayoutRoot.setBackground(null);
            } else {
                mLayoutRoot.setBackgroundDrawable(null);
            }
            mDialog.dismiss();
            mLayoutRoot.removeAllViews();
            mLayoutRoot.setOnClickListener(null);
            mClosePanel.setOnClickListener(null);
        }

        mLayoutRoot = null;
        mDialog = null;
        mClosePanel = null;
        mImageInfo = null;
        mInfo = null;
    }

    /**
     * Reads mImageInfo, which onRemove sets to null, so this must be called before removal.
     */
    public boolean isEmpty() {
        return !mImageInfo.isValid();
    }
}
