/*
 * Signs a user in with account and password. login() checks the input on the UI thread and starts
 * a worker thread that runs taskLogin. taskLogin requests a token, then uses that token to fetch
 * the user's profile, and stores both in Users and the Oauth table. It returns null on success or
 * a message to show. The Handler, created with the Activity on the UI thread, posts that result
 * back, where the button is re-enabled and either a toast is shown or the login broadcast is sent
 * and the page closes. mIsLogining and the disabled button keep a second request from starting
 * while one runs.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.entity.Users;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;
import com.briveno.mobile.appstore.section.HomeMenuSection;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 登录页面（账号中心的 Oauth 登录）
 * 1、输入账号和密码，点击【登录】：oauth2/token 取得令牌，再以令牌取用户信息（user/me）。
 * 2、成功后写入 Users 和 Oauth 表，发送 briveno_user_login 广播，侧边菜单据此显示昵称和积分。
 * 3、【免费注册】进入注册页面。
 * 账号或密码为空、密码错误时提示，并停留在本页面。
 */
public class BrivenoLoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = BrivenoLoginActivity.class.getSimpleName();

	/** 应用的ID */
	private static final String CLIENT_ID = "crossmoappstore";
	/** 安全密钥 */
	private static final String CLIENT_SECRET = "crossmoappstore_secret";
	/** 认证方式：账号密码 */
	private static final String GRANT_TYPE = "password";
	/** 回调地址 */
	private static final String REDIRECT_URI = "http://open.store.example/oauth2/callback";

	/**
	 * Holds the Activity itself so the worker thread can pass it to NetworkManager and Users.
	 */
	private Context mContext;
	/** 返回 */
	private View mBack;
	/** 账号 */
	private EditText mUserName;
	/** 密码 */
	private EditText mPassword;
	/** 清空密码 */
	private View mClearPwd;
	/** 登录 */
	private Button mBtnLogin;
	/** 免费注册 */
	private TextView mLoginFree;

	private AppContentProvider mAppContentProvider;
	/** 登录请求在子线程中执行，结果经由它回到 UI 线程 */
	private Handler mHandler = new Handler();
	/** 请求进行中时不再响应登录按钮 */
	private boolean mIsLogining = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_login);
		TextView vTitleTV = (TextView) findViewById(R.id.id_top_bar_title);
		vTitleTV.setText("登录");

		mUserName = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);

		mClearPwd = findViewById(R.id.iv_clear_pwd);
		mClearPwd.setClickable(true);
		mClearPwd.setOnClickListener(this);

		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(this);

		mLoginFree = (TextView) findViewById(R.id.login_free);
		mLoginFree.setClickable(true);
		mLoginFree.setOnClickListener(this);

		mBack = findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);

		// Obtained once here and used by taskLogin on the worker thread to replace this account's
		// Oauth row.
		mAppContentProvider = AppContentProvider.getInstance(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.iv_clear_pwd:
			mPassword.setText("");
			break;
		case R.id.login_free:
			startActivity(new Intent(this, FreeRegisterActivity.class));
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 空账号或空密码只提示，不发请求；否则在子线程中登录。
	 */
	private void login() {
		// A tap while a request is running is ignored; the flag is cleared only by the Runnable
		// posted back after taskLogin returns.
		if (mIsLogining) {
			return;
		}
		// Only the account is trimmed, so "  bob " is sent as "bob". The password is sent exactly
		// as typed, so a single space passes the empty check below.
		final String vUserName = mUserName.getText().toString().trim();
		final String vPassword = mPassword.getText().toString();
		if (TextUtils.isEmpty(vUserName)) {
			Toast.makeText(mContext, R.string.account_null, Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(vPassword)) {
			Toast.makeText(mContext, R.string.paw_null, Toast.LENGTH_SHORT).show();
			return;
		}
		// The flag is set before the thread starts, so a tap that arrives before the worker runs
		// is already rejected.
		mIsLogining = true;
		mBtnLogin.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				// The blocking network calls run here, off the UI thread; both inputs are final
				// locals so the thread can read them.
				final String vError = taskLogin(vUserName, vPassword);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// This runs on the UI thread through mHandler, so views may be touched;
						// the flag and button are reset on both success and failure.
						mIsLogining = false;
						mBtnLogin.setEnabled(true);
						if (vError == null) {
							Toast.makeText(mContext, R.string.login_success, Toast.LENGTH_SHORT)
									.show();
							// 通知侧边菜单刷新为已登录状态
							sendBroadcast(new Intent(HomeMenuSection.BRIVENO_USER_LOGIN));
							finish();
						} else {
							Toast.makeText(mContext, vError, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Runs on the login thread. Returns null when the account is logged in and stored, otherwise
	 * the message to show.
	 */
	private String taskLogin(String pUserName, String pPassword) {
		// Any of the three caught exceptions leaves vOauth null, which the check below reports as
		// a network error.
		HashMap<String, Object> vOauth = null;
		try {
			vOauth = NetworkManager.accountOauth(mContext, CLIENT_ID, CLIENT_SECRET, GRANT_TYPE,
					pUserName, pPassword, REDIRECT_URI);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 没有返回结果：网络错误
		if (vOauth == null) {
			return getString(R.string.attention_geterror);
		}
		// The map carries its own success flag; false means the server answered but refused, for
		// example a wrong password.
		if (!(Boolean) vOauth.get("reqsuccess")) {
			// 密码错误等，显示服务器返回的信息
			Object vMsg = vOauth.get("error_msg");
			return vMsg != null ? vMsg.toString() : getString(R.string.login_fault);
		}
		// This token authorizes the profile request below and is stored once that request
		// succeeds.
		String vAccessToken = (String) vOauth.get("access_token");

		HashMap<String, Object> vUserInfo = null;
		try {
			vUserInfo = NetworkManager.userInfo(mContext, vAccessToken);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vUserInfo == null) {
			return getString(R.string.attention_geterror);
		}
		if (!(Boolean) vUserInfo.get("reqsuccess")) {
			Object vMsg = vUserInfo.get("error_msg");
			return vMsg != null ? vMsg.toString() : getString(R.string.login_fault);
		}
		// The profile's userid selects the Oauth row deleted below; it is stored separately from
		// the token response's user_id.
		String vUserId = (String) vUserInfo.get("userid");
		String vNickName = (String) vUserInfo.get("nickname");
		Log.d(TAG, "taskLogin-->userid=" + vUserId + ", nickname=" + vNickName);

		// Nothing is written until both requests have succeeded, so a failure at either step
		// leaves the stored values unchanged.
		Users.setAccess_token(mContext, vAccessToken);
		// String concatenation turns whatever object the map holds into text, so a missing
		// expires_in or scope is stored as "null".
		Users.setExpires_in(mContext, "" + vOauth.get("expires_in"));
		Users.setToken_type(mContext, (String) vOauth.get("token_type"));
		Users.setScope(mContext, "" + vOauth.get("scope"));
		Users.setRefresh_token(mContext, (String) vOauth.get("refresh_token"));
		Users.setUser_id(mContext, (String) vOauth.get("user_id"));
		Users.setUserid(mContext, vUserId);
		Users.setNickname(mContext, vNickName);

		// The menu reads the first Oauth row, so an older row of this account (e.g. the one the
		// registration left without a nickname) is removed before the new one is added.
		mAppContentProvider.deletUserOauth(vUserId);
		mAppContentProvider.addUserOauth();
		return null;
	}
}
