/*
 * Runs the app-store search screen. With no keyword it fetches a label list, shows a random page
 * of colored labels in a grid and lets the user reshuffle them. A keyword comes from the box, a
 * label, a voice result or the launch intent, and startSearchThread sends it on a background
 * thread. Worker threads post message codes to mHandler, which changes visibility and refreshes
 * adapters. Each result row gets a DownloadListener per app pid, registered with the
 * DownloadManager and cleared in onDestroy. Install and remove broadcasts recompute every row's
 * state through DownloadStatusReceiver.
 */
package com.briveno.mobile.appstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.base.BaseFragmentActivity;
import com.briveno.mobile.appstore.custom.control.IFLYAPageAdapter;
import com.briveno.mobile.appstore.custom.control.MyGridView;
import android.widget.ArrayAdapter;
import com.briveno.mobile.appstore.custom.view.ProgressButton;
import com.briveno.mobile.appstore.download.DownloadManager;
import com.briveno.mobile.appstore.download.IDownloadListener;
import com.briveno.mobile.appstore.download.ReqDownloadUrl;
import com.briveno.mobile.appstore.entity.App;
import com.briveno.mobile.appstore.entity.QuickSearch;
import com.briveno.mobile.appstore.network.HTTParser;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.single.BrivenoMainActivityConfig;
import com.briveno.mobile.appstore.single.PhotoLoader;
import com.briveno.mobile.appstore.util.FileManager;
import com.briveno.mobile.appstore.util.GeneralUtil;
import com.briveno.mobile.appstore.variable.ConstantValues;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class BrivenoSearchActivity extends BaseFragmentActivity implements IFLYAPageAdapter.IIIFLYAPageAdapter<App>,
		PhotoLoader.IDownloadBitmap, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		RecognizerDialogListener, View.OnClickListener {
	/**
	 * Intent extra read by onNewIntent. A non-blank value starts a search at once instead of
	 * showing the label grid.
	 */
	public static final String BUNDLE_KEY_KEYWORD = "key_word";
	private static String TAG = BrivenoSearchActivity.class.getSimpleName();

	/**
	 * Static, so it outlives one activity instance. Once set, onNewIntent shows labels from it
	 * without another network call.
	 */
	private static List<QuickSearch> mTotalKeyWordList = null;
	/**
	 * Labels on the current grid page. The grid adapter and gridItemListener both index into this
	 * list by position, so it must match what the grid shows.
	 */
	private static List<QuickSearch> mCurrentKeyWordList = new ArrayList<QuickSearch>();

	private static final int[] COLORS = { -941301, -9019511, -366591, -1674824, -6110920, -2572031, -14966559,
			-8701378, -2555789, -9830145, -13395661, -1764352, -10127736 };
	/**
	 * One background color per grid position, rebuilt by setKeyWordsColor each time a label page
	 * is picked.
	 */
	private static List<Integer> currentPageColors = new ArrayList<Integer>();
	/**
	 * Sets how many labels and colors a page holds, and is also sent as the page size of each
	 * search request.
	 */
	private static final int MAX = 20;
	private View mBack;
	private AppContentProvider mProvider;
	private View mLoading;
	private View mSearchBtn;
	private EditText mSearchBox;
	private ListView mListView;
	private TextView mTitleTV;
	private InputMethodManager mImm;
	private Button mClean;
	private TextView mTotal;

	private boolean mIsNetwork = false;
	private TextView mHintTV;

	/**
	 * Page size given to the list adapter. Requests use MAX instead; both are 20.
	 */
	private final int PAGE_SIZE = 20;
	public static final int REFRESH_SEARCH_LIST_DATA_NULL = 0X5;
	private final int MSG_REFRESH_SEARCH_LIST_DATA = 0X1;
	private final int MSG_NETWORK_RETRY = 0X2;
	private final int MSG_LOAD_LABEL_DATA = 0X3;

	private final int MSG_REQ_DOWNLOAD_URL = 0X4;
	private final String RECEIVER_RESTART = "onRestart";

	/**
	 * Stays -1 until a search response succeeds, so nextPage returns null for every page before
	 * that.
	 */
	private int mTotalPage = -1;

	private DownloadStatusReceiver mDownloadStatusReceiver;
	private IntentFilter mDownloadStatusFilter;

	private IFLYAPageAdapter<App> mAdapter = null;
	private PhotoLoader mPhotoLoader;
	private DownloadManager mDmger;
	/**
	 * Keyed by app pid, so a row rebound by getView reuses the same listener. onDestroy
	 * unregisters each entry from the download manager.
	 */
	private Map<String, IDownloadListener> mDownloadData = new HashMap<String, IDownloadListener>();
	/**
	 * Returned by every DownloadListener's getNotifyFlags. It is 16 while the screen is resumed
	 * and 0 after onStop.
	 */
	private int mGlobalDownloadState = 16;

	private BrivenoMainActivityConfig mConfig;

	private String mFrom;

	/**
	 * Set before a search thread starts and cleared when it ends, which blocks a second search
	 * while one runs.
	 */
	private boolean mSearching;

	// 语音搜索dialog.
	private RecognizerDialog mDialog;

	private Button mSearchMore;

	private MyGridView mGridView;

	private View mNetErrorView;

	private View mContentView;

	private TextView mFootFresh;

	private Button mRefresh;

	private GridViewAdapter mGridViewAdapter;
	

	/**
	 * Runs on the thread that built the activity. The search, label and download-URL workers only
	 * post codes here, so all view changes happen on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SEARCH_LIST_DATA:
				mHintTV.setVisibility(View.GONE);
				mLoading.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mHintTV.setVisibility(View.GONE);
				String vToatal = getString(R.string.str_search_total);
				// Fills the total-count string from HTTParser.SEARCHTOTAL, which the search
				// response parser is expected to have set.
				vToatal = String.format(vToatal, HTTParser.SEARCHTOTAL);
				mTotal.setText(vToatal);
				mTotal.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_NETWORK_RETRY:
				MessageData data = new MessageData();
				data.error = mNetErrorView;
				data.content = mContentView;
				// Gives the error and content views to the base class's HANDLER_UI under a code
				// that class defines.
				Message.obtain(HANDLER_UI, 16777232, data).sendToTarget();
				break;
			case MSG_LOAD_LABEL_DATA:
				mLoading.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				mSearchMore.setVisibility(View.VISIBLE);
				mGridViewAdapter = new GridViewAdapter(getApplicationContext());
				mGridViewAdapter.addAll(mCurrentKeyWordList);
				mGridView.setAdapter(mGridViewAdapter);
				mGridViewAdapter.notifyDataSetChanged();
				break;
			case MSG_REQ_DOWNLOAD_URL: {
				// ReqDownloadUrl replies with arg1. For 0x2, obj is a map holding the App under
				// "app" and the detail screen opens. For 0x3, obj is the App itself and its
				// download starts.
				switch (msg.arg1) {
				case 0X2:
					@SuppressWarnings("unchecked")
					HashMap<String, Object> vOut = (HashMap<String, Object>) msg.obj;
					App vApp = (App) vOut.get("app");
					if (vApp != null) {
						vApp.setDownloadedStatus(0);
						Intent vIntent = new Intent(BrivenoSearchActivity.this, BrivenoAppDetailActivity.class);
						vIntent.putExtra("IMAGE_URL", vApp.getLogoUrl());
						vIntent.putExtra("app_pid", vApp.getPid());
						vIntent.putExtra("app_name", vApp.getName());
						vIntent.putExtra("app_slogan", vApp.getAppUrl());
						vIntent.putExtra("app_packagename", vApp.getPackgeName());
						vIntent.putExtra("from", mFrom);
						vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						BrivenoSearchActivity.this.startActivity(vIntent);
					}

					break;
				case 0x3:
					vApp = (App) msg.obj;
					if (vApp != null) {
						mDmger.addTask(vApp);
						// A listener is registered only when none exists for this pid, so one app
						// never gets two listeners.
						IDownloadListener listener = mDownloadData.get(vApp.getPid());
						if (listener == null) {
							listener = new DownloadListener(vApp);
							mDownloadData.put(vApp.getPid(), listener);
							mDmger.registerNotify(vApp.getPid(), listener);
						}

						// Status becomes 1 only when play succeeds, so the row shows a percentage
						// only for a download that actually runs.
						if (mDmger.play(vApp.getPid())) {
							vApp.setDownloadedStatus(1);
						}
					}
					break;
				}
				// Runs for every arg1, so each row repaints after any download-URL reply.
				mAdapter.notifyDataSetChanged();
			}
				break;
			case REFRESH_SEARCH_LIST_DATA_NULL: {
				mHintTV.setVisibility(View.VISIBLE);
				mLoading.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.briveno_search);
		mFrom = "app-search";
		mProvider = AppContentProvider.getInstance(this);
		mNetErrorView = findViewById(R.id.net_error_part);
		mContentView = findViewById(R.id.content_part);
		mRefresh = (Button) findViewById(R.id.id_net_not_well_fresh);
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageData data = new MessageData();
				data.error = mNetErrorView;
				data.content = mContentView;
				Message.obtain(HANDLER_UI, 16777217, data).sendToTarget();
				// mIsNetwork is true only when the last failure came from a search, so the retry
				// repeats that search. A failed label load leaves it false, so the labels are
				// fetched again.
				if (mIsNetwork) { // 刷新搜索不加载标签
					if (mSearchBox != null) {
						startSearchThread(mSearchBox.getText().toString());
					}
				} else {
					LoadSearchLable();
				}

			}
		});
		mConfig = new BrivenoMainActivityConfig(this);
		AppStoreApplication.getInstance().addActivity(this);
		mDmger = DownloadManager.getIntance();
		mListView = (ListView) findViewById(R.id.id_search_list);
		mSearchBtn = findViewById(R.id.id_top_bar_search);
		mTitleTV = (TextView) findViewById(R.id.id_top_bar_title);
		if (BrivenoMainActivity.mTitleSize > 0) {
			mTitleTV.setTextSize(BrivenoMainActivity.mTitleSize);
		}
		mSearchBox = (EditText) findViewById(R.id.id_serach_edittext);
		mLoading = findViewById(R.id.id_search_loading);

		// 标签
		mGridView = (MyGridView) findViewById(R.id.id_3d_label);

		mGridView.setHaveScrollbar(false);
		mGridView.setOnItemClickListener(gridItemListener);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mHintTV = (TextView) findViewById(R.id.id_hint);
		mClean = (Button) findViewById(R.id.id_search_clean);
		mTotal = (TextView) findViewById(R.id.id_search_total);
		mPhotoLoader = new PhotoLoader(this, this, R.drawable.default_icon);
		mAdapter = new IFLYAPageAdapter<App>(this, this, PAGE_SIZE, R.layout.game_soft_list_item, R.layout.briveno_loading,
				R.layout.layout_list_foot_for_net_exception_view);

		mSearchMore = (Button) findViewById(R.id.id_search_more);
		mSearchMore.setOnClickListener(mSerachMore);

		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSearchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!s.toString().trim().equals("")) {
					mClean.setVisibility(View.VISIBLE);
				} else {
					mClean.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mSearchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					String vSearchStr = mSearchBox.getText().toString();

					if (vSearchStr == null || vSearchStr.trim().length() < 1) {
						mSearchBox.startAnimation(AnimationUtils.loadAnimation(BrivenoSearchActivity.this, R.anim.shake));
						Toast.makeText(BrivenoSearchActivity.this, getString(R.string.str_search), Toast.LENGTH_SHORT).show();
						mSearchBox.clearFocus();
					} else {
						if (!mSearching) {
							mListView.setVisibility(View.GONE);
							mLoading.setVisibility(View.VISIBLE);
							mTotal.setVisibility(View.GONE);
							mGridView.setVisibility(View.GONE);
							mHintTV.setVisibility(View.GONE);
							mSearchMore.setVisibility(View.GONE);
							mSearchBox.clearFocus();
							mImm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
							startSearchThread(vSearchStr);

						}

					}
					return true;
				}
				return false;
			}
		});

		mClean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchBox.setText("");
				mClean.setVisibility(View.GONE);
			}
		});

		mDownloadStatusReceiver = new DownloadStatusReceiver();

		mDownloadStatusFilter = new IntentFilter();
		
		// Package added and removed broadcasts and this screen's own restart broadcast all make
		// the receiver recompute the listed apps' states.
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_ADDED_STATUS"); 
		mDownloadStatusFilter.addAction("com.briveno.appstore.android.PACKAGE_REMOVED_STATUS"); 
		mDownloadStatusFilter.addAction(RECEIVER_RESTART); 
		registerReceiver(mDownloadStatusReceiver, mDownloadStatusFilter);

		mListView.setAdapter(mAdapter);

		mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		mSearching = false;

		// The launch intent goes through the same path as later intents. The views, adapter and
		// receiver must already exist because this call may start a search at once.
		onNewIntent(getIntent());
		// 初始化语音搜索dialog.
		mDialog = new RecognizerDialog(this, "appid=YOUR_APP_ID");
		// 设置识别监听回调
		mDialog.setListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		String vKeyWord = intent.getStringExtra(BUNDLE_KEY_KEYWORD);
		if (vKeyWord != null && vKeyWord.trim().length() > 0) {
			mSearchBox.setText(vKeyWord);
			startSearchThread(vKeyWord);
		} else {
			// The static label list is fetched from the network only when no earlier instance
			// loaded it.
			if (mTotalKeyWordList == null) {
				LoadSearchLable();
			} else {
				mHandler.sendEmptyMessage(MSG_LOAD_LABEL_DATA);
			}
		}
	}

	/**
	 * 加载搜索标签
	 */
	public void LoadSearchLable() {
		// Fetches labels off the UI thread. On success it stores the full list, picks a random
		// page and posts MSG_LOAD_LABEL_DATA. On failure it clears mIsNetwork so the refresh
		// button reloads labels rather than searching.
		new Thread() {
			public void run() {
				List<QuickSearch> vTmp = getSearchLabel();
				if (vTmp != null) {
					mTotalKeyWordList = vTmp;
					feedKeywordsFlow(mTotalKeyWordList);
					mHandler.sendEmptyMessage(MSG_LOAD_LABEL_DATA);
				} else {
					mIsNetwork = false;
					mHandler.sendEmptyMessage(MSG_NETWORK_RETRY);
				}

			};
		}.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGlobalDownloadState = 16;
		// The receiver handles this broadcast by recomputing each row's install or download state,
		// which may have changed on other screens.
		sendBroadcast(new Intent(RECEIVER_RESTART));
		mPhotoLoader.resume();
		if (mAdapter.getList() != null && mAdapter.getList().size() > 0) {
			sendBroadcast(new Intent(RECEIVER_RESTART));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mGlobalDownloadState = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPhotoLoader.stop();
		unregisterReceiver(mDownloadStatusReceiver);
		mConfig.onDestroy();
		// Each listener stored by getView or the handler is unregistered so the download manager
		// keeps no callbacks into this destroyed activity.
		Iterator<String> vIterator = mDownloadData.keySet().iterator();
		while (vIterator.hasNext()) {
			String vPid = vIterator.next();
			IDownloadListener listener = mDownloadData.get(vPid);
			mDmger.unRegisterNotify(vPid, listener);
		}
		mDownloadData.clear();
	}

	public void speak(View view) {
		showVoiceDialog();
	}

	/**
	 * 语音搜索对话框
	 */
	public void showVoiceDialog() {
		// 1. 设置听写参数
		mDialog.setEngine("sms", null, null);
		// 采样率设置
		mDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		// 2. 显示听写对话框
		mDialog.show();
	}

	/**
	 * 语音听写结果回调：取第一个长度不小于2的结果，去掉末尾一个字符后作为关键词搜索。
	 */
	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// The length test uses the trimmed text, but the cut uses the untrimmed text. For example,
		// "maps." has length 5 and becomes "maps".
		String vKeyWord = "";
		if (results.size() == 0)
			return;

		for (RecognizerResult rescoginzereslut : results) {
			int vReslutLenght = rescoginzereslut.text.toString().trim().length();
			if (vReslutLenght >= 2) {
				vKeyWord = rescoginzereslut.text.toString().substring(0, vReslutLenght - 1);
				break;
			}
		}

		// If no result reaches 2 characters, vKeyWord stays empty and no search is started.
		if (vKeyWord.trim().length() < 1) {
			Toast.makeText(BrivenoSearchActivity.this, getString(R.string.str_search), Toast.LENGTH_SHORT).show();
			return;
		}
		mGridView.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);
		mTotal.setVisibility(View.GONE);
		mSearchMore.setVisibility(View.GONE);
		mSearchBox.setText(vKeyWord);
		startSearchThread(vKeyWord);

	}

	@Override
	public void onEnd(SpeechError speechError) {
		// 没有听写出内容时，与空关键词一样提示
		if (speechError != null) {
			Toast.makeText(BrivenoSearchActivity.this, getString(R.string.str_search), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 随机展示关键词
	 * 
	 */
	private void feedKeywordsFlow(List<QuickSearch> ListWords) {

		// Chooses MAX distinct random indices into ListWords and appends those words to
		// mCurrentKeyWordList. If ListWords holds fewer than MAX entries, each of its indices is
		// chosen once. The target list is appended to, not cleared,
		// so callers clear it first when refilling.
		int[] m = new int[MAX];
		Random random = new Random();
		// With 100 labels, 20 distinct indices are drawn. With 5 labels, vCount is 5 and all five
		// appear in random order. Duplicate draws are retried without advancing i.
		int vCount = Math.min(MAX, ListWords.size());
		for (int i = 0; i < vCount;) {
			boolean vFlag = false;
			int ran = random.nextInt(ListWords.size());
			for (int j = 0; j < i; j++) {
				if (ran == m[j]) {
					vFlag = true;
					break;
				}
			}

			if (!vFlag) {
				m[i] = ran;
				ListWords.get(ran).getSoftwear_name();

				mCurrentKeyWordList.add(ListWords.get(ran));
			}

			if (!vFlag) {
				i++;
			}

		}
		setKeyWordsColor();
	}

	/**
	 * 随机分配颜色
	 * 
	 */
	private void setKeyWordsColor() {
		// There are 13 colors and 20 slots. The first 13 passes keep drawing until each pick is
		// new, giving the 13 colors shuffled. From i = 13 every draw repeats, so i advances
		// without adding, and the loop below copies the first 7 again to reach 20.
		currentPageColors.clear();
		int[] m = new int[MAX];
		Random random = new Random();
		for (int i = 0; i < MAX;) {
			boolean vFlag = false;
			int ran = random.nextInt(COLORS.length);
			for (int j = 0; j < i; j++) {
				if (ran == m[j]) {
					vFlag = true;
					break;
				}
			}

			if (!vFlag) {
				m[i] = ran;
				currentPageColors.add(COLORS[ran]);
			}

			if (!vFlag || i >= COLORS.length) {
				i++;
			}

		}

		for (int k = 0; k < MAX - COLORS.length; k++) {
			currentPageColors.add(currentPageColors.get(k));

		}

		Log.d(TAG, "currentPageColors.size()=" + currentPageColors.size());
	}

	@Override
	public void onClick(View v) {

		// The footer refresh view shares this listener, so a tap on it loads the next page into
		// the adapter before the id switch.
		if (v == mFootFresh) {
			mAdapter.addData(nextPage(mAdapter.getStartValue(), mAdapter.getPageSize()));
		}
		switch (v.getId()) {
		case R.id.id_top_bar_search:
			String vSearchStr = mSearchBox.getText().toString();

			if (vSearchStr == null || vSearchStr.trim().length() < 1) {
				mSearchBox.startAnimation(AnimationUtils.loadAnimation(BrivenoSearchActivity.this, R.anim.shake));
				Toast.makeText(BrivenoSearchActivity.this, getString(R.string.str_search), Toast.LENGTH_SHORT).show();
			} else {
				if (!mSearching) {
					mListView.setVisibility(View.GONE);
					mLoading.setVisibility(View.VISIBLE);
					mTotal.setVisibility(View.GONE);
					mGridView.setVisibility(View.GONE);
					mHintTV.setVisibility(View.GONE);
					mSearchMore.setVisibility(View.GONE);
					mSearchBox.clearFocus();
					mImm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
					startSearchThread(vSearchStr);
				}


			}
			break;
		default:

			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (mAdapter != null) {
			App vAppInfo = (App) mAdapter.getItem(position);
			if (vAppInfo != null) {
				Intent vIntent = new Intent(this, BrivenoAppDetailActivity.class);
				vIntent.putExtra("app_pid", vAppInfo.getPid());
				vIntent.putExtra("from", mFrom);

				vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(vIntent);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Value 2 is AbsListView.SCROLL_STATE_FLING. Icon loading pauses during a fling and
		// resumes on any other state.
		if (scrollState == 2) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}

	}

	@Override
	public Bitmap download(String pUrl) throws OutOfMemoryError {
		Bitmap vBitmap = null;
		try {
			vBitmap = NetworkManager.getPicBitmap(pUrl);

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return vBitmap;
	}

	@Override
	public List<App> nextPage(int pStart, int pSize) {
		// The page index is sent to the server as the current page. Pages past mTotalPage return
		// null without a request.
		if (mTotalPage < pStart) {
			return null;
		}
		List<App> vTmp = getRequestData("search", mSearchBox.getText().toString(), pStart);
		updateAppState(vTmp);
		return vTmp;
	}

	@Override
	public View getView(int pPosition, View convertView, ViewGroup pParent, App pItemData) {
		// Row views carry a HomeSearchItem in their tag. A missing tag means a fresh row, so its
		// child views are looked up once and stored.
		HomeSearchItem vItem = (HomeSearchItem) convertView.getTag();

		if (vItem == null) {
			vItem = new HomeSearchItem();
			vItem.mLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
			vItem.mName = (TextView) convertView.findViewById(R.id.id_name);
			vItem.mSize = (TextView) convertView.findViewById(R.id.id_size);
			vItem.mDownload = (ProgressButton) convertView.findViewById(R.id.download);
			convertView.setTag(vItem);
		}

		// The listener for this pid is pointed at the row now showing it. A recycled row therefore
		// stops receiving updates for its previous app, because holderNotChanged compares the
		// button's tag.
		DownloadListener listener = (DownloadListener) mDownloadData.get(pItemData.getPid());
		if (listener != null) {
			listener.mItem = vItem;
		}

		if (listener == null) {
			listener = new DownloadListener(pItemData);
			mDownloadData.put(pItemData.getPid(), listener);

		}
		// Called on every bind, including for listeners that are already known.
		mDmger.registerNotify(pItemData.getPid(), listener);

		listener.mItem = vItem;

		vItem.mName.setText(pItemData.getName());
		vItem.mName.setVisibility(View.VISIBLE);

		String vSize = getString(R.string.str_size);
		vSize = String.format(vSize, formateFileSize(pItemData.getSize()));
		vItem.mSize.setText(vSize);
		vItem.mSize.setVisibility(View.VISIBLE);

		vItem.mDownload.setText(GeneralUtil.getAppStateDesc(this, pItemData));
		vItem.mDownload.setOnClickListener(mBtnClick);
		// The App set here as the button's tag is what mBtnClick acts on and what holderNotChanged
		// compares against.
		vItem.mDownload.setTag(pItemData);
		vItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_selector));
		vItem.mDownload.setProgress(0);
		// Button look by status: 4 shows install, 1 shows the percentage with a filled bar, 2
		// shows continue with the bar kept, 5 shows open, and any other value shows the default
		// text. DownloadListener.update repeats this mapping.
		if (pItemData.getDownloadedStatus() == 4) {
			vItem.mDownload.setProgress(0);

			vItem.mDownload.setText(R.string.manage_soft_install);
			vItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_install_selector));

		}
		
		else if (pItemData.getDownloadedStatus() == 1) {
			vItem.mDownload.setProgress(pItemData.getProgress());
			vItem.mDownload.setText(pItemData.getProgress() + "%");
			vItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
		} else if (pItemData.getDownloadedStatus() == 2) {
			vItem.mDownload.setProgress(pItemData.getProgress());
			vItem.mDownload.setText(R.string.continues);
			vItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
		} else if (pItemData.getDownloadedStatus() == 5) {
			vItem.mDownload.setText(R.string.manage_soft_open);
			vItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_open_selector));

		} else {
			vItem.mDownload.setText(R.string.default_item_state_str);
		}
		vItem.mDownload.setVisibility(View.VISIBLE);
		mPhotoLoader.loadPhoto(vItem.mLogo, "http://app.appstore.example//" + pItemData.getLogoUrl());
		return convertView;
	}

	private String formateFileSize(long pFileSize) {
		return Formatter.formatFileSize(this, pFileSize);
	}

	/**
	 * 接收搜索请求，开启新线程处理
	 */
	public void startSearchThread(final String pSearchStr) {
		// While a search runs, a second request only shows a toast. The flag is checked and set on
		// the caller's thread, and the worker clears it when it finishes.
		if (!mSearching) {
			mSearching = true;
			new Thread() {
				public void run() {
					List<App> vTmp = getRequestData("search", pSearchStr, 1);
					List<App> vDownLoads = mProvider.getDownLoadingAppAll();
					if (vTmp != null) {
						if (vDownLoads != null) {
							for (App vApp : vDownLoads) {
								File vFile = new File(vApp.getPath());
								// Only records with status 2 or 3 whose file still exists pass
								// their file-based progress to the matching result by pid. Others
								// leave the result's progress unchanged.
								switch (vApp.getDownloadedStatus()) {
								case 2:
								case 3:
									if (vFile.exists()) {
										for (int i = 0; i < vTmp.size(); i++) {
											if (vTmp.get(i).getPid().equals(vApp.getPid())) {
												vApp.setProgress(getPercent(vFile.length(), vApp.getSize()));
												vTmp.get(i).setProgress(
														getPercent(vFile.length(), vApp.getSize()));
											}
										}
									}
									break;
								}
							}
						}
						// An empty list shows the no-result hint. A null list means the request
						// failed, so the network-error view is shown instead.
						if (vTmp.size() == 0) {
							mHandler.sendEmptyMessage(REFRESH_SEARCH_LIST_DATA_NULL);
						} else {
							try {
								updateAppState(vTmp);
								// The adapter's data is replaced on the worker thread, and the
								// list is refreshed later when the handler gets
								// MSG_REFRESH_SEARCH_LIST_DATA.
								mAdapter.setInitData(vTmp);
								mHandler.sendEmptyMessage(MSG_REFRESH_SEARCH_LIST_DATA);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} else {
						mIsNetwork = true;
						mHandler.sendEmptyMessage(MSG_NETWORK_RETRY);
					}
					mSearching = false;
				};

			}.start();
		} else {
			Toast.makeText(this, getString(R.string.str_search_loading), Toast.LENGTH_LONG).show();
		}
	}

	private int getPercent(long pCurSize, long pTotalSize) {
		// Both sizes are widened to double before dividing, and the cast truncates. For example,
		// 512 of 2048 bytes gives 0.25 and then 25, and 0.999 gives 99.
		double vPercent = Math.floor(pCurSize) / Math.floor(pTotalSize);
		return (int) (vPercent * 100);
	}

	/**
	 * 获取搜索标签
	 */
	public List<QuickSearch> getSearchLabel() {
		List<QuickSearch> vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getAppQuickSearch(this, "100");// 获取总的关键字
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// When a CMWAP proxy is set, it is cleared and the request retried once. The retry
			// runs with no proxy, so a second IOException cannot recurse again.
			if (NetworkManager.getCMWAP() != null) {// 切换网络接入点
				NetworkManager.setCMWAP(null);
				vResult = getSearchLabel();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The result is taken from the response only when its reqsuccess entry is true. Otherwise
		// the value from a retry, or null, is returned.
		if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
			vResult = (ArrayList<QuickSearch>) vTmp.get("app_list_softname");
		}

		return vResult;
	}

	/**
	 * 发送请求参数，拿搜索结果
	 */
	public List<App> getRequestData(String pLoadCat1, String pAppName, int pCurPage) {
		List<App> vResult = null;
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getSearchList(this, "yes", "" + MAX, "" + pCurPage, ConstantValues.SORT_TYPE[2], pAppName,
					pLoadCat1);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			vResult = null;
			// Same single retry without the CMWAP proxy as getSearchLabel, returning the retry's
			// result directly.
			if (NetworkManager.getCMWAP() != null) {// 切换网络接入点
				NetworkManager.setCMWAP(null);
				return getRequestData(pLoadCat1, pAppName, pCurPage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			vResult = null;
		}
		// A successful response stores the page count used by nextPage and hides the adapter's
		// network-error footer. Any failure shows that footer.
		if (vTmp != null && (Boolean) vTmp.get("reqsuccess")) {
			vResult = (ArrayList<App>) vTmp.get("app_list");
			mTotalPage = (Integer) vTmp.get("total_page");
			mAdapter.setShowFootView(false);
		} else {
			mAdapter.setShowFootView(true);
		}

		return vResult;
	}

	/**
	 * Each app's install and download state is recomputed by GeneralUtil before rows are drawn.
	 */
	private void updateAppState(List<App> pList) {
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				GeneralUtil.UpdateAppStatus(this, pList.get(i));

			}
		}
	}

	/**
	 * Holder for one result row's views, kept in the row's tag so getView and DownloadListener can
	 * update them without looking them up again.
	 */
	class HomeSearchItem {

		/**
		 * 软件作者
		 */
		public TextView mAuthorName;

		/**
		 * 下载按钮
		 */
		public ProgressButton mDownload;

		/**
		 * 下载数量
		 */
		public TextView mDownloadCount;

		/**
		 * 游戏图标
		 */
		public ImageView mLogo;

		/**
		 * 软件名称
		 */
		public TextView mName;

		/**
		 * 软件大小
		 */
		public TextView mSize;

	}

	View.OnClickListener mLabelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			mGridView.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
			// The label's text is held in the tag of the clicked view and used as the keyword.
			startSearchThread(v.getTag().toString());
			mSearchBox.setText(v.getTag().toString());

		}
	};

	View.OnClickListener mSerachMore = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The page list is cleared before feedKeywordsFlow, because that method only appends.
			// The grid then shows a new random page with freshly shuffled colors.
			mGridViewAdapter.clear();
			mCurrentKeyWordList.clear();

			feedKeywordsFlow(mTotalKeyWordList);

			mGridViewAdapter.addAll(mCurrentKeyWordList);
			mGridViewAdapter.notifyDataSetChanged();

		}
	};

	@Override
	public View getFootFreshView(int position, View convertView, ViewGroup parent) {
		// Keeps the footer view so onClick can recognise a tap on it by identity.
		mFootFresh = (TextView) convertView.findViewById(R.id.fresh);
		mFootFresh.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Follows one app's download. It writes progress and status into that App and repaints
	 * whichever row holder mItem points at, which getView rebinds.
	 */
	class DownloadListener implements IDownloadListener {

		private App mApp;
		private HomeSearchItem mItem;

		public DownloadListener(App pApp) {
			mApp = pApp;
		}

		/**
		 * A row is recycled when its button tag holds a different pid. In that case the update is
		 * dropped so another app's row is not overwritten.
		 */
		private boolean holderNotChanged() {
			App vApp = (App) mItem.mDownload.getTag();
			return vApp.getPid().equals(mApp.getPid());
		}

		private void update() {
			App value = mApp;
			mItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_selector));
			mItem.mDownload.setProgress(0);
			if (value.getDownloadedStatus() == 4) {
				mItem.mDownload.setProgress(0);

				mItem.mDownload.setText(R.string.manage_soft_install);
				mItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_install_selector));

			}
			else if (value.getDownloadedStatus() == 1) {
				mItem.mDownload.setProgress(value.getProgress());
				mItem.mDownload.setText(value.getProgress() + "%");
				mItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
			} else if (value.getDownloadedStatus() == 2) {
				mItem.mDownload.setProgress(value.getProgress());
				mItem.mDownload.setText(R.string.continues);
				mItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dowloadingl_selector));
			} else if (value.getDownloadedStatus() == 5) {
				mItem.mDownload.setText(R.string.manage_soft_open);
				mItem.mDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_open_selector));

			} else {
				mItem.mDownload.setText(R.string.default_item_state_str);
			}
			mItem.mDownload.setVisibility(View.VISIBLE);
		}

		private void updateUIWithStatus() {
			Log.d(TAG, "updateUIWithStatus");
			// Checked again inside the posted runnable, because the row may be recycled between
			// the callback and the post running.
			if (holderNotChanged()) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (holderNotChanged()) {
							update();
						}
					}
				});
			}
		}

		@Override
		public void onStateChange(int pState) {
			updateUIWithStatus();
		}

		@Override
		public void onProgress(int pValue) {
			mApp.setProgress(pValue);
			updateUIWithStatus();

		}

		/**
		 * Status 4 makes the row show the install button on the next repaint.
		 */
		@Override
		public void onFinish() {
			if (mApp != null) {
				mApp.setIsEnable(true);
				mApp.setDownloadedStatus(4);
			}
			updateUIWithStatus();
		}

		@Override
		public void onError(int pErrorMsg) {
			// Any error moves the app to status 2, which the row shows as continue, and mBtnClick
			// then requests the download URL again.
			mApp.setDownloadedStatus(2);
			updateUIWithStatus();
		}

		@Override
		public int getNotifyFlags() {
			return mGlobalDownloadState;
		}

	}

	/**
	 * Recomputes every listed app's state on an AsyncTask worker, then refreshes the list in
	 * onPostExecute on the UI thread.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {  

		@Override
  		public void onReceive(Context context, Intent intent) { 
			// 在后台线程刷新应用状态
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					if (mAdapter != null) {
						updateAppState(mAdapter.getList());
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					super.onPostExecute(result);
				}
			}.execute();
		
		}
	}

	/**
	 * Acts on the App stored in the button's tag. Status 0 or 2 requests a download URL, whose
	 * reply comes back as MSG_REQ_DOWNLOAD_URL. Status 1 pauses, 4 installs from the stored path
	 * and 5 opens the app.
	 */
	View.OnClickListener mBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			App vApp = (App) v.getTag();
			if (vApp != null) {
				if (vApp.getDownloadedStatus() == 0
						|| vApp.getDownloadedStatus() == 2) {
					Message vMsg = new Message();
					vMsg.what = MSG_REQ_DOWNLOAD_URL;
					vMsg.obj = vApp;
					new ReqDownloadUrl(BrivenoSearchActivity.this.getApplicationContext(), vApp, mHandler, vMsg, mFrom).start();
					vApp.setmFrom(mFrom);
					mProvider.updateAppFrom(vApp, mFrom);
				} else if (vApp.getDownloadedStatus() == 1) {
					// The App is marked as 2 before the manager pauses, so the row shows continue
					// straight away.
					vApp.setDownloadedStatus(2);
					mDmger.pause(vApp.getPid());
					((TextView) v).setText(R.string.continues);

				} else if (vApp.getDownloadedStatus() == 4) {

					String vPath = AppContentProvider.getInstance(BrivenoSearchActivity.this).getInstallingAppLocalPath(
							vApp.getPid());
					String vPrice = vApp.getPrice();
					GeneralUtil.installApk(BrivenoSearchActivity.this, vPath, vPrice);
				}
				else if (vApp.getDownloadedStatus() == 5) {
					FileManager.openApp(vApp.getPackgeName(), BrivenoSearchActivity.this);
				}
				// The status is read again after any action, so the next repaint shows what
				// actually happened.
				GeneralUtil.UpdateAppStatus(BrivenoSearchActivity.this, vApp);
			}
		}
	};

	private AdapterView.OnItemClickListener gridItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mCurrentKeyWordList, which holds the same items in the same
			// order as the grid adapter.
			String vKeyWord = mCurrentKeyWordList.get(position).getSoftwear_name();
			mSearchBox.setText(vKeyWord);
			startSearchThread(vKeyWord);
		}

	};

	/**
	 * Resource id -1 is passed because getView inflates its own item layout.
	 */
	private class GridViewAdapter extends ArrayAdapter<QuickSearch> {
		public GridViewAdapter(Context context) {
			super(context, -1);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(BrivenoSearchActivity.this.getApplicationContext()).inflate(
						R.layout.layout_search_gridview_item, parent, false);
				holder.word = (TextView) convertView.findViewById(R.id.id_hot_word);

				// The cell height comes from the window width. On a 720-pixel screen it is (720 -
				// 12 - 40) / 4 = 167.
				holder.word.setHeight((getWindowWidth() - 3 * 4 - 5 * 8) / 4);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The label comes from the static page list rather than from this adapter's own items.
			QuickSearch quickSearch = mCurrentKeyWordList.get(pos);
			holder.word.setText(quickSearch.getSoftwear_name());

			// Colors apply only after setKeyWordsColor has run, and only for the first MAX
			// positions.
			if (currentPageColors.size() > 0 && pos < MAX) {
				holder.word.setBackgroundColor(currentPageColors.get(pos));
			}

			return convertView;
		}

		class Holder {
			TextView word;
		}
	}
	
	/**
	 * Returns the default display's width in pixels, which sizes the grid cells.
	 */
	private int getWindowWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
