/*
 * Horizontal scroll view that scrolls itself one pixel per frame and wraps its offset into a loop
 * of mLoopWidth pixels, so repeated content appears to scroll endlessly. A Runnable on a lazily
 * created Handler drives the frames. Window focus and touch start and stop it, and computeScroll
 * folds any overshoot back into range.
 */
package jp.zenvanex.omotenashi.ad;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * アイコン配列, バナー用のScrollViewクラス.
 */
class HorizontalScrollViewForIconArray extends HorizontalScrollView {

    private Handler mHandlerAnimation = null; // アニメーション用のハンドラ
    private int mLoopWidth = 0; // ループする際の移動量
    /**
     * The sign gives the direction; the magnitude sets frames per second, not pixels per frame.
     */
    private int mAutoMoveSpeed = 10; // 自動スクロールの速度
    private int mFrameInterval = 1000; // 自動スクロールのフレーム間隔
    /**
     * Guards startAutoScroll so repeated calls do not queue a second frame runnable.
     */
    private boolean mAutoScrollActive = false;// 自動スクロールが動作中かフラグ

    private final Runnable mRunAnimationThread = new Runnable() {
        public void run() {
            updateAutoScroll();
        }
    };

    public HorizontalScrollViewForIconArray(@NonNull Context context) {
        super(context);
    }

    public int getLoopWidth() {
        return mLoopWidth;
    }

    public void setLoopWidth(int width) {
        mLoopWidth = width;
    }

    public int getAutoMoveSpeed() {
        return mAutoMoveSpeed;
    }

    public void setAutoMoveSpeed(int diff) {
        mAutoMoveSpeed = diff;
    }

    public void startAutoScroll() {
        if (!mAutoScrollActive && mAutoMoveSpeed != 0) {
            // Speed 10 gives 1000/10 = 100 ms per frame, i.e. 10 px/s, and speed -3 gives 333 ms
            // per frame moving left. Integer division makes any speed above 1000 give 0 ms.
            mFrameInterval = Math.abs(1000 / mAutoMoveSpeed);
            getHandlerAnimation().postDelayed(mRunAnimationThread, mFrameInterval);

            mAutoScrollActive = true;
        }
    }

    public void stopAutoScroll() {
        getHandlerAnimation().removeCallbacks(mRunAnimationThread);

        mAutoScrollActive = false;
    }

    private Handler getHandlerAnimation() {

        if (mHandlerAnimation == null) {
            // Created on first use with the calling thread's looper, normally the UI thread.
            mHandlerAnimation = new Handler();
        }

        return mHandlerAnimation;
    }

    private void updateAutoScroll() {

        if (getAnimation() != null){
            setAnimation(null);
        }

        // Each frame moves exactly one pixel in the direction of the speed's sign.
        int animationFrame = Integer.signum(mAutoMoveSpeed);
        // スクロール
        scrollTo(getScrollX() + animationFrame, getScrollY());
        getHandlerAnimation().postDelayed(mRunAnimationThread, mFrameInterval);
    }

    /**
     * ScrollViewの移動時に呼ばれる.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        int currentScrollX = getScrollX();

        boolean isReverse = false;
        // Folds the offset into (0, loopWidth] and needs a positive loop width. With 300, an
        // offset of 650 becomes 50 and 0 becomes 300, while exactly 300 is left alone.
        while (currentScrollX > getLoopWidth()) {
            currentScrollX -= getLoopWidth();
            isReverse = true;
        }

        while (currentScrollX <= 0) {
            currentScrollX += getLoopWidth();
            isReverse = true;
        }

        // Scrolls only when folding changed the offset, so an in-range position triggers no extra
        // scrollTo.
        if (isReverse) {
            // ループ範囲内の位置へ戻す
            scrollTo(currentScrollX, getScrollY());
        }
    }

    /**
     * ウィンドウフォーカス有無の変更時に呼ばれる.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    /**
     * タッチイベントをこのViewがインターセプトするかどうかを判定する.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean ret = super.onInterceptTouchEvent(ev);

        int action = ev.getAction();
        // A press stops the auto scroll here and in onTouchEvent; it restarts on CANCEL here, and
        // on UP or CANCEL in onTouchEvent.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 押下
                stopAutoScroll();
                break;
            case MotionEvent.ACTION_CANCEL:
                startAutoScroll();
                break;
        }

        return ret;
    }

    /**
     * タッチイベント受信時に呼ばれる.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean ret = super.onTouchEvent(ev);

        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 押下
                stopAutoScroll();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                startAutoScroll();
                break;
        }

        return ret;
    }

}
