/*
 * Installed-software manager screen. onCreate registers a SoftManagerListSection, onCreateView
 * inflates the manager list layout unattached to the container, and onActivityCreated calls
 * starts() after the view is built.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.SoftManagerListSection;

public class SoftManagerFragment extends BaseFragment {

	/**
	 * Codes 0x1 to 0x4. SoftUpgradeManagerFragment's same-named codes start at 0x5, so the two
	 * sets never collide.
	 */
	public static final int SCAN_DATA_DONE = 0x1;
	public static final int DEL_LIST_ITEM = 0x2;
	public static final int ADD_LIST_ITEM = 0x3;
	public static final int REFRESH_LIST_VIEW = 0x4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addSection(new SoftManagerListSection(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.briveno_soft_manager_list,
				container, false);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		starts();
	}

}
