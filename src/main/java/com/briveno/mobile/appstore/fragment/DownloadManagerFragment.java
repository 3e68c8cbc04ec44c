/*
 * Download manager screen. onCreate hands a DownloadManagerListSection to the base fragment,
 * onCreateView inflates the download list layout unattached, and onActivityCreated calls starts().
 * The section is added before any view exists, so it is already registered when starts() runs.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.DownloadManagerListSection;

public class DownloadManagerFragment extends BaseFragment {

	/**
	 * Codes 0x1 to 0x4; other fragments reuse the same numbers, so a value only has meaning next
	 * to this class.
	 */
	public static final int MSG_LOADING_DONE = 0x1;
	public static final int MSG_REFRESH_LIST_VIEW = 0x2;
	public static final int MSG_REQ_URL_DONE = 0x3;
	public static final int MSG_REFRESH_PROGRESS = 0x4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addSection(new DownloadManagerListSection(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater
				.inflate(R.layout.briveno_download_list, container, false);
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
