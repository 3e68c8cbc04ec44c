/*
 * Changes the logged-in user's password from the old, new and confirm fields. A reset tap first
 * checks that new and confirm match. taskEditPwd then rejects an empty old or new value and calls
 * NetworkManager.editPwd directly on the main thread. On success the session is cleared through
 * HomeMenuSection.logout and the login screen opens in place of this one. Otherwise the server's
 * error_msg is shown.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.entity.Users;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.HomeMenuSection;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ResetPasswordActivity extends Activity implements View.OnClickListener
{

	private View mBack;
	private Button mResetBtn;
	private Context mContext;
	private EditText mOldPassword;
	private EditText mNewPassword;
	private EditText mConfirmPassword;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{

			super.onCreate(savedInstanceState);
			mContext = this;
			setContentView(R.layout.activity_forget_password_reset);
			((TextView)this.findViewById(R.id.id_top_bar_title)).setText("修改密码");
			mBack = this.findViewById(R.id.back);
			mBack.setClickable(true);
			mBack.setOnClickListener(this);
			
			mOldPassword = (EditText) this.findViewById(R.id.old_password);
			mNewPassword = (EditText) this.findViewById(R.id.new_password);
			mConfirmPassword = (EditText) this.findViewById(R.id.confirm_password);
			mResetBtn = (Button) this.findViewById(R.id.reset_btn);
			mResetBtn.setOnClickListener(this);
		}


	@Override
	protected void onResume()
		{
			super.onResume();

		}

	@Override
	protected void onPause()
		{
			super.onPause();

		}

	@Override
	public void onClick(View v)
		{
			switch (v.getId())
				{
				case R.id.reset_btn:
					String pass = this.mNewPassword.getText().toString();
					String conf_pass =this.mConfirmPassword.getText().toString();
					// The raw, untrimmed texts are compared. Two empty fields match and reach
					// taskEditPwd, which then stops on the empty new password.
					if (pass.equals(conf_pass)) {
						this.taskEditPwd();
					} else {
						// 0 is the value of Toast.LENGTH_SHORT.
						Toast.makeText(this, "两次密码输入不一致！", 0).show();
					}
					
					break;
				case R.id.back:
					this.finish();
					break;
				}

		}
	private void taskEditPwd() {
		HashMap<String, Object> vTmp = null;
		try
			{
				String userid = Users.getUser_id(mContext);
				String oldpwd = this.mOldPassword.getText().toString();
				String newpwd = this.mNewPassword.getText().toString();
				// The old password is checked before the new one, so only the first empty field is
				// reported.
				if (TextUtils.isEmpty(oldpwd)) {
					Toast.makeText(mContext, "请填写旧密码", 0).show();
					return;
				} else if (TextUtils.isEmpty(newpwd)) {
					Toast.makeText(mContext, "请填写新密码", 0).show();
					return;
				}
				// If any caught exception occurs, vTmp stays null and the user sees no message.
				vTmp = NetworkManager.editPwd(this,userid,oldpwd,newpwd);
			}
		catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
		catch (IOException e)
			{
				e.printStackTrace();
			}
		catch (JSONException e)
			{
				e.printStackTrace();
			}
		if (vTmp != null) {
			// reqsuccess is cast to Boolean, so the reply must hold a Boolean under that key.
			if ((Boolean) vTmp.get("reqsuccess")) {
				HomeMenuSection.logout();
				startActivity(new Intent(this, BrivenoLoginActivity.class));
				finish();
			} else {
				// Concatenating with "" makes a missing error_msg show as "null".
				Toast.makeText(mContext, vTmp.get("error_msg") + "", 0).show();
			}
		} 
	}
}
