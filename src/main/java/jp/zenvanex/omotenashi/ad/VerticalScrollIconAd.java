/*
 * Shows a vertically auto-scrolling column of ad icons, repeating the icon set enough times for
 * the scrolling view to loop. The constructor builds the column into a LinearLayout inside a
 * VerticalScrollViewForIconArray and configures the scrolling. buildOnMainLooper adds it to the
 * caller's root or to a full-screen root added to the activity, sets the icon spacing and starts
 * auto scrolling. onRemove stops the scrolling and detaches everything.
 */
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

class VerticalScrollIconAd implements Ad {

    private ViewGroup mRoot;

    private boolean mIsExternalRoot;

    @NonNull
    private final Context mContext;

    private VerticalScrollViewForIconArray mScrollView;

    private LinearLayout mImageContainerLayout;

    private ArrayList<ImageView> mIconViews;

    /**
     * Gap below each icon, scaled; for example, scale 1.5 gives (int) 7.5 = 7 px.
     */
    private final int mIconMargin;

    public VerticalScrollIconAd(@NonNull Context context, @Nullable ViewGroup root, @NonNull  AdInfo[] info, @NonNull String position, int iconCountOnScreen, float scale) {
        if (root != null) {
            mRoot = root;
            mIsExternalRoot = true;
        } else {
            RelativeLayout tmpRoot = new RelativeLayout(context);
            tmpRoot.setGravity(AdParameter.getIconGravityFromPosition(position));
            mRoot = tmpRoot;
            mIsExternalRoot = false;
        }

        mContext = context;
        mScrollView = new VerticalScrollViewForIconArray(context);
        mImageContainerLayout = new LinearLayout(context);
        mIconViews = new ArrayList<ImageView>();
        mIconMargin = (int) (5.0 * scale);
        build(info, iconCountOnScreen, scale);
    }

    private void build(AdInfo[] info, int iconCountOnScreen, float scale) {
        mImageContainerLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mImageContainerLayout.setOrientation(LinearLayout.VERTICAL);

        int bannerWidth = 0;
        // Starts at the display height, which stays the visible height when iconCountOnScreen is
        // zero or less.
        int bannerHeight = DisplayParameter.getDisplaySize(mContext).y;
        int loopHeight = 0;
        int menuIconsHeight = 0;
        int iconCount = 0;

        boolean bFirstLoop = true;
        // Each pass adds one copy of every valid icon. The first pass also finds the widest icon
        // and sets bannerHeight to the stacked height of the first iconCountOnScreen valid icons.
        // Example with scale 1, margin 5, four valid 100x100 icons and iconCountOnScreen 3: pass
        // one reaches 420 with bannerHeight 315 and loopHeight 420, and since 420 > 315 the loop
        // continues. Pass two reaches 840, below 100 + 840 = 940, and pass three reaches 1260 and
        // stops with twelve icons.
        for (;;) {
            for (AdInfo i : info) {
                AdImageInfo adImageInfo = new AdImageInfo(i, scale);
                if (!adImageInfo.isValid()) {
                    continue;
                }
                ImageView imageView = new ImageView(mContext);
                imageView.setImageDrawable(adImageInfo.createDrawable(mContext));
                imageView.setOnClickListener(new OnAdClickListener(mContext, i));
                mIconViews.add(imageView);
                mImageContainerLayout.addView(imageView);
                menuIconsHeight += adImageInfo.getResizedHeight() + mIconMargin;

                // 一列目の高さを使って、縦スクロール領域を能動的に決める
                if (bFirstLoop) {
                    if (bannerWidth < adImageInfo.getResizedWidth()) {
                        bannerWidth = adImageInfo.getResizedWidth();
                    }
                    if (iconCount < iconCountOnScreen) {
                        bannerHeight = menuIconsHeight;
                    }
                    iconCount++;
                }
            }
            if (bFirstLoop) {
                bFirstLoop = false;
                loopHeight = menuIconsHeight;

                // When one set fits the visible height there is nothing to scroll, so no copies
                // are added; a set with no valid icons also stops here, at height 0.
                if (menuIconsHeight <= bannerHeight) {
                    break;
                } else {
                    continue;
                }
            }

            if (menuIconsHeight >= bannerWidth + (loopHeight * 2)) {
                break;
            }
        }

        // 高さ 0 ならば何もしない
        if (menuIconsHeight <= 0) {
            // The scroll view is then left empty and unconfigured, and isEmpty reports true
            // because no icon view was made.
            return;
        }

        mScrollView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bannerHeight));
        mScrollView.addView(mImageContainerLayout);
        mScrollView.setVerticalScrollBarEnabled(false);
        // Passes the height of one full icon set, after which the repeated content lines up again.
        mScrollView.setLoopHeight(loopHeight);
        mScrollView.setScrollbarFadingEnabled(false);
        // For example, scale 1.5 gives (int) 15 × 20 = 300, and scale 1 gives 200.
        final int AUTO_MOVE_SPEED = ((int) (10.0 * scale)) * 20;
        mScrollView.setAutoMoveSpeed(AUTO_MOVE_SPEED);
        mScrollView.setIconSize((int) (100.0 * scale));
        mScrollView.setIconMarginSize(mIconMargin);
        mScrollView.setMoveMode(VerticalScrollViewForIconArray.MoveMode.SCROLL);
        mScrollView.setScrollWaitTime(6000);

        OmoteLog.v("VscrollIcon LinearLayout.height: %d", menuIconsHeight);
        OmoteLog.v("VscrollIcon bannerWidth: %d", bannerWidth);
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
        mScrollView.stopAutoScroll();
        mScrollView.removeAllViews();
        mRoot.removeView(mScrollView);

        mImageContainerLayout = null;
        mScrollView = null;
        mRoot = null;
        mIconViews = null;
    }

    @Override
    public void buildOnMainLooper(@NonNull Activity activity) {
        mRoot.addView(mScrollView);
        if (!mIsExternalRoot) {
            activity.addContentView(mRoot, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // build counts one margin after every icon, copies included; here every icon but the last
        // gets it as a real bottom margin.
        for (ImageView iv : mIconViews) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
            if (lp != null && iv != mIconViews.get(mIconViews.size() - 1)) {
                lp.bottomMargin = mIconMargin;
            }
        }
        // Auto scrolling starts only here, after attachment; onRemove calls stopAutoScroll before
        // detaching the views.
        mScrollView.startWaitAutoScroll();
    }

    public boolean isEmpty() {
        return mIconViews.isEmpty();
    }
}
