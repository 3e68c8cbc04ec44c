/*
 * Draws a row of page titles for a ViewPager and keeps a footer marker in step with the pager's
 * scrolling. After setViewPager, the pager's scroll callbacks store the left page and the
 * fractional offset. onDraw turns these into the highlighted title and the marker position, and
 * each event is then forwarded to the extra listener. Sizes are dp constants that applyMetrics
 * converts, first with the view's own resources and again, through setContext, with an activity's
 * display. Nothing is drawn and touches are not consumed until a pager whose adapter has at least
 * one page is set.
 */
package com.briveno.mobile.appstore.custom.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.briveno.mobile.appstore.custom.PageIndicator;
import com.briveno.mobile.appstore.custom.TitleProvider;

/**
 * 页面标题指示器
 * 
 * Draws the title of every page of the pager in equal cells across its width. The current title is
 * drawn in the selected colour and marked by the footer indicator (an underline or a triangle),
 * which follows the pager while it scrolls. Tapping a title selects that page. It takes the
 * pager's page-change listener and passes the events on to setOnPageChangeListener's listener.
 */
public class TitlePageIndicator extends View implements PageIndicator {
	/**
	 * None hides both the footer line and the marker; Triangle and Underline differ only in the
	 * marker shape.
	 */
	public enum IndicatorStyle {
		None, Triangle, Underline
	}

	// 默认颜色
	private static final int TEXT_COLOR = 0xFF666666;
	private static final int SELECTED_COLOR = Color.BLACK;
	private static final int FOOTER_COLOR = 0xFF33B5E5;
	private static final int BACKGROUND_COLOR = Color.WHITE;

	// 默认尺寸（dp）
	private static final float TEXT_SIZE_DP = 15f;
	private static final float TITLE_PADDING_DP = 5f;
	private static final float FOOTER_LINE_HEIGHT_DP = 1f;
	private static final float FOOTER_INDICATOR_HEIGHT_DP = 3f;
	private static final float TOP_PADDING_DP = 8f;

	/**
	 * getTitle and the tap handler use this without a null check; they are reached only after
	 * getPageCount has found pages, which needs a pager.
	 */
	private ViewPager mViewPager;
	/**
	 * Receives every pager event after this view has updated its own state.
	 */
	private ViewPager.OnPageChangeListener mListener;

	/**
	 * The page at the left of the scroll position. Together with mPageOffset it places the marker:
	 * page 2 at offset 0.25 puts it a quarter cell to the right of cell 2.
	 */
	private int mCurrentPage = 0;
	private float mPageOffset = 0f;
	/**
	 * The last state from onPageScrollStateChanged; onPageSelected checks it to decide whether to
	 * take the new page at once.
	 */
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
	private IndicatorStyle mFooterIndicatorStyle = IndicatorStyle.Underline;

	/**
	 * One text paint serves every title. onDraw sets its colour and typeface for each title, so
	 * the colour set in init lasts only until the first draw.
	 */
	private final TextPaint mPaintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFooter = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reset and reused for each triangle instead of building a new path on every draw.
	 */
	private final Path mPath = new Path();

	/**
	 * Pixel sizes filled by applyMetrics; mTitlePadding trims both the title and the underline on
	 * each side of a cell.
	 */
	private float mTitlePadding;
	private float mFooterLineHeight;
	private float mFooterIndicatorHeight;
	private float mTopPadding;

	public TitlePageIndicator(Context context) {
		super(context);
		init();
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// A background already given in XML or by the caller is kept; only a view without one gets
		// white.
		if (getBackground() == null) {
			setBackgroundColor(BACKGROUND_COLOR);
		}
		mPaintText.setColor(TEXT_COLOR);
		mPaintFooter.setStyle(Paint.Style.FILL);
		mPaintFooter.setColor(FOOTER_COLOR);
		applyMetrics(getResources().getDisplayMetrics());
	}

	/**
	 * Text scales with scaledDensity, so it follows the user's font-size setting, while the
	 * paddings and footer heights use density. At density 2 and scaledDensity 2, the text is 30 px
	 * and the marker 6 px tall.
	 */
	private void applyMetrics(DisplayMetrics pDm) {
		float vDensity = pDm.density;
		float vScaled = pDm.scaledDensity;
		mPaintText.setTextSize(TEXT_SIZE_DP * vScaled);
		mTitlePadding = TITLE_PADDING_DP * vDensity;
		mFooterLineHeight = FOOTER_LINE_HEIGHT_DP * vDensity;
		mFooterIndicatorHeight = FOOTER_INDICATOR_HEIGHT_DP * vDensity;
		mTopPadding = TOP_PADDING_DP * vDensity;
	}

