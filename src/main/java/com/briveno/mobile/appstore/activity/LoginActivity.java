/*
 * Shows a sign-in form filled in from saved preferences and checks the typed account and password
 * on the device. It then runs LoginTask off the main thread to call NetworkManager.setLoginHashMap
 * while a progress dialog is shown. onPostExecute reads the "reqsuccess" and "user" entries of the
 * returned map. On success it broadcasts a refresh intent, saves the account, finishes, and opens
 * MyCenterActivity when the screen was opened in MENU_ENTER mode. A null, empty or rejected result
 * shows an error dialog instead. The remember-password checkbox state is saved separately in
 * onStop.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.custom.control.CustomDialog;
import com.briveno.mobile.appstore.entity.UserYun;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.PreferencesWrapper;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/** 登录界面
 * @ClassName: LoginActivity 
 */
public class LoginActivity extends Activity implements View.OnClickListener{
	/** 从其他界面打开登录界面*/
	public static final String OTHER_ENTER = "other_enter";
	/** 从菜单打开登录界面，登录成功后进入我的中心*/ 
	public static final String MENU_ENTER = "menu_enter";	
	/** 从哪里打开登录界面的标记*/
	private String mEnterMode = MENU_ENTER;	
	/** 是否保存密码的标记*/
	public static final String KEY_IS_SAVE_PASSWORD = "login_is_save_password";
	/** 保存登录密码的标记*/
	public static final String KEY_LOGIN_PASSWORD = "login_password";
	/** 保存登录邮箱或手机的标记*/
	public final static String KEY_LOGIN_EMAIL_OR_PHONE = "email_or_phone";
	/** 通过SharedPreferences存取数据*/
	private PreferencesWrapper mPw;
	/** Intent中传递打开方式的键*/
	public final static String ENTER_MODE = "enter_mode";
	
	
	private View mLoginBtn;
	private TextView mTitleTV;
	private EditText mEmailPhoneET;
	private EditText mPasswordET;
	private View mRegistBtn;
	private View mBackBtn;
	
	private CheckBox mRememberPasswordCB;
	private TextView mRetrievePasswordTV;
	
	/**
	 * Holds whichever dialog is showing: first the progress dialog during a login, then the error
	 * dialog that replaces it after onPostExecute dismisses the progress one.
	 */
	private CustomDialog mCustomDialog;
	//创建Handler对象
    private Handler mHandler = new Handler();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		AppStoreApplication.getInstance().addActivity(this);
		// An Intent without ENTER_MODE gives null, which falls back to MENU_ENTER, so the equals
		// check after a successful login never runs on null.
		mEnterMode = getIntent().getStringExtra(ENTER_MODE);
		if(mEnterMode == null){
			mEnterMode = MENU_ENTER;
		}
		mPw = new PreferencesWrapper(this);
		initViews();
		viewListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void initViews() {
		mEmailPhoneET = (EditText) findViewById(R.id.id_email_phone_et);
		mPasswordET = (EditText) findViewById(R.id.id_password_et);
		mRegistBtn = findViewById(R.id.id_regist_btn);
		mLoginBtn = findViewById(R.id.id_login_btn);
		mBackBtn = findViewById(R.id.id_top_bar_back);
		
		mRememberPasswordCB = (CheckBox) findViewById(R.id.id_remember_password_cb);		
		mTitleTV = (TextView) findViewById(R.id.id_top_bar_title);
		mRetrievePasswordTV = (TextView) findViewById(R.id.id_retrieve_password_tv);
		// A title size of zero or less leaves the layout's own text size in place.
		if(BrivenoMainActivity.mTitleSize > 0)
			mTitleTV.setTextSize(BrivenoMainActivity.mTitleSize);		
		// The underline comes from the HTML <u> tag, which Html.fromHtml turns into a styled span.
		mRetrievePasswordTV.setText(Html.fromHtml("<u>" + getString(R.string.retrieve_password) + "</u>"));		
		
		// The fields are filled from earlier logins. After a successful login with the box
		// unchecked, the password key holds an empty string, so the password field starts blank.
		mRememberPasswordCB.setChecked(mPw.getBooleanValue(KEY_IS_SAVE_PASSWORD, false));
		mEmailPhoneET.setText(mPw.getStringValue(KEY_LOGIN_EMAIL_OR_PHONE, ""));
		mPasswordET.setText(mPw.getStringValue(KEY_LOGIN_PASSWORD, ""));
	}
	
	private void viewListener() {
		mRegistBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mRetrievePasswordTV.setOnClickListener(this);
	}
	
