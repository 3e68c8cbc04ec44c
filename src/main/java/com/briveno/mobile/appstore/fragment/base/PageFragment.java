/*
 * Abstract pager fragment whose pages each pair a view, a title and a width fraction with an
 * ISection at the same index, shown in a ViewPager under a TitlePageIndicator. onCreate creates
 * the shared tab manager if needed. Subclasses add pages before onActivityCreated, which builds or
 * refreshes the adapter, wires pager and indicator from the activity's layout, sizes the indicator
 * to the screen height and calls initials to give all sections one main-looper Handler. Messages,
 * starts and onResume go only to the section at mIndicator; onDestroy goes to all.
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
import android.widget.LinearLayout;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.custom.TitleProvider;
import com.briveno.mobile.appstore.custom.control.TitlePageIndicator;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

import java.util.ArrayList;
import java.util.List;

public abstract class PageFragment extends Fragment implements
		ViewPager.OnPageChangeListener {
	private BrivenoPagerAdapter mAdapter = null;
	private ViewPager pager = null;
	protected List<ISection> mSections = null;
	protected List<PageView> mListViews = null;
	protected Handler mHandler;
	private FragmentActivity mContext;

	public class PageView {
		public String vTitle;
		public View vEmpt;
		public float mPageWidth = 1f;// 控制ViewPager的每页布局显示的宽度（默认1全屏）

		public PageView(View pView, String pTitle) {
			vEmpt = pView;
			vTitle = pTitle;
		}

		/**
		 * With pageWidth 0.5f, getPageWidth makes this page half the pager's width, so two pages
		 * show side by side.
		 */
		public PageView(View pView, String pTitle, float pageWidth) {
			vEmpt = pView;
			vTitle = pTitle;
			mPageWidth = pageWidth;
		}
	}

	/**
	 * Pages come from mListViews by position, so the pager's page count and order follow the order
	 * of addSection calls.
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
		 * The page's stored view serves as its own key, which the identity test in
		 * isViewFromObject relies on.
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

		// 控制ViewPager的每页布局
		@Override
		public float getPageWidth(int position) {
			return mListViews.get(position).mPageWidth;
		};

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
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	public PageFragment() {
		mSections = new ArrayList<ISection>();
		mListViews = new ArrayList<PageView>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();

		// The shared tab manager is created only once, by whichever fragment first finds it
		// missing.
		if (BrivenoMainActivity.TabChildManager.getInstance() == null) {
			BrivenoMainActivity.TabChildManager.initial(mContext, android.R.id.tabcontent,
					R.id.id_top_bar_title);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.briveno_base, container, false);
	}

	public void addSection(PageView pView, ISection pSection) {
		mListViews.add(pView);
		// Both lists must stay the same length, since the pager indexes mListViews and messages
		// index mSections.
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

	public int mIndicator = 0;

	public TitlePageIndicator indicator;

	public void starts() {
		mSections.get(mIndicator).start();
	}

	public void doMessage(Message pMsg) {
		mSections.get(mIndicator).doMessage(pMsg);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter survives view recreation; later passes only notify it before attaching it to
		// the new pager.
		if (mAdapter == null) {
			mAdapter = new BrivenoPagerAdapter();
		} else {
			mAdapter.notifyDataSetChanged();
		}

		// Found through the activity, not this fragment's view, so the layout must already be
		// attached.
		pager = (ViewPager) mContext.findViewById(R.id.pager);
		pager.setAdapter(mAdapter);

		indicator = (TitlePageIndicator) mContext.findViewById(R.id.indicator);
		indicator.setContext(mContext);
		indicator.setViewPager(pager);
		indicator
				.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		// The indicator starts at mIndicator, matching the section that starts, doMessage and
		// onResume address.
		indicator.setCurrentItem(mIndicator);
		indicator.setOnPageChangeListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Full width, and the height is 5.2% of the screen height, truncated: a 1920 px screen
		// gives (int) 99.84 = 99 px.
		indicator.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int) (dm.heightPixels * 0.052)));

		// Called last, so any section added after this never gets the Handler.
		initials();
	}

	/**
	 * 获取viewpage
	 */
	public ViewPager getViewPager() {
		return pager;
	}

	/**
	 * indicator is assigned only in onActivityCreated, so this must not be called before then.
	 */
	public void setIndicatorShowable(boolean show) {
		if (show) {
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the current section is resumed.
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

		// Detaches page views so the same View objects can be re-added to a new pager; Android
		// rejects adding a view that still has a parent.
		if (pager != null)
			pager.removeAllViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		for (ISection vS : mSections) {
			vS.onDestroy();
		}
	}
}
