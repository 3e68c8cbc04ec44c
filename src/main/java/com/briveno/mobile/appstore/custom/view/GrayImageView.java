/*
 * An ImageView that tints itself with a color filter while pressed or disabled and clears the tint
 * otherwise.
 */
package com.briveno.mobile.appstore.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GrayImageView extends ImageView {
	private int COLOR_FILTER_GRAY = 0x90000000; 

	public GrayImageView(Context context) {
		super(context);
	}

	public GrayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		if (isPressed() == false && isEnabled()) {
			clearColorFilter();
		}else {
			setColorFilter(COLOR_FILTER_GRAY);
		}
		invalidate();
		super.drawableStateChanged();
	}
	
	/**
	 * The new color applies at the next drawable state change.
	 */
	public void setPressedFilter(int pfilter) {
		this.COLOR_FILTER_GRAY = pfilter;
	}
}
