/*
 * Fragment that shows a GuessYouLikeSection in the briveno_guess_like layout. The section is
 * registered in onCreate and started from onActivityCreated through BaseFragment's starts().
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.GuessYouLikeSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

public class GuessYouLikeFragment extends BaseFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ISection section = new GuessYouLikeSection(getActivity(), initView());

		addSection(section);
	}

	/**
	 * onCreate runs before onCreateView, so the section receives the activity window's decor view
	 * rather than this fragment's own layout.
	 */
	private View initView() {
		return getActivity().getWindow().getDecorView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.briveno_guess_like, container, false);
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
