/*
 * Shows a single online-game list. onCreate builds one OnLineGameListSection from the "title" and
 * "loadvalue" arguments, onCreateView inflates the soft-child-list layout, and starts() runs once
 * the activity exists.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.OnLineGameListSection;

public class OnLineGameFragment extends BaseFragment {
	/**
	 * Codes 1 to 5 match SoftListFragment's constants name for name and value for value.
	 */
	public static final int REFRESH_SOFT_CHILD_LIST_DATA = 1;
	public static final int MSG_REQ_DOWNLOAD_URL = 2;
	public static final int MSG_DOWNLOAD_ERROR = 3;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 4;
	public static final int MSG_DOWNLOAD_DONE = 5;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is not null-checked, so the fragment must be created with arguments; a
		// missing key only yields null.
		final String title = this.getArguments().getString("title");
		final String loadvalue = this.getArguments().getString("loadvalue");
		addSection(new OnLineGameListSection(this.getActivity(), title,
				loadvalue));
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
