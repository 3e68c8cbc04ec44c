package com.briveno.mobile.appstore.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.custom.TitleProvider;

/**
 * The tab row of HomePageFragment: like ViewPagerTitle, a row of equal-width tab titles separated
 * by 1 px dividers that takes the pager's page-change listener and passes events on to the
 * redirect listener. The titles come from any adapter (TitleProvider, or else getPageTitle), and
 * the Underline style draws a bar under the selected tab that follows the pager while it scrolls.
 */
public class ViewPagerTitle2 extends LinearLayout implements
		ViewPager.OnPageChangeListener {
	public enum IndicatorStyle {
		None, Underline
	}

	// 下划线颜色与高度（dp）
	private static final int UNDERLINE_COLOR = 0xFF33B5E5;
	private static final float UNDERLINE_HEIGHT_DP = 3f;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mRedirectPageChangeListener;
	private IndicatorStyle mFooterIndicatorStyle = IndicatorStyle.None;
	private final Paint mUnderlinePaint = new Paint();
	private float mUnderlineHeight;

	// 当前页与滑动偏移，用于绘制下划线
	private int mCurrentPage = 0;
	private float mPageOffset = 0f;
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	public ViewPagerTitle2(Context context) {
		super(context);
		init();
	}

	public ViewPagerTitle2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.WHITE);
		mUnderlinePaint.setColor(UNDERLINE_COLOR);
		mUnderlinePaint.setStyle(Paint.Style.FILL);
		mUnderlineHeight = UNDERLINE_HEIGHT_DP * getResources().getDisplayMetrics().density;
	}

	/**
	 * Sizes the underline for the activity's screen.
	 */
	public void setContext(Activity pActivity) {
		DisplayMetrics vDm = new DisplayMetrics();
		pActivity.getWindowManager().getDefaultDisplay().getMetrics(vDm);
		mUnderlineHeight = UNDERLINE_HEIGHT_DP * vDm.density;
		invalidate();
	}

	public void setFooterIndicatorStyle(IndicatorStyle pStyle) {
		mFooterIndicatorStyle = pStyle == null ? IndicatorStyle.None : pStyle;
		invalidate();
	}

	public void setRedirectPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.mRedirectPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// This replaces any listener already set on the pager, so other listeners must use
		// setRedirectPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		initTabTitle();
	}

	private void initTabTitle() {
		ViewPagerTitle2.this.removeAllViews();
		PagerAdapter pagerAdapter = mViewPager.getAdapter();
		// With no adapter set yet, no tabs are built.
		if (pagerAdapter != null) {
			int count = pagerAdapter.getCount();
			for (int i = 0; i < count; i++) {
				createTabTitle(getTitle(pagerAdapter, i), i);
				if (i != count - 1) {
					createDivider();
				}
			}
		}
		// Marks the pager's current page, and forwards it to the redirect listener if one is set.
		onPageSelected(mViewPager.getCurrentItem());
	}

	private String getTitle(PagerAdapter pAdapter, int position) {
		CharSequence vTitle;
		if (pAdapter instanceof TitleProvider) {
			vTitle = ((TitleProvider) pAdapter).getTitle(position);
		} else {
			vTitle = pAdapter.getPageTitle(position);
		}
		return vTitle == null ? "" : vTitle.toString();
	}

	private View createTabTitle(String title, final int position) {
		LinearLayout horizontalLayout = new LinearLayout(getContext());
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Zero width with weight 1 splits the row evenly among the tabs.
		LayoutParams layoutparams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		layoutparams.weight = 1;
		horizontalLayout.setGravity(Gravity.CENTER);
		horizontalLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.view_pager_title_bg_selector));
		addView(horizontalLayout, layoutparams);

		TextView titleTV = new TextView(getContext());
		LayoutParams titleparams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleTV.setText(title);
		titleTV.setTextColor(Color.BLACK);
		horizontalLayout.addView(titleTV, titleparams);

		horizontalLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(position);
			}
		});
		return horizontalLayout;
	}

	private void createDivider() {
		View line = new View(getContext());
		LayoutParams lineparams = new LayoutParams(1, LayoutParams.MATCH_PARENT);
		// The divider is inset 10 px at the top and bottom, measured in pixels.
		lineparams.setMargins(0, 10, 0, 10);
		line.setBackgroundColor(Color.LTGRAY);
		addView(line, lineparams);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFooterIndicatorStyle != IndicatorStyle.Underline) {
			return;
		}
		// The tab for page p is child 2p; while scrolling, the bar moves from that tab towards
		// the next one by the page offset.
		View vTab = getChildAt(mCurrentPage * 2);
		if (vTab == null) {
			return;
		}
		float vLeft = vTab.getLeft();
		float vRight = vTab.getRight();
		View vNext = getChildAt(mCurrentPage * 2 + 2);
		if (vNext != null && mPageOffset > 0f) {
			vLeft += (vNext.getLeft() - vLeft) * mPageOffset;
			vRight += (vNext.getRight() - vRight) * mPageOffset;
		}
		canvas.drawRect(vLeft, getHeight() - mUnderlineHeight, vRight, getHeight(), mUnderlinePaint);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		mScrollState = arg0;
		if (mRedirectPageChangeListener != null)
			mRedirectPageChangeListener.onPageScrollStateChanged(arg0);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		mCurrentPage = arg0;
		mPageOffset = arg1;
		invalidate();
		if (mRedirectPageChangeListener != null) {
			mRedirectPageChangeListener.onPageScrolled(arg0, arg1, arg2);
		}
	}

	@Override
	public void onPageSelected(int arg0) {
		int count = getChildCount();
		// Children alternate tab, divider, tab, so the tab for page p is child 2p.
		for (int i = 0; i < count; i += 2) {
			getChildAt(i).setSelected(i == arg0 * 2);
		}
		// While the pager drags or settles, onPageScrolled moves the bar instead.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = arg0;
			mPageOffset = 0f;
		}
		invalidate();

		if (mRedirectPageChangeListener != null) {
			mRedirectPageChangeListener.onPageSelected(arg0);
		}
	}
}
