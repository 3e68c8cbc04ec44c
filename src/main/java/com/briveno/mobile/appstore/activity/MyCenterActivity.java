/*
 * Shows the signed-in user's personal center: a two-page pager (profile info and bought list), the
 * user's nickname and avatar, and a logout button. Each page is a pre-inflated view paired with an
 * ISection, and mIndicator picks the section that receives start, resume and handler messages. The
 * avatar is replaced in a chain of activity results: camera or gallery, then the system crop
 * screen, then ChangeIconAsync uploads the chosen file and LoadPhoto shows the returned image.
 * LoadData fetches the profile in the background and refreshes the nickname and avatar when it
 * succeeds.
 */
package com.briveno.mobile.appstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.base.BaseFragmentActivity;
import com.briveno.mobile.appstore.custom.TitleProvider;
import com.briveno.mobile.appstore.custom.control.CustomDialog;
import com.briveno.mobile.appstore.custom.control.TitlePageIndicator;
import com.briveno.mobile.appstore.entity.UserYun;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.MyCenterBuyListSection;
import com.briveno.mobile.appstore.section.MyCenterInfoSection;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCenterActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private MyPagerAdapter mAdapter = null;
	private ViewPager pager = null;
	protected List<ISection> mSections = null;
	protected List<PageView> mListViews = null;
	/**
	 * Index of the selected page, kept equal to the pager position by onPageSelected; every
	 * per-section call uses it to index mSections.
	 */
	public int mIndicator = 0;
	/**
	 * Captured once from GeneralUtil.userYun in onCreate; the nickname and avatar shown are read
	 * from this object.
	 */
	private UserYun mUser;
	private ImageButton mIconIb;
	private LayoutInflater mInflater;
	/**
	 * Set as a side effect of initView to the page just inflated, so the section built right after
	 * it can take that view.
	 */
	private View vView;
	protected Handler mHandler;
	private CustomDialog mTipDialog;
	private CustomDialog mLoadingDialog;
	private JSONObject mIconObject;
	private ChangeIconAsync mChangeIconAsync;
	/**
	 * Request codes that route each startActivityForResult back to its branch in onActivityResult:
	 * gallery pick, camera capture and crop result.
	 */
	private int PHOTOZOOM = 0;
	private int PHOTOHRAPH = 2;
	private int PHOTORESOULT = 3;
	/**
	 * Path of the file the camera was asked to write, kept as a fallback upload when cropping
	 * cannot start or yields nothing.
	 */
	private String mErrorpath = "";
	/**
	 * Path of the file the crop screen was asked to write, set in startPhotoZoom.
	 */
	private String mPicturetemp = "";
	private int mAspectX = 10000;
	private int mOutImgHeight = 200;
	private int mOutImgWeight = 200;
	/**
	 * Files for the upload; each caller clears it and adds one path before starting
	 * ChangeIconAsync, so a retry sends the same file again.
	 */
	private ArrayList<String> mUserIconArrayList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_center);
		AppStoreApplication.getInstance().addActivity(this);

		mUser = GeneralUtil.userYun;

		// With no signed-in user, only the login screen is opened and mSections stays null, which
		// the null checks in onResume and onDestroy depend on.
		if (mUser == null) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			createView();
			loadData();
		}
	}

	/**
	 * 初始化Indicator，ViewPager以及相应的Page
	 */
	private void createView() {
		mInflater = LayoutInflater.from(this);
		mSections = new ArrayList<ISection>();
		mListViews = new ArrayList<PageView>();

		// 初始化图像
		mIconIb = (ImageButton) findViewById(R.id.id_photo_ib);
		mIconIb.setOnClickListener(this);

		if (mAdapter == null) {
			mAdapter = new MyPagerAdapter();
		} else {
			mAdapter.notifyDataSetChanged();
		}

		pager = (ViewPager) findViewById(R.id.id_pager);
		pager.setAdapter(mAdapter);
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.id_indicator);
		indicator.setContext(this);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(this);
		indicator
				.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setCurrentItem(mIndicator);
		TextView vTitleTV = (TextView) findViewById(R.id.id_top_bar_title);
		// The title size is copied from the main activity only when it has been set to a positive
		// value.
		if (BrivenoMainActivity.mTitleSize > 0) {
			vTitleTV.setTextSize(BrivenoMainActivity.mTitleSize);
		}
		View vBackBtn = findViewById(R.id.id_top_bar_back);
		vBackBtn.setOnClickListener(this);
		Button vLogout = (Button) findViewById(R.id.id_logout_btn);
		vLogout.setOnClickListener(this);

		// 设置indicator的高度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		@SuppressWarnings("deprecation")
		LinearLayout.LayoutParams vIndicatorParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int) (dm.heightPixels * 0.052));
		indicator.setLayoutParams(vIndicatorParams);

		// Java evaluates initView first, so vView already holds this page's inflated layout when
		// the section is constructed with it.
		addSection(initView(R.layout.my_center_info, getString(R.string.my_info)), new MyCenterInfoSection(this, vView));
		addSection(initView(R.layout.my_center_buy_list, getString(R.string.my_buy_list)), new MyCenterBuyListSection(this, vView));
		// The pages are added after the pager got the adapter, so the pager is told of them.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 加载动作
	 */
	private void loadData(){
		// initials must run first so every section has the handler before the first page is
		// started.
		initials();
		if (mIndicator == 0) {
			starts();
		}
		
		TextView vNickNameTv = ((TextView)findViewById(R.id.id_nick_name));
		vNickNameTv.setText(mUser.mNickName);
		loadMyData();
	}
	
	/**
	 * 设置图标
	 * @param pUrl
	 */
	private void setPhoto(String pUrl){
		class LoadPhoto extends AsyncTask<String, Void, Bitmap> {

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap vBitMap = null;
				try {
					vBitMap = NetworkManager.getPicBitmap(params[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return vBitMap;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (result != null){
					// Measuring with UNSPECIFIED gives the button's natural size, which sets the
					// target size of the scaled image.
					int w = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					int h = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					mIconIb.measure(w, h);
					
					//10dp作为imageButton的边沿宽度
					int vF = GeneralUtil.dip2px(getApplicationContext(), 10);

					// The bitmap is shrunk by 10dp on each axis so the button's edge stays
					// visible; e.g. a 200 px button with 10dp = 30 px gets a 170x170 image. A
					// failed download returns null and leaves the current icon unchanged.
					Bitmap vBitmapResul = Bitmap.createScaledBitmap(result,
							mIconIb.getMeasuredWidth() - vF, mIconIb.getMeasuredHeight() -  vF, true);
					mIconIb.setImageBitmap(vBitmapResul);
				}
			}
		}
		
		new LoadPhoto().execute (new String[] { pUrl });
	}

	/**
	 * 完成Section的初期化，以及处理消息的handler的初期化
	 */
	public void initials() {
		// Messages from all sections arrive on the main thread and are passed only to the section
		// of the current page.
		mHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				doMessage(msg);
			}

		};

		for (ISection vS : mSections) {
			vS.initial(mHandler);
		}
	}

	/**
	 * 处理从Section广播的消息
	 * 
	 * @param pMsg
	 */
	public void doMessage(Message pMsg) {
		mSections.get(mIndicator).doMessage(pMsg);
	}

	public void addSection(PageView pView, ISection pSection) {
		mListViews.add(pView);
		mSections.add(pSection);
	}

	private PageView initView(int pId, String pTitle) {
		vView = mInflater.inflate(pId, null);
		PageView vView1 = new PageView(vView, pTitle);
		return vView1;
	}
	
	public void starts(){
		mSections.get(mIndicator).start();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Each time a page is selected, its section is started again.
		mIndicator = arg0;
		starts();
	}

	public class PageView {
		public View vEmpt;
		public String vTitle;

		public PageView(View pView, String pTitle) {
			vEmpt = pView;
			vTitle = pTitle;
		}
	}

	class MyPagerAdapter extends PagerAdapter implements TitleProvider {

		@Override
		public String getTitle(int position) {
			return mListViews.get(position).vTitle;
		}

		/**
		 * The adapter does not create pages; it adds and removes the views held in mListViews, and
		 * each page view also serves as its own key, hence the identity check in isViewFromObject.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position).vEmpt);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position).vEmpt);

			return mListViews.get(position).vEmpt;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the current page's section is told of the resume, while onDestroy below notifies
		// every section.
		if (mSections != null) {
			mSections.get(mIndicator).onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSections != null) {
			for (ISection vS : mSections) {
				vS.onDestroy();
			}
		}
		if (pager != null) {
			pager.removeAllViews();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_top_bar_back:
			finish();
			break;
		case R.id.id_photo_ib:
			// The activity listens to both choices in the picker, so their clicks come back into
			// this method. Each choice carries the dialog as its tag so its branch can close it.
			View vView = mInflater.inflate(R.layout.select_photo, null);
			View vLocalPhoto = vView.findViewById(R.id.id_select_local_photo);
			View vPhotograph = vView.findViewById(R.id.id_photograph);			
			
			vPhotograph.setOnClickListener(this);
			vLocalPhoto.setOnClickListener(this);
			
			CustomDialog vSelectPhotoDialog = new CustomDialog.Builder(this).setTitle(R.string.select_photo)
				.setContentView(vView).create();
			
			vSelectPhotoDialog.show();
			vLocalPhoto.setTag(vSelectPhotoDialog);
			vPhotograph.setTag(vSelectPhotoDialog);
			
			break;
		case R.id.id_logout_btn:
			CustomDialog vDialog = new CustomDialog.Builder(this).setTitle(R.string.tip)
				.setMessage(R.string.cancel_login)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GeneralUtil.exitLogin(MyCenterActivity.this);
					}
				}).setNegativeButton(R.string.btn_cancel, null).create();
				vDialog.show();
				
			break;
		case R.id.id_select_local_photo:
			((CustomDialog) v.getTag()).dismiss();
			// If no app accepts ACTION_PICK, starting it throws and the same request is sent as
			// ACTION_GET_CONTENT.
			try {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, PHOTOZOOM);
			} catch (Exception e) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, PHOTOZOOM);
			}
			break;
		case R.id.id_photograph:
			((CustomDialog) v.getTag()).dismiss();
			// The camera can only be given an output file when external storage is mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				long curtimeString = System.currentTimeMillis();
				Intent photoIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The photo goes to temp<millis>.jpg at the root of external storage, and
				// mErrorpath records that same path.
				photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(new File(Environment
								.getExternalStorageDirectory(), "/temp"
								+ curtimeString + ".jpg")));
				startActivityForResult(photoIntent, PHOTOHRAPH);
				mErrorpath = Environment.getExternalStorageDirectory()+ "/temp"+ curtimeString + ".jpg";

			} else {
				Toast.makeText(this, R.string.sdcard_inexistence,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A camera photo goes on to cropping; if the crop screen cannot be started, the
			// uncropped file at mErrorpath is uploaded instead.
			if (requestCode == PHOTOHRAPH) {// 拍照处理
				try {
					File file = new File(mErrorpath);
					startPhotoZoom(Uri.fromFile(file));
				} catch (Exception e) {
					if (!mErrorpath.equals("")) {
						mUserIconArrayList.clear();
						mUserIconArrayList.add(mErrorpath);
						RunUploadIconAsync();
					}
				}
			}
			// A gallery image also goes to cropping; if that fails, getDate uploads the picked
			// image as it is.
			if (requestCode == PHOTOZOOM) {
				try {
					startPhotoZoom(data.getData());
				} catch (Exception e) {
					getDate(data);
				}
			}
			if (requestCode == PHOTORESOULT) {
				if (data != null) {
					try {
						// A crop result whose URI contains "file" is uploaded directly. Any other
						// URI is resolved to a local path by getDate and then uploaded.
						if (data.getData().toString().contains("file")) {
							getDate(data);
						} else {
							getDate(data);
						}

					} catch (Exception e) {
						getDate(data);
					}
				} else {
					if (new File(mPicturetemp).exists()) {
						mUserIconArrayList.clear();
						mUserIconArrayList.add(mPicturetemp);
						RunUploadIconAsync();
					} else {
						mUserIconArrayList.clear();
						mUserIconArrayList.add(mErrorpath);
						RunUploadIconAsync();
					}
				}
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void startPhotoZoom(Uri uri) {
		// return-data false makes the crop screen write a 200x200 result to the EXTRA_OUTPUT file
		// instead of returning it in the intent; the result arrives as PHOTORESOULT.
		Intent i = new Intent("com.android.camera.action.CROP");
		i.setDataAndType(uri, "image/*");
		i.putExtra("aspectX", mAspectX);
		i.putExtra("scale", true);
		i.putExtra("crop", true);
		i.putExtra("return-data", false);
		i.putExtra("outputX", mOutImgWeight);
		i.putExtra("outputY", mOutImgHeight);

		// 裁剪结果的输出文件与记录的路径使用同一个时间戳
		long vTime = System.currentTimeMillis();
		File picture = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ "/temp"
				+ vTime
				+ ".jpg");
		mPicturetemp = Environment.getExternalStorageDirectory().getPath()
				+ "/temp" + vTime + ".jpg";
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
		i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(i, PHOTORESOULT);
	}

	private void RunUploadIconAsync() {
		mChangeIconAsync = new ChangeIconAsync();
		mChangeIconAsync.execute();
	}

	
	private void loadMyData(){
		LoadData mLD = new LoadData();
		mLD.execute();
	}
	
	/**
	 * Turns a result intent into one local file path and uploads it. The intent's action string,
	 * when present, overrides its data URI.
	 */
	private void getDate(Intent data) {
		mErrorpath = "";
		Uri mImageCaptureUri = null;

		if (data.getData() != null) {
			mImageCaptureUri = data.getData();
		}
		if (data.getAction() != null) {
			mImageCaptureUri = Uri.parse(data.getAction());
		}
		if (mImageCaptureUri != null) {
			// The URI is resolved to a real file path when possible, otherwise the URI's own path
			// is used; an empty path uploads nothing.
			String path = GeneralUtil.getRealPathFromURI(this, mImageCaptureUri);
			if (path == null){
				path = mImageCaptureUri.getPath();
			}
			if (!path.equals("")){
				mUserIconArrayList.clear();
				mUserIconArrayList.add(path);
				RunUploadIconAsync();
			}
		} else {
			// With no URI, the crop output path is tried first, then mErrorpath.
			if (!mPicturetemp.equals("")) {
				mUserIconArrayList.clear();
				mUserIconArrayList.add(mPicturetemp);
				RunUploadIconAsync();
			} else if (!mErrorpath.equals("")) {
				mUserIconArrayList.clear();
				mUserIconArrayList.add(mErrorpath);
				RunUploadIconAsync();
			}
		}
	}


	class ChangeIconAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			View vDialogContent = mInflater.inflate(
					R.layout.dialog_check_update, null);
			TextView vMsg = (TextView) vDialogContent
					.findViewById(R.id.id_checking);
			vMsg.setText(getString(R.string.are_submitted));
			mLoadingDialog = new CustomDialog.Builder(MyCenterActivity.this)
					.setTitle(R.string.tip).setContentView(vDialogContent)
					.create();
			mLoadingDialog.show();
			// AnimationDrawable.start has no effect until the drawable's view is attached to a
			// window, so the spinner is started 50 ms after the dialog is shown.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					AnimationDrawable vSplashAnimation = (AnimationDrawable) mLoadingDialog
							.findViewById(R.id.id_image_loading)
							.getBackground();
					vSplashAnimation.start();

				}
			}, 50);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Shared with onPostExecute: null after any listed network or JSON error marks the
			// upload as failed.
			mIconObject = null;
			try {
				mIconObject = NetworkManager.setUserIcon(MyCenterActivity.this, mUserIconArrayList);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed only while the activity is not finishing.
			if (mLoadingDialog != null & !isFinishing()) {
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
			}
			if (mIconObject != null) {
				try {
					// A successful reply carries the new avatar URL at data.path; it is saved to
					// the global user and then loaded into the button.
					String url = mIconObject.getJSONObject("data").getString(
							"path");
					GeneralUtil.userYun.mIcon = url;
					setPhoto(url);

				} catch (JSONException e) {
					e.printStackTrace();
					// A reply without data.path is treated like a failed upload so the failure
					// dialog appears.
					mIconObject = null;
				}
			}
			if (mIconObject == null && !isFinishing()) {
				// An existing failure dialog is reused when it is not already showing; otherwise a
				// new one is built whose OK button retries the same upload.
				if(mTipDialog != null && !mTipDialog.isShowing()){
					mTipDialog.show();
				}else{
					mTipDialog = new CustomDialog.Builder(MyCenterActivity.this)
					.setTitle(R.string.tip)
					.setMessage(R.string.uploading_photo_fail)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									RunUploadIconAsync();
								}
							}).setNegativeButton(R.string.btn_cancel, null)
					.create();
					mTipDialog.show();
				}
			}
			super.onPostExecute(result);
		}

	}
	
	//加载个人信息
	class LoadData extends
	AsyncTask<Void, Void, HashMap<String, Object>> {
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> dataMap = null;
			try {
				dataMap = NetworkManager.setMyCenterHashMap();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return dataMap;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			super.onPostExecute(result);
			if (result != null) {
				// On a successful reply that includes a user, the first page is restarted and the
				// nickname and avatar are refreshed from mUser.
				boolean req = (Boolean) result.get("reqsuccess");
				if( req && result.get("user") != null){
					if (mIndicator == 0) {
						starts();
					}
					TextView vNickNameTv = ((TextView)findViewById(R.id.id_nick_name));
					vNickNameTv.setText(mUser.mNickName);
					setPhoto(mUser.mIcon);
				}
			}
		}
	}
}
