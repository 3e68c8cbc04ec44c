/*
 * Pager fragment that builds one page per entry of the "titles" argument. A "sorts" value of 5
 * picks SpecialCategoryListSection, and any other value picks HomeSubListSection; each section
 * receives the "loads" entry at the same index. "current_sort" is the 1-based page to open first.
 * When a page is selected, the previous page's load value is written into the new section's mFrom
 * field before starts() runs. The back view returns through BrivenoMainActivity.TabChildManager.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.fragment.base.HomePageFragment;
import com.briveno.mobile.appstore.section.HomeSubListSection;
import com.briveno.mobile.appstore.section.SpecialCategoryListSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

import java.lang.reflect.Field;
import java.util.List;

public class HomeSubFragment extends HomePageFragment implements View.OnClickListener{
	private static final String TAG = HomeSubFragment.class.getSimpleName();
	
	/**
	 * Indexed in parallel with titles and sorts; onPageSelected also reads it to pass the previous
	 * page's load value on.
	 */
	List<String> mLoads;
	/**
	 * Passed as the source only when a page is selected before any page has been recorded in
	 * mLastPage.
	 */
	private String mOriginalFrom;
	
	public static final int MSG_LOADING_DONE = 1;
	public static final int MSG_REFRESH_LIST_VIEW = 2;
	public static final int MSG_REQ_URL_DONE = 3;
	public static final int MSG_REFRESH_PROGRESS = 4;
	public static final int SCAN_DATA_DONE      = 5;
	
	public static final int DEL_LIST_ITEM      = 6;
	public static final int ADD_LIST_ITEM      = 7;
	
	public static final int REFRESH_LIST_VIEW  = 8;
	
	public static final int MSG_REQ_DOWNLOAD_URL = 9;
	public static final int MSG_DOWNLOAD_ERROR = 10;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 11;
	
	public static final int MSG_DOWNLOAD_DONE = 12;
	public static final int UPDATE_STATUS = 13;
	public static final int MSG_INSTALL_DONE = 14;
	public static final int REFRESH_MY_LOVE_LIST_DATA = 15;
	public static final int MSG_DATA_IS_NULL = 16;
	
	public static final int MSG_REQ_LOVE_DOWNLOAD_URL = 17;
	public static final int MSG_LOVE_DOWNLOAD_ERROR = 18;
	public static final int MSG_LOVE_DOWNLOAD_CHANGE_STATE = 19;
	public static final int MSG_LOVE_DOWNLOAD_DONE = 20;

	private View mView;
	private View mBack;
	private int mCurrentSort;
	/**
	 * -1 means no page has been recorded yet.
	 */
	private int mLastPage = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1-based; if the key is missing, getInt returns 0, which turns into page index -1 below.
		int currPage = getArguments().getInt("current_sort");
		getArguments().getString("title");
		getArguments().getString("loadvalue");
		String from = getArguments().getString("from");
		mOriginalFrom = from;

		List<String> titles = getArguments().getStringArrayList("titles");
		mLoads = getArguments().getStringArrayList("loads");
		List<Integer> sorts = getArguments().getIntegerArrayList("sorts");
		// loads and sorts need at least titles.size() entries, or get(i) throws
		// IndexOutOfBoundsException; for example, sorts [1, 5] gives page 0 a HomeSubListSection
		// and page 1 a SpecialCategoryListSection.
		for(int i=0; i< titles.size(); i++){
			if(sorts.get(i) == 5){
				addSection(
						initView(R.layout.briveno_special, titles.get(i)),
						new SpecialCategoryListSection(getActivity(), titles.get(i), mLoads.get(i), mView, from));
			}else{
				addSection(
					initView(R.layout.briveno_home_soft_child_list, titles.get(i)),
					new HomeSubListSection(getActivity(), titles.get(i), mLoads.get(i), mView, from));
			}
		}
		mCurrentSort = currPage;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.briveno_home_sub_fragment, container, false);
		mBack = view.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
		return view;
	}

	/**
	 * Inflates with no parent and leaves the view in mView for the caller's section constructor.
	 */
	private PageView initView(int pId, String pTitle) {
		mView = LayoutInflater.from(getActivity()).inflate(pId, null);
		return new PageView(mView, pTitle);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ViewPager vPager = getViewPager();
        // Example: current_sort 3 means page index 2. If the pager already shows page 2, selecting
        // it again would not report a page change, so state is set and starts() is called here
        // directly. Otherwise setCurrentItem is left to lead to onPageSelected.
        if ((mCurrentSort - 1) == vPager.getCurrentItem())
            {
                mIndicator = mCurrentSort - 1;
                // Recording the page here means the next selection passes mLoads.get(2) in the
                // example above as its source.
                mLastPage = mCurrentSort - 1;
                starts();
            }
        else
            {
                vPager.setCurrentItem(mCurrentSort - 1);
            }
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
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPageSelected(int position) {
		mIndicator = position;
		// Example: current_sort 2 on a pager at page 0 leads here with mLastPage -1, so page 1
		// gets mOriginalFrom. A later swipe to page 2 gets mLoads.get(1).
		String slipFrom = (mLastPage == -1)?mOriginalFrom:mLoads.get(mLastPage);
		mLastPage = position;
		ISection section = this.mSections.get(position);
		// the section's source is set through its private "mFrom" field
		try{
			Field from = section.getClass().getDeclaredField("mFrom");
			from.setAccessible(true);
			from.set(section, slipFrom);
		}catch (Exception e){
			e.printStackTrace();
		}
		starts();
	}

	@Override
	public void onClick(View v) {
		// Only the back view is wired to this listener, so other views do nothing here.
		if (v == mBack)
		{
			BrivenoMainActivity.TabChildManager.getInstance().backFragment();
		}
	}
}
