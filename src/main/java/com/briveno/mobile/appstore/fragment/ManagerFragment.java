/*
 * Builds a three-page management screen: an update list, an installed list and a liked list. Each
 * page is a layout inflated by initView and paired through addSection with its own list section.
 * onCreate registers the pages in that order and reads the start index from the "CurrIndx"
 * argument. onCreateView adds a top bar with a back control. starts() runs at activity creation
 * only for page 0, and otherwise from onPageSelected.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.fragment.base.ManagerPageFragment;
import com.briveno.mobile.appstore.section.ManagerAppInstalledListSection;
import com.briveno.mobile.appstore.section.ManagerAppUpdateListSection;
import com.briveno.mobile.appstore.section.ManagerMyLoveListSection;

public class ManagerFragment extends ManagerPageFragment implements
		View.OnClickListener {
	/**
	 * Codes 1 through 20 are each distinct within this class, but the same names carry other
	 * numbers elsewhere, for example MSG_REQ_DOWNLOAD_URL is 9 here and 2 in OnLineGameFragment.
	 */
	public static final int MSG_LOADING_DONE = 1;
	public static final int MSG_REFRESH_LIST_VIEW = 2;
	public static final int MSG_REQ_URL_DONE = 3;
	public static final int MSG_REFRESH_PROGRESS = 4;
	public static final int SCAN_DATA_DONE = 5;
	public static final int DEL_LIST_ITEM = 6;
	public static final int ADD_LIST_ITEM = 7;
	public static final int REFRESH_LIST_VIEW = 8;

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
	private View mBack;
	/**
	 * Holds the most recently inflated page layout; each initView call overwrites it, so it is
	 * only valid for the section built right after.
	 */
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Java evaluates arguments left to right, so initView sets mView to this page's layout
		// before the section constructor reads it; swapping the arguments would give each section
		// the previous page's view, or null for the first.
		addSection(
				initView(R.layout.layout_app_update,
						this.getString(R.string.app_update)),
				new ManagerAppUpdateListSection(this.getActivity(), mView));
		addSection(
				initView(R.layout.layout_app_installed,
						this.getString(R.string.app_installed)),
				new ManagerAppInstalledListSection(this.getActivity(), mView));
		addSection(initView(R.layout.briveno_my_love,
				this.getString(R.string.app_like)), new ManagerMyLoveListSection(
						this.getActivity(), mView));
		// Without arguments mIndicator is left unchanged; with arguments but no "CurrIndx" key,
		// Bundle.getInt returns 0.
		final Bundle bundle = this.getArguments();
		if (bundle != null) {
			mIndicator = bundle.getInt("CurrIndx");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.briveno_manager, container,
				false);
		final TextView head = (TextView) view
				.findViewById(R.id.id_top_bar_title);
		// This title is a fixed literal, unlike the page titles, which come from string resources.
		head.setText("应用管理");
		mBack = view.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
		return view;
	}

	private PageView initView(final int layoutId, final String title) {
		// The layout is inflated with no parent so it can be hosted as a page rather than attached
		// to this fragment's container.
		mView = LayoutInflater.from(getActivity()).inflate(layoutId, null);
		return new PageView(mView, title);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// For any start index other than 0, starts() is not called here and is left to
		// onPageSelected.
		if (mIndicator == 0) {
			this.starts();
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
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPageSelected(int arg0) {
		mIndicator = arg0;
		this.starts();
	}

	@Override
	public void onClick(View v) {
		// Only the back view is handled; clicks from any other view do nothing.
		if (v == mBack) {
			BrivenoMainActivity.TabChildManager.getInstance().backFragment();
		}

	}
}
