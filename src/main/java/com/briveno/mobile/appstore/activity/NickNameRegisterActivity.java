/*
 * Collects a nickname and a password typed twice for the phone number passed in the "mobile"
 * extra, and registers the account. On a tap of the register button, the two passwords must match
 * before NetworkManager.accountRegister is called directly inside the click handler. On success
 * the returned user id is stored, an oauth record is added, a "close_free_register_page" broadcast
 * is sent and the screen closes; on failure the server's error_msg is shown.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.entity.Users;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.AppContentProvider;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class NickNameRegisterActivity extends Activity implements View.OnClickListener {

	private EditText mImputNickName;

	private EditText mImputPassword;
	private EditText mImputConfirmPassword;
	private Button mBtnRegiste;
	private String mNickName;
	private String mPassword;
	private String mPhoneNum;
	private View mBack;
	private AppContentProvider mAppContentProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phone number from the calling screen; sent with the registration request.
		mPhoneNum = getIntent().getStringExtra("mobile");
		setContentView(R.layout.activity_nickname_register);

		TextView titleTV = (TextView) findViewById(R.id.id_top_bar_title);
		titleTV.setText("注册");

		mImputNickName = (EditText) findViewById(R.id.nickname);
		mImputPassword = (EditText) findViewById(R.id.user_password);
		mImputConfirmPassword = (EditText) findViewById(R.id.confirm_password);
		mBtnRegiste = (Button) findViewById(R.id.btn_register);
		mBtnRegiste.setOnClickListener(this);
		mBack = findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
		mAppContentProvider = AppContentProvider.getInstance(this);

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
		case R.id.btn_register:
			confirmPassWord();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	public void confirmPassWord() {
		String password = mImputPassword.getText().toString();
		String confrim = mImputConfirmPassword.getText().toString();
		// Only exact equality is checked, so two empty fields pass.
		if (password.equals(confrim)) {
			mPassword = confrim;
			taskNickAccount();
		} else {
			Toast.makeText(getApplicationContext(), "密码不一致", Toast.LENGTH_SHORT).show();
		}
	}

	public void taskNickAccount() {
		mNickName = mImputNickName.getText().toString();
		// Stays null if the request throws, in which case nothing is shown to the user.
		HashMap<String, Object> vTmp = null;
		try {
			vTmp = NetworkManager.accountRegister(this, mNickName, mPassword,
					mPhoneNum);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (vTmp != null) {
			boolean vResult = (Boolean) vTmp.get("reqsuccess");
			if (vResult) {
				String userId = (String) vTmp.get("userid");
				// The same returned id is saved through two different Users setters.
				Users.setUser_id(this, userId);
				Users.setUserid(this, userId);
				mAppContentProvider.addUserOauth();
				Toast.makeText(getApplicationContext(), "注册成功了", Toast.LENGTH_SHORT).show();
				sendBroadcast(new Intent("close_free_register_page"));
				finish();

			} else {
				Toast.makeText(getApplicationContext(),
						"" + vTmp.get("error_msg"),
						Toast.LENGTH_SHORT).show();

			}
		}

	}
}
