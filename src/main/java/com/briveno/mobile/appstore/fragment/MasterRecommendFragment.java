/*
 * Shows the editors' recommended list. onCreate builds and registers the section, onCreateView
 * supplies the list layout, and onActivityCreated calls starts() once both the section and the
 * view are in place.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.MasterRecommendSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

/**
 * 主编推荐列表，内容由 MasterRecommendSection 提供；它与 SoftListSection 查找同样的 id，故使用同一布局。
 */
public class MasterRecommendFragment extends BaseFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built with the attached activity; getActivity() is set by the time onCreate runs.
		ISection section = new MasterRecommendSection(getActivity());

		addSection(section);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching to the fragment manager; true would add the view to the
		// container twice.
		return inflater.inflate(R.layout.briveno_soft_child_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must follow super.onActivityCreated and come after onCreateView, so the inflated layout
		// already exists.
		starts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
