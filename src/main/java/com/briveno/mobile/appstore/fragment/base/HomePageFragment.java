/*
 * Abstract pager fragment that pairs each page view with an ISection at the same index and shows
 * the pages in a ViewPager titled by a ViewPagerTitle2 indicator. Subclasses call addSection
 * before onActivityCreated. That method builds or refreshes the adapter, wires the pager and
 * indicator found in the activity's layout, and then calls initials to give every section one
 * shared main-looper Handler. Messages, starts and onResume reach only the section at mIndicator,
 * while onDestroy reaches every section.
 */
package com.briveno.mobile.appstore.fragment.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.custom.TitleProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

import java.util.ArrayList;
import java.util.List;

public abstract class HomePageFragment extends Fragment implements
		ViewPager.OnPageChangeListener {
	private BrivenoPagerAdapter mAdapter = null;
	private ViewPager mPager = null;
	protected List<ISection> mSections = null;
	/**
	 * Parallel to mSections: index i in both lists is the same page, so entries must only be added
	 * in pairs through addSection.
	 */
	protected List<PageView> mListViews = null;
	protected Handler mHandler;
	// 上下文
	private FragmentActivity mContext;
	/**
	 * Index of the section that gets messages, start and resume calls; nothing in this class
	 * changes it, so it stays 0 unless a subclass or caller sets it.
	 */
	public int mIndicator = 0;

	/**
	 * A page's view and its tab title; the adapter uses the view itself as the page's key object.
	 */
	public class PageView {
		public String vTitle;
		public View vEmpt;

		public PageView(View pView, String pTitle) {
			vEmpt = pView;
			vTitle = pTitle;
		}
	}

	class BrivenoPagerAdapter extends PagerAdapter implements TitleProvider {

		@Override
		public String getTitle(int position) {
			return mListViews.get(position).vTitle;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public void startUpdate(View arg0) {
		}

		/**
		 * Adds the stored view to the pager and returns that same view as the key, which is why
		 * isViewFromObject can compare by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position).vEmpt);
			return mListViews.get(position).vEmpt;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position).vEmpt);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * Nothing is saved, because the pages always come from mListViews.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	public HomePageFragment() {
		mSections = new ArrayList<ISection>();
		mListViews = new ArrayList<PageView>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.briveno_home_page_view, container,
				false);
	}

	public void addSection(PageView pView, ISection pSection) {
		mListViews.add(pView);
		mSections.add(pSection);
	}

	public void initials() {
		// 内存泄露风险
		mHandler = new Handler(mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				doMessage(msg);
			}

		};

		for (ISection vS : mSections) {
			vS.initial(mHandler);
		}
	}

	public ViewPagerTitle2 indicator;

	public ViewPager getViewPager() {
		return mPager;
	}

	public void starts() {
		mSections.get(mIndicator).start();
	}

	public void doMessage(Message pMsg) {
		mSections.get(mIndicator).doMessage(pMsg);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is a field and outlives view recreation; on a later pass it is only notified
		// before being set on the newly found pager.
		if (mAdapter == null) {
			mAdapter = new BrivenoPagerAdapter();
		} else {
			mAdapter.notifyDataSetChanged();
		}

		// The pager and indicator are found through the activity rather than this fragment's view,
		// so the inflated layout must already be attached to the activity.
		mPager = (ViewPager) mContext.findViewById(R.id.pager);
		// Keeps up to four pages alive on each side of the current one, so with five pages or
		// fewer no page view is removed while swiping.
		mPager.setOffscreenPageLimit(4);
		mPager.setAdapter(mAdapter);

		indicator = (ViewPagerTitle2) mContext.findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setContext(mContext);
		indicator.setFooterIndicatorStyle(ViewPagerTitle2.IndicatorStyle.Underline);
		indicator.setRedirectPageChangeListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Runs last, after pager and indicator are wired; any section added after this point never
		// receives the Handler.
		initials();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the current section is resumed; the other sections get no onResume here.
		mSections.get(mIndicator).onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The same View objects in mListViews are added again when the view is recreated, and
		// Android refuses to add a view that still has a parent, so they are detached here.
		if (mPager != null)
			mPager.removeAllViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		for (ISection vS : mSections) {
			vS.onDestroy();
		}
	}
}
