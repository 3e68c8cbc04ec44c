/*
 * Abstract pager fragment that pairs each page view with an ISection at the same index and shows
 * the pages in a ViewPager headed by a ViewPagerTitle tab strip. Subclasses register pages with
 * addSection before onActivityCreated. That method builds or refreshes the adapter, hooks up the
 * pager and strip from the activity's layout, then calls initials to hand every section one
 * main-looper Handler. Messages, starts and onResume go only to the section at mIndicator, and
 * onDestroy goes to all of them.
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

/**
 * 类描述：并不是HomePageFragment类的子类 只是方式与Pger类似 而已
 *
 */
public abstract class ManagerPageFragment extends Fragment implements
		ViewPager.OnPageChangeListener {
	private BrivenoPagerAdapter mAdapter = null;
	private ViewPager mPager = null;
	protected List<ISection> mSections = null;
	/**
	 * Kept parallel to mSections by addSection: position i in the pager belongs to the section at
	 * index i.
	 */
	protected List<PageView> mListViews = null;
	protected Handler mHandler;
	// 上下文
	private FragmentActivity mContext;
	/**
	 * Selects which section receives messages, start and resume; nothing in this class updates it.
	 */
	public int mIndicator = 0;

	/**
	 * ViewPagerTitle casts its pager's adapter to this exact class to read titles, so any pager
	 * shown with that strip must use this adapter.
	 */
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
		 * The stored view is both attached and returned as the key, matching the identity check in
		 * isViewFromObject.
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

	public class PageView {
		public String vTitle;
		public View vEmpt;

		public PageView(View pView, String pTitle) {
			vEmpt = pView;
			vTitle = pTitle;
		}
	}

	public ManagerPageFragment() {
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
		return inflater.inflate(R.layout.briveno_page_view, container, false);
	}

	public void addSection(PageView pView, ISection pSection) {
		mListViews.add(pView);
		mSections.add(pSection);
	}

	public void initials() {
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

	public ViewPagerTitle indicator;

	public void starts() {
		mSections.get(mIndicator).start();
	}

	/**
	 * Delivered only to the current section, whatever it returns; other sections never see the
	 * message.
	 */
	public void doMessage(Message pMsg) {
		mSections.get(mIndicator).doMessage(pMsg);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reuses the existing adapter when the view is recreated and only tells it the data
		// changed.
		if (mAdapter == null) {
			mAdapter = new BrivenoPagerAdapter();
		} else {
			mAdapter.notifyDataSetChanged();
		}

		mPager = (ViewPager) mContext.findViewById(R.id.pager);
		mPager.setOffscreenPageLimit(4);
		// The adapter is set before the strip is attached, because setViewPager builds one title
		// cell per page from the pager's adapter.
		mPager.setAdapter(mAdapter);

		indicator = (ViewPagerTitle) mContext.findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		// The strip takes the pager's listener slot and forwards each page event here.
		indicator.setRedirectPageChangeListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Sections get the Handler only after pager and strip exist, so every section must be
		// added before this point.
		initials();
	}

	@Override
	public void onResume() {
		super.onResume();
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

		// Page views in mListViews are reused on the next onActivityCreated, and a view that still
		// has a parent cannot be added again.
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
