/*
 * Hosts one album list whose view is built in onCreate. That view is handed both to the section
 * and, unchanged, to the framework as the fragment's view.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.SpecialCategoryListSection;

/**
 * The albums (cate_album) in SpecialCategoryListSection, on a briveno_special page inflated in
 * onCreate; starts() runs once the activity is created.
 */
public class SpecialFragment extends BaseFragment {
	public static final int REFRESH_SPECIAL_CATE_VIEW = 1;
	private View mView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String title = this.getArguments().getString("title");
		// Inflated with no parent because no container exists yet in onCreate; the section and
		// onCreateView then share this one instance.
		mView = LayoutInflater.from(getActivity()).inflate(R.layout.briveno_special, null);
		addSection(new SpecialCategoryListSection(getActivity(), title, "cate_album", mView, null));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Ignores inflater and container and returns the view built in onCreate, which the
		// fragment lifecycle always runs first.
		return mView;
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
