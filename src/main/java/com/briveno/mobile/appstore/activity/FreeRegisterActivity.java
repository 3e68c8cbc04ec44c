/*
 * Handles the first registration step: the user sends an SMS code to a phone number and, once the
 * server accepts the code, moves on to NickNameRegisterActivity with the account number the server
 * returned. Both NetworkManager calls run synchronously inside the click handler, and their
 * results come back as maps read for reqsuccess, account and error_msg. A receiver registered in
 * onCreate finishes the activity when the CLOSE_PAGE broadcast arrives and is unregistered in
 * onDestroy.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.network.NetworkManager;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 注册页面
 * 1、用户输入手机号后，点击【发送】发送验证码。
 * 2、输入验证码，点击【下一步】校验成功后进入设置昵称和密码页面。
 *        验证码为空时提示：请输入验证码
 */
public class FreeRegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * Broadcast action that closes this page; FreeRegisterReceiver listens for it.
	 */
	public static final String CLOSE_PAGE = "close_free_register_page";

	/**
	 * 返回页面,BACK
	 */
	private View mBack;
	/**
	 * 输入手机号
	 */
	private EditText mImputPhone;
	/**
	 * 验证码
	 */
	private EditText mImputSMS;

	/**
	 * 发送验证码
	 */
	private TextView mSendSMS;

	/**
	 * 下一步
	 */
	private Button mBtnNext;
	/**
	 * 用户协议
	 */
	private TextView mUserTip;

	/**
	 * Account returned by the last successful send or check; it is the number checked against the
	 * code and passed on as the "mobile" extra. It stays null until a send succeeds.
	 */
	private String mReturnPhoneNum;

	private FreeRegisterReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		TextView vTitleTV = (TextView) this.findViewById(R.id.id_top_bar_title);
		vTitleTV.setText("注册");
		mImputPhone = (EditText) findViewById(R.id.input_phone_num);
		mImputSMS = (EditText) findViewById(R.id.input_sms);

		mSendSMS = (TextView) findViewById(R.id.send_sms);
		mSendSMS.setClickable(true);
		mSendSMS.setOnClickListener(this);

		mBtnNext = (Button) findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(this);

		mBack = findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);

		mUserTip = (TextView) findViewById(R.id.usertip);
		mUserTip.setText(Html.fromHtml("<u>最终用户协议</u>"));
		mUserTip.setOnClickListener(this);
		
		// Registered here and unregistered in onDestroy, so the page can be closed by broadcast
		// for its whole life.
		mReceiver = new FreeRegisterReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(CLOSE_PAGE);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_sms:
			taskSendSMS();
			break;
		case R.id.btn_next: {
			boolean sucState = taskCheckMS();
			// The next page opens only when the code check succeeds; a failure has already shown
			// its message.
			if (sucState) {
				Intent intent = new Intent(this, NickNameRegisterActivity.class);
				intent.putExtra("mobile", mReturnPhoneNum);
				startActivity(intent);
			}
			break;
		}
		case R.id.usertip: {
			Intent intent = new Intent(this, ActiveCenterActivity.class);
            // Opens the bundled agreement page from the app's assets.
            intent.putExtra("url", "file:///android_asset/user_agreement.html");
            intent.putExtra("title", "最终用户协议");
            startActivity(intent);
			break;
		}
		case R.id.back:
			finish();
			break;
		}

	}

	/**
	 * The phone number is sent as typed with no format check. A network or JSON exception leaves
	 * vTmp null, so nothing is shown.
	 */
	private void taskSendSMS() {
		String phoneNum = mImputPhone.getText().toString();
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.sendSMS(this, phoneNum);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (null != vTmp) {
			if ((Boolean) vTmp.get("reqsuccess")) {
				mReturnPhoneNum = (String) vTmp.get("account");
				Toast.makeText(getApplicationContext(),
						"sendSMS成功-" + mReturnPhoneNum, Toast.LENGTH_SHORT)
						.show();

			} else {
				Toast.makeText(getApplicationContext(),
						"" + vTmp.get("error_msg"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean taskCheckMS() {
		boolean sucState = false;
		String code = mImputSMS.getText().toString();
		// An empty code is rejected locally without a server call.
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(getApplicationContext(), "请输入验证码",
					Toast.LENGTH_SHORT).show();
			sucState = false;
		} else {
			HashMap<String, Object> vTmp = null;
			try {
				vTmp = NetworkManager.checkSMS(this, mReturnPhoneNum, code);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A null result from an exception returns false with no message.
			if (null != vTmp) {
				if ((Boolean) vTmp.get("reqsuccess")) {
					// The check response's account replaces the stored number before it is passed
					// to the next page.
					mReturnPhoneNum = (String) vTmp.get("account");
					sucState = true;
				} else {
					Toast.makeText(getApplicationContext(),
							"" + vTmp.get("error_msg"), Toast.LENGTH_SHORT)
							.show();
					sucState = false;
				}
			}
		}
		return sucState;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }
    
    class FreeRegisterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the CLOSE_PAGE action finishes the page; the filter registers no other action.
            if (intent.getAction().equals(CLOSE_PAGE)) {
                FreeRegisterActivity.this.finish();
            }
        } 
    }
}
