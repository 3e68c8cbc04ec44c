/*
 * Shows the download-management screen as a list adapter over DownloadTask entries, each wrapping
 * an App record and listening to DownloadManager for that app's pid. start loads records from
 * AppContentProvider on a worker thread, keeps or deletes each one based on its status and local
 * file, and posts the kept list through mHandler as message 1. doMessage interprets the message
 * codes 1 to 4 that the loader, the download callbacks and ReqDownloadUrl send, updating mResult
 * and the rows. initial must run before start, since the loader and doMessage use mHandler and
 * mListView. Clicks pause, resume, install or delete a download, and a broadcast receiver drops
 * the entry named by a pid.
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.util.NotificationManagerUtil;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManagerDownloadListSection extends BaseAdapter implements ISection, PhotoLoader.IDownloadBitmap,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Delay in milliseconds before the coalesced redraw (message 2) that delayeRefresh schedules.
	 */
	private static final int DELAYE_TIME = 800;
	private static final String TAG = ManagerDownloadListSection.class.getSimpleName();
	private View mBack;
	private FragmentActivity mContext;
	/**
	 * Rows of the adapter; null until the first message 1 arrives, then refilled in place by later
	 * loads and shrunk by delete clicks.
	 */
	private List<DownloadTask> mResult;
	private ListView mListView;
	private PhotoLoader mPhotoLoader;
	private DownloadManager mDmger;
	private AppContentProvider mProvider;
	private LayoutInflater mInflater;
	private DownloadStatusReceiver mDownloadStatusReceiver;
	private IntentFilter mDownloadStatusFilter;
	/**
	 * Set while a loader thread from start is running, so repeated start calls do not launch a
	 * second one.
	 */
	private boolean mLock;
	private View mNotDownlad;
	// 表示是否显示通知状态栏
	private int mGlobalDownLoadState = 16;
	/**
	 * Supplied by initial; every message this class posts goes through it with a what code from 1
	 * to 4 that doMessage handles.
	 */
	private Handler mHandler;

	/**
	 * Row view holder, cached in the row's tag and also held by DownloadTask.mSBar; the progress
	 * bar's tag carries the pid currently bound, so updates for a recycled row can be discarded.
	 */
	class ItemView {
		public LinearLayout mAllPart;
		public ImageView mIcon;
		public LinearLayout mItemBarBg;
		public LinearLayout mItemDesc;
		public ProgressBar mProgressBar;
		public TextView mProText;
		public TextView mName;
		public TextView mSize;
		public Button mOperate;
		public LinearLayout mOpratePart;
		public Button mCancle;
		public Button mDelete;
		public Button mDetail;
	}

	/**
	 * Registers the status receiver at once; onDestroy unregisters it, so each instance has to
	 * reach onDestroy exactly once.
	 */
	public ManagerDownloadListSection(FragmentActivity pContext) {
		mContext = pContext;
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
		mDmger = DownloadManager.getIntance();
		mProvider = AppContentProvider.getInstance(mContext);
		mInflater = LayoutInflater.from(mContext);
		mDownloadStatusReceiver = new DownloadStatusReceiver();
		mDownloadStatusFilter = new IntentFilter();
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS");
		mContext.registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);
		mLock = false;

	}

	/**
	 * Binds this object as the list's adapter and as its scroll, click and long-click listener,
	 * and hooks the back view to onClick.
	 */
	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
		((TextView) mContext.findViewById(R.id.id_top_bar_title)).setText("下载管理");
		mListView = (ListView) mContext.findViewById(R.id.id_download_list);
		mNotDownlad = mContext.findViewById(R.id.id_not_downloading);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setAdapter(this);
		mBack = (View) mContext.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
	}

	/**
	 * Loads only when there is nothing to show and no load is running; once mResult holds entries,
	 * further calls do nothing.
	 */
	@Override
	public void start() {
		if ((mResult == null) || (mResult.size() <= 0)) {
			if (!mLock) {
				mLock = true;
				new Thread() {
					@Override
					public void run() {
						List<DownloadTask> vTmp = new ArrayList<DownloadTask>();
						List<App> vDownLoads = mProvider.getDownLoadingAppAll();
						if (vDownLoads != null) {
							for (App vApp : vDownLoads) {
								DownloadTask vTask = new DownloadTask(vApp);
								// Registered before the status check so the task receives
								// notifications; it is unregistered below if the entry is not
								// kept.
								mDmger.registerNotify(vApp.getPid(), vTask);
								File vFile = new File(vApp.getPath());
								// Statuses 2 and 3 keep the entry only if its partial file exists,
								// recomputing progress from the file length; a missing file
								// deletes the provider record.
								switch (vApp.getDownloadedStatus()) {
								case 2:
								case 3:
									if (vFile.exists()) {
										vApp.setProgress(getPercent(vFile.length(), vApp.getSize()));
										vTmp.add(vTask);
									} else {
										if (vDownLoads.indexOf(vApp) == 0) {
											if (vTmp.size() > 0) {
												vTmp.remove(0);
											}
										}
										mProvider.deleteApp(vApp.getPid());
									}

									break;
								// Status 4 entries for this application's own package are skipped
								// without being deleted; others show 100 percent if the file
								// exists, otherwise their record is deleted.
								case 4:
									String packagename = vApp.getPackgeName();
									Log.d(TAG, packagename);
									if (!packagename.equals(mContext.getPackageName())) {
										if (vFile.exists()) {
											vApp.setProgress(100);
											vTmp.add(vTask);
										} else {
											mProvider.deleteApp(vApp.getPid());
										}
									}
									break;
								// Any other status is kept without checking the file.
								default:
									vTmp.add(vTask);
									break;
								}
								// Dropped entries stop listening so the manager does not update
								// tasks that are not shown.
								if (!vTmp.contains(vTask)) {
									mDmger.unRegisterNotify(vApp.getPid(), vTask);
								}

							}
						}
						// Sent even when the list is empty, so refresh can switch to the empty
						// view.
						Message vMsg = new Message();
						vMsg.obj = vTmp;
						// 加载完成
						vMsg.what = 1;
						mHandler.sendMessage(vMsg);
						mLock = false;

					}
				}.start();
			}
		}
	}

	/**
	 * Longs are widened to double before dividing, then scaled and truncated: 3,000,000 of
	 * 12,000,000 bytes gives 0.25, then 25. With a total of 0, the cast gives Integer.MAX_VALUE
	 * for a positive current size and 0 for a current size of 0.
	 */
	private int getPercent(long pCurSize, long pTotalSize) {
		double vPercent = Math.floor(pCurSize) / Math.floor(pTotalSize);
		int vResult = (int) (100 * vPercent);
		return vResult;
	}

	/**
	 * Returns false for any unknown code so the caller can handle it elsewhere.
	 */
	@Override
	public boolean doMessage(Message pMsg) {
		boolean vRet = true;
		switch (pMsg.what) {
		// 加载完成
		case 1:
			// The first load adopts the loader's list, and later loads refill the existing one; a
			// null payload leaves mResult unchanged but still refreshes.
			mListView.setVisibility(View.VISIBLE);
			List<DownloadTask> vTmp = (List<DownloadTask>) pMsg.obj;
			if (vTmp != null) {
				if (mResult != null) {
					mResult.clear();
					mResult.addAll(vTmp);
				} else {
					mResult = vTmp;
				}
			}
			refresh();
			break;

		// 延迟刷新
		case 2:
			// Clearing the flag lets the next delayeRefresh schedule again; task callbacks also
			// send message 2 directly, which clears it too.
			notifyDataSetChanged();
			doDelayedMsg = false;
			break;

		// 获取下载地址的结果
		case 3:
			// Answer from ReqDownloadUrl. When arg1 is 3, the task is added, listened to and
			// played with status 2. When arg1 is 4, the status returns to 2 and the row redraws.
			// Other values leave the status at 1, as set by the click.
			DownloadTask vTask = (DownloadTask) pMsg.obj;
			if (vTask != null) {
				App vApp = vTask.mAppData;
				if (vApp != null) {
					if (3 == pMsg.arg1) {
						vApp.setDownloadedStatus(2);
						mDmger.addTask(vApp);
						mDmger.registerNotify(vApp.getPid(), vTask);
						mDmger.play(vApp.getPid());
					} else if (4 == pMsg.arg1) {
						vApp.setDownloadedStatus(2);
						notifyDataSetChanged();
					}
				}
			}
			break;

		// 更新进度
		case 4:
			// Applied only if the row's progress bar still carries the message's pid, because a
			// recycled row may now show another app.
			ItemView vSBar = (ItemView) pMsg.obj;
			if (vSBar != null) {
				String vKey = pMsg.getData().getString("ID");
				int vValue = pMsg.getData().getInt("VALUE");
				synchronized (vSBar) {
					if (vKey.equals(vSBar.mProgressBar.getTag().toString())) {
						setProgress(vSBar, vValue);
					}
				}
			}
			break;
		default:
			vRet = false;
			break;
		}
		return vRet;
	}

	/**
	 * 16 is what every task reports through getNotifyFlags while the screen is visible.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		mPhotoLoader.resume();
		// 当界面显示时，设置该值
		mGlobalDownLoadState = 16;

	}

	/**
	 * Stops the image loader, unregisters the receiver and every task listener, and sets the
	 * notify flags to 0 before the progress map is stored.
	 */
	@Override
	public void onDestroy() {
		mPhotoLoader.stop();
		mContext.unregisterReceiver(mDownloadStatusReceiver);
		mGlobalDownLoadState = 0;
		if (mResult != null) {
			for (DownloadTask vTask : mResult) {
				if (vTask != null && vTask.mAppData != null) {
					mDmger.unRegisterNotify(vTask.mAppData.getPid(), vTask);
				}
			}
		}
		// 保存下载进度，防止中途销毁而导致进度消失
		mProvider.modiProessValue(mProValue);
	}

	/**
	 * Sets the notify flags to 0 while the screen is stopped; onResume sets them back to 16.
	 */
	@SuppressWarnings("deprecation")
	public void onStop() {
		mPhotoLoader.pause();
		// 当界面停止时，设置该值
		mGlobalDownLoadState = 0;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Image loading pauses during a fling and resumes in any other scroll state.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}

	}

	/**
	 * PhotoLoader fetch callback; an IOException yields null, while OutOfMemoryError propagates to
	 * the loader.
	 */
	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		Bitmap picBitmap = null;
		try {
			picBitmap = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return picBitmap;
	}

	/**
	 * Set by delayeRefresh and cleared by message 2, so a burst of calls produces one redraw per
	 * delay.
	 */
	private boolean doDelayedMsg = false;

	/**
	 * Synchronized so concurrent callers schedule at most one pending message 2.
	 */
	public synchronized void delayeRefresh() {
		if (!doDelayedMsg) {
			doDelayedMsg = true;
			mHandler.sendEmptyMessageDelayed(2, DELAYE_TIME);
		}
	}

	@Override
	public int getCount() {
		// Zero until the first load arrives, so the list is empty before that.
		return mResult != null ? mResult.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mResult.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id; entries have no stable ids.
		return position;
	}

	/**
	 * Inflates a row only when there is no cached holder, attaching button listeners once at that
	 * point. Each bind sets the current task as the tag of every button, so onClick can find the
	 * entry.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView vItem = null;
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.layout_manager_download_list_item, null);
			vItem = new ItemView();
			vItem.mAllPart = (LinearLayout) convertView.findViewById(R.id.all_part);
			vItem.mIcon = (ImageView) convertView.findViewById(R.id.id_app_image);
			vItem.mItemBarBg = (LinearLayout) convertView.findViewById(R.id.progress_part);
			vItem.mItemDesc = (LinearLayout) convertView.findViewById(R.id.desc_part);
			vItem.mProgressBar = (ProgressBar) convertView.findViewById(R.id.download_progress_bar);
			vItem.mProText = (TextView) convertView.findViewById(R.id.download_pro_text);
			vItem.mName = (TextView) convertView.findViewById(R.id.name);
			vItem.mSize = (TextView) convertView.findViewById(R.id.size);
			vItem.mOperate = (Button) convertView.findViewById(R.id.id_manager_download);
			vItem.mOperate.setOnClickListener(this);
			vItem.mOpratePart = (LinearLayout) convertView.findViewById(R.id.id_manager_item_bar_ll);
			vItem.mCancle = (Button) convertView.findViewById(R.id.id_cancel_btn);
			vItem.mCancle.setOnClickListener(this);
			vItem.mDelete = (Button) convertView.findViewById(R.id.id_delet_btn);
			vItem.mDelete.setOnClickListener(this);
			vItem.mDetail = (Button) convertView.findViewById(R.id.id_detail_btn);
			vItem.mDetail.setOnClickListener(this);
			convertView.setTag(vItem);
		} else {
			vItem = (ItemView) convertView.getTag();
		}
		// Collapses the long-click action bar on every bind so a recycled row does not keep
		// another entry's expanded state.
		vItem.mOpratePart.setVisibility(View.GONE);
		App vApp = null;
		DownloadTask vTask = mResult.get(position);
		if (vTask != null) {
			vApp = vTask.mAppData;
		}
		if (vApp != null) {
			// The default layout shows progress and hides the description; status 4 swaps them
			// below.
			setProgress(vItem, vApp.getProgress());
			setProVisible(vItem, View.VISIBLE);
			setDescVisible(vItem, View.GONE);
			vItem.mOperate.setTag(vTask);
			vItem.mAllPart.setTag(vTask);
			vItem.mDelete.setTag(vTask);
			vItem.mCancle.setTag(vTask);
			vItem.mDetail.setTag(vTask);
			vItem.mName.setText(vApp.getName());
			vItem.mSize.setText(fromatAppSize(vApp.getSize() + ""));
			// Compared against the pid by onProgress and by message 4 to detect recycled rows.
			vItem.mProgressBar.setTag(vApp.getPid());
			// The task now updates this row; a task previously bound to the same holder fails the
			// pid check afterwards.
			vTask.mSBar = vItem;
			// Reset on each bind because statuses 2 and 4 replace the background.
			vItem.mOperate.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_download_default));
			// Status 1 shows pause, 2 shows continue, and 4 hides progress and offers install.
			if (1 == vApp.getDownloadedStatus()) {
				vItem.mOperate.setText(R.string.pause);
			} else if (2 == vApp.getDownloadedStatus()) {
				vItem.mOperate.setText(R.string.continues);
				vItem.mOperate.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_continue_selector));
			} else if (4 == vApp.getDownloadedStatus()) {
				setProVisible(vItem, View.GONE);
				setDescVisible(vItem, View.VISIBLE);
				vItem.mOperate.setText(R.string.manage_soft_install);
				vItem.mOperate.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_install_selector));
			}
			// The icon URL is the fixed host prefix followed by the app's logo path.
			mPhotoLoader.loadPhoto(vItem.mIcon, "http://app.market.example//" + vApp.getLogoUrl());
		}
		return convertView;
	}

	private void setProVisible(ItemView pItem, int pVisible) {
		pItem.mItemBarBg.setVisibility(pVisible);
		pItem.mProgressBar.setVisibility(pVisible);
		pItem.mProText.setVisibility(pVisible);
	}

	/**
	 * Writes the bar and its label; for example, 25 shows as "25%".
	 */
	private void setProgress(ItemView pItem, int pPro) {
		pItem.mProgressBar.setProgress(pPro);
		pItem.mProText.setText(pPro + "%");
	}

	private void setDescVisible(ItemView pItem, int pVisible) {
		pItem.mItemDesc.setVisibility(pVisible);
	}

	/**
	 * Uses decimal units of 1000 with at most two fractional digits. "2500" gives "2.5KB" and
	 * "1536000" gives "1.54M". Values under 1000 use the double's own string, so "512" gives
	 * "512.0B". Unparseable input returns an empty string.
	 */
	public static String fromatAppSize(String s) {
		String result = "";
		NumberFormat nf = NumberFormat.getInstance();
		double i = 0;
		try {
			i = nf.parse(s).doubleValue();
			nf.setMaximumFractionDigits(2);
			if (i < 1000)// 小于1K
			{
				result = i + "B";
			} else if (i >= 1000 && i < 1000000) {
				result = nf.format(i / 1000) + "KB";
			} else {
				result = nf.format(i / (1000 * 1000)) + "M";
			}

		} catch (ParseException e) {

			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Row buttons carry their DownloadTask as the tag; this class sets no tag on the back view.
	 */
	@Override
	public void onClick(View v) {
		DownloadTask vTask = (DownloadTask) v.getTag();
		App vApp = null;
		if (vTask != null) {
			vApp = vTask.mAppData;
		}
		switch (v.getId()) {
		case R.id.id_manager_download:
			if (vApp != null) {
				// The status switches to 1 before the download URL is requested; ReqDownloadUrl
				// answers with the message 3 prepared here, and a null source becomes "".
				if (2 == vApp.getDownloadedStatus()) {
					vApp.setDownloadedStatus(1);
					Message vMsg = new Message();
					vMsg.what = 3;
					vMsg.obj = vTask;
					mFrom = mProvider.getAppFrom(vApp.getPid());
					if (mFrom == null) {
						mFrom = "";
					}
					new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, mFrom).start();
				} else if (1 == vApp.getDownloadedStatus()) {
					// The status changes only if the manager reports that the pause succeeded.
					if (mDmger.pause(vApp.getPid())) {
						vApp.setDownloadedStatus(2);
						notifyDataSetChanged();
					}
				} else if (4 == vApp.getDownloadedStatus()) {
					String path = mProvider.getInstallingAppLocalPath(vApp.getPid());
					GeneralUtil.installApk(mContext, path, vApp.getPrice());
				}
			}
			break;
		case R.id.back:
			BrivenoMainActivity.TabChildManager.getInstance().backFragment();
			break;
		// Interrupts and removes the task; when the manager has no such task, the provider record
		// is deleted directly. Then the local file is deleted and the row and its notification are
		// removed. The notification id is the pid parsed as an int, so a non-numeric pid throws
		// NumberFormatException.
		case R.id.id_cancel_btn:
		case R.id.id_delet_btn:
			if (vApp != null) {
				String path = mProvider.getInstallingAppLocalPath(vApp.getPid());
				mDmger.interrupt(vApp.getPid());
				if (!mDmger.delTask(vApp.getPid())) {
					mProvider.deleteApp(vApp.getPid());
				}
				if (path != null) {
					File file = new File(path);
					if (file.exists()) {
						file.delete();
					}
				}
				mResult.remove(vTask);
				NotificationManagerUtil.getInstance().cancel(Integer.parseInt(vApp.getPid()));
				refresh();

			}
			break;
		case R.id.id_detail_btn:
			// Opens the detail screen for this app by pid and package name.
			Intent vIntent = new Intent(mContext, BrivenoAppDetailActivity.class);
			vIntent.putExtra("app_pid", vApp.getPid());
			vIntent.putExtra("app_packagename", vApp.getPackgeName());
			// 清空其上面的界面
			vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(vIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * Listener for one app. Each callback updates the App's status or progress and posts a message
	 * to mHandler instead of changing views. Finish sets status 4, state 1 sets 1, states 2 and 3
	 * and errors set 2, and each of these sends message 2.
	 */
	class DownloadTask implements IDownloadListener {
		public App mAppData;
		public ItemView mSBar;

		public DownloadTask(App pApp) {
			mAppData = pApp;
		}

		@Override
		public void onFinish() {
			mAppData.setDownloadedStatus(4);
			mHandler.sendEmptyMessage(2);
		}

		@Override
		public void onProgress(int pValue) {
			mAppData.setProgress(pValue);
			// Only when this task's row is still bound to its pid is the value recorded in
			// mProValue and posted as message 4; otherwise the stored progress appears at the next
			// getView.
			if (mSBar != null && mSBar.mProgressBar.getTag().toString().equals(mAppData.getPid())) {
				mProValue.put(mAppData.getPid(), pValue);
				Message vMsg = new Message();
				Bundle vB = new Bundle();
				vMsg.what = 4;
				vMsg.obj = mSBar;
				vB.putString("ID", mAppData.getPid());
				vB.putInt("VALUE", pValue);
				vMsg.setData(vB);
				mHandler.sendMessage(vMsg);

			}
		}

		@Override
		public void onStateChange(int pState) {
			switch (pState) {
			case 1:
				mAppData.setDownloadedStatus(1);
				break;
			case 2:
				mAppData.setDownloadedStatus(2);
				break;
			case 3:
				mAppData.setDownloadedStatus(2);
				break;
			default:
				break;
			}
			mHandler.sendEmptyMessage(2);
		}

		@Override
		public void onError(int pErrorMsg) {
			mAppData.setDownloadedStatus(2);
			mHandler.sendEmptyMessage(2);
		}

		/**
		 * 16 while the screen is resumed, 0 after onStop or onDestroy.
		 */
		@Override
		public int getNotifyFlags() {
			return mGlobalDownLoadState;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Toggles the row's action bar. A provider status of 1 or 2 offers cancel, and any other
	 * status offers delete. Returning true consumes the event.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ItemView itemView = (ItemView) view.getTag();
		int vVisible = itemView.mOpratePart.getVisibility();
		if (vVisible == View.GONE) {
			int status = mProvider.getAppDownloadStatus(mResult.get(position).mAppData.getPid());
			if (status != 2 && status != 1) {
				itemView.mCancle.setVisibility(View.GONE);
				itemView.mDelete.setVisibility(View.VISIBLE);
			} else {
				itemView.mCancle.setVisibility(View.VISIBLE);
				itemView.mDelete.setVisibility(View.GONE);
			}

			itemView.mOpratePart.setVisibility(View.VISIBLE);
		} else {
			itemView.mOpratePart.setVisibility(View.GONE);
		}
		return true;
	}

	/**
	 * True only when external storage is mounted.
	 */
	public boolean avaiableMedia() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * True when a sibling path made by appending "-ext" to the external storage directory exists
	 * and reports a nonzero capacity.
	 */
	public boolean FlashMemory() {
		String path = Environment.getExternalStorageDirectory().getPath() + "-ext";
		File file = new File(path);
		return file.exists() && getDirSize(path) != 0;
	}

	/**
	 * Total capacity of the filesystem holding the path, not free space or the size of its
	 * contents: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
	 */
	public long getDirSize(String path) {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long blockCount = stat.getBlockCount();
		return blockCount * blockSize;
	}

	/**
	 * Shows the list or the empty view depending on size; nothing happens before the first load.
	 */
	private void refresh() {
		if (mResult != null) {
			Log.d(TAG, "mResult.size()=" + mResult.size());
			if (mResult.size() <= 0) {
				mListView.setVisibility(View.GONE);
				mNotDownlad.setVisibility(View.VISIBLE);
			} else {
				mListView.setVisibility(View.VISIBLE);
				mNotDownlad.setVisibility(View.GONE);
			}
			notifyDataSetChanged();
		}
	}

	/** 主要用来记录下载进度和销毁的时候数据结合，防止中途销毁进度消失问题 **/
	private HashMap<String, Integer> mProValue = new HashMap<String, Integer>();
	/**
	 * Source string looked up on the last resume click and passed to ReqDownloadUrl.
	 */
	private String mFrom;

	/**
	 * Reacts to the PACKAGE_ADDED_STATUS broadcast registered in the constructor by posting a
	 * pruned copy of the list as message 1.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Copied on the receiving thread so the background step never iterates mResult; null
			// when nothing is loaded yet.
			final List<DownloadTask> vSnapshot = mResult != null ? new ArrayList<DownloadTask>(mResult) : null;

			new AsyncTask<Void, Void, List<DownloadTask>>() {
				@Override
				protected List<DownloadTask> doInBackground(Void... params) {
					List<DownloadTask> vTmps = null;
					if (vSnapshot != null) {
						String vPid = intent.getStringExtra("APP_PID");
						vTmps = new ArrayList<DownloadTask>();
						vTmps.addAll(vSnapshot);
						// Removes the task whose pid matches the broadcast, compared ignoring
						// case. If no other task has status 4, any further copy of that task is
						// dropped too. The copy is then sent as message 1, which replaces the
						// contents of mResult.
						if (vPid != null) {
							if (vTmps.size() > 0) {
								boolean isDone = false;
								DownloadTask vDelTask = null;
								for (DownloadTask vDt : vTmps) {
									if (vDt != null && vDt.mAppData != null) {
										if (vPid.equalsIgnoreCase(vDt.mAppData.getPid())) {
											vDelTask = vDt;
										} else if (vDt.mAppData.getDownloadedStatus() == 4) {
											isDone = true;
										}
									}
								}
								if (vDelTask != null && vTmps.contains(vDelTask)) {
									vTmps.remove(vDelTask);
								}
								// Example: with tasks A (pid 7, status 1) and B (pid 9, status 2)
								// and a broadcast pid of 7, A is removed; no other task has status
								// 4, so the second removal looks for another A, finds none, and
								// [B] is returned.
								if (!isDone) {
									if (vTmps.size() > 0) {
										vTmps.remove(vDelTask);
									}
								}
							}
						}
					}
					return vTmps;
				}

				@Override
				protected void onPostExecute(List<DownloadTask> result) {
					// A null result, meaning nothing was loaded, posts nothing.
					if (result != null) {
						Log.d(TAG, "DownloadStatusReceiver---ManagerFragment.MSG_LOADING_DONE");
						Message vMsg = new Message();
						vMsg.what = 1;
						vMsg.obj = result;
						mHandler.sendMessage(vMsg);
					}
				}

			}.execute();

		}

	}
}
