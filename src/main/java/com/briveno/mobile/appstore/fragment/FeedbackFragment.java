/*
 * Shows the feedback page through the base fragment's section mechanism: the section is created
 * and registered in onCreate, the layout is inflated in onCreateView, and starts() runs in
 * onActivityCreated, after the view exists.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.FeedbackSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

/**
 * 意见反馈页面，内容由 FeedbackSection 提供（侧边菜单的【反馈】打开）。
 */
public class FeedbackFragment extends BaseFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() is non-null here, because onCreate runs only after the fragment is
		// attached.
		ISection section = new FeedbackSection(getActivity());

		addSection(section);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.feedback, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called here rather than in onCreate, so it runs only after onCreateView has returned the
		// layout.
		starts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
