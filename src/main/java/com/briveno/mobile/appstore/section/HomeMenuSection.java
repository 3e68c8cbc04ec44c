/*
 * Runs the main activity's side menu. initial() looks up the menu views, routes every clickable
 * entry to onClick, and then calls initView() to fill the header from the stored Oauth record.
 * After that, login state, the mQianDao/mHaveQianDao button pair and the score label change only
 * through broadcasts. The constructor registers a RefreshMenuView for seven actions, and logout()
 * and the task methods send those actions. Network replies are read as HashMaps keyed by
 * "reqsuccess". Work done off the UI thread reaches the views through mHandler.
 */
package com.briveno.mobile.appstore.section;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.ActiveCenterActivity;
import com.briveno.mobile.appstore.activity.BrivenoLoginActivity;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity;
import com.briveno.mobile.appstore.activity.OpenSourceActivity;
import com.briveno.mobile.appstore.activity.ResetPasswordActivity;
import com.briveno.mobile.appstore.custom.control.CustomDialog;
import com.briveno.mobile.appstore.entity.Oauth;
import com.briveno.mobile.appstore.entity.Users;
import com.briveno.mobile.appstore.entity.WXObjectModel;
import com.briveno.mobile.appstore.fragment.FeedbackFragment;
import com.briveno.mobile.appstore.fragment.ManagerFragment;
import com.briveno.mobile.appstore.fragment.SettingFragment;
import com.briveno.mobile.appstore.fragment.SoftListFragment;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * The ISection calls come in order: constructor, then initial(Handler), then onDestroy(). initial
 * must run before any registered action is delivered, because the receiver writes to view fields
 * that only initial assigns.
 */
public class HomeMenuSection implements ISection, View.OnClickListener {
	private static final String TAG = HomeMenuSection.class.getSimpleName();
	
	private View mView;
	private View mLoginView;
	private View mShareView;
	private View mShareQKNView;
	private View mSettingView;
	private View mFeedbackView;
	private View mAboutView;
	private View mManagerView;

	private View mLogout;
	private View mReSetPassword;
	private TextView mLoginTip;
	private TextView mUserId;
	private Button mQianDao;
	private Button mHaveQianDao;

	private View mJiFenActiveView;
	private View mMoreView;
	private View mActiveCenter;
	private View mChongZhiKa;
	private View mJifenMingXi;
	private View mJifenExchage;
	private View mExchangeMoreView;
	private View mResetPasswordAndLogout;
	private View mPricePart;
	private TextView mPrice;
	private AlertDialog mDialog;
	/**
	 * This field is static, so it is shared by all instances and overwritten by each constructor.
	 * The static logout() therefore acts on the activity passed to the most recently built
	 * section.
	 */
	private static BrivenoMainActivity mContext;
	/**
	 * The constructor creates a Handler on the constructing thread, and initial() replaces it with
	 * the caller's handler. taskGetUserScore and taskSharecallback post their view and Toast work
	 * through whichever handler is current.
	 */
	private Handler mHandler;
	private BrivenoMainActivity.TabChildManager mTabChildManager;

	/**
	 * These are the broadcast action names registered in the constructor and dispatched in
	 * RefreshMenuView.onReceive.
	 */
	public static final String BRIVENO_USER_LOGIN = "briveno_user_login";
	public static final String BRIVENO_USER_NOT_LOGIN = "briveno_user_not_login";
	public static final String BRIVENO_USER_HAVE_QIANDAO = "briveno_user_qiandao";
	public static final String BRIVENO_USER_HAVE_NOT_QIANDAO = "briveno_user_not_qiandao";
	public static final String BRIVENO_ACTIVITY_COUNT = "briveno_activity_count";
	public static final String BRIVENO_GET_USER_SCORE = "briveno_get_user_score";
	public static final String BRIVENO_EXCHANGE_CHARGE = "briveno_exchange_charge";

	/**
	 * This mirrors the last sign-state broadcast received. Only the receiver changes it.
	 */
	private boolean mQianDaoState = false;
	/**
	 * This flag gates the mQianDao, view_join_active, view_jifen_mingxi and view_chongzhika
	 * entries. While it is false, those taps open the login activity instead.
	 */
	private boolean mIsLogin = false;
	private String[] mShareWay;
	private WXObjectModel mWXObjectModel;

	private AppContentProvider mAppContentProvider;
	
