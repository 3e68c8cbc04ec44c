package com.briveno.mobile.appstore.custom.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.briveno.mobile.appstore.custom.IScrollShellChanglePage;

/**
 * 横向分屏容器
 * 
 * Horizontal pager of child screens: every child is as wide as the shell, and child i sits at
 * i * width. snapToScreen scrolls there with an animation, setToScreen jumps. When slidable, a
 * horizontal swipe moves to the neighbouring screen.
 */
public class ScrollShell extends ViewGroup {
	private static final int SNAP_VELOCITY = 600;
	// 每屏滑动动画的最长时间（毫秒）
	private static final int MAX_SNAP_DURATION = 500;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private int mCurScreen = 0;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;

	// false时不响应滑动手势
	private boolean mSlidable = true;

	// 外层ViewPager，滑动时阻止其拦截手势
	private ViewPager mViewPager;
	private boolean mIsFlag = false;

	private IScrollShellChanglePage mChangePageListener;

	public ScrollShell(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int vWidth = MeasureSpec.getSize(widthMeasureSpec);
		int vChildWidthSpec = MeasureSpec.makeMeasureSpec(vWidth, MeasureSpec.EXACTLY);
		int vMaxHeight = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View vChild = getChildAt(i);
			if (vChild.getVisibility() == View.GONE) {
				continue;
			}
			LayoutParams vLp = vChild.getLayoutParams();
			int vChildHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0,
					vLp == null ? LayoutParams.MATCH_PARENT : vLp.height);
			vChild.measure(vChildWidthSpec, vChildHeightSpec);
			vMaxHeight = Math.max(vMaxHeight, vChild.getMeasuredHeight());
		}
		setMeasuredDimension(vWidth, resolveSize(vMaxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int vWidth = r - l;
		final int count = getChildCount();
		// Screens keep their index even when a child is gone, so screen i is always child i.
		for (int i = 0; i < count; i++) {
			View vChild = getChildAt(i);
			if (vChild.getVisibility() != View.GONE) {
				int vLeft = i * vWidth;
				vChild.layout(vLeft, 0, vLeft + vWidth, vChild.getMeasuredHeight());
			}
		}
		// After a size change the current screen stays in view.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * vWidth, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	/**
	 * Scrolls to the screen with an animation; the index is clamped to the existing children.
	 */
	public void snapToScreen(int whichScreen) {
		if (getChildCount() == 0) {
			return;
		}
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int vDelta = whichScreen * getWidth() - getScrollX();
		if (vDelta != 0) {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			int vDuration = getWidth() > 0 ? Math.abs(vDelta) * MAX_SNAP_DURATION / getWidth()
					: MAX_SNAP_DURATION;
			mScroller.startScroll(getScrollX(), 0, vDelta, 0,
					Math.min(Math.max(vDuration, 1), MAX_SNAP_DURATION));
			invalidate();
		}
		changeScreen(whichScreen);
	}

	/**
	 * Shows the screen at once, without an animation.
	 */
	public void setToScreen(int whichScreen) {
		if (getChildCount() == 0) {
			return;
		}
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		scrollTo(whichScreen * getWidth(), 0);
		changeScreen(whichScreen);
	}

	private void changeScreen(int whichScreen) {
		if (mCurScreen != whichScreen) {
			mCurScreen = whichScreen;
			if (mChangePageListener != null) {
				mChangePageListener.onChangePage(mCurScreen);
			}
		}
	}

	/**
	 * Snaps to whichever screen covers more than half of the view.
	 */
	private void snapToDestination() {
		final int vWidth = getWidth();
		if (vWidth <= 0) {
			return;
		}
		snapToScreen((getScrollX() + vWidth / 2) / vWidth);
	}

	public void setSlidable(boolean slidable) {
		this.mSlidable = slidable;
	}

	/**
	 * With pIsFlag true, a swipe that starts in this view is kept from the outer pager.
	 */
	public void setViewPager(ViewPager pViewPager, boolean pIsFlag) {
		this.mViewPager = pViewPager;
		this.mIsFlag = pIsFlag;
	}

	public void setOnChangePageListener(IScrollShellChanglePage pListener) {
		this.mChangePageListener = pListener;
	}

	private void disallowPagerIntercept(boolean disallow) {
		if (mIsFlag && mViewPager != null) {
			mViewPager.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidable) {
			return false;
		}
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			disallowPagerIntercept(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a mostly horizontal move beyond the touch slop is taken from the children.
			int vDx = (int) Math.abs(x - mLastMotionX);
			int vDy = (int) Math.abs(y - mLastMotionY);
			if (vDx > mTouchSlop && vDx > vDy) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			disallowPagerIntercept(false);
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mSlidable || getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		final float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			disallowPagerIntercept(true);
			break;
		case MotionEvent.ACTION_MOVE:
			int vDeltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// The drag stops at the first and the last screen.
			int vMaxScroll = (getChildCount() - 1) * getWidth();
			int vNewX = Math.max(0, Math.min(getScrollX() + vDeltaX, vMaxScroll));
			scrollTo(vNewX, 0);
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int vVelocityX = (int) mVelocityTracker.getXVelocity();
			if (vVelocityX > SNAP_VELOCITY && mCurScreen > 0) {
				// 向右快速滑动，回到上一屏
				snapToScreen(mCurScreen - 1);
			} else if (vVelocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				// 向左快速滑动，进入下一屏
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mTouchState = TOUCH_STATE_REST;
		disallowPagerIntercept(false);
	}
}
