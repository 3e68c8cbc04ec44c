/*
 * Shows a paged feed of posts: text with smileys, reposts, pictures, a video thumbnail and an
 * optional app card with a download button. Pages are fetched through NetworkManager, on worker
 * threads from start() and on the calling thread from the adapter's nextPage callback. The results
 * go into an IFLYAPageAdapter, which calls back into getView, nextPage and getFootFreshView. View
 * changes are posted as message codes on the handler given to initial and applied in doMessage.
 * The fields mCurrPage, mTotalPage, mInitView and mFetching are shared between those threads and
 * the refresh broadcast receiver. Callers must construct, call initial, then start, and call
 * onDestroy to unregister the receiver registered in the constructor.
 */
package com.briveno.mobile.appstore.section;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.PictureActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.InformactionEntity;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.SmileyParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Serves as section lifecycle, adapter row and page provider, bitmap source for PhotoLoader,
 * scroll listener and click handler at once, so a single instance's state backs all these
 * callbacks.
 */
public class InformationSection implements ISection,
		IFLYAPageAdapter.IIIFLYAPageAdapter<InformactionEntity>, PhotoLoader.IDownloadBitmap,
		AbsListView.OnScrollListener, View.OnClickListener {

	/**
	 * Supplied in initial; the fetch and click code posts every view change through it as one of
	 * the message codes below, and doMessage handles those codes.
	 */
	private Handler mHandler;
	/**
	 * 判断adapter是否为空时的handler使用Message用
	 */
	public final static int REFRESH_IFORMATION_VIEW = 11;
	/**
	 * Sent as the what of the message handed to ReqDownloadUrl when a download button is tapped;
	 * doMessage reads arg1 of the reply to choose between its case 2 and case 3.
	 */
	public final static int MSG_REQ_DOWNLOAD_URL = 12;
	/**
	 * 当前下载的View的下载状态变化时的Handler使用Message用
	 */
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 13;
	/**
	 * 当前下载的View的下载完成后你的Handler使用Message用
	 */
	public static final int MSG_DOWNLOAD_DONE = 14;
	/**
	 * 当前下载的View的下载错误时的Handler使用Message用
	 */
	public static final int MSG_DOWNLOAD_ERROR = 15;

	/**
	 * 搜索结果为空时的Handler使用Message用
	 */
	public static final int REFRESH_SEARCH_LIST_DATA_NULL = 16;
	/**
	 * 网络不给力时恢复显示时的Handler使用Message用
	 */
	private static final int NET_ERROR_PAGE_VISIBLE = 7;
	/**
	 * 网络给力后的Handler使用Message用
	 */
	private static final int NET_ERROR_PAGE_GONE = 8;
	/**
	 * Action of the broadcast sent on each onResume.
	 */
	private final String RECEIVER_RESTART = "onRestart";
	private TextView mFootFresh;
	private List<App> appList = null;
	/**
	 * 当前列表的ADAPTER
	 */
	private IFLYAPageAdapter<InformactionEntity> mAdapter = null;
	private BrivenoMainActivity mContext;
	/**
	 * 用于判断是否要跳转
	 */
	private boolean mJump = false;
	/**
	 * 资讯页面的View
	 */
	private View mView;
	private RefreshInformationReceiver mRefreshInformationReceiver;
	private IntentFilter mRefreshInformationFilter;
	private PhotoLoader mPhotoLoader;
	private DownloadManager mDmger = DownloadManager.getIntance();
	public static final String INFORMATION_REFRESH_STATUS = "com.briveno.appstore.android.INFORMATION_REFRESH_STATUS";
	/**
	 * Re-entry guard for start(); the refresh button clears it so a new start can run.
	 */
	private boolean mInitView = false;
	public static final int PAGE_SIZE = 5;
	/**
	 * One-based page number sent to the server; nextPage overwrites it with the adapter's start
	 * value, and the refresh broadcast resets it to 1.
	 */
	private int mCurrPage = 1;
	/**
	 * When true and the adapter already has rows, start fetches mCurrPage instead of only
	 * redrawing; cleared after a page beyond the first is appended.
	 */
	private boolean mIsNext = false;
	private volatile boolean mFetching = false;
	// NETWORK ERROR RETRY ID
	private int mNetWorkRetryId;
	/**
	 * Stays -1 until a successful response supplies total_page, so nextPage returns null for every
	 * start position before that.
	 */
	private int mTotalPage = -1;
	private View mNetErrorView;
	private View mContentView;
	private Button mRefresh;
	private ListView mListView;
	private TextView mHintTV;
	private View mLoading;
	private SmileyParser parser;


	/**
	 * 初始化所有操作需要的对象<br>
	 * 1、注册广播接收器来接收是否刷新资讯信息<br>
	 * 
	 * @param pActivity
	 *            资讯对应的 Activity
	 * @param pView
	 *            资讯TabHost里的View
	 */
	public InformationSection(FragmentActivity pActivity, View pView) {

		// 获取所在的Activity
		mContext = (BrivenoMainActivity) pActivity;
		// 获取TabHost里的View
		mView = pView;
		// PhotoLoader gets this object as its bitmap source, so image fetching goes through
		// download below, with the default icon shown meanwhile.
		mPhotoLoader = new PhotoLoader(mContext, this,
				R.drawable.default_icon);
		// 注册广播对象
		mRefreshInformationReceiver = new RefreshInformationReceiver();
		// 初始化广播过滤器 （是否重新刷新为新的服务器数据）
		mRefreshInformationFilter = new IntentFilter();
		// Only this action is filtered; a matching broadcast clears the list and reloads from page
		// 1.
		mRefreshInformationFilter.addAction(INFORMATION_REFRESH_STATUS);
		mContext.registerReceiver(mRefreshInformationReceiver,
				mRefreshInformationFilter);

		// 加载贴子列表 mAdapter
		this.mAdapter = new IFLYAPageAdapter<InformactionEntity>(
				mContext,
				this,
				PAGE_SIZE,
				R.layout.briveno_information_item,
				R.layout.briveno_loading,
				R.layout.layout_list_foot_for_net_exception_view);
		// Shared by every picture view created in getView: margins 5,2,5,2 and weight 1.0 so the
		// images in a row share the space of their container.
		mLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		mLp.setMargins(5, 2, 5, 2);
		parser = new SmileyParser(mContext);
	}

	@Override
	public void initial(Handler pHandler) {
		// Must run before start, because the fetch paths and nextPage send messages through
		// mHandler and doMessage uses the views found here.
		this.mHandler = pHandler;
		mListView = (ListView) mView.findViewById(R.id.id_list_info);
		mHintTV = (TextView) mView.findViewById(R.id.id_hint);
		mLoading = mView.findViewById(R.id.id_loading);
		// PAGE_SIZE of 5 was passed to the adapter, which asks for further pages through nextPage
		// and builds footer rows through getFootFreshView.
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mNetErrorView = mView.findViewById(R.id.net_error_part);
		mContentView = mView.findViewById(R.id.content_part);
		mRefresh = (Button) mView.findViewById(R.id.id_net_not_well_fresh);
		mRefresh.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		/**
		 * 图片点击事件
		 */
		if (v instanceof ImageView) {
			// Picture views carry the large image path (the ws field) as their tag, set in
			// getView, and that path is passed to the viewer activity.
			mContext.startActivity(new Intent(mContext,
					PictureActivity.class).putExtra(
							"picture_path", (String)v.getTag()));

		} else {
			// Any other clicked view is read as a download button whose tag holds the App set in
			// getView; only a non-null App starts a download URL request.
			App vApp = (App) v.getTag();
			if(vApp!=null)
			{
				Message vMsg = new Message();
				vMsg.what = MSG_REQ_DOWNLOAD_URL;
				vMsg.obj = v;
				// The clicked view travels as obj so the reply handled in doMessage case 3 can
				// read the App back from its tag.
				vMsg.arg2 = 1;
				new ReqDownloadUrl(mContext, vApp, mHandler, vMsg,"").start();
			}

		}
		if (v == mRefresh) {
			if (mAdapter == null) {
				return;
			}
			if (mAdapter.getCount() > 0) {
				// With rows already shown, refresh refetches mCurrPage so start appends or
				// replaces it instead of only redrawing.
				mIsNext = true;
			}
			// Clearing the guard is required, otherwise start returns without doing anything.
			mInitView = false;
			start();
		}
		/**
		 * 更多数据
		 */
		if (v == mFootFresh) {
			// The footer retry fetches the page at the adapter's start value on this thread and
			// hands the result, possibly null, straight to the adapter.
			mAdapter.addData(nextPage(mAdapter.getStartValue(),
					mAdapter.getPageSize()));
		}

	}

	/**
	 * 获得图片
	 * @param pUrl 图片路径
	 * @throws OutOfMemoryError
	 * @return 返回IMAGE
	 */
	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		// An IOException yields null, leaving PhotoLoader with its default image; OutOfMemoryError
		// is not caught and reaches PhotoLoader.
		Bitmap picBitmap = null;
		try {
			picBitmap = NetworkManager.getPicBitmap(pUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return picBitmap;
	}
	
	@Override
	public List<InformactionEntity> nextPage(int pStartPosition, int pPageSize) {
		// Records the requested page before the bound check, so a later start fetches this page
		// even when it is refused here.
		this.mCurrPage = pStartPosition;
		// Example: with mTotalPage 3, a request for page 4 returns null without any network call;
		// before the first success mTotalPage is -1 and every request is refused.
		if (mTotalPage < pStartPosition) {
			return null;
		}
		List<InformactionEntity> vList = getRequestData(String
				.valueOf(pStartPosition));
		// Posts a redraw even when the fetch returned null.
		mHandler.sendEmptyMessage(InformationSection.REFRESH_IFORMATION_VIEW);
		return vList;
	}

	@Override
	public View getView(int pPosition, View pView, ViewGroup pParent,
			InformactionEntity pValue) {
		// Rows are recycled, so the holder of view lookups is cached in the row's tag and built
		// only on first use.
		InforMactionItem inforItem = (InforMactionItem) pView.getTag();
		if (inforItem == null) {
			inforItem = new InforMactionItem();
			inforItem.vTypeData = (RelativeLayout) pView
					.findViewById(R.id.type_app);
			inforItem.vAvatar = (ImageView) pView.findViewById(R.id.avatar);
			inforItem.vNickName = (TextView) pView.findViewById(R.id.nick_name);
			inforItem.vCreateDate = (TextView) pView
					.findViewById(R.id.create_date);
			inforItem.vContent = (TextView) pView.findViewById(R.id.content);
			inforItem.vFrom = (TextView) pView.findViewById(R.id.from);
			inforItem.vComnum = (TextView) pView.findViewById(R.id.comnum);
			inforItem.vTranContent = (TextView) pView.findViewById(R.id.tran_content);
			inforItem.vSoftIcon = (ImageView) pView.findViewById(R.id.soft_icon);
			inforItem.vSoftName = (TextView) pView.findViewById(R.id.soft_name);
			inforItem.vSoftShortdesc = (TextView) pView.findViewById(R.id.soft_shortdesc);
			inforItem.vDownloadTv = (TextView) pView.findViewById(R.id.id_download_tv);
			
			inforItem.vPictures = (LinearLayout) pView.findViewById(R.id.id_picture);
			pView.setTag(inforItem);
		}
		//设置头像
		mPhotoLoader.loadPhoto(inforItem.vAvatar, pValue.getmAvatarPath()
				+ "50" + pValue.getmAvatar());
		//设置昵称
		inforItem.vNickName.setText(pValue.getmNickname());
		// 设置发表日期
		inforItem.vCreateDate.setText(pValue.getmCreatedate());
		// 设置来源
		inforItem.vFrom.setText(mContext.getString(R.string.informaction, pValue.getmFrom()));
		// 设置回复跟帖数
		inforItem.vComnum.setText(String.valueOf(pValue.getmComnum()));
		// 设置内容
		String vContent = pValue.getmContent();
		inforItem.vContent.setText(parser.strToSmiley(vContent));
		//设置转发内容
		inforItem.vTranContent.setVisibility(View.GONE);
		// A repost is drawn as "@name:content" with the "@name:" prefix in blue; for name "ab" the
		// span runs 0 to 4, covering "@ab:".
		if (pValue.getmIsTran()) {
			String vNickName = "@"+pValue.getmTranName() + ":"+pValue.getmTranContent();
			SpannableString style = new SpannableString(vNickName);
			style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_blue)), 
					0, pValue.getmTranName().length()+2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			inforItem.vTranContent.setText(parser.strToSmiley(style));
			inforItem.vTranContent.setVisibility(View.VISIBLE);
		}
		
		// Recycled rows may still show the previous item's app card or pictures, so both are
		// hidden and the picture container is emptied before the type checks.
		inforItem.vTypeData.setVisibility(View.GONE);
		
		inforItem.vPictures.setVisibility(View.GONE);
		inforItem.vPictures.removeAllViews();
		//设置图片3
		if(pValue.getmTypeid() == 3)
		{
			// Type 3 adds one view per picture, loading the w100 image and keeping the ws path in
			// the tag for the click handler.
			List<InformactionEntity.TypeData.Picture> vPictures = pValue.getmTypeData().pictures;
			if(vPictures!=null && vPictures.size()>0)
			{
				inforItem.vPictures.setVisibility(View.VISIBLE);
				for(int i=0;i<vPictures.size();i++)
				{
					InformactionEntity.TypeData.Picture vPicture = vPictures.get(i);
					ImageView vImage = new ImageView(mContext);
					vImage.setLayoutParams(mLp);
					mPhotoLoader.loadPhoto(vImage, vPicture.w100);
					inforItem.vPictures.addView(vImage);
					//设置图片链接
					vImage.setTag(vPicture.ws);
					//设置图片点击事件
					vImage.setOnClickListener(this);
				}
			}
		}
		//设置视频2
		if(pValue.getmTypeid() == 2)
		{
			// Type 2 shows one thumbnail whose tag holds the video url; mPalyVideo, not this
			// object, handles its click.
			String vPictures = pValue.getmTypeData().thumb;
			inforItem.vPictures.setVisibility(View.VISIBLE);
			ImageView vImage = new ImageView(mContext);
			vImage.setLayoutParams(mLp);
			mPhotoLoader.loadPhoto(vImage, vPictures);
			inforItem.vPictures.addView(vImage);
			//设置图片点击事件
			vImage.setOnClickListener(mPalyVideo);
			String vUrl = pValue.getmTypeData().url;
			vImage.setTag(vUrl);
		}
		//设置安装应用信息
		App appValue = pValue.getmApp();
		// The app card appears only when the entry carries an App, and its icon URL is built from
		// a fixed host plus the soft icon path.
		if(appValue!=null)
		{
			//设置两个#之间文字的颜色
			String vSoftname = pValue.getmTypeData().getvSoftname();
			if(vContent.length() > 0 && vSoftname.length() > 0)
			{
				SpannableString style = new SpannableString(vContent);
				// Colors from the first to the last '#' inclusive; for "Try #Foo# now" that is 4
				// to 9, covering "#Foo#".
				int vStart = vContent.indexOf("#");
				int vEnd = vContent.lastIndexOf("#")+1;
				if(vStart!=-1&&vStart!=vEnd)
				{
					style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_blue)), 
							vStart, vEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					inforItem.vContent.setText(style);
				}
			}
			inforItem.vTypeData.setVisibility(View.VISIBLE);
			mPhotoLoader.loadPhoto(inforItem.vSoftIcon, 
					"http://app.briveno.com//"+pValue.getmTypeData().getvSofticon());
			inforItem.vSoftName.setText(pValue.getmTypeData().getvSoftname());
			inforItem.vSoftShortdesc.setText(pValue.getmTypeData().getvSoftshortdesc());
			// The App tag makes onClick treat this view as a download button; its enabled state
			// follows App.getIsEnable.
			inforItem.vDownloadTv.setOnClickListener(this);
			inforItem.vDownloadTv.setTag(appValue);
			inforItem.vDownloadTv.setText(R.string.download);
			inforItem.vDownloadTv.setEnabled(appValue.getIsEnable());
			inforItem.vDownloadTv.setText(R.string.download);
			inforItem.vDownloadTv.setVisibility(View.VISIBLE);
			
		}
		return pView;
	}



	/**
	 * Three cases: rows present with mIsNext set fetch mCurrPage in the background; rows present
	 * without it only post a redraw; no rows fetch mCurrPage in the background. A null result from
	 * the worker posts nothing, an empty one posts REFRESH_SEARCH_LIST_DATA_NULL.
	 */
	@Override
	public void start() {
		// The guard is cleared at the end of this same call, not when the worker thread finishes.
		// mFetching stays set until the worker thread finishes, so no second fetch begins meanwhile.
		if (!mInitView && !mFetching) {
			mInitView = true;

			if (mAdapter != null) {
				if (mAdapter != null && mAdapter.getCount() > 0) {
					if (mIsNext) {

						mFetching = true;
						new Thread() {
							public void run() {

								List<InformactionEntity> vTmp = getRequestData(String
										.valueOf(mCurrPage));
								if(vTmp != null)
								{
									if (vTmp.size() <= 0) {
										mHandler.sendEmptyMessage(REFRESH_SEARCH_LIST_DATA_NULL);					
									} else {
										try {
											// Page 1 replaces the adapter data and resets its
											// start position to 1; any later page is appended and
											// mIsNext is cleared.
											if (mCurrPage == 1) {
												mAdapter.setStartPosition(1);
												mAdapter.setInitData(vTmp);
												mHandler.sendEmptyMessage(REFRESH_IFORMATION_VIEW);
											} else {
												mAdapter.addData(vTmp);
												mIsNext = false;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								mFetching = false;
							}
						}.start();
					} else {
						mHandler.sendEmptyMessage(REFRESH_IFORMATION_VIEW);
					}

				} else {
					mFetching = true;
					new Thread() {
						public void run() {
							List<InformactionEntity> vTmp = getRequestData(String
									.valueOf(mCurrPage));
							if(vTmp!=null)
							{
								if (vTmp.size() <= 0) {
									mHandler.sendEmptyMessage(REFRESH_SEARCH_LIST_DATA_NULL);
								} else {
									try {
										if (mCurrPage == 1) {
											mAdapter.setStartPosition(1);
											mAdapter.setInitData(vTmp);
											mHandler.sendEmptyMessage(REFRESH_IFORMATION_VIEW);
										} else {
											mAdapter.addData(vTmp);
											mIsNext = false;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							mFetching = false;
						}

					}.start();
				}
				mInitView = false;
			}
		}
	}
	/**
	 * Downloads one page and returns its entries, an empty list when the server total is 0, or
	 * null on failure. It also toggles the error footer and posts whether the network error page
	 * should show.
	 */
	public List<InformactionEntity> getRequestData(String page) {

		HashMap<String, Object> vTmp = null;
		List<InformactionEntity> vResult = null;
		try {
			vTmp = NetworkManager.getAppInformation(mContext,page,"yes");

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// On an IOException while a CMWAP setting is present, the setting is cleared and the
			// same page is requested again; without one the error leaves vTmp null.
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(page);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A total of 0 returns an empty list before the success check, so start shows the empty
		// hint rather than the error page.
		if (vTmp != null
				&& Integer.parseInt(vTmp.get("total").toString()) == 0) {
			return new ArrayList<InformactionEntity>();
		}
		if (vTmp != null && vTmp.get("reqsuccess") != null
				&& (Boolean) vTmp.get("reqsuccess")) {
			mAdapter.setShowFootView(false);
			mHandler.sendEmptyMessage(NET_ERROR_PAGE_GONE);
			appList = (List<App>) vTmp.get("app_list");
			// 获取服务端数据
			vResult = (ArrayList<InformactionEntity>) vTmp.get("result");
			// total_page bounds later nextPage calls.
			mTotalPage = (Integer) vTmp.get("total_page");
			
		} else {
			// Any failure, including a null response, shows the adapter's retry footer and posts
			// NET_ERROR_PAGE_VISIBLE.
			mAdapter.setShowFootView(true);
			mHandler.sendEmptyMessage(NET_ERROR_PAGE_VISIBLE);
		}
		return vResult;
	}

	@Override
	public boolean doMessage(Message pMsg) {
		// Returns true only for the list redraw and download URL replies; all other codes, handled
		// or not, return false.
		switch (pMsg.what) {
		case REFRESH_IFORMATION_VIEW:
			mHintTV.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			return true;

		case REFRESH_SEARCH_LIST_DATA_NULL: {
			mHintTV.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}
			break;
		// In case 2 obj is a map holding the App under "app", and the app's detail screen opens;
		// in case 3 obj is the clicked view, and its App opens details or a toast when the package
		// name is missing or empty.
		case MSG_REQ_DOWNLOAD_URL: {
			// obj 可能是被点击的View，也可能是带应用信息的HashMap
			View v = pMsg.obj instanceof View ? (View) pMsg.obj : null;
			switch (pMsg.arg1) {
			case 2:
				App vApp = (App)((HashMap<String, Object>) pMsg.obj).get("app");

				if(vApp != null)
				{
					vApp.setDownloadedStatus(0);

					Intent vIntent = new Intent(mContext,
							BrivenoAppDetailActivity.class);

					vIntent.putExtra("IMAGE_URL", vApp.getLogoUrl());
					vIntent.putExtra("app_pid", vApp.getPid());
					vIntent.putExtra("app_name", vApp.getName());
					vIntent.putExtra("app_slogan", vApp.getAppUrl());
					vIntent.putExtra("app_packagename", vApp.getPackgeName());
					vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(vIntent);
				}				
				break;
			case 3:
				App vTmpApp = (App)v.getTag();
				if(vTmpApp != null)
				{
					if (vTmpApp.getPackgeName() == null || vTmpApp.getPackgeName().equals(""))
					{
						Toast.makeText(mContext, "您的机型不适配该应用", Toast.LENGTH_SHORT).show();
					} else {
						Intent vIntent = new Intent(mContext,
								BrivenoAppDetailActivity.class);
						vIntent.putExtra("app_pid", vTmpApp.getPid());
						vIntent.putExtra("app_packagename", vTmpApp.getPackgeName());
						vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(vIntent);
					}
				}			
				break;
			}
			mAdapter.notifyDataSetChanged();
			return true;
		}
		case NET_ERROR_PAGE_VISIBLE:

			// Past the first page the content stays visible and the error appears in the list's
			// retry footer instead of replacing the whole section.
			if (mAdapter.getStartValue() > 1) {
				mNetErrorView.setVisibility(View.GONE);
				mContentView.setVisibility(View.VISIBLE);
				break;
			}
			mLoading.setVisibility(View.GONE);
			mNetErrorView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			break;
		case NET_ERROR_PAGE_GONE:
			mNetErrorView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			break;
		}
		// Download state changes are outside the switch and only redraw the list so the rows can
		// reflect the new status.
		if (pMsg.what == InformationSection.MSG_DOWNLOAD_DONE
				|| pMsg.what == InformationSection.MSG_DOWNLOAD_CHANGE_STATE
				|| pMsg.what == InformationSection.MSG_DOWNLOAD_ERROR) {
			mAdapter.notifyDataSetChanged();
		}

		return false;
	}

	/**
	 * 广播接收器
	 * 
	 */
	class RefreshInformationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			/**
			 * 1、当接受到是否要刷新数据的广播时<br>
			 * 2、#删除原有数据：mAdapter.setInitData(new ArrayList())#<br>
			 * 3、#删除ListView上的每个item的原有数据值及代回收：mAdapter.notifyDataSetChanged()#<br>
			 * 4、#重新获取服务端数据：start()#<br>
			 */
			if (mAdapter != null) {
				// Page 1 must be set before the clear, because the fetch that start launches reads
				// mCurrPage.
				mCurrPage = 1;
				try {
					// After the clear, start() takes the empty-adapter path and fetches mCurrPage,
					// which was reset to page 1 above.
					mAdapter.setInitData(new ArrayList<InformactionEntity>());
				} catch (Exception e) {
					e.printStackTrace();
				}
				mAdapter.notifyDataSetChanged();
				start();
			}
		}
	}

	@Override
	public void onResume() {
		mPhotoLoader.resume();
		// Tells other receivers of the "onRestart" action that this section resumed, after
		// resuming image loading.
		Intent vIntent = new Intent(RECEIVER_RESTART);
		mContext.sendBroadcast(vIntent);
	}

	@Override
	public void onDestroy() {
		// Unregistering pairs with the registration in the constructor, so onDestroy must run once
		// per instance.
		mPhotoLoader.stop();
		// 解注广播
		mContext.unregisterReceiver(mRefreshInformationReceiver);
	}



	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Image loading pauses during a fling and resumes on any other scroll state.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}

	}
	/**
	 * Row view holder stored in each recycled row's tag by getView.
	 */
	class InforMactionItem
	{
		public RelativeLayout vTypeData;
		public ImageView vAvatar;
		public TextView vNickName;
		public TextView vCreateDate;
		public TextView vContent;
		public TextView vFrom;
		public TextView vComnum;
		public TextView vTranContent;
		public LinearLayout vPictures;
		public ImageView vSoftIcon;
		public TextView vSoftName;
		public TextView vSoftShortdesc;
		public TextView vDownloadTv;
	}
	private LinearLayout.LayoutParams mLp;
	/**
	 * Opens the video URL stored in the thumbnail's tag with a generic view intent.
	 */
	private View.OnClickListener mPalyVideo = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(v instanceof ImageView)
			{
				Uri mUri = Uri.parse((String)v.getTag());
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(mUri);
				mContext.startActivity(intent);
			}
		}
	};
	/**
	 * Called for the adapter's footer row; keeps the latest footer's retry text so onClick can
	 * recognise it and load the next page.
	 */
	@Override
	public View getFootFreshView(int pPosition, View pView, ViewGroup pParent) {
		mFootFresh = (TextView) pView.findViewById(R.id.fresh);
		mFootFresh.setOnClickListener(this);
		return pView;
		
	}

}
