/*
 * Search screen. onCreate registers a SearchPageSection, onCreateView inflates the search2 layout
 * without attaching it, and onActivityCreated calls starts() after the view is in place.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.SearchPageSection;

public class SearchFragment extends BaseFragment {

	public static final int REFRESH_SEARCH_LIST_DATA = 0x1;
	/**
	 * 0x2 is skipped. The empty-result code is 0x3, and the download codes run from 0x4 to 0x7.
	 */
	public static final int REFRESH_SEARCH_LIST_DATA_NULL = 0x3;
	public static final int MSG_REQ_DOWNLOAD_URL = 0x4;
	public static final int MSG_DOWNLOAD_DONE = 0x5;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 0x6;
	public static final int MSG_DOWNLOAD_ERROR = 0x7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addSection(new SearchPageSection(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.briveno_search2, container,
				false);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		starts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
