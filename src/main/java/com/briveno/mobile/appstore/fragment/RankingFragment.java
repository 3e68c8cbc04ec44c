/*
 * Builds a two-page ranking screen, tool and game, whose pages share one list layout but get
 * separately inflated views and their own RankingListSection. Each section gets its own entry of
 * the "loadvalue" list plus the "from" argument. A ButtonStatus is kept per page in page order, so
 * a page index selects its status, and needToRefresh reports whether any page has its flag set.
 * The top bar shows the "title" argument, and its back control calls backFragment on
 * TabChildManager.
 */
package com.briveno.mobile.appstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.fragment.base.ManagerPageFragment;
import com.briveno.mobile.appstore.section.RankingListSection;

import java.util.ArrayList;
import java.util.List;

public class RankingFragment extends ManagerPageFragment implements
		View.OnClickListener {
	/**
	 * Has one entry per page, appended by initView in the same order as addSection, so index i
	 * matches page i.
	 */
	private List<ButtonStatus> mButtonStatus = new ArrayList<ButtonStatus>();
	private ButtonStatus mCurrentButtonStatus;
	private View mBack;
	private View mView;
	private String mTitle = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored here because onCreate runs before onCreateView, which puts it in the top bar.
		mTitle = this.getArguments().getString("title");
		// The list needs at least two entries: index 0 feeds the tool page and index 1 the game
		// page. With fewer entries, get throws IndexOutOfBoundsException.
		final List<String> loadvalue = this.getArguments().getStringArrayList(
				"loadvalue");
		final String from = this.getArguments().getString("from");
		addSection(
				initView(R.layout.briveno_ranking_list,
						this.getString(R.string.rank_tool)),
				new RankingListSection(getActivity(), mView, loadvalue.get(0),
						from));
		addSection(
				initView(R.layout.briveno_ranking_list,
						this.getString(R.string.rank_game)),
				new RankingListSection(getActivity(), mView, loadvalue.get(1),
						from));
	}

	private PageView initView(final int layoutId, final String title) {
		mView = LayoutInflater.from(getActivity()).inflate(layoutId, null);
		mButtonStatus.add(new ButtonStatus());
		return new PageView(mView, title);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.briveno_manager, container,
				false);
		final TextView head = (TextView) view
				.findViewById(R.id.id_top_bar_title);
		head.setText(mTitle);
		mBack = view.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		starts();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class ButtonStatus {
		public boolean mHasChange;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		mIndicator = arg0;
		// Selecting page 1 makes mButtonStatus.get(1) current; until the first selection
		// mCurrentButtonStatus stays null.
		this.setmCurrentButtonStatus(mButtonStatus.get(mIndicator));
		this.starts();
	}

	public boolean needToRefresh() {
		// Returns true as soon as any page's flag is set; an empty list gives false.
		for (final ButtonStatus b : mButtonStatus) {
			if (b.mHasChange) {
				return true;
			}
		}
		return false;
	}

	public ButtonStatus getmCurrentButtonStatus() {
		return mCurrentButtonStatus;
	}

	public void setmCurrentButtonStatus(ButtonStatus mCurrentButtonStatus) {
		this.mCurrentButtonStatus = mCurrentButtonStatus;
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			BrivenoMainActivity.TabChildManager.getInstance().backFragment();
		}
	}
}
