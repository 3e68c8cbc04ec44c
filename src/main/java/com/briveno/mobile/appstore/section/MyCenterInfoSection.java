/*
 * Shows the account's mobile number, email and balance, and lets the user change the password
 * through a dialog. Construction takes the user from GeneralUtil.userYun. initial() looks up the
 * views and wires the modify-password button, and start() then fills in the text. A click opens a
 * dialog whose commit button checks the input and network before handing off to an AsyncTask.
 * After a successful change, the task clears the stored login password and logs out through
 * GeneralUtil.exitLogin.
 */
package com.briveno.mobile.appstore.section;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.custom.IScrollShellChanglePage;
import com.briveno.mobile.appstore.custom.control.CustomDialog;
import com.briveno.mobile.appstore.entity.UserYun;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.provider.PreferencesWrapper;
import com.briveno.mobile.appstore.section.baseInterface.ISection;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * <b>程序名：</b>MyCenterInfoSection <br/>
 *
 */
public class MyCenterInfoSection implements ISection, View.OnClickListener, IScrollShellChanglePage {
	
	private View mView;
	private Activity mContext;
	/**
	 * Read once in the constructor, so later changes to GeneralUtil.userYun don't reach this
	 * section.
	 */
	private UserYun mUser;
	
	private Handler mHandler;
	
	TextView mMobileNumTv;
	TextView mEmailTv;
	TextView mAccountBalanceTv;
	
	public MyCenterInfoSection(Activity pActivity, View pView) {
		mContext = pActivity;
		mView = pView;
		mUser = GeneralUtil.userYun;
	}

	@Override
	public void initial(Handler pHandler) {
		// Must run before start(), which writes into the TextViews looked up here.
		mHandler = pHandler;
		mMobileNumTv = (TextView)mView.findViewById(R.id.id_mobile_num_tv);
		mEmailTv = (TextView)mView.findViewById(R.id.id_email_tv);
		mAccountBalanceTv = (TextView)mView.findViewById(R.id.id_account_balance_tv);
		// This button is the only view registered with onClick(), so every click there means
		// "modify password".
		View mModifyPassword = mView.findViewById(R.id.id_modify_password_btn);
		mModifyPassword.setOnClickListener(this);
	}

	@Override
	public void start() {
		// An empty value, null, or the text "null" in any letter case all show the mobile label
		// with a blank value.
		if(mUser.mMobile != null && !mUser.mMobile.equalsIgnoreCase("null") && !mUser.mMobile.equals("")) {	//防止mUser.mMobile为"null"的字符串情况出现
			mMobileNumTv.setText(mContext.getString(R.string.mobile, mUser.mMobile));
		} else {
			mMobileNumTv.setText(mContext.getString(R.string.mobile,""));
		}
		if(mUser.mEmail != null && !mUser.mEmail.equalsIgnoreCase("null") && !mUser.mEmail.equals("")) {	//防止mUser.mEmail为"null"的字符串情况出现
			mEmailTv.setText(mContext.getString(R.string.email, mUser.mEmail));
		} else {
			// Unlike the mobile number and balance, a missing email shows the not_email text
			// instead of a blank.
			mEmailTv.setText(mContext.getString(R.string.email, mContext.getString(R.string.not_email)));
		}
		if(mUser.mBalance != null && !mUser.mBalance.equalsIgnoreCase("null") && !mUser.mBalance.equals("")) {	//防止mUser.mBalance为"null"的字符串情况出现
			mAccountBalanceTv.setText(mContext.getString(R.string.account_balance, mUser.mBalance));
		} else {
			mAccountBalanceTv.setText(mContext.getString(R.string.account_balance, ""));
		}
	}

