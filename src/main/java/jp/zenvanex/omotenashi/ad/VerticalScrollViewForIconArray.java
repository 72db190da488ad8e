/*
 * A ScrollView that scrolls itself on a Handler loop and wraps its position so a column of icons
 * seems to scroll forever. startAutoScroll and startWaitAutoScroll work out a step size and frame
 * delay from the speed, then post a runnable. Each time it runs, the runnable moves the view by
 * one step and posts itself again. In SCROLL mode it snaps to icon boundaries and pauses there.
 * computeScroll folds the position back into the loop range. Window focus and touch events stop
 * the loop and start it again, and the active flag stops a second start from posting another
 * runnable.
 */
package jp.zenvanex.omotenashi.ad;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * アイコンを縦方向に表示した際に周期的にループスクロールするScrollView.
 */
class VerticalScrollViewForIconArray extends ScrollView {

	/**
	 * スクロールのステップの種類.
	 */
	public enum MoveMode {
		/** スクロール停止 */
		STOP,
		/** アイコンを一つ送り */
		SCROLL;
	}

	/** スクロールアニメーションのタイミングを処理するためのハンドラ */
	private Handler mHandlerAnimation = null;

	/** ループする周期のスクロール量 */
	private int mLoopHeight = 0;

	/** 自動スクロールのスクロール量[pixel/sec] */
	private int mAutoMoveSpeed = 10;

	/** 内部のスクロールの更新間隔[ミリ秒] */
	private int mFrameInterval = 1000;

	/** スクロール状態(しているかの可否) */
	private boolean mAutoScrollActive = false;

	/** Packageのアイコンの縦サイズ */
	private int mIconSize = 100;

	/** Packageの縦マージン */
	private int mIconMarginSize = 5;

	/** スクロールのステップの種類 */
	private MoveMode mMoveMode = MoveMode.STOP;

	/**
	 * Pixels moved on each frame. calcFrameInterval recomputes it, and it is never below 1.
	 */
	private int mMoveRate = 1;

	/**
	 * Delay in ms used for the first step of startWaitAutoScroll and for the pause after a snap in
	 * SCROLL mode.
	 */
	private int mScrollWaitTime = 6000;

	/**
	 * auto scrollのための繰り返し処理.
	 */
	private final Runnable mRunAnimationThread = new Runnable() {

		@Override
		public void run() {
			// スクロール
			updateAutoScroll();
		}
	};

	// コンストラクタ
	public VerticalScrollViewForIconArray(@NonNull final Context context) {
		super(context);
	}

	public int getLoopHeight() {
		return mLoopHeight;
	}

	public void setLoopHeight(final int loopHeight) {
		mLoopHeight = loopHeight;
	}

	public int getAutoMoveSpeed() {
		return mAutoMoveSpeed;
	}

	public void setAutoMoveSpeed(final int autoMoveSpeed) {
		mAutoMoveSpeed = autoMoveSpeed;
	}

	public void setIconSize(final int iconSize) {
		mIconSize = iconSize;
	}

	public void setIconMarginSize(final int iconMarginSize) {
		mIconMarginSize = iconMarginSize;
	}

	public void setMoveMode(final MoveMode moveMode) {
		mMoveMode = moveMode;
	}

	public void setScrollWaitTime(final int scrollWaitTime) {
		mScrollWaitTime = scrollWaitTime;
	}

	/**
	 * 内部変数のセット.
	 */
	private void calcFrameInterval() {
		// スクロールのステップ数
		mMoveRate = Math.abs(mAutoMoveSpeed) / 10;

		// 最低1[pixel/frame]を割らないように
		if (mMoveRate == 0) {
			// A speed of 5 gives 5/10 = 0, so it is raised to 1 pixel per frame.
			mMoveRate = 1;
		}

		// pixel/sec -> ms としてフレームレートを設定 (速度0ならスクロールしない)
		if (mAutoMoveSpeed != 0) {
			// Speed 30 gives rate 3 and interval 3*1000/30 = 100 ms, so 30 px/s. Speed -25 gives
			// rate 2 and interval 80 ms. When the speed is 0 the old interval stays, and
			// startAutoScrollBase refuses to start.
			mFrameInterval = Math.abs(mMoveRate * 1000 / mAutoMoveSpeed);
		}
	}

	/**
	 * Execute Auto Scroll Thread with Some Wait Time.
	 * 
	 * @param interval
	 *            delay before the first scroll step [ms].
	 */
	private void startAutoScrollBase(final int interval) {
		// A second start while active posts nothing. Without this, touch up followed by cancel
		// would queue two runnables and double the speed.
		if (!mAutoScrollActive && mAutoMoveSpeed != 0) {
			getHandlerAnimation().postDelayed(mRunAnimationThread, interval);
			mAutoScrollActive = true;
		}
	}

