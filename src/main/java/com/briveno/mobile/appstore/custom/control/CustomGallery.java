/*
 * A Gallery that, once enabled through setScrollShell, asks the enclosing ScrollShell on finger
 * down to stop intercepting touches, so horizontal swipes reach the gallery. On cancel it lets the
 * shell intercept again. Touches are then handled as a normal Gallery.
 */
package com.briveno.mobile.appstore.custom.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * gallery控件Touch事件冲突
 * 
 * @category com.briveno.mobile.appstore.custom.control
 */
public class CustomGallery extends Gallery {

	private ScrollShell mScrollShell;
	private boolean mIsFlag = false;

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * When pIsFlag is true, pScrollView must be non-null, because dispatchTouchEvent dereferences
	 * it.
	 */
	public void setScrollShell(ScrollShell pScrollView, boolean pIsFlag) {
		this.mScrollShell = pScrollView;
		this.mIsFlag = pIsFlag;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (this.mIsFlag) {
			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.mScrollShell.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_CANCEL:
				// Only ACTION_CANCEL lifts the request; ACTION_UP leaves it in place.
				this.mScrollShell.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
