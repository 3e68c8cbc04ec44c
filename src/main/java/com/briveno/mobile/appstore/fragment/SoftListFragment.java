/*
 * Shows one software list. onCreate builds a SoftListSection from the "title", "loadvalue" and
 * "from" arguments, onCreateView inflates the soft-child-list layout, and starts() runs once the
 * activity exists.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.SoftListSection;

public class SoftListFragment extends BaseFragment {
	/**
	 * These have the same names and values as OnLineGameFragment's codes, so the values alone
	 * don't tell the two fragments apart.
	 */
	public static final int REFRESH_SOFT_CHILD_LIST_DATA = 1;
	public static final int MSG_REQ_DOWNLOAD_URL = 2;
	public static final int MSG_DOWNLOAD_ERROR = 3;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 4;
	public static final int MSG_DOWNLOAD_DONE = 5;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set, or getArguments() returns null and this line throws; absent keys
		// pass null strings to the section.
		final String title = this.getArguments().getString("title");
		final String loadvalue = this.getArguments().getString("loadvalue");
		final String from = this.getArguments().getString("from");
		addSection(new SoftListSection(this.getActivity(), title, loadvalue,
				from));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.briveno_soft_child_list,
				container, false);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		starts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