	/**
	 * Execute Auto Scroll Thread.
	 */
	public void startAutoScroll() {
		calcFrameInterval();
		startAutoScrollBase(mFrameInterval);
	}

	/**
	 * Execute Auto Scroll Thread with Wait Time.
	 */
	public void startWaitAutoScroll() {
		calcFrameInterval();
		startAutoScrollBase(mScrollWaitTime);
	}

	/**
	 * Stop Auto Scroll Thread.
	 */
	public void stopAutoScroll() {
		// Removes the pending step and clears the flag, so the next start can post again.
		getHandlerAnimation().removeCallbacks(mRunAnimationThread);
		mAutoScrollActive = false;
	}

	/**
	 * スクロール用ハンドラの取得.
	 * 
	 * @return スクロールアニメーション用のハンドラ
	 */
	private Handler getHandlerAnimation() {
		if (mHandlerAnimation == null) {
			// Created on first use, so it binds to the Looper of the thread that first calls this.
			mHandlerAnimation = new Handler();
		}

		return mHandlerAnimation;
	}

	/**
	 * 自動スクロール部のスレッド処理本体.
	 */
	private void updateAutoScroll() {
		// アニメーションなら止める
		if (getAnimation() != null) {
			setAnimation(null);
		}

		// 次の更新時間 = 標準では同じ時間
		int interval = mFrameInterval;

		// スクロールさせる縦幅を計算する
		int scrolly = getScrollY() + Integer.signum(mAutoMoveSpeed) * mMoveRate;

		// スクロールモードに応じて補正
		switch (mMoveMode) {
		case SCROLL: // アイコンそろえて送る
			// Offset inside one icon pitch. With icon 100, margin 5 and rate 3, a scrollY of 211
			// gives idx 1, which is at most 1, so it snaps to 210. A scrollY of 209 gives idx 104,
			// and 105-104 = 1, so it moves up to 210. With rate 1, rate/2 is 0, so it snaps only
			// on an exact boundary.
			final int idx = scrolly % (mIconSize + mIconMarginSize);
			if (idx <= mMoveRate / 2) {
				// 誤差は前後見て一番近いところに送る
				scrolly = scrolly - idx;
				// スクロールするので一旦止めて
				interval = mScrollWaitTime;
			} else if (mIconSize + mIconMarginSize - idx <= mMoveRate / 2) {
				// 誤差は前後見て一番近いところに送る
				scrolly = scrolly + (mIconSize + mIconMarginSize - idx);
				// スクロールするので一旦止めて
				interval = mScrollWaitTime;
			}
			break;
		// No snapping or pause here: the view moves steadily at the frame interval.
		case STOP:
		default:
			break;
		}

		// 入れ替え & 再指定
		scrollTo(getScrollX(), scrolly);

		// 次回実行時刻の登録
		getHandlerAnimation().postDelayed(mRunAnimationThread, interval);
	}

	/**
	 * ループ部分の連続スクロール. ある程度スクロールした際に周期を基準にリセットする
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		final int minyloop = 0;
		// The position is kept in (0, loopHeight]. With loopHeight 500, 503 becomes 3 and 0
		// becomes 500.
		final int maxyloop = getLoopHeight();

		// 現在のスクロール位置の取得
		int scrolly = getScrollY();
		boolean islooped = false;

		// ある程度スクロールしているならスクロール位置を更新
		// 値を巻き戻す
		while (scrolly > maxyloop) {
			scrolly = scrolly - maxyloop;
			islooped = true;
		}

		while (scrolly <= minyloop) {
			scrolly = scrolly + maxyloop;
			islooped = true;
		}

		// スクロール位置が変化しているなら記録する
		if (islooped) {
			// scrollTo is called only when the position wrapped, so an unchanged position is not
			// scrolled again.
			scrollTo(getScrollX(), scrolly);
		}
	}

	/**
	 * Override
	 */

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// On regaining focus the interval is recomputed from the current speed.
		if (hasWindowFocus) {
			startAutoScroll();
		} else {
			stopAutoScroll();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		final boolean ret = super.onInterceptTouchEvent(ev);

		// タッチ、コンピュートスクロールイベント。
		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		// Stops auto scroll as soon as a touch starts, so it does not fight a drag the ScrollView
		// takes over. Lift is handled in onTouchEvent.
		case MotionEvent.ACTION_DOWN:
			stopAutoScroll();
			break;

		case MotionEvent.ACTION_CANCEL:
			startAutoScroll();
			break;

		default:
			break;
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		final boolean ret = super.onTouchEvent(ev);

		// タッチ、コンピュートスクロールイベント。
		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			stopAutoScroll();
			break;

		// Restarts with the normal frame delay, not the wait time.
		case MotionEvent.ACTION_UP:
			startAutoScroll();
			break;

		case MotionEvent.ACTION_CANCEL:
			startAutoScroll();
			break;

		default:
			break;
		}

		return ret;
	}
}