	@Override
	public boolean doMessage(Message pMsg) {
		// This section posts no messages to itself, so it reports every message as not handled.
		boolean vRet = false;
		return vRet;
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onChangePage(int pCurPage) {
		
	}

	@Override
	public void onClick(View pView) {
		//点击了修改密码
		LayoutInflater vInflater = LayoutInflater.from(mContext);
		View vView = vInflater.inflate(R.layout.modify_password_view, null);
		final EditText vOriginalPasswordET = (EditText) vView.findViewById(R.id.id_original_password_et);
		final EditText vNewPasswordET = (EditText) vView.findViewById(R.id.id_new_password_et);
		CheckBox vShowPassword = (CheckBox) vView.findViewById(R.id.id_show_modify_password_cb);
		// Toggling the box switches both fields between plain and masked text.
		vShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
				if(pIsChecked){
					vOriginalPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					vNewPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					vOriginalPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
					vNewPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// After the switch, each field's cursor is placed after its last character.
				vOriginalPasswordET.setSelection(vOriginalPasswordET.getText().toString().length());
				vNewPasswordET.setSelection(vNewPasswordET.getText().toString().length());
			}
		});
		CustomDialog vDialog = new CustomDialog.Builder(mContext)
				.setTitle(R.string.modify_password)
				.setContentView(vView)
				.setPositiveButton(R.string.commit_modify, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface pDialog, int pWhich) {
						String vOldPassword = vOriginalPasswordET.getText().toString().trim();
						String vNewPassword = vNewPasswordET.getText().toString().trim();
						// Both passwords must be at least 8 characters after trimming; "abc12345"
						// passes, while "abc" shows pwd_format_error and leaves the dialog open.
						if(vOldPassword.length() >= 8 && vNewPassword.length() >= 8) {
							if(!GeneralUtil.isNetworkStateConnected(mContext)) {
								Toast.makeText(mContext, R.string.attention_geterror, Toast.LENGTH_SHORT).show();
							} else {
								// The input dialog is passed along so it can be closed only after
								// a successful change.
								modifyPassword(pDialog, vOldPassword, vNewPassword);
							}
						} else {
							Toast.makeText(mContext, R.string.pwd_format_error, Toast.LENGTH_LONG).show();
						}
					}
				})
				.create();
		vDialog.show();
	}
	
	/**
	 * 
	 * 功能描述：修改密码
	 *
	 * @param pDialog
	 * @param pOldPassword
	 * @param pNewPasswod
	 */
	private void modifyPassword(final DialogInterface pDialog, final String pOldPassword, final String pNewPasswod) {
		// onPreExecute shows a progress dialog, doInBackground sends the request, and
		// onPostExecute closes the progress dialog and reports the outcome.
		class ModifyPassword extends AsyncTask<String, Void, HashMap<String, Object>> {
			private CustomDialog mCustomDialog;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LayoutInflater vInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View vDialogContent = vInflater.inflate(R.layout.dialog_check_update, null);
				TextView vMsg = (TextView) vDialogContent.findViewById(R.id.id_checking);
				vMsg.setText(mContext.getString(R.string.are_submitted));
				mCustomDialog = new CustomDialog.Builder(mContext)
						.setTitle(R.string.tip)
						.setContentView(vDialogContent)
						.create();
				mCustomDialog.show();
				
				// The loading animation is started 50 ms after the progress dialog is shown, from
				// a Handler created on the thread running onPreExecute.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AnimationDrawable vSplashAnimation = (AnimationDrawable)vDialogContent.findViewById(R.id.id_image_loading).getBackground();
						vSplashAnimation.start();
					}
				}, 50);
			}
			
			@Override
			protected HashMap<String, Object> doInBackground(String... pParams) {
				HashMap<String, Object> dataMap = null;
				try {
					// pParams[0] is the old password and pParams[1] the new one, matching the
					// order passed to execute().
					dataMap = NetworkManager.setModifyPassword(pParams[0], pParams[1]);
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
			protected void onPostExecute(HashMap<String, Object> pResult) {
				super.onPostExecute(pResult);
				// The progress dialog is dismissed only while the activity is not finishing.
				if(!mContext.isFinishing()){
					mCustomDialog.dismiss();
				}
				// A null result means an exception was caught in doInBackground, and then a
				// network error message is shown.
				if(pResult != null) {
					// A non-null reply is expected to carry a Boolean "reqsuccess".
					boolean vIsSuccess = (Boolean) pResult.get("reqsuccess");
					if(vIsSuccess) {
						Toast.makeText(mContext, R.string.modify_password_success, Toast.LENGTH_LONG).show();
						// The stored login password is cleared before logging out, so the old
						// password is not kept in preferences.
						new PreferencesWrapper(mContext).setStringValueAndCommit("login_password", "");
						//修改成功后退出登录，应该调用退出登录的逻辑
						pDialog.dismiss();
						//完成退出登录的操作即可
						GeneralUtil.exitLogin(mContext);
					} else {
						String vError = (String) pResult.get("error");
						// Error code "202" shows old_password_error; any other failure shows a
						// generic failure message, and the input dialog stays open so the user can
						// retry.
						if(vError.equals("202")) {
							Toast.makeText(mContext, R.string.old_password_error, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mContext, mContext.getString(R.string.modify_password_fail) + mContext.getString(R.string.str_password), Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(mContext, R.string.attention_geterror, Toast.LENGTH_SHORT).show();
				}
			}
		}
		new ModifyPassword().execute(pOldPassword, pNewPasswod);
	}

}
