/*
 * Horizontal tab strip for a ViewPager: it builds one equal-width clickable title cell per page,
 * with thin grey dividers between cells, marks the cell of the selected page as selected, and
 * forwards every page event to an optional redirect listener. setViewPager makes the strip the
 * pager's page-change listener and rebuilds the cells, so the pager's adapter must be set first.
 * That adapter must be a ManagerPageFragment.BrivenoPagerAdapter, because titles are read through
 * that cast.
 */
package com.briveno.mobile.appstore.fragment.base;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;

public class ViewPagerTitle extends LinearLayout implements
		ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	/**
	 * Receives every page event after the strip handles it, since the strip takes the pager's
	 * single listener slot.
	 */
	private ViewPager.OnPageChangeListener mRedirectPageChangeListener;

	public ViewPagerTitle(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.WHITE);
	}

	public ViewPagerTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.WHITE);
	}

	public void setRedirectPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.mRedirectPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		notifyDatasetChanged();
	}

	private void notifyDatasetChanged() {
		initTabTitle();
	}

	private void initTabTitle() {
		// Clears old cells so a rebuild does not append a second set.
		ViewPagerTitle.this.removeAllViews();
		ManagerPageFragment.BrivenoPagerAdapter pagerAdapter = (ManagerPageFragment.BrivenoPagerAdapter) mViewPager
				.getAdapter();
		// With no adapter the strip stays empty, yet onPageSelected(0) still runs and forwards
		// page 0.
		if (pagerAdapter != null) {
			int count = pagerAdapter.getCount();
			for (int i = 0; i < count; i++) {
				String title = pagerAdapter.getTitle(i);
				createTabTitle(title, i, count);
				if (i != count - 1) {
					createDivider();
				}
			}
		}
		// Always marks page 0 after a rebuild and reports it to the redirect listener, whatever
		// page the pager is showing.
		onPageSelected(0);
	}

	private View createTabTitle(String title, final int position, int count) {
		LinearLayout horizontalLayout = new LinearLayout(getContext());
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 splits the space evenly: three pages each get a third of what is
		// left after the two 1 px dividers.
		LayoutParams layoutparams = new LayoutParams(0, LayoutParams.FILL_PARENT);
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

		// position is captured per cell, so tapping the cell for page n moves the pager to page n.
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
		LayoutParams lineparams = new LayoutParams(1, LayoutParams.FILL_PARENT);
		lineparams.setMargins(0, 10, 0, 10);
		line.setBackgroundColor(Color.LTGRAY);
		addView(line, lineparams);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		if (mRedirectPageChangeListener != null)
			mRedirectPageChangeListener.onPageScrollStateChanged(arg0);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		if (mRedirectPageChangeListener != null) {
			mRedirectPageChangeListener.onPageScrolled(arg0, arg1, arg2);
		}
	}

	@Override
	public void onPageSelected(int arg0) {

		int count = getChildCount();
		// Children alternate cell, divider, cell, so page n's cell is child 2n and stepping by 2
		// skips dividers; with 3 pages, selecting page 1 selects child 2 and deselects children 0
		// and 4.
		for (int i = 0; i < count; i += 2) {
			if (i != arg0 * 2) {
				getChildAt(i).setSelected(false);
			} else {
				getChildAt(i).setSelected(true);
			}
		}

		if (mRedirectPageChangeListener != null) {
			mRedirectPageChangeListener.onPageSelected(arg0);
		}
	}
}
