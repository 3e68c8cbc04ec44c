/*
 * Keeps the section in a field because it is configured later than it is registered. addSection
 * happens in onCreate, while setArguments and starts() wait for onActivityCreated.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.fragment.base.BaseFragment;
import com.briveno.mobile.appstore.section.SpecialSubCategoryListSection;

/**
 * One album's apps in SpecialSubCategoryListSection. It inflates briveno_special_child_list and
 * reads its arguments only after the activity is created.
 */
public class SpecialSubCategoryListFragment extends BaseFragment {
	public static final int REFRESH_SPECIAL_CHILD_LIST_DATA = 1;
	public static final int MSG_RESTART_LIST = 2;
	public static final int MSG_REQ_DOWNLOAD_URL = 3;
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 4;
	/**
	 * Kept so that onActivityCreated can pass the "cate" value to the same section registered in
	 * onCreate.
	 */
	private SpecialSubCategoryListSection mListSection;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListSection = new SpecialSubCategoryListSection(getActivity());
		addSection(mListSection);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.briveno_special_child_list,
				container, false);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle bundle = this.getArguments();
		// Without arguments, neither setArguments nor starts() is called, so this class never
		// starts the list.
		if (bundle != null) {
			// If the "cate" key is missing, null is passed to the section.
			final String title = bundle.getString("cate");
			final String loadvalue = bundle.getString("cateType");
			// "cate" holds the album's key, which the list asks for
			mListSection.setArguments(title);
			// Comes after setArguments, so the section's argument is already set when starts()
			// runs.
			starts();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