	/**
	 * Sizes the titles and the footer for the activity's screen.
	 */
	public void setContext(Activity pActivity) {
		// Metrics come from the activity's default display; layout is then requested because the
		// measured height depends on them.
		DisplayMetrics vDm = new DisplayMetrics();
		pActivity.getWindowManager().getDefaultDisplay().getMetrics(vDm);
		applyMetrics(vDm);
		requestLayout();
		invalidate();
	}

	public void setFooterIndicatorStyle(IndicatorStyle pStyle) {
		// Null is stored as None, so the switch in onDraw never receives null.
		mFooterIndicatorStyle = pStyle == null ? IndicatorStyle.None : pStyle;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view) {
		// The pager must not be null.
		mViewPager = view;
		// This replaces any listener already set on the pager; other listeners go through
		// setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		// The current item is copied so the first draw matches the pager before any scroll event
		// arrives.
		mCurrentPage = mViewPager.getCurrentItem();
		mPageOffset = 0f;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		// The pager is attached first, so that setCurrentItem moves it instead of only storing the
		// index.
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			// Kept until a pager is set.
			mCurrentPage = item;
		} else {
			// The pager clamps the item to its pages.
			mViewPager.setCurrentItem(item);
			// Reading the item back stores the page the pager actually moved to, not the index
			// requested.
			mCurrentPage = mViewPager.getCurrentItem();
			mPageOffset = 0f;
		}
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Zero when there is no pager or no adapter; onDraw and onTouchEvent both stop on zero.
	 */
	private int getPageCount() {
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	/**
	 * Titles come from the adapter's TitleProvider, or else from its getPageTitle.
	 */
	private String getTitle(int position) {
		// A TitleProvider adapter takes precedence over getPageTitle; a null title is drawn as
		// empty text.
		PagerAdapter vAdapter = mViewPager.getAdapter();
		CharSequence vTitle;
		if (vAdapter instanceof TitleProvider) {
			vTitle = ((TitleProvider) vAdapter).getTitle(position);
		} else {
			vTitle = vAdapter.getPageTitle(position);
		}
		return vTitle == null ? "" : vTitle.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int vWidth = MeasureSpec.getSize(widthMeasureSpec);
		int vHeight;
		// An exact height is used as given; otherwise the height is built from the text and footer
		// sizes and capped by AT_MOST.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			vHeight = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			// Text plus the space above it and the footer below it.
			Paint.FontMetrics vFm = mPaintText.getFontMetrics();
			float vTextHeight = vFm.descent - vFm.ascent;
			// mTopPadding counts twice, once above the text and once below it, and adding 0.5f
			// rounds to the nearest pixel. For example, 20 px text, 16 px padding, a 6 px marker
			// and a 2 px line give 20 + 32 + 6 + 2 = 60 px.
			vHeight = (int) (vTextHeight + mTopPadding * 2 + mFooterIndicatorHeight
					+ mFooterLineHeight + getPaddingTop() + getPaddingBottom() + 0.5f);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				vHeight = Math.min(vHeight, MeasureSpec.getSize(heightMeasureSpec));
			}
		}
		setMeasuredDimension(vWidth, vHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int count = getPageCount();
		if (count == 0) {
			return;
		}
		final float vLeft = getPaddingLeft();
		// The width between the paddings is split evenly whatever the title lengths: 480 px across
		// 3 pages gives 160 px cells.
		final float vCellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
		final float vBottom = getHeight() - getPaddingBottom();

		// While scrolling, the title closer to the middle of the screen counts as selected.
		int vSelected = mPageOffset > 0.5f ? mCurrentPage + 1 : mCurrentPage;
		// On the last page a positive offset would point past the end: with 3 pages, page 2 at
		// offset 0.7 gives 3, which is held at 2.
		if (vSelected >= count) {
			vSelected = count - 1;
		}

		// 标题：在各自的格子中居中
		Paint.FontMetrics vFm = mPaintText.getFontMetrics();
		// Titles are centred vertically in the space above the footer marker and line.
		float vTextAreaBottom = vBottom - mFooterIndicatorHeight - mFooterLineHeight;
		// Ascent is negative, so subtracting half of ascent + descent moves the baseline down
		// until the glyphs' middle sits at the midpoint of the text area.
		float vBaseline = (getPaddingTop() + vTextAreaBottom) / 2f - (vFm.ascent + vFm.descent) / 2f;
		for (int i = 0; i < count; i++) {
			boolean vIsSelected = i == vSelected;
			mPaintText.setColor(vIsSelected ? SELECTED_COLOR : TEXT_COLOR);
			mPaintText.setTypeface(vIsSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			// Titles longer than the cell minus the padding on both sides are cut with an ellipsis
			// at the end.
			float vAvail = Math.max(0f, vCellWidth - mTitlePadding * 2);
			CharSequence vTitle = TextUtils.ellipsize(getTitle(i), mPaintText, vAvail,
					TextUtils.TruncateAt.END);
			float vTextWidth = mPaintText.measureText(vTitle, 0, vTitle.length());
			// The width is measured after the typeface is set for this title, because bold text is
			// wider, and the title is centred in its own cell.
			float vX = vLeft + i * vCellWidth + (vCellWidth - vTextWidth) / 2f;
			canvas.drawText(vTitle, 0, vTitle.length(), vX, vBaseline, mPaintText);
		}

		if (mFooterIndicatorStyle == IndicatorStyle.None) {
			return;
		}

		// 底线：横跨整个宽度
		canvas.drawRect(vLeft, vBottom - mFooterLineHeight, getWidth() - getPaddingRight(),
				vBottom, mPaintFooter);

		// 当前页的指示：随页面滑动而移动
		float vIndicatorLeft = vLeft + (mCurrentPage + mPageOffset) * vCellWidth;
		// The marker sits just above the footer line. Its left edge moves continuously: page 1 at
		// offset 0.5 with 160 px cells starts 240 px right of the left padding.
		float vIndicatorBottom = vBottom - mFooterLineHeight;
		switch (mFooterIndicatorStyle) {
		case Underline:
			// The underline spans its cell minus the title padding on each side.
			canvas.drawRect(vIndicatorLeft + mTitlePadding, vIndicatorBottom - mFooterIndicatorHeight,
					vIndicatorLeft + vCellWidth - mTitlePadding, vIndicatorBottom, mPaintFooter);
			break;
		case Triangle:
			float vCenter = vIndicatorLeft + vCellWidth / 2f;
			// The apex is twice the marker height above the line, and the base is twice as wide as
			// the triangle is tall. With a 6 px marker height, the apex is 12 px up and the base
			// 24 px wide.
			float vHalf = mFooterIndicatorHeight * 2;
			mPath.reset();
			mPath.moveTo(vCenter, vIndicatorBottom - vHalf);
			mPath.lineTo(vCenter + vHalf, vIndicatorBottom);
			mPath.lineTo(vCenter - vHalf, vIndicatorBottom);
			mPath.close();
			canvas.drawPath(mPath, mPaintFooter);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled or empty indicator does not consume the touch.
		if (!isEnabled() || getPageCount() == 0) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Consuming DOWN is what makes the UP of the same gesture arrive here.
			return true;
		case MotionEvent.ACTION_UP:
			float vCellWidth = (getWidth() - getPaddingLeft() - getPaddingRight())
					/ (float) getPageCount();
			if (vCellWidth > 0) {
				// The cell is found from x: with 160 px cells and no padding, a tap at x = 350
				// selects page 2. A tap to the right of the last cell gives an index of count or
				// more and is ignored.
				int vTapped = (int) ((event.getX() - getPaddingLeft()) / vCellWidth);
				if (vTapped >= 0 && vTapped < getPageCount()) {
					// Only the pager is moved here; the indicator follows through the pager's
					// callbacks.
					mViewPager.setCurrentItem(vTapped);
				}
			}
			// Reports the tap as a click to any click listener and to accessibility services.
			performClick();
			return true;
		default:
			return true;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Stored before forwarding, so a later onPageSelected sees the current state.
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Each scroll frame overwrites the page and offset, so the marker follows the finger.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While a drag or settle is running, onPageScrolled keeps the position.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mPageOffset = 0f;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
