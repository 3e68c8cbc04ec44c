/*
 * Software upgrade screen. onCreate registers a SoftUpgradeListSection that also receives the
 * activity window's decor view, onCreateView inflates the upgrade list layout, and
 * onActivityCreated calls starts().
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.SoftUpgradeListSection;

public class SoftUpgradeManagerFragment extends BaseFragment {

	/**
	 * Codes run 0x5 to 0xe, above SoftManagerFragment's 0x1 to 0x4, so the same names map to
	 * different values in the two classes.
	 */
	public static final int SCAN_DATA_DONE = 0x5;
	public static final int DEL_LIST_ITEM = 0x6;
	public static final int ADD_LIST_ITEM = 0x7;
	public static final int REFRESH_LIST_VIEW = 0x8;
	public static final int MSG_REQ_DOWNLOAD_URL = 0x9;
	public static final int MSG_DOWNLOAD_ERROR = 0xa;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 0xb;
	public static final int MSG_DOWNLOAD_DONE = 0xc;
	public static final int UPDATE_STATUS = 0xd;
	public static final int MSG_INSTALL_DONE = 0xe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is attached by onCreate, so getActivity() is available. The decor view, the
		// root of the whole window, is passed because this fragment's own view is not built yet.
		addSection(new SoftUpgradeListSection(getActivity(), getActivity().getWindow().getDecorView()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.briveno_soft_upgrade_manager_list,
				container, false);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		starts();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

}
