package com.briveno.mobile.appstore.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Download button that paints its progress (0-100) as a translucent fill from the left edge,
 * behind the label. The background set by the caller stays visible under the fill.
 */
public class ProgressButton extends Button {
	// 进度条填充颜色（半透明）
	private static final int PROGRESS_COLOR = 0x5533B5E5;

	private float mProgress = 0.0f;
	private Paint mProgressPaint;

	public ProgressButton(Context context) {
		super(context);
		init();
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setStyle(Paint.Style.FILL);
		mProgressPaint.setColor(PROGRESS_COLOR);
	}

	/**
	 * Values outside 0-100 are clamped, so 0 clears the fill and 100 covers the whole button.
	 */
	public void setProgress(float progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		if (mProgress != progress) {
			mProgress = progress;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is already drawn by View.draw; the fill goes over it and the label over
		// the fill.
		if (mProgress > 0) {
			float right = getWidth() * mProgress / 100f;
			canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + right,
					getScrollY() + getHeight(), mProgressPaint);
		}
		super.onDraw(canvas);
	}
}
