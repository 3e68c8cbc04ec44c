package com.briveno.mobile.appstore.custom.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that can drop its own scrolling: with setHaveScrollbar(false) it measures all its rows,
 * so it can sit inside a ScrollView or a fixed layout and show every cell.
 */
public class MyGridView extends GridView {
	private boolean mHaveScrollbar = true;

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * false makes the grid as tall as its content; true keeps the normal scrolling grid.
	 */
	public void setHaveScrollbar(boolean haveScrollbar) {
		this.mHaveScrollbar = haveScrollbar;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mHaveScrollbar) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// AT_MOST with a huge size makes GridView add up the height of all its rows.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		}
	}
}
