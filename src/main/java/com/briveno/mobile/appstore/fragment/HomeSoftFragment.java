/*
 * Fragment that shows a HomeSoftSubCategoryListSection in the briveno_soft_child_list layout.
 * onCreate registers the section, onCreateView inflates the layout, and onActivityCreated calls
 * BaseFragment's starts(), so the section is registered before it is started.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.HomeSoftSubCategoryListSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

public class HomeSoftFragment extends BaseFragment {
	/**
	 * Public message codes 1 to 5; this class does not read them itself.
	 */
	public static final int REFRESH_SOFT_CHILD_LIST_DATA = 1;
	public static final int MSG_REQ_DOWNLOAD_URL = 2;
	public static final int MSG_DOWNLOAD_ERROR = 3;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 4;
	public static final int MSG_DOWNLOAD_DONE = 5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ISection section = new HomeSoftSubCategoryListSection(getActivity());

		addSection(section);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.briveno_soft_child_list, container, false);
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
