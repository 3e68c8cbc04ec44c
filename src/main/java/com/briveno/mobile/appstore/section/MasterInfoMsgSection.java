/*
 * Shows one user's messages as a paged list inside MasterInfoActivity, implementing the section,
 * page-adapter and photo-loader callbacks so the list, paging and images all route through this
 * object. Pages are fetched on a background thread with getRequestData. The first page reaches the
 * list through a message that the activity's handler passes back to doMessage, while later pages
 * are appended straight to the adapter. getView fills recycled rows: avatar, text with smileys, an
 * optional forwarded message, pictures, a video thumbnail and an app card. Clicks on these open
 * pictures, videos or an app's detail screen. The app card's download button goes through
 * ReqDownloadUrl, whose replies also come back to doMessage. initial must run before start,
 * because start and the click handlers use the handler and views it sets.
 */
package com.briveno.mobile.appstore.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoAppDetailActivity;
import com.briveno.mobile.appstore.activity.MasterInfoActivity;
import com.briveno.mobile.appstore.activity.PictureActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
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
 * One instance acts as the section, the page adapter's row and paging source, the image downloader
 * for PhotoLoader, and the list's scroll, item-click and view-click listener.
 */
public class MasterInfoMsgSection implements ISection,
		PhotoLoader.IDownloadBitmap,
		IFLYAPageAdapter.IIIFLYAPageAdapter<InformactionEntity>,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Sent by start when the adapter already holds data; doMessage has no case for it and returns
	 * false for this code.
	 */
	private static final int REFRESH_NEW_LIST_DATA = 101;
	public static final int REFRESH_IFORMATION_VIEW = 11;
	public static final int MSG_REQ_DOWNLOAD_URL = 12;
	/**
	 * doMessage does not claim these download codes, but it still refreshes the list for each of
	 * them.
	 */
	public static final int MSG_DOWNLOAD_CHANGE_STATE = 13;
	public static final int MSG_DOWNLOAD_DONE = 14;
	public static final int MSG_DOWNLOAD_ERROR = 15;
	public static final int REFRESH_SEARCH_LIST_DATA_NULL = 16;

	private Handler mHandler;

	private TextView mNoneMsgTextView;
	private ListView mListView;
	private View mLoading;
	private TextView mFootFresh;
	private PhotoLoader mPhotoLoader;

	private IFLYAPageAdapter<InformactionEntity> mAdapter;

	private MasterInfoActivity mContext;

	private String mUserId;
	private boolean mIsNext = false;
	/**
	 * mCurrPage is the page last asked for. mTotalPage stays -1 until a request succeeds, so
	 * nextPage returns null for every page before that.
	 */
	private int mCurrPage = 1;
	private int mTotalPage = -1;
	/**
	 * Passed both to the adapter and to the server request as the page size, so the two stay in
	 * step.
	 */
	private final int PAGE_SIZE = 8;

	private SmileyParser parser;

	/**
	 * The context is cast to MasterInfoActivity, so this section only works inside that activity.
	 */
	public MasterInfoMsgSection(Context pContext, String pUserId) {
		mContext = (MasterInfoActivity) pContext;
		mUserId = pUserId;
		mAdapter = new IFLYAPageAdapter<InformactionEntity>(mContext, this,
				PAGE_SIZE, R.layout.master_info_msg_item,
				R.layout.briveno_loading,
				R.layout.layout_list_foot_for_net_exception_view);
		parser = new SmileyParser(mContext);
		// A single LayoutParams object is given to every picture thumbnail: full width with weight
		// 1, so the images in one row split its width equally, with margins of 5 and 2 pixels.
		mLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		mLp.setMargins(5, 2, 5, 2);
	}

	/**
	 * Looks up the section's views in the activity and wires the adapter and listeners; start and
	 * doMessage depend on the fields set here.
	 */
	@Override
	public void initial(Handler pHandler) {
		mHandler = pHandler;
		mNoneMsgTextView = (TextView) mContext
				.findViewById(R.id.master_info_view_msg_none);
		mListView = (ListView) mContext
				.findViewById(R.id.master_info_view_msg_listview);
		mLoading = mContext.findViewById(R.id.id_loading_master_mgs);
		mPhotoLoader = new PhotoLoader(mContext, this, R.drawable.default_icon);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Reuses the adapter's data when it already has rows and no next page is pending; otherwise it
	 * fetches mCurrPage off the main thread.
	 */
	@Override
	public void start() {
		if (mAdapter.getCount() > 0 && !mIsNext) {
			mHandler.sendEmptyMessage(REFRESH_NEW_LIST_DATA);
		} else {
			new Thread() {

				@Override
				public void run() {
					List<InformactionEntity> vTmp = getRequestData(mUserId,
							mCurrPage);
					// A null list means the request failed: the loading view is hidden and the
					// failure shown, and opening the tab again asks once more. An empty list shows
					// the "no messages" view.
					if (vTmp != null) {
						if (vTmp.size() <= 0) {
							mHandler.sendEmptyMessage(REFRESH_SEARCH_LIST_DATA_NULL);
						} else {
							try {
								// Page 1 replaces the adapter's data and starts counting at
								// position 1, on the handler's thread where the list reads the
								// adapter. Later pages are appended and the pending-next-page
								// flag is cleared.
								if (mCurrPage == 1) {
									mHandler.sendMessage(mHandler.obtainMessage(REFRESH_IFORMATION_VIEW, vTmp));
								} else {
									mAdapter.addData(vTmp);
									mIsNext = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						mContext.showLoadFailed(mLoading);
					}
				}
			}.start();
		}
	}

	/**
	 * Returns true only for the codes handled here, so the activity can try other handlers for the
	 * rest.
	 */
	@Override
	public boolean doMessage(Message pMsg) {
		boolean vResult = true;
		switch (pMsg.what) {
		case REFRESH_IFORMATION_VIEW: {
			// The list comes from getRequestData's "result" entry, sent by start's background
			// thread.
			mAdapter.setFirstPage((List<InformactionEntity>) pMsg.obj);
			mNoneMsgTextView.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}
			break;
		// obj is either the clicked view set by onClick or a map, and arg1 picks which form is
		// read.
		case MSG_REQ_DOWNLOAD_URL: {
			View v = pMsg.obj instanceof View ? (View) pMsg.obj : null;
			switch (pMsg.arg1) {
			case 2: {
				App vApp = (App) ((HashMap<String, Object>) pMsg.obj).get("app");
				if (vApp != null) {
					// Resets the app's download status to 0 before opening its detail screen with
					// logo, name, URL and package.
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
			}
				break;
			case 3: {
				App vApp = (App) v.getTag();
				if (vApp != null) {
					// Without a package name the app cannot be matched to a device, so a toast is
					// shown instead of the detail screen.
					if (vApp.getPackgeName() == null
							|| vApp.getPackgeName().equals("")) {
						Toast.makeText(mContext, "您的机型不适配该应用",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent vIntent = new Intent(mContext,
								BrivenoAppDetailActivity.class);
						vIntent.putExtra("app_pid", vApp.getPid());
						vIntent.putExtra("app_packagename",
								vApp.getPackgeName());
						vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(vIntent);
					}
				}
			}
				break;
			}
			mAdapter.notifyDataSetChanged();
		}
			break;
		// Empty first page: shows the "no messages" text and hides both the loading view and the
		// list.
		case REFRESH_SEARCH_LIST_DATA_NULL: {
			mNoneMsgTextView.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
		}
		default:
			vResult = false;
			break;
		}
		// Download progress changes the download buttons, so the rows are redrawn even though
		// these codes report false.
		if ((pMsg.what == MSG_DOWNLOAD_DONE)
				|| (pMsg.what == MSG_DOWNLOAD_CHANGE_STATE)
				|| (pMsg.what == MSG_DOWNLOAD_ERROR)) {
			mAdapter.notifyDataSetChanged();
		}
		return vResult;
	}

	@Override
	public void onResume() {
		mPhotoLoader.resume();
	}

	/**
	 * mPhotoLoader is only created in initial, so the null check covers a destroy that comes
	 * before initial.
	 */
	@Override
	public void onDestroy() {
		if (mPhotoLoader != null) {
			mPhotoLoader.stop();
		}
	}

	/**
	 * Holds a row's child views as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class InforMactionItem {
		public ImageView vAvatar;
		public TextView vNickName;
		public TextView vCreateDate;
		public TextView vContent;
		public TextView vFrom;
		public TextView vComnum;
		public TextView vTranContent;
		public ImageView vSoftIcon;
		public TextView vSoftName;
		public TextView vSoftShortdesc;
		public TextView vDownloadTv;
		public LinearLayout vPictures;
		// layout_typedata
		public RelativeLayout vTypeData;
	}

	/**
	 * Returns null on any failure and otherwise returns the page's entries. It also updates
	 * mTotalPage and shows the adapter's network-error footer only when the request fails.
	 */
	public List<InformactionEntity> getRequestData(String userId, int pCurPage) {
		List<InformactionEntity> vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getMasterMsg(mContext, userId,
					String.valueOf(PAGE_SIZE), String.valueOf(pCurPage));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// The retry happens once at most, because the proxy is cleared before the recursive
			// call.
			vResult = null;
			// retry once without the CMWAP proxy
			if (NetworkManager.getCMWAP() != null) {
				NetworkManager.setCMWAP(null);
				return getRequestData(userId, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}
		// Success needs a non-null map whose "reqsuccess" entry is Boolean true; a missing entry
		// counts as failure.
		if (vTmp != null
				&& vTmp.get("reqsuccess") != null
				&& (Boolean) vTmp.get("reqsuccess")) {
			vResult = (ArrayList<InformactionEntity>) vTmp.get("result");
			mTotalPage = (Integer) vTmp.get("total_page");
			mAdapter.setShowFootView(false);
		} else {
			mAdapter.setShowFootView(true);
		}
		return vResult;
	}

	/**
	 * Runs on PhotoLoader's side; an IOException yields null rather than an exception.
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
	 * Row clicks on messages without an app do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mAdapter == null) {
			return;
		}
		// The rows hold messages; a message that carries an app opens that app's detail.
		InformactionEntity vInfo = (InformactionEntity) mAdapter.getItem(position);
		App vAppInfo = vInfo == null ? null : vInfo.getmApp();
		if (vAppInfo != null) {
			Intent vIntent = new Intent(mContext,
					BrivenoAppDetailActivity.class);
			// 设置传递过去的的参数
			vIntent.putExtra("app_pid", vAppInfo.getPid());
			vIntent.putExtra("app_packagename", vAppInfo.getPackgeName());
			vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(vIntent);
		}
	}

	/**
	 * Pausing image loading during a fling avoids decoding images for rows that only flash past.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Treats pStart as a page number. For example, with total_page 3, a call with pStart 4 returns
	 * null without a request. mCurrPage is updated even when null is returned.
	 */
	@Override
	public List<InformactionEntity> nextPage(int pStart, int pPageSize) {
		mCurrPage = pStart;
		if (mTotalPage < pStart) {
			return null;
		}
		return getRequestData(mUserId, pStart);
	}

	private android.widget.LinearLayout.LayoutParams mLp;

	/**
	 * Every visible part is reset for each row, because a recycled row may still show another
	 * message's pictures, forwarded text or app card.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			InformactionEntity pSourceValue) {
		InforMactionItem inforItem = (InforMactionItem) convertView.getTag();
		if (inforItem == null) {
			inforItem = new InforMactionItem();
			inforItem.vTypeData = (RelativeLayout) convertView
					.findViewById(R.id.master_msg_item_type_app);
			inforItem.vAvatar = (ImageView) convertView
					.findViewById(R.id.master_msg_item_avatar);
			inforItem.vNickName = (TextView) convertView
					.findViewById(R.id.master_msg_item_nick_name);
			inforItem.vCreateDate = (TextView) convertView
					.findViewById(R.id.master_msg_item_create_date);
			inforItem.vContent = (TextView) convertView
					.findViewById(R.id.master_msg_item_content);
			inforItem.vFrom = (TextView) convertView
					.findViewById(R.id.master_msg_item_from);
			inforItem.vComnum = (TextView) convertView
					.findViewById(R.id.master_msg_item_comnum);
			inforItem.vTranContent = (TextView) convertView
					.findViewById(R.id.master_msg_item_tran_content);

			inforItem.vSoftIcon = (ImageView) convertView
					.findViewById(R.id.master_msg_item_soft_icon);
			inforItem.vSoftName = (TextView) convertView
					.findViewById(R.id.master_msg_item_soft_name);
			inforItem.vSoftShortdesc = (TextView) convertView
					.findViewById(R.id.master_msg_item_soft_shortdesc);
			inforItem.vDownloadTv = (TextView) convertView
					.findViewById(R.id.master_msg_item_download_tv);
			inforItem.vPictures = (LinearLayout) convertView
					.findViewById(R.id.master_msg_item_picture);
			convertView.setTag(inforItem);
		}
		// Avatar URL is the avatar path, then "50", then the avatar name.
		mPhotoLoader.loadPhoto(inforItem.vAvatar,
				pSourceValue.getmAvatarPath() + "50"
						+ pSourceValue.getmAvatar());
		inforItem.vNickName.setText(pSourceValue.getmNickname());
		inforItem.vCreateDate.setText(pSourceValue.getmCreatedate());
		inforItem.vFrom.setText(mContext.getString(R.string.informaction,
				pSourceValue.getmFrom()));
		inforItem.vComnum.setText(String.valueOf(pSourceValue.getmComnum()));

		String vContent = pSourceValue.getmContent();
		inforItem.vContent.setText(parser.strToSmiley(vContent));

		inforItem.vTranContent.setVisibility(View.GONE);
		// For a forwarded message the text is "@name:content", and the blue span covers the name
		// plus "@" and ":". For example, the name "ab" gives "@ab:..." with indices 0 to 4
		// colored.
		if (pSourceValue.getmIsTran()) {
			String vNickName = "@" + pSourceValue.getmTranName() + ":"
					+ pSourceValue.getmTranContent();
			SpannableString vSpan = new SpannableString(vNickName);
			vSpan.setSpan(
					new ForegroundColorSpan(mContext.getResources().getColor(
							R.color.color_blue)),
					0,
					pSourceValue.getmTranName().length() + 2,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			inforItem.vTranContent.setText(parser.strToSmiley(vSpan));
			inforItem.vTranContent.setVisibility(View.VISIBLE);
		}

		// typedata
		inforItem.vTypeData.setVisibility(View.GONE);

		// picture
		inforItem.vPictures.setVisibility(View.GONE);
		// Old thumbnails are removed because this layout is reused between rows.
		inforItem.vPictures.removeAllViews();
		// Type 3 carries pictures: each shows its w100 image and keeps its ws path as tag, which
		// onClick opens in PictureActivity.
		if (pSourceValue.getmTypeid() == 3) {
			List<InformactionEntity.TypeData.Picture> vPictures = pSourceValue
					.getmTypeData().pictures;
			if (vPictures != null && vPictures.size() > 0) {
				inforItem.vPictures.setVisibility(View.VISIBLE);
				for (int i = 0; i < vPictures.size(); i++) {
					InformactionEntity.TypeData.Picture vPicture = vPictures
							.get(i);
					ImageView vImage = new ImageView(mContext);
					vImage.setLayoutParams(mLp);
					mPhotoLoader.loadPhoto(vImage, vPicture.w100);
					inforItem.vPictures.addView(vImage);
					vImage.setTag(vPicture.ws);
					vImage.setOnClickListener(this);
				}
			}
		}
		// Type 2 is a video: its thumbnail's tag holds the video URL, which mPalyVideoListener
		// opens with ACTION_VIEW.
		if (pSourceValue.getmTypeid() == 2) {
			String vPictures = pSourceValue.getmTypeData().thumb;
			inforItem.vPictures.setVisibility(View.VISIBLE);
			ImageView vImage = new ImageView(mContext);
			vImage.setLayoutParams(mLp);
			mPhotoLoader.loadPhoto(vImage, vPictures);
			inforItem.vPictures.addView(vImage);
			vImage.setOnClickListener(mPalyVideoListener);
			String vUrl = pSourceValue.getmTypeData().url;
			vImage.setTag(vUrl);
		}
		App appValue = pSourceValue.getmApp();
		if (appValue != null) {
			String vSoftname = pSourceValue.getmTypeData().getvSoftname();
			// Colors from the first "#" through the last "#". For example, "hi #Foo# x" gives
			// start 3 and end 8, coloring "#Foo#"; a single "#" colors just that character.
			if (vContent.length() > 0 && vSoftname.length() > 0) {
				int vStart = vContent.indexOf("#");
				int vEnd = vContent.lastIndexOf("#") + 1;
				SpannableString vSpan = new SpannableString(vContent);
				if (vStart != -1 && vStart != vEnd) {
					vSpan.setSpan(
							new ForegroundColorSpan(mContext.getResources()
									.getColor(R.color.color_blue)), vStart,
							vEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					inforItem.vContent.setText(vSpan);
				}
			}
			inforItem.vTypeData.setVisibility(View.VISIBLE);
			mPhotoLoader
					.loadPhoto(inforItem.vSoftIcon,
							"http://app.example//"
									+ pSourceValue.getmTypeData()
											.getvSofticon());
			inforItem.vSoftName.setText(pSourceValue.getmTypeData()
					.getvSoftname());
			inforItem.vSoftShortdesc.setText(pSourceValue.getmTypeData()
					.getvSoftshortdesc());
			// The button's tag is the App, which onClick uses to start ReqDownloadUrl; it is
			// enabled according to the app's getIsEnable flag.
			inforItem.vDownloadTv.setOnClickListener(this);
			inforItem.vDownloadTv.setTag(appValue);
			inforItem.vDownloadTv.setText(R.string.download);
			inforItem.vDownloadTv.setEnabled(appValue.getIsEnable());
			inforItem.vDownloadTv.setText(R.string.download);
			inforItem.vDownloadTv.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Opens the video URL from the thumbnail's tag in whatever activity handles ACTION_VIEW for
	 * it.
	 */
	private View.OnClickListener mPalyVideoListener = new View.OnClickListener() {

		@Override
		public void onClick(View pView) {
			if (pView instanceof ImageView) {
				Uri mUri = Uri.parse((String) pView.getTag());
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setData(mUri);
				mContext.startActivity(intent);
			}
		}
	};

	/**
	 * Handles the footer refresh, picture thumbnails and download buttons; the view type and tag
	 * decide which path runs.
	 */
	@Override
	public void onClick(View pView) {
		// The footer's refresh text loads the next page on the calling thread and appends it.
		if (pView == mFootFresh) {
			mAdapter.addData(nextPage(mAdapter.getStartValue(),
					mAdapter.getPageSize()));
		}
		if (pView instanceof ImageView) {
			mContext.startActivity(new Intent(mContext, PictureActivity.class)
					.putExtra("picture_path", (String) pView.getTag()));
		} else {
			// Any non-image view tagged with an App sends MSG_REQ_DOWNLOAD_URL with the view as
			// obj and arg2 set to 1, and the reply comes back through mHandler to doMessage.
			App vApp = (App) pView.getTag();
			if (vApp != null) {
				Message vMsg = new Message();
				vMsg.what = MSG_REQ_DOWNLOAD_URL;
				vMsg.obj = pView;
				vMsg.arg2 = 1;
				new ReqDownloadUrl(mContext, vApp, mHandler, vMsg, "").start();
			}
		}
	}

	/**
	 * Keeps the latest footer view so onClick can tell a footer tap from other clicks.
	 */
	@Override
	public View getFootFreshView(int pPosition, View pConverView,
			ViewGroup pParent) {
		mFootFresh = (TextView) pConverView.findViewById(R.id.fresh);
		mFootFresh.setOnClickListener(this);
		return pConverView;
	}

}
