/*
 * Shows the settings page. The section is registered in onCreate and its layout is inflated in
 * onCreateView, and starts() is held back until onActivityCreated, when both exist.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.SettingSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

/**
 * 设置页面，内容由 SettingSection 提供（侧边菜单的【设置】打开）。
 */
public class SettingFragment extends BaseFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() is available here, because a fragment is attached before onCreate.
		ISection section = new SettingSection(getActivity());

		addSection(section);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached to the container here; the fragment manager does that after
		// this returns.
		return inflater.inflate(R.layout.setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view is created, so the section is started against an existing layout.
		starts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