	public RefreshMenuView mReceiver;
	public HomeMenuSection(FragmentActivity activity, View view) {
		mContext = (BrivenoMainActivity) activity;
		mTabChildManager = BrivenoMainActivity.TabChildManager.getInstance();
		mHandler = new Handler();
		mView = view;
		/*
		 * 用于注册广播接收器
		 */
		mReceiver = new RefreshMenuView();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BRIVENO_USER_LOGIN);
		filter.addAction(BRIVENO_USER_NOT_LOGIN);
		filter.addAction(BRIVENO_USER_HAVE_QIANDAO);
		filter.addAction(BRIVENO_USER_HAVE_NOT_QIANDAO);
		filter.addAction(BRIVENO_ACTIVITY_COUNT);
		filter.addAction(BRIVENO_GET_USER_SCORE);
		filter.addAction(BRIVENO_EXCHANGE_CHARGE);
		// The receiver is registered here, before initial() has looked up any views. onDestroy()
		// is the only place that unregisters it.
		mContext.registerReceiver(mReceiver, filter);
		
		mAppContentProvider = AppContentProvider.getInstance(mContext);
	}

	@Override
	public void start() {
	}

	@Override
	public void initial(Handler pHandler) {
		// From here on, Runnables posted by the task methods run on this handler's thread.
		mHandler = pHandler;
		mLoginTip = (TextView) mView.findViewById(R.id.login_tip);
		mPrice = (TextView) mView.findViewById(R.id.price);
		mUserId = (TextView) mView.findViewById(R.id.userid);
		mPricePart = mView.findViewById(R.id.price_part);
		mResetPasswordAndLogout = mView.findViewById(R.id.resetpassword_and_logout);
		mReSetPassword = mView.findViewById(R.id.reset_password);
		mReSetPassword.setClickable(true);
		mLogout = mView.findViewById(R.id.logout);
		mLogout.setClickable(true);
		mLoginView = mView.findViewById(R.id.view_login);
		mQianDao = (Button) mView.findViewById(R.id.qiandao);
		mHaveQianDao = (Button) mView.findViewById(R.id.have_qiaodao);
		mActiveCenter = mView.findViewById(R.id.view_join_active);
		mActiveCenter.setClickable(true);
		mManagerView = mView.findViewById(R.id.view_manager);
		mShareView = mView.findViewById(R.id.view_share_briveno);
		mShareQKNView = mView.findViewById(R.id.view_share_qkn);
		mSettingView = mView.findViewById(R.id.view_setting);
		mFeedbackView = mView.findViewById(R.id.view_feedback);
		mAboutView = mView.findViewById(R.id.view_about);
		mJiFenActiveView = mView.findViewById(R.id.jifen_detail);
		mMoreView = (View) mView.findViewById(R.id.view_more);
		mExchangeMoreView = (View) mView.findViewById(R.id.view_exchange_more);
		mJifenExchage = (View) mView.findViewById(R.id.jifen_exchange);
		mJifenMingXi = (View) mView.findViewById(R.id.view_jifen_mingxi);
		mChongZhiKa = (View) mView.findViewById(R.id.view_chongzhika);

		// All of these entries share one listener, onClick, which dispatches on the view id.
		mLoginView.setOnClickListener(this);
		mManagerView.setOnClickListener(this);
		mShareView.setOnClickListener(this);
		mShareQKNView.setOnClickListener(this);
		mSettingView.setOnClickListener(this);
		mFeedbackView.setOnClickListener(this);
		mAboutView.setOnClickListener(this);
		mActiveCenter.setOnClickListener(this);
		mReSetPassword.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		mQianDao.setOnClickListener(this);
		mJiFenActiveView.setOnClickListener(this);
		mMoreView.setOnClickListener(this);
		mExchangeMoreView.setOnClickListener(this);
		mJifenExchage.setOnClickListener(this);
		mJifenMingXi.setOnClickListener(this);
		mChongZhiKa.setOnClickListener(this);
		// This must come last, because initView writes to the views looked up above.
		initView();
	}

	@Override
	public boolean doMessage(Message pMsg) {
		// No messages are handled; returning false leaves them to other handlers.
		return false;
	}

	@Override
	public void onResume() {
	}
	
	/**
	 * The layout is chosen from the stored Oauth nickname, not from the user id. A null record
	 * leaves all three values null, so the logged-out layout is used. For example, a record with
	 * nickname "" and score "20" also counts as logged out.
	 */
	private void initView(){
		Oauth oauth = mAppContentProvider.getUserOauth();
		String username = null;
		String score = null;
		String userid = null;
		if(null != oauth){
			username = oauth.getNickname();
			score = oauth.getScore();
			userid = oauth.getUserid();
		}
		Log.d(TAG, "username--->" + username + ", score--->" + score);
		if (!TextUtils.isEmpty(username)) {
			mIsLogin = true;
			// When logged in, the header stops opening the login activity. The logged-out branch
			// below does not restore this; only the not-login broadcast does.
			mLoginView.setFocusable(false);
			mLoginView.setClickable(false);
			mLoginTip.setFocusable(true);
			mLoginTip.setFocusableInTouchMode(true);
			mPrice.setFocusable(true);
			mPrice.setFocusableInTouchMode(true);
			mPricePart.setVisibility(View.VISIBLE);
			mResetPasswordAndLogout.setVisibility(View.VISIBLE);
			mLoginTip.setText("您好," + username);
			// A null score leaves the label empty, because TextView treats null text as empty.
			mPrice.setText(score);
			mUserId.setText(userid);
			// The signed-in button stays hidden until taskIsUserSign broadcasts
			// BRIVENO_USER_HAVE_QIANDAO.
			mHaveQianDao.setVisibility(View.GONE);
			mQianDao.setVisibility(View.VISIBLE);
			// The result never returns here. It arrives as a sign-state broadcast that the
			// receiver turns into button visibility.
			taskIsUserSign();
		} else {
			mIsLogin = false;
			mPricePart.setVisibility(View.GONE);
			mResetPasswordAndLogout.setVisibility(View.GONE);
			mHaveQianDao.setVisibility(View.GONE);
			mQianDao.setVisibility(View.VISIBLE);
			mLoginTip.setText("您好,请登录");
		}
	}

	@Override
	public void onClick(View v) {
		// This listener serves both the menu entries and two views inside the about dialog.
		switch (v.getId()) {
		case R.id.id_company:
			// The tapped view is the underlined phone label set in the about case. toString()
			// drops the underline span, leaving plain text after "tel:". ACTION_DIAL only opens
			// the dialer and does not place the call.
			Uri phone_number = Uri.parse("tel:" + ((TextView) v).getText().toString());
			Intent vIt = new Intent(Intent.ACTION_DIAL, phone_number);
			mContext.startActivity(vIt);
			break;
		case R.id.id_open_source_tv:
			mContext.startActivity(new Intent(mContext, OpenSourceActivity.class));
			break;
		case R.id.view_manager:
			// The pager is switched only when it is tagged "HomeFragment" under R.id.atm and sits
			// on page 0. In that case it moves to page 1 with animation before ManagerFragment
			// starts. If it is on page 2, it stays there.
			ViewPager pager = (ViewPager) mContext.findViewById(R.id.pager);
			if (pager != null) {
				Object tag = pager.getTag(R.id.atm);
				if ("HomeFragment".equals(tag)) {
					int currentItem = pager.getCurrentItem();
					if (currentItem == 0)
						pager.setCurrentItem(1, true);
				}
			}
			mTabChildManager.startFragment(ManagerFragment.class, null);
			break;
		case R.id.view_setting:
			BrivenoMainActivity.TabChildManager.getInstance().startFragment(
					SettingFragment.class, null);
			break;
		case R.id.view_feedback:
			BrivenoMainActivity.TabChildManager.getInstance().startFragment(
					FeedbackFragment.class, null);
			break;
		case R.id.view_help:
			Intent faqIntent = GeneralUtil.gotoHelpActivity(mContext);
			mContext.startActivity(faqIntent);
			break;
		case R.id.view_about:
			// The dialog is shown before its labels are filled. This still works because vAbout is
			// the dialog's content view, so later setText calls appear in the open dialog.
			View vAbout = LayoutInflater.from(mContext).inflate(
					R.layout.dialog_about, null);
			new CustomDialog.Builder(mContext)
					.setTitle(R.string.menu_item_about).setContentView(vAbout)
					.create().show();
			TextView vVertion = (TextView) vAbout
					.findViewById(R.id.id_version_label);
			vVertion.setText(mContext.getString(R.string.version_label_text,
					GeneralUtil.getVersionName(mContext)));
			View vOpenSourceTv = vAbout.findViewById(R.id.id_open_source_tv);
			// In this class, these two dialog views are the only ones wired to the
			// id_open_source_tv and id_company cases.
			vOpenSourceTv.setOnClickListener(this);
			TextView vCompany = (TextView) vAbout.findViewById(R.id.id_company);
			vCompany.setText(Html.fromHtml("<u>"
					+ mContext.getString(R.string.customer_phone) + "</u>"));
			vCompany.setOnClickListener(this);
			break;
		case R.id.view_login:
			mContext.startActivity(new Intent(mContext,
					BrivenoLoginActivity.class));
			break;
		case R.id.reset_password:
			mContext.startActivity(new Intent(mContext, ResetPasswordActivity.class));
			break;
		case R.id.logout:
			// The positive button deletes the stored Oauth row for the current user id before
			// logout() runs Users.clear. That way the id is read while Users still holds it.
			new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.app_name))
					.setMessage(
							mContext.getString(R.string.alert_dialog_logout_title))
					.setPositiveButton(
							mContext.getString(R.string.detail_change_nickname_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mAppContentProvider.deletUserOauth(Users
											.getUserid(mContext));
									logout();
								}
							})
					.setNegativeButton(
							mContext.getString(R.string.detail_change_nickname_cancel),
							new DialogInterface.OnClickListener() {

								// This button has no action of its own; AlertDialog buttons
								// dismiss the dialog by default.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create().show();
			break;
		case R.id.jifen_detail:
			// Each ActiveCenterActivity entry passes a page address under "url" and a heading
			// under "title".
			Intent intent = new Intent(mContext, ActiveCenterActivity.class);
			intent.putExtra("url", "http://portal.example/?r=vipcenter/actinfo");
			intent.putExtra("title", "活动详情");
			mContext.startActivity(intent);
			break;
		case R.id.qiandao:
			if (mIsLogin) {
				taskUserSign();
			} else {
				mContext.startActivity(new Intent(mContext,
						BrivenoLoginActivity.class));
			}

			break;
		case R.id.view_share_briveno:
			// The share UI is opened first, and then the server report runs on a new thread.
			// Because of that thread, taskSharecallback reaches the views only through mHandler.
			GeneralUtil.share(mContext, "share_briveno");
			// Report the share to the server off the UI thread
			new Thread() {
				@Override
				public void run() {
					taskSharecallback("appstore");
				}
			}.start();			
			break;
		case R.id.view_share_qkn:
			GeneralUtil.share(mContext, "share_qkn");
			new Thread() {
				@Override
				public void run() {
					taskSharecallback("qkn");
				}
			}.start();
			break;
		case R.id.view_join_active:
			if (mIsLogin) {
				// These three keys are the arguments SoftListFragment receives for the sidebar
				// score list.
				Bundle b = new Bundle();
				b.putString("title", "积分专区");
				b.putString("loadvalue", "recommend_score");
				b.putString("from", "sidebar");
				mTabChildManager.startFragment(SoftListFragment.class, b);
			} else {
				mContext.startActivity(new Intent(mContext,
						BrivenoLoginActivity.class));
			}
			break;
		case R.id.view_more:
			// Unlike the view_jifen_mingxi and view_chongzhika entries, this entry, jifen_detail,
			// jifen_exchange and view_exchange_more open without a login check.
			Intent intent1 = new Intent(mContext, ActiveCenterActivity.class);
			intent1.putExtra("url", "http://portal.example/?r=vipcenter/actmore");
			intent1.putExtra("title", "更多活动");
			mContext.startActivity(intent1);
			break;
		case R.id.jifen_exchange:
			Intent intent2 = new Intent(mContext, ActiveCenterActivity.class);
			intent2.putExtra("url", "http://portal.example/?r=vipcenter/exchangerule");
			intent2.putExtra("title", "兑换规则");
			mContext.startActivity(intent2);
			break;
		case R.id.view_jifen_mingxi:
			if (mIsLogin) {
				Intent intent3 = new Intent(mContext, ActiveCenterActivity.class);
				intent3.putExtra("url", "http://portal.example/?r=vipcenter/scorelist");
				intent3.putExtra("title", "积分明细");
				mContext.startActivity(intent3);
			} else {
				mContext.startActivity(new Intent(mContext, BrivenoLoginActivity.class));
			}
			break;
		case R.id.view_chongzhika:
			if (mIsLogin) {
				Intent intent4 = new Intent(mContext, ActiveCenterActivity.class);
				intent4.putExtra("url", "http://portal.example/?r=vipcenter/exchangeinfo");
				intent4.putExtra("title", "兑换充值卡");
				mContext.startActivity(intent4);
			} else {
				mContext.startActivity(new Intent(mContext, BrivenoLoginActivity.class));
			}
			break;
		case R.id.view_exchange_more:
			Intent intent5 = new Intent(mContext, ActiveCenterActivity.class);
			intent5.putExtra("url", "http://portal.example/?r=vipcenter/exchangeMore");
			intent5.putExtra("title", "兑换更多礼品");
			mContext.startActivity(intent5);
			break;
		// Ids with no case, including any view given this listener elsewhere, are ignored.
		default:
			break;
		}
	};

	/**
	 * Clears Users and then broadcasts BRIVENO_USER_NOT_LOGIN, so every registered
	 * RefreshMenuView, this one included, resets its menu to the logged-out layout.
	 */
	public static void logout() {
		// This acts through the static mContext, so it affects the last constructed section's
		// activity. The broadcast then resets every registered RefreshMenuView, not only one
		// section.
		Users.clear(mContext);
		/*
		 * 发送一个广播用户退出处理
		 */
		mContext.sendBroadcast(new Intent(BRIVENO_USER_NOT_LOGIN));
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy-->");
		if (mReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so this must run only once per instance.
			mContext.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * This is an inner class, so it changes the outer section's fields and views directly.
	 * onReceive runs on the activity's main thread because no scheduler handler was given at
	 * registration.
	 */
	public class RefreshMenuView extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the seven filtered actions arrive here, so getAction() is never null.
			if (intent.getAction().equals(BRIVENO_USER_LOGIN)) {
				Log.d(TAG, "onReceive-BRIVENO_USER_LOGIN-->" + Users.getNickname(mContext));
				mIsLogin = true;
				mLoginView.setFocusable(false);
				mLoginView.setClickable(false);
				mLoginTip.setFocusable(true);
				mLoginTip.setFocusableInTouchMode(true);
				mPrice.setFocusable(true);
				mPrice.setFocusableInTouchMode(true);
				mPricePart.setVisibility(View.VISIBLE);
				mResetPasswordAndLogout.setVisibility(View.VISIBLE);
				mQianDao.setVisibility(View.VISIBLE);
				mHaveQianDao.setVisibility(View.GONE);
				// The greeting and id come from Users here, while initView reads them from the
				// stored Oauth record.
				mLoginTip.setText("您好," + Users.getNickname(mContext));
				mUserId.setText(Users.getUserid(mContext));
				// The score is refreshed first, then the sign state. Each result comes back
				// through mHandler or a later broadcast.
				taskGetUserScore();
				taskIsUserSign();
			} else if (intent.getAction().equals(BRIVENO_USER_NOT_LOGIN)) {
				Log.d(TAG, "onReceive--BRIVENO_USER_NOT_LOGIN-->");
				mIsLogin = false;
				// This restores the header's tap-to-login that the logged-in layout turned off.
				mLoginView.setFocusable((true));
				mLoginView.setClickable(true);
				mPricePart.setVisibility(View.GONE);
				mResetPasswordAndLogout.setVisibility(View.GONE);
				mQianDao.setVisibility(View.VISIBLE);
				mHaveQianDao.setVisibility(View.GONE);
				mLoginTip.setText("您好,请登录");
			} else if (intent.getAction().equals(BRIVENO_USER_HAVE_QIANDAO)) {
				Log.d(TAG, "onReceive--BRIVENO_USER_HAVE_QIANDAO-->" + mQianDaoState);
				mQianDaoState = true;
				mQianDao.setVisibility(View.GONE);
				mHaveQianDao.setVisibility(View.VISIBLE);
			} else if (intent.getAction().equals(BRIVENO_USER_HAVE_NOT_QIANDAO)) {
				mQianDaoState = false;
				mQianDao.setVisibility(View.VISIBLE);
				mHaveQianDao.setVisibility(View.GONE);
			} else if (intent.getAction().equals(BRIVENO_ACTIVITY_COUNT)) {
				// The activity-count action is only logged.
				Log.d(TAG, "onReceive--BRIVENO_ACTIVITY_COUNT-->" + Users.getNickname(mContext));
			} else if (intent.getAction().equals(BRIVENO_GET_USER_SCORE)) {
				Log.d(TAG, "onReceive--BRIVENO_GET_USER_SCORE-->" + Users.getNickname(mContext));
				taskGetUserScore();
			} else if (intent.getAction().equals(BRIVENO_EXCHANGE_CHARGE)) {
				// The exchange-charge action re-reads the score from the stored record rather than
				// from the network. A missing record blanks the label.
				Oauth oauth = mAppContentProvider.getUserOauth();
				String score = null;
				if(null != oauth){
					score = oauth.getScore();
				}
				mPrice.setText(score);
			}
		}
	}

	/**
	 * This reports the server's sign state only by broadcast. If the call throws, the exception is
	 * printed and nothing is sent, so the buttons stay as they were. On success, sign_flag "1"
	 * sends the have action and "0" the not action. Any other value, including a missing key
	 * (which becomes "null"), sends nothing. On failure, error_msg is shown and the not action is
	 * sent.
	 */
	private void taskIsUserSign() {
		Log.d(TAG, "taskIsUserSign");
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getIsUserSign(mContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vTmp != null) {
			// reqsuccess is expected to hold a Boolean and is unboxed directly.
			if ((Boolean) vTmp.get("reqsuccess")) {
				// Concatenating with an empty string accepts either a number or a string flag; for
				// example, Integer 1 becomes "1".
				String mSignFlag = "" + vTmp.get("sign_flag");
				if (mSignFlag.equals("1")) {
					mContext.sendBroadcast(new Intent(BRIVENO_USER_HAVE_QIANDAO));
				} else if (mSignFlag.equals("0")) {
					mContext.sendBroadcast(new Intent(BRIVENO_USER_HAVE_NOT_QIANDAO));
				}
			} else {
				Toast.makeText(mContext, vTmp.get("error_msg") + "", Toast.LENGTH_SHORT).show();
				mContext.sendBroadcast(new Intent(BRIVENO_USER_HAVE_NOT_QIANDAO));
			}
		}
	}

	/**
	 * On success, the user is told the task_score, and total_score is stored through
	 * Users.setScore. addUserOauth is then called, the label is set from Users.getScore, and the
	 * have action makes the receiver swap the buttons. For example, task_score 5 and total_score
	 * 105 give a toast naming 5 and a label of 105. If the call throws, nothing happens.
	 */
	private void taskUserSign() {
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getUserSign(mContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vTmp != null) {
			if ((Boolean) vTmp.get("reqsuccess")) {
				String succ = "" + vTmp.get("succ");
				String task_score = "" + vTmp.get("task_score");
				Toast.makeText(mContext, "签到成功，送您 " + task_score + " 积分", Toast.LENGTH_SHORT).show();
				String score = "" + vTmp.get("total_score");
				Users.setScore(mContext, score);
				mAppContentProvider.addUserOauth();
				mPrice.setText(Users.getScore(mContext));
				mContext.sendBroadcast(new Intent(BRIVENO_USER_HAVE_QIANDAO));
			} else {
				Toast.makeText(mContext, vTmp.get("error_msg") + "", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The view and Toast work is posted to mHandler, so this can be called from the receiver or
	 * from the share worker thread. A thrown exception only prints its stack trace.
	 */
	private void taskGetUserScore() {
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.getUserScore(mContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vTmp != null) {
			if ((Boolean) vTmp.get("reqsuccess")) {
				// This is final so the posted Runnable can capture it. A missing key would be
				// stored as the text "null".
				final String score = "" + vTmp.get("score");
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Users.setScore(mContext, score);
						mAppContentProvider.addUserOauth();
						mPrice.setText(Users.getScore(mContext));
					}
				});
			} else {
				// May run on the share callback thread, so show the toast via the handler
				final String errorMsg = vTmp.get("error_msg") + "";
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	/**
	 * This runs on the share worker thread. On success it chains straight into taskGetUserScore on
	 * the same thread, which posts its own UI work. On failure it posts a Toast with the server's
	 * error_msg.
	 */
	private void taskSharecallback(String type) {
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.sharecallback(mContext,type);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vTmp != null) {
			if ((Boolean) vTmp.get("reqsuccess")) {
				taskGetUserScore();
			} else {
				// Here error_msg is cast to String, whereas the other task methods build the text
				// by concatenation.
				final String errorMsg = (String) vTmp.get("error_msg");
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT)
						.show();
					}
				});
			}
		}
	}

	/**
	 * The share model is built only once, from the app name, the share_content string and a fixed
	 * page address. Later calls keep that first model.
	 */
	private void ininWXObjectModel() {
		if (mWXObjectModel == null) {
			mWXObjectModel = new WXObjectModel();
			mWXObjectModel.title = mContext.getString(R.string.app_name);
			mWXObjectModel.content = mContext
					.getString(R.string.share_content);
			mWXObjectModel.webpageUrl = "http://link.example/share";
		}
	}
}
