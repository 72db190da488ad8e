package jp.zenvanex.omotenashi.ad;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.zenvanex.omotenashi.AdInfo;
import jp.zenvanex.omotenashi.OmoteLog;

/**
 * Horizontally auto-scrolling row of ad icons. The icon list is repeated so the scroll view can
 * wrap around by loopWidth.
 */
class IconBannerAd implements Ad {

    @NonNull
    private final Context mContext;

    private ViewGroup mRoot;

    private boolean mIsExternalRoot;

    private HorizontalScrollViewForIconArray mScrollView;

    private LinearLayout mImageContainerLayout;

    private ArrayList<ImageView> mIconViews;

    private final int mIconMargin;

    public IconBannerAd(@NonNull Context context, @Nullable ViewGroup root, @NonNull AdInfo[] info, @NonNull String position, float scale) {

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
        mScrollView = new HorizontalScrollViewForIconArray(context);
        mImageContainerLayout = new LinearLayout(context);
        mIconViews = new ArrayList<>();
        // Gap between icons, scaled and truncated: scale 1.5 gives 7.
        mIconMargin = (int) (5.0 * scale);
        build(info, scale);
    }

    private void build(@NonNull AdInfo[] info, float scale) {
        mImageContainerLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mImageContainerLayout.setOrientation(LinearLayout.HORIZONTAL);

        int bannerWidth = DisplayParameter.getDisplaySize(mContext).x;
        int bannerHeight = 0;
        int loopWidth = 0;
        int menuIconsWidth = 0;

        // 1ループ分を2ループ分追加で足す
        boolean isFirstLoop = true;
        // The first pass adds each valid icon once and fixes loopWidth. If that pass fits the
        // display width, it stops with no copies. Otherwise whole copies are appended until the
        // row reaches screen width plus two loops: screen 1080 and loop 1500 need 4080, reached
        // after three passes (4500).
        do {
            for (AdInfo i : info) {
                AdImageInfo imageInfo = new AdImageInfo(i, scale);
                if (!imageInfo.isValid()) {
                    continue;
                }

                ImageView imageView = new ImageView(mContext);
                imageView.setImageDrawable(imageInfo.createDrawable(mContext));
                imageView.setOnClickListener(new OnAdClickListener(mContext, i));
                mIconViews.add(imageView);
                mImageContainerLayout.addView(imageView);
                // Every icon counts one margin, including the last, which gets no margin in
                // buildOnMainLooper.
                menuIconsWidth += imageInfo.getResizedWidth() + mIconMargin;
                // Height is the tallest icon of the first pass and is only logged.
                if (isFirstLoop && bannerHeight < imageInfo.getResizedHeight()) {
                    bannerHeight = imageInfo.getResizedHeight();
                }
            }
            if (isFirstLoop) {
                isFirstLoop = false;
                loopWidth = menuIconsWidth;
                if (menuIconsWidth <= bannerWidth) {
                    break;
                }
            }
        } while (menuIconsWidth < bannerWidth + (loopWidth * 2));

        // 幅0ならばコレ以上やらない
        if (menuIconsWidth <= 0) {
            // Reached only when no info entry was valid, since the first pass then breaks at width
            // 0.
            return;
        }

        mScrollView.addView(mImageContainerLayout);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mScrollView.setLoopWidth(loopWidth);
        mScrollView.setScrollbarFadingEnabled(false);
        // Auto scroll step scales with density: scale 1.5 gives 15.
        final int AUTO_MOVE_SPEED = (int) (10.0 * scale);
        mScrollView.setAutoMoveSpeed(AUTO_MOVE_SPEED);
        OmoteLog.v("BannerArray LinearLayout.width: %d", menuIconsWidth);
        OmoteLog.v("BannerArray bannerHeight: %d", bannerHeight);
    }

    @Override
    public void buildOnMainLooper(@NonNull Activity activity) {
        mRoot.addView(mScrollView);
        if (!mIsExternalRoot) {
            activity.addContentView(mRoot, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        for (ImageView imageView : mIconViews) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            if (lp != null && imageView != mIconViews.get(mIconViews.size() - 1)) {
                lp.rightMargin = mIconMargin;
            }
        }
        // Scrolling starts only after the row is attached and the margins are set.
        mScrollView.startAutoScroll();
    }

    @Override
    public void onRemove() {
        // detach from parent
        if (!mIsExternalRoot) {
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
        mImageContainerLayout.removeAllViews();
        // Auto scroll is stopped before the scroll view loses its children.
        mScrollView.stopAutoScroll();
        mScrollView.removeAllViews();
        mRoot.removeView(mScrollView);

        // Fields are nulled, so the instance cannot be built or removed again after onRemove.
        mRoot = null;
        mScrollView = null;
        mImageContainerLayout = null;
        mIconViews = null;
    }

    public boolean isEmpty() {
        return mIconViews.isEmpty();
    }
}
