/*
 * Shows a two-group expandable list (tool and game titles), where each expanded group holds one
 * two-column grid of subcategory cells, and tapping a cell opens a software list fragment.
 * initial() must run before start(): it stores the handler, builds one header view per title and
 * wires the click and scroll listeners. start() fetches any missing list on a worker thread
 * through getRequestData, which turns each result into a TreeNode via setRquestDate and posts it
 * into mResults on the handler's thread. The message codes sent to that handler are handled in
 * doMessage, which refreshes and expands the list or shows or hides the network error page.
 * reqTool and reqGame record which lists have arrived, and PhotoLoader icon loading is paused
 * while the list flings.
 */
package com.briveno.mobile.appstore.section;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.custom.view.CategoryItemInfoViewII;
import com.briveno.mobile.appstore.entity.SubCate;
import com.briveno.mobile.appstore.fragment.SoftListFragment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HomeCategorySection implements ISection,
		PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener, View.OnClickListener {
	public static final String TAG = HomeCategorySection.class.getSimpleName();
	public final int PAGE_SIZE = 20;
	public final int NUM_COLUMNS = 2;
	/**
	 * Message codes sent to mHandler and switched on in doMessage; the three values must stay
	 * distinct.
	 */
	public static final int REFRESH_CATEGORY_LIST_VIEW = 1;
	private static final int NET_ERROR_PAGE_VISIBLE = 7;
	private static final int NET_ERROR_PAGE_GONE = 8;
	private BrivenoMainActivity mContext;
	private String mTitle;
	private List<String> mLoadValue;
	private String mFrom;
	private ExpandableListView mCategoryElv;
	private PhotoLoader mPhotoLoader;
	private Handler mHandler;
	private LayoutInflater mInflater;
	private String[] mTitles;
	private MyExpandableListAdapter mExpandableAdapter;
	/**
	 * Indexed by group position and null until the first result is posted; slot 0 may hold null
	 * while only the game list has arrived.
	 */
	private LinkedList<MyExpandableListAdapter.TreeNode> mResults;
	private MyGridViewAdapter gridAdapter;
	private Animation mAnimation;
	private View mLoading;
	/**
	 * One prebuilt header per title, returned as the group view, so the arrow icon can be changed
	 * by group index from the click listener and doMessage.
	 */
	private List<View> mGroupViews;
	/**
	 * Nothing in this class changes it from 0, so the first cell of every grid gets its name
	 * marked selected.
	 */
	private int index = 0;
	private boolean pIsRetry = false;
	private View mNetErrorView, mContentView;
	private Button mRefresh;
	private View mBack;

	/**
	 * Set by getRequestData when the matching list arrives; start() skips a list already received
	 * and only refreshes once both are true.
	 */
	private boolean reqTool = false;
	private boolean reqGame = false;

	public HomeCategorySection(FragmentActivity pActivity, String title,
			List<String> loadvalue, String from) {
		// The activity must be a BrivenoMainActivity. A null source becomes "" so later requests
		// always get a non-null value.
		mContext = (BrivenoMainActivity) pActivity;
		mTitle = title;
		mLoadValue = loadvalue;
		mFrom = from;
		if (mFrom == null) {
			mFrom = "";
		}
		mInflater = LayoutInflater.from(mContext);
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
		mExpandableAdapter = new MyExpandableListAdapter();
		mGroupViews = new ArrayList<View>();
		mTitles = new String[] { mContext.getString(R.string.tool),
				mContext.getString(R.string.game) };
	}

	@Override
	public void initial(Handler pHandler) {
		// Must be set before start(), since getRequestData and setRquestDate post to it.
		mHandler = pHandler;

		mLoading = mContext.findViewById(R.id.id_loading);

		TextView title = (TextView) mContext
				.findViewById(R.id.id_top_bar_title);
		title.setText(mTitle);

		// Headers are built before the adapter is attached because getGroupView hands them out by
		// index.
		this.getGropViews();
		mCategoryElv = (ExpandableListView) mContext
				.findViewById(R.id.id_home_category_elv);
		mCategoryElv.setAdapter(mExpandableAdapter);
		mCategoryElv.setOnScrollListener(this);

		mAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.category_group_rotate);
		mAnimation.setFillAfter(true);
		mAnimation.setFillBefore(true);

		mCategoryElv
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {

						// The listener runs before the list toggles the group, so a group that is
						// expanded now gets the up arrow as it collapses and a collapsed one gets
						// the down arrow as it opens.
						View vView = mGroupViews.get(groupPosition)
								.findViewById(R.id.id_category_title_iv);

						if (mCategoryElv.isGroupExpanded(groupPosition)) {
							vView.setBackgroundResource(R.drawable.category_up);
						} else {
							vView.setBackgroundResource(R.drawable.category_down);
						}

						// Returning false lets ExpandableListView do its own expand or collapse.
						return false;
					}
				});

		mNetErrorView = mContext.findViewById(R.id.net_error_part);
		mContentView = mContext.findViewById(R.id.content_part);
		mRefresh = (Button) mContext.findViewById(R.id.id_net_not_well_fresh);

		mRefresh.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retrying goes through start(), which requests only the lists not yet received.
				start();
			}
		});

		mBack = (View) mContext.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
	}

	@Override
	public void start() {
		Log.d("TalkingData", "list---" + "mLoadValue: " + mLoadValue);
		// Once both lists have come, refresh only. Otherwise fetch the missing lists in sequence on
		// a worker thread. mLoadValue must hold at least two entries.
		if (reqTool && reqGame) {

			mHandler.sendEmptyMessage(REFRESH_CATEGORY_LIST_VIEW);

		} else {

			new Thread() {

				@Override
				public void run() {

					pIsRetry = true;

					// Both requests run in turn on this one thread; the game request starts only
					// after the tool request has returned.
					if (!reqTool)
						getRequestData(mLoadValue.get(0));

					if (!reqGame)
						getRequestData(mLoadValue.get(1));

				}
			}.start();
		}
	}

	/**
	 * Turns each SubCate into a grid cell item tagged with gropId; pKey must equal one of mTitles
	 * for the node to be stored. A null list posts nothing and sends no refresh.
	 */
	public void setRquestDate(List<SubCate> vTmp, String pKey, int gropId) {
		if (vTmp != null) {
			List<CategoryItemInfoViewII.CategoryItemInfoViewIIData> vResult = new ArrayList<CategoryItemInfoViewII.CategoryItemInfoViewIIData>();
			for (int i = 0; i < vTmp.size(); i++) {
				SubCate vCate = vTmp.get(i);
				CategoryItemInfoViewII.CategoryItemInfoViewIIData vD = new CategoryItemInfoViewII.CategoryItemInfoViewIIData();
				vD.total = vCate.getCateTotal();
				vD.name = vCate.getCateName();
				vD.imgUrl = vCate.getCateIconUrl();
				vD.updateTotal = vCate.getCateUpdateTotal();
				vD.internal = vCate.getCateInternal();
				vD.groupId = gropId;
				vResult.add(vD);
			}

			// TreeNode is an inner class of the adapter, so it is created through the adapter
			// instance.
			final MyExpandableListAdapter.TreeNode vNode = mExpandableAdapter.new TreeNode();
			vNode.mParent = pKey;
			vNode.mChilds = vResult;

			// The slots are filled on the handler's thread, where the list reads them.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mResults == null) {
						mResults = new LinkedList<MyExpandableListAdapter.TreeNode>();
					}

					// Slot 0 always holds the tool list and slot 1 the game list, matching mTitles
					// and the group order. A repeated result replaces its slot.
					if (vNode.mParent.equals(mTitles[0])) {

						if (mResults.size() > 0)
							mResults.set(0, vNode);
						else
							mResults.add(0, vNode);

					} else if (vNode.mParent.equals(mTitles[1])) {

						// If the game list arrives first, a null placeholder keeps it at index 1;
						// getChildrenCount reports 0 children for that null slot until the tool
						// list fills it.
						if (mResults.size() == 0) {
							mResults.add(0, null);
						}

						if (mResults.size() > 1)
							mResults.set(1, vNode);
						else
							mResults.add(1, vNode);

					}
				}
			});

			// Sent after the post on the same handler, so the queue runs the slot update before
			// doMessage refreshes the list.
			mHandler.sendEmptyMessage(REFRESH_CATEGORY_LIST_VIEW);
		}
	}

	/**
	 * Blocking network call, run on the worker thread from start(). Returns the received list, or
	 * null on failure or when the response holds neither list key.
	 */
	public List<SubCate> getRequestData(String pCate) {
		List<SubCate> vResult = null;

		Map<String, Object> vMap = null;
		try {
			vMap = NetworkManager.getSubCategory(mContext, pCate, mFrom);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// When getCMWAP returns non-null, it is cleared and the request is repeated by
			// recursion, whose result is returned directly.
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(pCate);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Success needs "reqsuccess" to be Boolean true; a caught exception leaves vMap null,
		// which falls to the error branch like a false flag.
		if (vMap != null && vMap.get("reqsuccess") != null
				&& (Boolean) vMap.get("reqsuccess")) {

			// The list type is taken from the key present in the response, not from pCate; if both
			// keys were present only the tool list would be used.
			if (vMap.get("tool_list") != null) {
				reqTool = true;
				vResult = (List<SubCate>) vMap.get("tool_list");
				setRquestDate(vResult, mTitles[0], 0);

			} else if (vMap.get("game_list") != null) {
				reqGame = true;
				vResult = (List<SubCate>) vMap.get("game_list");
				setRquestDate(vResult, mTitles[1], 1);
			}

			// The error page is hidden only once both lists are in; after a tool-only success its
			// visibility is left unchanged.
			if (reqTool && reqGame) {
				mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE); // 请求结束并且成功，不显示网络错误页面
			}

		} else {

			// Either request failing shows the error page, even when the other list is already
			// loaded.
			mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE); // 请求失败，显示网络错误页面
		}

		return vResult;
	}

	@Override
	public boolean doMessage(Message pMsg) {
		// Returns true only for the refresh code; the two error-page codes and unknown codes
		// return false.
		switch (pMsg.what) {
		case REFRESH_CATEGORY_LIST_VIEW:
			mExpandableAdapter.notifyDataSetChanged();

			if (mResults != null && mResults.size() <= 2) {
				for (int i = 0; i < mResults.size(); i++) {
					// A null slot 0 is still expanded; it simply shows no children.
					mCategoryElv.expandGroup(i);
					mGroupViews.get(i)
							.findViewById(R.id.id_category_title_iv)
							.setBackgroundResource(R.drawable.category_down);
				}
			}

			mLoading.setVisibility(View.GONE);
			mCategoryElv.setVisibility(View.VISIBLE);

			return true;
		case NET_ERROR_PAGE_VISIBLE:
			mNetErrorView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);

			break;

		case NET_ERROR_PAGE_GONE:
			mNetErrorView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);

			break;
		}
		return false;
	}

	@Override
	public void onResume() {
		mPhotoLoader.resume();
		mExpandableAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		mPhotoLoader.stop();
	}

	/**
	 * Each group has at most one child row, which is a grid holding all of that group's cells.
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter {

		class TreeNode {
			String mParent;
			List<CategoryItemInfoViewII.CategoryItemInfoViewIIData> mChilds = new ArrayList<CategoryItemInfoViewII.CategoryItemInfoViewIIData>();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Assumes the slot exists and is non-null; getChildrenCount returns 0 otherwise, so
			// the list does not ask for it.
			return mResults.get(groupPosition).mChilds.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/*
		 * GridView
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.category_child, null);

				mViewHolder = new ViewHolder();

				mViewHolder.gridView = (GridView) convertView
						.findViewById(R.id.id_category_child_gv);

				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			// A fresh grid adapter is built on every bind, and gridAdapter only keeps the latest
			// one.
			gridAdapter = new MyGridViewAdapter(
					mResults.get(groupPosition).mChilds);
			mViewHolder.gridView.setAdapter(gridAdapter);
			mViewHolder.gridView.setOnItemClickListener(mItemClick); // 增加点击事件
			// Same value as NUM_COLUMNS.
			mViewHolder.gridView.setNumColumns(2); // 设置列数

			return convertView;
		}

		class ViewHolder {
			GridView gridView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// Example: with only the tool list loaded, mResults has size 1, so group 0 gets 1
			// child and group 1 gets 0 because 1 < 2.
			if (mResults != null && mResults.size() >= groupPosition + 1
					&& mResults.get(groupPosition) != null) {
				return 1;
			} else {
				return 0;
			}

		}

		@Override
		public Object getGroup(int groupPosition) {
			return mTitles[groupPosition];
		}

		@Override
		public int getGroupCount() {
			// Always two groups, one per title, whether or not data has arrived.
			return mTitles.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// convertView is ignored; the prebuilt header for the position is reused every time.
			return mGroupViews.get(groupPosition);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

	}

	private void getGropViews() {
		for (int i = 0; i < mTitles.length; i++) {
			View vView = mInflater.inflate(R.layout.category_title, null);
			TextView vTv = (TextView) vView
					.findViewById(R.id.id_category_title_tv);
			vTv.setText(mTitles[i]);

			mGroupViews.add(vView);
		}
	}

	/**
	 * Cell view holder stored as the cell's tag; it also carries internal and groupId so the item
	 * click listener can read them back from the tapped view.
	 */
	class GameCategoryItem {
		ImageView mIcon;
		TextView mName;
		TextView mTotal;
		// 二级分类父类cateGoryId
		String mInternal;
		// groupId（玩家选择哪个tab类别进去）
		int mGroupId;
	}

	class MyGridViewAdapter extends BaseAdapter {

		private List<CategoryItemInfoViewII.CategoryItemInfoViewIIData> mChilds;

		public MyGridViewAdapter(List<CategoryItemInfoViewII.CategoryItemInfoViewIIData> pChilds) {
			mChilds = pChilds;
		}

		@Override
		public int getCount() {

			return mChilds == null ? 0 : mChilds.size();
		}

		@Override
		public Object getItem(int position) {
			return mChilds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GameCategoryItem vInfoView = null;
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.briveno_category_item,
						null);
				vInfoView = new GameCategoryItem();
				vInfoView.mIcon = (ImageView) convertView
						.findViewById(R.id.id_grid_item_icon);
				vInfoView.mName = (TextView) convertView
						.findViewById(R.id.id_grid_item_name);
				vInfoView.mTotal = (TextView) convertView
						.findViewById(R.id.id_grid_item_id);
				convertView.setTag(vInfoView);
			}

			// Only recycled views reach this branch, since a newly inflated view already has its
			// holder.
			if (vInfoView == null) {
				vInfoView = (GameCategoryItem) convertView.getTag();
			}

			if (index == position) {
				vInfoView.mName.setSelected(true);

			} else
				vInfoView.mName.setSelected(false);

			CategoryItemInfoViewII.CategoryItemInfoViewIIData vD = mChilds.get(position);
			vInfoView.mInternal = vD.internal;

			// 父类即玩家选择的header
			vInfoView.mGroupId = vD.groupId;

			String uTotal = mContext.getString(R.string.cate_total_item3);

			uTotal = String.format(uTotal, vD.updateTotal);

			SpannableString style = new SpannableString(uTotal);

			// 更新数量颜色
			int num = uTotal.indexOf(vD.updateTotal);
			style.setSpan(new ForegroundColorSpan(mContext.getResources()
					.getColor(R.color.color_blue)), num,
					num + vD.updateTotal.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			vInfoView.mName.setText(vD.name);
			vInfoView.mTotal.setText(style);

			// The icon URL is the fixed prefix plus imgUrl from the SubCate icon URL.
			mPhotoLoader.loadPhoto(vInfoView.mIcon, "http://images.example//"
					+ vD.imgUrl);

			return convertView;
		}

	}

	// 根据用户点击的分类打开对应的软件列表
	AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The clicked view is the grid cell, whose tag was set in getView.
			GameCategoryItem categoryItem = (GameCategoryItem) view.getTag();

			Bundle vBundle = new Bundle();
			// A cell with no internal value opens the list with "default" as its loadvalue.
			if (categoryItem.mInternal == null) {
				vBundle.putString("loadvalue", "default");
			} else {
				vBundle.putString("loadvalue",
						categoryItem.mInternal);
			}

			GameCategoryItem tag = (GameCategoryItem) view.getTag();
			vBundle.putString("title", "" + tag.mName.getText());

			int groupid = tag.mGroupId;
			Log.d(TAG, "groupid------>" + groupid);
			// groupId picks the matching request value: a tool cell (0) passes mLoadValue.get(0)
			// and a game cell (1) passes mLoadValue.get(1).
			vBundle.putString("from", mLoadValue.get(groupid));

			// The fragment opens only when a TabChildManager instance exists; otherwise the tap
			// does nothing.
			if (BrivenoMainActivity.TabChildManager.getInstance() != null) {

                BrivenoMainActivity.TabChildManager.getInstance().startFragment(
                		SoftListFragment.class, vBundle);
            }
		}

	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Icon loading pauses during a fling and resumes when the list is idle or being dragged.
		if (scrollState == SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}
	}

	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		// An IOException yields null, while OutOfMemoryError is passed on to the caller.
		try {
			return NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void onClick(View v) {
		// Only the back view is handled; other clicks are ignored.
		if (v == mBack) {
			BrivenoMainActivity.TabChildManager.getInstance().backFragment();
		}

	}

}