	@Override
	protected void onStop() {
		// Only the checkbox flag is stored here; the password itself is written only after a
		// successful login.
		super.onStop();		
		// 记住密码标记
		mPw.setBooleanValueAndCommit(KEY_IS_SAVE_PASSWORD, mRememberPasswordCB.isChecked());
		
	}
	
	
	/* 
	 * 描述：点击事件的响应
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_top_bar_back:
			finish();
			break;
		case R.id.id_retrieve_password_tv:
			startActivity(new Intent(this,FindPwdActivity.class));
			break;
		case R.id.id_regist_btn:
			startActivity(new Intent(this,RegistActivity.class));
			break;
		case R.id.id_login_btn:
			// These trimmed copies are used only for checking; LoginTask reads the field text
			// again without trimming.
			String mAccountString = mEmailPhoneET.getText().toString().trim();
			String mPwdString = mPasswordET.getText().toString().trim();
			
			if (mAccountString.equals("")) {
    		    Toast.makeText(this, getResources().getString(R.string.account_null), Toast.LENGTH_SHORT).show();
    		}
    		else if(mPwdString.equals("")){
    		    Toast.makeText(this, getResources().getString(R.string.paw_null), Toast.LENGTH_SHORT).show();
    		}
    		else if(mPwdString.length()<6) {
    			Toast.makeText(this, getResources().getString(R.string.input_fault), Toast.LENGTH_SHORT).show();
    		}else if (!GeneralUtil.isNetworkStateConnected(this)) {
    			Toast.makeText(this, R.string.attention_geterror, Toast.LENGTH_SHORT).show();
    		}
			else {
				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The progress dialog reuses the update-check layout, with its message text
				// replaced.
				final View vDialogContent = layoutInflater.inflate(R.layout.dialog_check_update, null);
				
				TextView vMsg = (TextView) vDialogContent.findViewById(R.id.id_checking);
				vMsg.setText(getString(R.string.are_submitted));
				mCustomDialog = new CustomDialog.Builder(this).setTitle(R.string.tip).setContentView(vDialogContent).create();
				mCustomDialog.show();				
				// The loading animation is started 50 ms later through mHandler, after show() has
				// returned, not in the same step.
				mHandler.postDelayed(new Runnable() {	//延迟启动加载图片的动画
			          @Override
			          public void run() {
			            AnimationDrawable vSplashAnimation = (AnimationDrawable) vDialogContent.findViewById(R.id.id_image_loading).getBackground();
			            vSplashAnimation.start();
			          }
			        }, 50);
				LoginTask vLoginTask = new LoginTask();
				vLoginTask.execute();
				
			}			
			break;
		default:
			break;
		}


	}

	
	/**
	 * Runs the login request on a background thread and handles the answer on the UI thread; each
	 * click on the login button creates and executes a new instance.
	 */
	class LoginTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> dataMap = null;
	        try {
				// The last two arguments are passed as empty strings. If any listed exception is
				// thrown, it is printed and dataMap stays null, which onPostExecute treats as a
				// failed request.
				dataMap = NetworkManager.setLoginHashMap(LoginActivity.this,mEmailPhoneET.getText().toString(),mPasswordET.getText().toString(), "", "");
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

			// If the activity is already finishing, nothing is dismissed or shown.
			if (LoginActivity.this.isFinishing()) {
				return;
			}
			mCustomDialog.dismiss();
			// 请求错误
			if (result == null || result.size() == 0) {
				mCustomDialog = new CustomDialog.Builder(LoginActivity.this)
				.setTitle(R.string.tip).setMessage(
						getString(R.string.login_fault))
						.setPositiveButton(R.string.btn_ok,
								null).create();
				mCustomDialog.show();
				return;
			}
			
			else {
				// A non-empty map is expected to carry a Boolean under "reqsuccess"; the cast
				// unboxes it directly.
				boolean req = (Boolean) result.get("reqsuccess");
				UserYun vUser = (UserYun) result.get("user");
				if (req && vUser != null) {
					//数据刷新
					sendBroadcast(new Intent("com.briveno.appstore.android.INFORMATION_REFRESH_STATUS"));
					
					//存储E-mail/phone
					mPw.setStringValueAndCommit(KEY_LOGIN_EMAIL_OR_PHONE, mEmailPhoneET.getText().toString().trim());	
					// The password is kept only when remembering is checked; otherwise the stored
					// value is cleared to an empty string.
					if(mRememberPasswordCB.isChecked())
						mPw.setStringValueAndCommit(KEY_LOGIN_PASSWORD, mPasswordET.getText().toString().trim());
					else
						mPw.setStringValueAndCommit(KEY_LOGIN_PASSWORD, "");					
					
					finish();
					// Opened from another screen (OTHER_ENTER), the activity just closes; opened
					// from the menu, it also starts MyCenterActivity.
					if(mEnterMode.equals(MENU_ENTER))
						startActivity(new Intent(getApplicationContext(),MyCenterActivity.class));	
					
				} else { // 请求数据错误，出现服务器端的错误
					// The server's "msg" entry is appended in quotes after the generic failure
					// text.
					mCustomDialog = new CustomDialog.Builder(LoginActivity.this)
						.setTitle(R.string.tip).setMessage(
								getString(R.string.login_fault)
										+ "\"" + result.get("msg") + "\"")
						.setPositiveButton(R.string.btn_ok,
								null).create();
					mCustomDialog.show();
					return;
				}
				
			}
		}
	};
		

}
