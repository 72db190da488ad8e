/*
 * Shows a single clickable banner image, either inside a caller-supplied ViewGroup or inside a
 * full-screen RelativeLayout that is placed by the position string and added to the activity. The
 * constructor builds the ImageView when the image info is valid. buildOnMainLooper attaches it,
 * and onRemove detaches it and clears the references.
 */
package jp.zenvanex.omotenashi.ad;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.zenvanex.omotenashi.AdInfo;

class SimpleBannerAd implements Ad {

    @NonNull final private Context mContext;

    private ViewGroup mRoot;

    /**
     * True when the caller supplied the root; then only the banner, never the root, is added or
     * removed.
     */
    private boolean mIsExternalRoot;

    private AdImageInfo mImageInfo;

    private ImageView mAdBanner;

    public SimpleBannerAd(@NonNull Context context, @Nullable ViewGroup root, @NonNull AdInfo info, @NonNull String position, float scale) {
        if (root != null) {
            mRoot = root;
            mIsExternalRoot = true;
        } else {
            RelativeLayout tmpRoot = new RelativeLayout(context);
            tmpRoot.setGravity(AdParameter.getBannerGravityFromPosition(position));
            mRoot = tmpRoot;
            mIsExternalRoot = false;
        }

        mContext = context;
        mImageInfo = new AdImageInfo(info, scale);
        if (!mImageInfo.isValid()) {
            // An invalid image leaves no banner; isEmpty reports this from the same image info.
            mAdBanner = null;
        } else {
            mAdBanner = build(info);
        }
    }

    @NonNull
    private ImageView build(@NonNull AdInfo info) {
        ImageView adBanner = new ImageView(mContext);
        adBanner.setImageDrawable(mImageInfo.createDrawable(mContext));
        adBanner.setOnClickListener(new OnAdClickListener(mContext, info));
        return adBanner;
    }

    @Override
    public void onRemove() {
        // detach from parent
        if (!mIsExternalRoot) {
            // The self-made root has a parent only after buildOnMainLooper has added it to the
            // activity.
            ViewGroup parent = (ViewGroup)mRoot.getParent();
            parent.removeView(mRoot);
        }

        mRoot.removeView(mAdBanner);

        if (mAdBanner != null) {
            mAdBanner.setImageDrawable(null);
            mAdBanner.setOnClickListener(null);
        }

        // Fields are nulled, so this object cannot be shown again after removal.
        mRoot = null;
        mImageInfo = null;
        mAdBanner = null;
    }

    @Override
    public void buildOnMainLooper(@NonNull Activity activity) {
        mRoot.addView(mAdBanner);
        if (!mIsExternalRoot) {
            activity.addContentView(mRoot, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public boolean isEmpty() {
        return !mImageInfo.isValid();
    }
}
