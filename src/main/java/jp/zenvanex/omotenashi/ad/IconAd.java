/*
 * Shows a vertical column of clickable ad icons, either inside a caller-supplied ViewGroup or
 * inside a full-screen RelativeLayout that it adds to the activity itself. The constructor builds
 * one ImageView per valid AdInfo into a LinearLayout. buildOnMainLooper later attaches that column
 * and spaces the icons, and onRemove undoes both. The mIsExternalRoot flag, fixed in the
 * constructor, decides whether the root itself is added to and removed from the activity.
 */
package jp.zenvanex.omotenashi.ad;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.zenvanex.omotenashi.AdInfo;

class IconAd implements Ad {

    @NonNull
    private final Context mContext;

    @NonNull
    private final ViewGroup mRoot;

    /**
     * True when the caller passed a root; such a root is never added to or removed from the
     * activity here, only the icon column inside it.
     */
    private boolean mIsExternalRoot;

    @NonNull
    private final LinearLayout mImageContainerLayout;

    @NonNull
    private final ArrayList<ImageView> mIconViews;

    public IconAd(@NonNull Context context, @Nullable ViewGroup root, @NonNull AdInfo[] info, @NonNull String position, float scale) {

        if (root != null) {
            mRoot = root;
            mIsExternalRoot = true;
        } else {
            // Without a caller root, a RelativeLayout is made whose gravity, taken from the
            // position string, places the column within the full screen.
            RelativeLayout tmpRoot = new RelativeLayout(context);
            tmpRoot.setGravity(AdParameter.getIconGravityFromPosition(position));
            mRoot = tmpRoot;
            mIsExternalRoot = false;
        }

        mContext = context;
        mImageContainerLayout = new LinearLayout(mContext);
        mIconViews = new ArrayList<>();
        build(info, scale);
    }

    private void build(@NonNull AdInfo[] info, float scale) {
        mImageContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mImageContainerLayout.setOrientation(LinearLayout.VERTICAL);

        for (AdInfo i : info) {
            AdImageInfo imageInfo = new AdImageInfo(i, scale);
            // Invalid entries are skipped, so the view list may be shorter than info and is empty
            // when none is valid; isEmpty reports that case.
            if (!imageInfo.isValid()) {
                continue;
            }

            ImageView imageView = new ImageView(mContext);
            imageView.setImageDrawable(imageInfo.createDrawable(mContext));
            imageView.setOnClickListener(new OnAdClickListener(mContext, i));
            mIconViews.add(imageView);
            mImageContainerLayout.addView(imageView);
        }
    }

    @Override
    public void buildOnMainLooper(@NonNull Activity activity) {
        mRoot.addView(mImageContainerLayout);
        if (!mIsExternalRoot) {
            activity.addContentView(mRoot, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        for (ImageView imageView : mIconViews) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            // Views added in build already carry LinearLayout params, which are margin params.
            // Skipping the last icon leaves 5 px gaps only between icons, so three icons get two
            // gaps.
            if (lp != null && imageView != mIconViews.get(mIconViews.size() - 1)) {
                lp.bottomMargin = 5;
            }
        }
    }

    @Override
    public void onRemove() {
        // detach from parent
        if (!mIsExternalRoot) {
            // Relies on buildOnMainLooper having run, so that the self-made root was added to the
            // activity and has a parent.
            ViewParent parent = mRoot.getParent();
            assert parent != null;
            assert parent instanceof ViewGroup;
            ((ViewGroup) parent).removeView(mRoot);
        }

        for (int index = 0; index < mImageContainerLayout.getChildCount(); index++) {
            View v = mImageContainerLayout.getChildAt(index);
            if (v instanceof ImageView) {
                ((ImageView) v).setImageDrawable(null);
            }
        }
        // Drawables are cleared before the views are dropped, so the icon images are released with
        // them.
        mImageContainerLayout.removeAllViews();
        mRoot.removeView(mImageContainerLayout);
    }

    public boolean isEmpty() {
        return mIconViews.isEmpty();
    }
}
