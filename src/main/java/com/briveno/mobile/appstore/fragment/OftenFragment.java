/*
 * Frequently-used apps screen. onCreate registers an OftenListSection2, onCreateView inflates the
 * often2 layout unattached to the container, and onActivityCreated calls starts() once both
 * section and view exist.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.OftenListSection2;

public class OftenFragment extends BaseFragment {

	/**
	 * Codes 0x1 to 0x6. The download codes share names with SearchFragment's but not values
	 * (MSG_REQ_DOWNLOAD_URL is 0x3 here, 0x4 there), so read each value against the class that
	 * defines it.
	 */
	public static final int REFRESH_OFTEN_GRID_DATA = 0x1;
	public static final int REFRESH_NEXT_OFTEN_GRID_DATA = 0x2;
	public static final int MSG_REQ_DOWNLOAD_URL = 0x3;
	public static final int MSG_DOWNLOAD_DONE = 0x4;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 0x5;
	public static final int MSG_DOWNLOAD_ERROR = 0x6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addSection(new OftenListSection2(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.briveno_often2, container,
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
