/*
 * Two-page PageFragment: a menu page at 0.7 page width paired with HomeMenuSection, and a main
 * page at full width paired with HomeMainSection. Each page's view is inflated by initView, which
 * also leaves it in mView for the section constructor. The "CurrIndx" argument sets mIndicator.
 * Sections are started in onActivityCreated only when that index is 1, and again each time a page
 * is selected.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.PageFragment;
import com.briveno.mobile.appstore.section.HomeMainSection;
import com.briveno.mobile.appstore.section.HomeMenuSection;

public class HomeFragment extends PageFragment {
	private static final String TAG = HomeFragment.class.getSimpleName();
	
	private View mView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Java evaluates arguments left to right, so initView assigns mView before the section
		// constructor reads it; reversing them would hand the section the previous or a null view.
		addSection(initView(R.layout.section_home_menu3, getString(R.string.home_title),0.7f),
				new HomeMenuSection(getActivity(), mView));
		addSection(
				initView(R.layout.layout_main_section, getString(R.string.home_title),1.0f),
				new HomeMainSection(getActivity(), mView, this));
		// The arguments are optional; without them mIndicator keeps the value PageFragment gives
		// it.
		Bundle vBun = getArguments();
		if (vBun != null) {
			mIndicator = vBun.getInt("CurrIndx");
		}
	}

	private PageView initView(int pId, String pTitle,float pageWidth) {
		mView = LayoutInflater.from(getActivity()).inflate(pId, null);
		PageView rPageView = new PageView(mView, pTitle,pageWidth);
		return rPageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mIndicator == 1) {
			starts();
		}
		// Hides the page indicator on both paths, whether or not starts ran.
		setIndicatorShowable(false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void initials() {
		getViewPager().setTag(R.id.atm, "HomeFragment");
		super.initials();
	}
	
	/**
	 * Records the selected page as the current index before starts() so that the newly selected
	 * page is the one started.
	 */
	@Override
	public void onPageSelected(int position) {
		mIndicator = position;
		starts();
	}
}
