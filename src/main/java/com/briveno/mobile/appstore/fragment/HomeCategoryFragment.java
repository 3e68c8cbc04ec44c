/*
 * Fragment that builds a HomeCategorySection from its "title", "loadvalue" and "from" arguments
 * and shows it in the briveno_home_category layout. The section is registered in onCreate and
 * started by starts() once the activity is created.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.HomeCategorySection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

import java.util.List;

public class HomeCategoryFragment extends BaseFragment {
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
		// Requires a non-null arguments Bundle, otherwise this throws NullPointerException; a
		// missing key yields null, which is passed to the section unchanged.
		String title = getArguments().getString("title");
		List<String> loadvalue = getArguments().getStringArrayList("loadvalue");
		String from = getArguments().getString("from");
		ISection section = new HomeCategorySection(getActivity(), title, loadvalue, from);
		
		addSection(section);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.briveno_home_category, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		starts();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
