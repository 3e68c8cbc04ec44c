/*
 * Registers an account from phone, nickname and password, then, when the server asks for it,
 * confirms the phone by SMS and polls for the outcome. onClick needs the check box ticked and a
 * SIM present, validates the fields through GeneralUtil, then starts MobileRegisterTask and shows
 * a progress dialog. onPostExecute reads the reply. If an SMS number is given, it opens a dialog
 * whose OK button sends the SMS and starts CycleCheck, a thread that polls checkRegister every 5
 * seconds. Results reach the UI thread as messages 2 to 5 on mHandler. Fields such as sid, userid,
 * timeout and mNickNameIsWrong carry state from the task to the polling thread.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.custom.control.CustomDialog;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.util.GeneralUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class RegistActivity extends Activity implements OnClickListener
{
	/**
	 * Static, set in onCreate. ShowLodingDialog and onPostExecute inflate through it, so both need
	 * onCreate to have run first.
	 */
	private static LayoutInflater mLayoutInflater;
	private CustomDialog mCustomDialog;
	private CustomDialog mCustomDialog1;
	private CustomDialog mSendMesDialog;
	private Button mBack;
	private EditText mPwd_ET;
	private EditText mRePwd_ET;
	private EditText mPhone_ET;
	private EditText mNickName_ET;
	private TextView mTitleTV;
	private TextView mUserNotice;
	private Button mRegisterBtn;
	private String mPhoneString;
	private String mNickNamString;
	private String mPwdString1;
	private String mPwdString2;
	private CheckBox mCheckBox;
	/**
	 * Result of GeneralUtil.checkPhoneRegisterData, read for the Boolean "isSuccess" and, on
	 * failure, the message under "value".
	 */
	private HashMap<String, Object> vTmp = null;
	private String str_userid;
	private String sid;
	private String sp_hint;
	private String sp_timeout;
	/**
	 * Poll limit in seconds, parsed from sp_timeout. It is compared with current_time, which grows
	 * by 5 per 5000 ms sleep.
	 */
	private int timeout;
	private String sendAddress;
	private String sendText;
	/**
	 * Stays 0 until a successful registration reply sets it. It is sent to checkRegister as a
	 * string.
	 */
	private int userid = 0;
	private Thread mCycleThread;
	/**
	 * Seconds spent polling. Written only by the polling thread.
	 */
	private int current_time = 0;
	/**
	 * Set by the polling thread when the reply's nickname is empty. Read in handler case 2 to
	 * choose between success and a nickname dialog.
	 */
	private boolean mNickNameIsWrong = false;
	private Button mOk;
	private Button mCancel;
	
	/**
	 * The body is empty and super is not called, so nothing is written into outState.
	 */
	protected void onSaveInstanceState(Bundle outState)
		{
		}

	@Override
	public void onBackPressed()
		{
			super.onBackPressed();
			RegistActivity.this.finish();
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			AppStoreApplication.getInstance().addActivity(RegistActivity.this);
			setContentView(R.layout.regist);
			initView();
			// Assigned after initView, which does not use it.
			mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	// 初始化控件
	public void initView()
		{
			mPhone_ET = (EditText) findViewById(R.id.id_phone_et);
			mNickName_ET = (EditText) findViewById(R.id.id_nickname_et);
			mTitleTV = (TextView) findViewById(R.id.id_top_bar_title);
			// The shared title size is applied only when it is positive. Otherwise the layout's
			// size stays.
			if (BrivenoMainActivity.mTitleSize > 0)
				{
					mTitleTV.setTextSize(BrivenoMainActivity.mTitleSize);
				}
			mPwd_ET = (EditText) findViewById(R.id.id_password_et);
			mRePwd_ET = (EditText) findViewById(R.id.id_againpassword_et);
			mRegisterBtn = (Button) findViewById(R.id.id_regist_ok_btn);
			mRegisterBtn.setOnClickListener(this);
			mCheckBox = (CheckBox) findViewById(R.id.id_show_password_cb);
			mUserNotice = (TextView) findViewById(R.id.id_user_notice);
			mUserNotice.setOnClickListener(mNoticeListener);
			mBack = (Button) findViewById(R.id.id_top_bar_back);
			mBack.setOnClickListener(mBackListener);
		}

	@Override
	public void onClick(View v)
		{
			// Checks run in order: check box, then SIM, then field validation. The first failure
			// shows its own toast or dialog, and nothing is sent.
			if (mCheckBox.isChecked())
				{
					if (GeneralUtil.readSIMCard2(RegistActivity.this))
						{
							mPhoneString = mPhone_ET.getText().toString().trim();
							mNickNamString = mNickName_ET.getText().toString().trim();
							mPwdString1 = mPwd_ET.getText().toString().trim();
							mPwdString2 = mRePwd_ET.getText().toString().trim();
							vTmp = GeneralUtil.checkPhoneRegisterData(RegistActivity.this, mPhoneString, mNickNamString, mPwdString1, mPwdString2);
							if ((Boolean) vTmp.get("isSuccess"))
								{
									MobileRegisterTask mobileRegisterTask = new MobileRegisterTask();
									// The task starts before the dialog is built. This is fine
									// because onPostExecute runs on the main thread after this
									// click returns, so mCustomDialog1 is already set when it is
									// dismissed there.
									mobileRegisterTask.execute();
									ShowLodingDialog();
								}
							else
								{
									String vInfo = (String) vTmp.get("value");
									mCustomDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).setMessage(vInfo).setPositiveButton(R.string.btn_ok,null).create();
									mCustomDialog.show();
								}
						}
					else
						{
							Toast.makeText(RegistActivity.this, getResources().getString(R.string.no_sim), Toast.LENGTH_LONG).show();
						}
				}
			else
				{
					Toast.makeText(RegistActivity.this, getResources().getString(R.string.read_tips), Toast.LENGTH_LONG).show();
				}
		}
	
	/**
	 * Codes: 2 means the poll reported status 1, 3 means status 2 or poll timeout, 4 means no
	 * network, and 5 means the reply gave an empty SMS number. Every case first dismisses the
	 * progress dialog.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
				{
				case 2:
					if (mCustomDialog1 != null)
					{
						mCustomDialog1.dismiss();
					}
					// The nickname flag decides the result. If false, registration succeeded and
					// the screen closes. If true, a nickname-exists dialog opens, unless the
					// activity is finishing or another dialog is showing.
					if (mNickNameIsWrong == false)
					{
						Toast.makeText(RegistActivity.this, getString(R.string.reg_success_login), Toast.LENGTH_SHORT).show();
						RegistActivity.this.finish();
					}
					else
					{
						if (!isFinishing() && (mCustomDialog == null || !mCustomDialog.isShowing()))
						{
							mCustomDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).
									setMessage(getString(R.string.nickname_exist)).setPositiveButton(R.string.btn_ok, null).create();
							mCustomDialog.show();
						}
					}
					break;
				case 3:
					if (mCustomDialog1 != null)
					{
						mCustomDialog1.dismiss();
					}
					// A dialog that is still showing is kept as is. Otherwise a new one is built
					// with this message.
					if (mCustomDialog == null || !mCustomDialog.isShowing())
					{
						mCustomDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).
								setMessage(getString(R.string.regist_fault)).setPositiveButton(R.string.btn_ok, null).create();
					}
					// If the kept dialog is still showing, nothing new is shown, so its earlier
					// message stays.
					if (!isFinishing() && !mCustomDialog.isShowing())
					{
						mCustomDialog.show();
					}
					break;
				case 4:
					if (mCustomDialog1 != null)
					{
						mCustomDialog1.dismiss();
					}
					// Same pattern as case 3, with the network-error message.
					if (mCustomDialog == null || !mCustomDialog.isShowing())
					{
						mCustomDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).
								setMessage(getString(R.string.attention_geterror)).setPositiveButton(R.string.btn_ok, null).create();
					}
					if (!isFinishing() && !mCustomDialog.isShowing())
					{
						mCustomDialog.show();
					}
					break;
				case 5:
					if (mCustomDialog1 != null)
					{
						mCustomDialog1.dismiss();
					}
					// Case 5 needs no SMS confirmation, so it counts as success and closes the
					// screen.
					Toast.makeText(RegistActivity.this, getString(R.string.reg_success_login), Toast.LENGTH_SHORT).show();
					RegistActivity.this.finish();
					break;
				default:
					break;
				}
		}
	};
	
	/**
	 * Each call builds a fresh progress dialog into mCustomDialog1. It runs once after the submit
	 * and once more after the SMS is sent.
	 */
	private void ShowLodingDialog()
	{
		final View vDialogContent = mLayoutInflater.inflate(R.layout.dialog_check_update, null);
		TextView vMsg = (TextView) vDialogContent.findViewById(R.id.id_checking);
		vMsg.setText(getString(R.string.are_submitted));
		mCustomDialog1 = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).setContentView(vDialogContent).create();
		mCustomDialog1.show();
		// Starting 50 ms later lets the shown dialog attach the view before the AnimationDrawable
		// starts. The cast needs id_image_loading's background to be an AnimationDrawable.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				AnimationDrawable vSplashAnimation = (AnimationDrawable) vDialogContent.findViewById(R.id.id_image_loading).getBackground();
				vSplashAnimation.start();
			}
		}, 50);
	}
	
	/**
	 * Each round polls, maps mobilesignstatus to a message, or sleeps 5 s. Example with timeout
	 * 60: polls happen at 0, 5, …, 60. After the last sleep current_time is 65, which is over 60,
	 * so message 3 is sent. That makes 13 polls over about 65 s.
	 */
	private void CycleCheck()
	{
		mCycleThread = new Thread(new Runnable()
		{
			public void run()
			{
				current_time = 0;
				while (current_time <= timeout && !Thread.currentThread().isInterrupted())
				{
					int flagstatus = 0;
					
					if (GeneralUtil.isNetworkStateConnected(RegistActivity.this))
					{
						HashMap<String, Object> checkMap = checkRegister(sid, userid);
						
						// A null reply counts as 5 seconds without sleeping. The next round polls
						// again at once.
						if (checkMap == null)
						{
							current_time += 5;
							continue;
						}
						
						// A missing "nickname" is ignored. An empty value marks the nickname as
						// rejected.
						if (checkMap != null && checkMap.get("nickname") != null && "".equals(checkMap.get("nickname").toString()))
						{
							mNickNameIsWrong = true;
						}
						
						// mobilesignstatus must be an Integer for this cast. Without the key,
						// flagstatus stays 0 and polling goes on.
						if (checkMap != null && checkMap.containsKey("mobilesignstatus"))
						{
							flagstatus = (Integer) checkMap.get("mobilesignstatus");
						}
					}
					else
					{
						// With no network the loop stops at once through message 4. It does not
						// wait.
						flagstatus = 3;
					}
					
					// Status 1 becomes message 2, status 2 becomes message 3, and no network
					// becomes message 4. Each of these ends the thread.
					if (flagstatus == 1)
					{
						Message mes = new Message();
						mes.what = 2;
						mHandler.sendMessage(mes);
						break;
					}
					else if (flagstatus == 2)
					{
						Message mes = new Message();
						mes.what = 3;
						mHandler.sendMessage(mes);
						break;
					}
					else if (flagstatus == 3)
					{
						Message mes = new Message();
						mes.what = 4;
						mHandler.sendMessage(mes);
						break;
					}
					
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						break;
					}
					current_time += 5;
					if (current_time > timeout)
					{
						Message mes = new Message();
						mes.what = 3;
						mHandler.sendMessage(mes);
						break;
					}
				}
			}
		});
		mCycleThread.start();
	}
	
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// mCycleThread stays null until the SMS dialog's OK is tapped.
		if (mCycleThread != null)
		{
			mCycleThread.interrupt();
		}
	}
	
	/**
	 * On any of the caught exceptions the empty map made at the start is returned. It has no
	 * mobilesignstatus, so the poll treats it as status 0 and keeps waiting.
	 */
	private HashMap<String, Object> checkRegister(String sid , int userid)
		{
		HashMap<String, Object> data =  new HashMap<String, Object>();
		try
			{
				data = NetworkManager.checkRegister(this, sid, ""+userid);
			}
		catch (ClientProtocolException e1)
			{
				e1.printStackTrace();
			}
		catch (IOException e1)
			{
				e1.printStackTrace();
			}
		catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		return data;
	}

	/**
	 * The network call runs in doInBackground, and the reply is handled in onPostExecute on the
	 * main thread. A caught exception leaves data null.
	 */
	private class MobileRegisterTask extends AsyncTask<Void, Void, Void>
	{
		private HashMap<String, Object> data;
		@Override
		protected void onPreExecute()
			{
			}
		@Override
		protected Void doInBackground(Void... params)
			{
				try
					{
						// Sends the trimmed value of the second password field.
						data = NetworkManager.registerNewAccount(RegistActivity.this, mPhoneString, mPwdString2, mNickNamString);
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
				return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (data != null)
			{
				// Compared through toString, so either a Boolean true or the string "true" counts
				// as success.
				if (data.get("reqsuccess").toString().equals("true"))
				{
					userid = (Integer) (data.get("userid"));
					str_userid = String.valueOf(userid);
					sid = (String) data.get("sid").toString();
					
					// equals(0) compares with a boxed Integer 0, so a mobilestatus of String "0"
					// would not match. It would take the else branch, which is direct success.
					if (data.get("mobilestatus").equals(0))
					{
						sendAddress = data.get("sp_number").toString();
						sendText = data.get("sp_content").toString();
						sp_hint = data.get("sp_hint").toString();
						sp_timeout = data.get("sp_timeout").toString();
						timeout = Integer.parseInt(sp_timeout);
						
						// An empty sp_number skips the SMS step through message 5, whose handler
						// dismisses the progress dialog.
						if (sendAddress == null || sendAddress.equals(""))
						{
							Message mes = new Message();
							mes.what = 5;
							mHandler.sendMessage(mes);
						}
						else
						{
							// The progress dialog closes before the SMS dialog opens. Cancel only
							// dismisses it, so no SMS is sent and no polling starts.
							mCustomDialog1.dismiss();
							View vCheckUpdate = mLayoutInflater.inflate(R.layout.cloud_dialog_view, null);
							
							mSendMesDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).setContentView(vCheckUpdate).create();
							mSendMesDialog.show();
							mOk = (Button) vCheckUpdate.findViewById(R.id.regist_dialog_okbtn);
							mOk.setOnClickListener(mOkListener);
							mCancel = (Button) vCheckUpdate.findViewById(R.id.regist_diglog_cancelbtn);
							mCancel.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
										{
											mSendMesDialog.dismiss();
										}
								});
						}
					}
					else
					{
						// Any other mobilestatus means the account needs no SMS step, so
						// registration ends here.
						mCustomDialog1.dismiss();
						Toast.makeText(RegistActivity.this, getString(R.string.reg_success_login), Toast.LENGTH_SHORT).show();
						RegistActivity.this.finish();
					}
				}
				else
				{
					mCustomDialog1.dismiss();
					// e14 and e12 both show the phone-taken message. e18 shows nickname taken and
					// e16 shows the nickname format error. Any other code only closes the progress
					// dialog.
					String errno = data.get("errno").toString();
					if (errno.equals("e14"))
					{
						mCustomDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).
								setMessage(getString(R.string.phone_has_been_regist)).setPositiveButton(R.string.btn_ok, null).create();
						mCustomDialog.show();
					}
					else if (errno.equals("e12"))
					{
						mCustomDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).
								setMessage(getString(R.string.phone_has_been_regist)).setPositiveButton(R.string.btn_ok, null).create();
						mCustomDialog.show();
					}
					else if (errno.equals("e18"))
					{
						mCustomDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).
								setMessage(getString(R.string.nickname_has_been_regist)).setPositiveButton(R.string.btn_ok, null).create();
						mCustomDialog.show();
					}
					else if (errno.equals("e16"))
					{
						mCustomDialog = new CustomDialog.Builder(RegistActivity.this).setTitle(R.string.tip).
								setMessage(getString(R.string.nickname_format_error)).setPositiveButton(R.string.btn_ok, null).create();
						mCustomDialog.show();
					}
				}
			}
			else
			{
				// data is null after a caught network or JSON error. Only the progress dialog
				// closes, and no message is shown.
				mCustomDialog1.dismiss();
				
			}
		}
		}

	private OnClickListener mNoticeListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(RegistActivity.this, UserAgreementActivity.class);
			intent.putExtra("isVisble", false);
			startActivity(intent);
		}
	};
	
	private OnClickListener mBackListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			RegistActivity.this.finish();
		}
	};
	
	/**
	 * Sends the SMS to sp_number with sp_content followed by the IMSI. It then starts polling and
	 * reopens the progress dialog, which the handler closes when polling reports.
	 */
	private OnClickListener mOkListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mSendMesDialog.dismiss();
			GeneralUtil.sendMessage(RegistActivity.this, sendAddress, sendText + GeneralUtil.getIMSI(RegistActivity.this));
			CycleCheck();
			ShowLodingDialog();
		}
	};
}
