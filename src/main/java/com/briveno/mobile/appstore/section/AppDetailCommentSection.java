/*
 * Runs the comment tab of an app detail screen. It fetches pages of comments for the app id given
 * through setArguments and feeds them to a paging list adapter, and it lets a logged-in user who
 * has installed the app post a new comment. Network calls run on plain background threads, which
 * send message codes to the handler passed to initial; doMessage handles those codes by updating
 * the views. Fetch results travel through the shared fields mResult, mData, mCount and mTotalPage
 * rather than through message payloads, so setArguments and initial must run before start.
 */
package com.briveno.mobile.appstore.section;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.LoginActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter.IIFLYAPageAdapter;
import com.briveno.mobile.appstore.entity.Comment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.NetWorkRetry;
import com.briveno.mobile.appstore.single.NetWorkRetry.INetWorkRetry;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AppDetailCommentSection implements IIFLYAPageAdapter<Comment>,
		ISection, OnScrollListener, INetWorkRetry {

	/**
	 * Message codes sent to mHandler and handled in doMessage: page-ready, no comments, post
	 * succeeded, post rejected and post error; REFRESH_RECOMMEND_LIST_DATA is never sent here.
	 */
	public static final int APP_COMMENT_INFO = 16;
	public static final int App_COMMENT_NO = 17;
	public static final int REFRESH_RECOMMEND_LIST_DATA = 18;
	public static final int SHOW_DOWNLOAD_PANLE = 19;
	public static final int SHOW_COMMIT_FAIL = 20;
	public static final int SHOW_COMMIT_ERROR = 21;

	private ListView mListView;
	private BrivenoAppDetailActivity mContext;
	private Handler mHandler;
	private IFLYAPageAdapter<Comment> mAdapter;
	public final static String PID = "app_pid";
	private String mPid;
	private TextView mLoading;
	private Button mSubComm;
	private ProgressBar mBar;
	private LinearLayout mDefView;
	private EditText mEditText;
	private TextView mSendComment;
	private TextView mCountTv;
	private LinearLayout mSubmitCom;
	public final static String PACKAGE_NAME = "app_packagename";
	private String mPkgName;
	private View mCommentView;

	/**
	 * Sent as the per-page count in every request and given to the adapter as its page size.
	 */
	public final int PAGE_SIZE = 5;
	/**
	 * One-based page index; page 1 replaces the displayed list, while later pages go through the
	 * adapter's addData.
	 */
	private int CurrentPage = 1;
	private List<Comment> mResult = null;
	/**
	 * Holds the first page that the APP_COMMENT_INFO handler passes to setInitData.
	 */
	private List<Comment> mData = null;
	private boolean isShow = true;

	/**
	 * Total comment count from the last successful response, formatted into the count label.
	 */
	private int mCount = 0;
	private boolean mIsRun = false;
	/**
	 * Set by onNetWorkRetry when the adapter already has rows, so that start fetches again instead
	 * of just re-showing cached data.
	 */
	private boolean mIsNext = false;
	private InputMethodManager imm;
	/**
	 * Stays -1 until a successful response, so nextPage makes no request before the first page has
	 * loaded.
	 */
	private int mTotalPage = -1;
	private int mNetWorkRetryId;

	public AppDetailCommentSection(BrivenoAppDetailActivity context) {
		mContext = context;
		// Registration happens here, so onDestroy has to run to remove this section from the retry
		// registry.
		mNetWorkRetryId = NetWorkRetry.getInstance().register(this);

		// 键盘实例
		imm = (InputMethodManager) mContext.getBaseContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The adapter calls back into this class for row views (getView) and further pages
		// (nextPage).
		mAdapter = new IFLYAPageAdapter<Comment>(mContext, this, PAGE_SIZE,
				R.layout.app_comment_list_item,
				R.layout.briveno_loading);

	}

	/**
	 * The views are looked up by id in the activity, so its content must already be set.
	 */
	public void initial(Handler pHandler) {
		mHandler = pHandler;
		initialComponentUI();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * pCate1 is the store id sent in requests; pCate2 is the package name that checkCurrentApp
	 * looks for among installed packages.
	 */
	public void setArguments(String pCate1, String pCate2) {
		mPid = pCate1;
		mPkgName = pCate2;
	}

	private void initialComponentUI() {
		mListView = (ListView) mContext
				.findViewById(R.id.id_detail_comment_list);
		mListView.setOnScrollListener(this);

		mDefView = (LinearLayout) mContext.findViewById(R.id.id_def_view);
		mBar = (ProgressBar) mContext.findViewById(R.id.id_bar);
		mLoading = (TextView) mContext.findViewById(R.id.id_com_loading);

		// 提交评论按钮
		mSubComm = (Button) mContext.findViewById(R.id.id_sub_comm);
		mSubComm.setOnClickListener(mSubComListener);

		// 提交评论布局
		mSubmitCom = (LinearLayout) mContext.findViewById(R.id.id_sub_view);
		mEditText = (EditText) mContext.findViewById(R.id.id_com_edit);
		mEditText.setOnClickListener(mEditTextListener);
		mSendComment = (TextView) mContext.findViewById(R.id.id_submit_comment);
		mSendComment.setOnClickListener(mSendCommentListener);
		mSendComment.setEnabled(true);
		mCommentView = mContext.findViewById(R.id.id_detail_bottom);
		mCountTv = (TextView) mContext.findViewById(R.id.id_comment_count);
	}

	@Override
	public void start() {
		if (!mIsRun) {
			mIsRun = true;
			if (mAdapter != null) {
				// Cached rows with no pending retry are simply shown again; otherwise a background
				// fetch of CurrentPage runs.
				if (mAdapter.getCount() > 0 && mIsNext == false) {
					mHandler.sendEmptyMessage(APP_COMMENT_INFO);
				} else {
					new Thread() {
						@Override
						public void run() {
							mResult = getRequestData(mPid, "date", CurrentPage);
							mData = new ArrayList<Comment>();
							if (mResult != null) {
								// On page 1 the result becomes mData and is shown through the
								// handler; on a later page, which arises after a retry, the rows
								// go straight to mAdapter.addData and mIsNext is cleared.
								if (1 == CurrentPage) {
									mData.addAll(mResult);
									mHandler.sendEmptyMessage(APP_COMMENT_INFO);
								} else {
									mAdapter.addData(mResult);
									mIsNext = false;
								}
							} else {
								// A null result covers every failure in getRequestData and
								// switches the screen to the no-comment state.
								mHandler.sendEmptyMessage(App_COMMENT_NO);
							}
						}
					}.start();
				}
				mIsRun = false;
			}
		}
	}

	/**
	 * 获取评论数据
	 * 
	 * @param pid
	 *            应用的应用商店ID
	 * @param sortType
	 *            排序类型
	 * @return 应用评论列表数据
	 */
	public List<Comment> getRequestData(String pid, String sortType,
			int pCurPage) {
		// Requests one page sorted by sortType and reads the map: "reqsuccess" true means success,
		// and then "comment_list", "total" and "total_page" are taken.
		List<Comment> vResult = null;
		Map<String, Object> vMap = null;
		try {
			vMap = NetworkManager.getAppCommentList(mContext, pid,
					String.valueOf(PAGE_SIZE), "yes", "" + pCurPage, sortType);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			vResult = null;
			// With the CMWAP flag set, an IOException clears the flag and retries once; because
			// the flag is now null, a second IOException falls through, so the recursion is at
			// most one level deep.
			if (NetworkManager.getCMWAP() != null) {
				// 如果是CMWAP 此处走非CMWAP模式 把flag置空
				NetworkManager.setCMWAP(null);

				return getRequestData(pid, sortType, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}
		// An exception, a null map or a false or missing "reqsuccess" all lead to a retry notice
		// on the activity's base handler and a null return.
		if (vMap != null && vMap.get("reqsuccess") != null
				&& (Boolean) vMap.get("reqsuccess")) {
			vResult = (List<Comment>) vMap.get("comment_list");
			// Unboxing requires both keys to be present as Integer values whenever "reqsuccess" is
			// true.
			mCount = (Integer) vMap.get("total");
			mTotalPage = (Integer) vMap.get("total_page");
		} else {
			if (NetWorkRetry.getInstance() != null) {
				NetWorkRetry.getInstance().notificationRetry(mNetWorkRetryId,
						mContext.mBaseHandler);
			}

		}
		return vResult;
	}

	public EditText getEditText() {
		return mEditText;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
		// Stops the registry from calling back into this section after it is destroyed.
		if (NetWorkRetry.getInstance() != null) {
			NetWorkRetry.getInstance().unRegister(mNetWorkRetryId);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public List<Comment> nextPage(int start, int size) {
		// The adapter's start index is used directly as the page number; for example, with
		// mTotalPage 3, nextPage(4, 5) returns null without making a request.
		CurrentPage = start;
		List<Comment> vTmp = null;
		if (CurrentPage <= mTotalPage) {
			vTmp = getRequestData(mPid, "date", CurrentPage);
		}
		return vTmp;
	}

	class AppCommentItem {
		public TextView mComName;
		public TextView mComTime;
		public TextView mComContent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			Comment value) {
		AppCommentItem vItem;
		// The holder cached in the row's tag means findViewById runs only once per recycled row
		// view.
		vItem = (AppCommentItem) convertView.getTag();
		if (vItem == null) {
			vItem = new AppCommentItem();
			vItem.mComName = ((TextView) convertView
					.findViewById(R.id.com_name));
			vItem.mComTime = ((TextView) convertView
					.findViewById(R.id.com_time));
			vItem.mComContent = ((TextView) convertView
					.findViewById(R.id.com_content));

			convertView.setTag(vItem);
		}
		String mName = value.getName();
		String mQuery = mContext.getString(R.string.comment_author);
		// A null, empty or literal "null" name is replaced by the comment_author label, so "null"
		// is shown as that label followed by ":".
		if (mName != null && !mName.equals("") && !mName.equals("null")) {
			mName = mName + ":";
		} else {
			mName = mQuery + ":";
		}
		vItem.mComName.setText(mName);
		vItem.mComTime.setText(value.getTime());
		String Context = mContext.getString(R.string.blank_space)
				+ value.getContent();
		vItem.mComContent.setText(Context);
		return convertView;
	}

	@Override
	public boolean doMessage(Message pMsg) {
		// 处理消息
		switch (pMsg.what) {
		case APP_COMMENT_INFO:
			try {
				// Exceptions here are swallowed so the count label and visibility still update.
				mAdapter.setInitData(mData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String vCommentCount = mContext
					.getString(R.string.str_comment_count);
			// The resource acts as a format pattern filled with mCount.
			vCommentCount = String.format(vCommentCount, mCount);
			mCountTv.setText(vCommentCount);
			mDefView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			break;

		case App_COMMENT_NO:
			mDefView.setVisibility(View.VISIBLE);
			mBar.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
			mLoading.setText(mContext.getString(R.string.str_com_value));
			break;

		// Re-enables the send button, which was disabled when the post began.
		case SHOW_COMMIT_ERROR:

			mSendComment.setEnabled(true);
			Toast.makeText(mContext,
					mContext.getString(R.string.attention_geterror),
					Toast.LENGTH_SHORT).show();

			break;
		case SHOW_COMMIT_FAIL:

			// 评论失败
			Toast.makeText(mContext, mContext.getString(R.string.str_com_failure),
					Toast.LENGTH_SHORT).show();
			mSendComment.setEnabled(true);
			break;

		// After a successful post, page 1 is reloaded so the new comment appears, the input is
		// cleared, the keyboard is hidden and the bottom bar replaces the submit panel.
		case SHOW_DOWNLOAD_PANLE:

			RefreshData();
			Toast.makeText(mContext, mContext.getString(R.string.str_com_success),
					Toast.LENGTH_SHORT).show();
			mEditText.setText("");
			// This hides the keyboard after a successful post.
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

			mCommentView.setVisibility(View.VISIBLE);
			mSubmitCom.setVisibility(View.GONE);
			mSendComment.setEnabled(true);
			break;
		}

		// Returns false for every message code.
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	private OnClickListener mSubComListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Commenting requires the app to be installed and GeneralUtil.userYun to be set; when
			// userYun is null, the login screen opens instead.
			if (checkCurrentApp()) {
				if (GeneralUtil.userYun == null) {
					// 未登录
					Toast.makeText(
							mContext,
							mContext.getString(R.string.isnotlogin),
							Toast.LENGTH_SHORT).show();
					Intent vIntent = new Intent(mContext, LoginActivity.class);
					vIntent.putExtra("enter_mode", "other_enter");
					// 启动用户登录界面
					mContext.startActivity(vIntent);

				} else {
					// 已登录
					mCommentView.setVisibility(View.GONE);
					mSubmitCom.setVisibility(View.VISIBLE);
					// Focus is requested one second later, after the submit panel has been made
					// visible.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mEditText.requestFocus();
							mEditText.requestFocusFromTouch();
						}
					}, 1000);
				}
			} else {
				Toast.makeText(mContext,
						mContext.getString(R.string.str_check),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	// 提交评论
	private OnClickListener mSendCommentListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The text is trimmed, so whitespace-only input counts as empty and only shows the
			// str_com_not toast.
			final String myComment = mEditText.getText().toString().trim();
			if (!"".equals(myComment)) {
				mSendComment.setEnabled(false);
				new Thread(new Runnable() {

					@SuppressWarnings("unchecked")
					@Override
					public void run() {

						try {
							HashMap<String, Object> submitComment = NetworkManager
									.postComment(mContext, mPid, myComment);
							if (submitComment != null) {
								// A missing or non-Boolean "reqsuccess" counts as failure; when it
								// is true, "status" must be present as a Boolean or the unboxing
								// throws.
								boolean commentSucc = Boolean.TRUE.equals(submitComment
										.get("reqsuccess"));
								if (commentSucc) {
									boolean commentStatus = (Boolean) submitComment
											.get("status");
									if (commentStatus) {
										mHandler.sendEmptyMessage(SHOW_DOWNLOAD_PANLE);
									} else {
										mHandler.sendEmptyMessage(SHOW_COMMIT_FAIL);
									}
								} else {
									mHandler.sendEmptyMessage(SHOW_COMMIT_FAIL);
								}
							}

						} catch (ClientProtocolException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(SHOW_COMMIT_ERROR);
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(SHOW_COMMIT_ERROR);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(SHOW_COMMIT_ERROR);
						}
					}
				}).start();
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.str_com_not),
						Toast.LENGTH_SHORT).show();
				mSendComment.setEnabled(true);
			}

		}
	};

	// 显示软键盘
	private OnClickListener mEditTextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mEditText.requestFocus();
					mEditText.requestFocusFromTouch();
				}
			}, 1000);
		}
	};

	/**
	 * 验证当前应用是否已安装
	 * 
	 * @return 应用是否安装
	 */
	private boolean checkCurrentApp() {
		// Checks every installed package, skipping those with FLAG_SYSTEM set, and returns true on
		// the first whose name equals mPkgName; a system package with that name therefore counts
		// as not installed.
		boolean flag = false;
		// 得到包管理器
		PackageManager pkManager = mContext.getPackageManager();
		// 得到系统中全部已安装应用
		List<PackageInfo> packList = pkManager.getInstalledPackages(0);
		for (int i = 0; i < packList.size(); i++) {
			PackageInfo p = packList.get(i);
			ApplicationInfo appInfo = p.applicationInfo;
			// 去除系统自带的应用，提取第三方应用
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				if (appInfo.packageName.equals(mPkgName)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	private void RefreshData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on a background thread: resets to page 1, replaces mData with the fresh
				// page, resets the adapter's start position to 1 and posts APP_COMMENT_INFO.
				CurrentPage = 1;
				mResult = getRequestData(mPid, "date", CurrentPage);
				if (mResult != null) {
					mData.clear();
					mData = new ArrayList<Comment>();
					mData.addAll(mResult);
					mAdapter.setStartPosition(1);
					try {
						mHandler.sendEmptyMessage(APP_COMMENT_INFO);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// If the reload fails, the no-comment state is shown.
					mHandler.sendEmptyMessage(App_COMMENT_NO);
				}

			}
		}).start();

	}

	@Override
	public void onNetWorkRetry() {
		// Called by the retry registry; clearing mIsRun lets start run again, and mIsNext forces a
		// fresh fetch of CurrentPage when rows are already shown.
		if (mAdapter != null) {
			if (mAdapter.getCount() > 0) {
				mIsNext = true;

			}
			mIsRun = false;
			start();
		}
	}

	/**
	 * Answers the registry's retry-mode query with false; getErrorMsg below supplies no message.
	 */
	@Override
	public boolean getAutoOrManualRetry() {
		return false;
	}

	@Override
	public String getErrorMsg() {
		return null;
	}
}
