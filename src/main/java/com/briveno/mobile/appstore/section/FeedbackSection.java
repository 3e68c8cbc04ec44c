/*
 * Provides the feedback screen: it validates the typed text, shows a progress dialog, sends the
 * text on a worker thread and reports the outcome. initial() binds the views and stores the
 * handler; it must run before any click, because the worker thread replies through that handler. A
 * successful or rejected request comes back as a message with what 1, which doMessage() turns into
 * a result dialog. A missing result or a network or JSON error instead dismisses the dialog and
 * shows a toast. mCustomDialog is shared by the click handler, the worker callbacks and
 * doMessage(), and holds whichever dialog is current.
 */
package com.briveno.mobile.appstore.section;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.activity.BrivenoMainActivity.TabChildManager;
import com.briveno.mobile.appstore.custom.control.CustomDialog;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.section.baseInterface.ISection;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class FeedbackSection implements ISection,View.OnClickListener {

	private FragmentActivity mContext;
	private EditText mContentET;
	private Button mOkBtn;
	private Button mCancelBtn;
	/**
	 * First holds the progress dialog created on submit, then the result dialog that replaces it
	 * in doMessage(); the failure paths dismiss it from the handler thread.
	 */
	CustomDialog mCustomDialog;
	private View mBack;
	private Handler mHandler;
	public FeedbackSection(FragmentActivity pActivity) {
		mContext = pActivity;
	}

	@Override
	public void initial(Handler pHandler) {
		// Views are looked up in the whole activity, so the feedback layout must already be in its
		// view hierarchy when this runs.
		TextView vTitle = (TextView) mContext.findViewById(R.id.id_top_bar_title);
		vTitle.setText("反馈");
		mHandler = pHandler; 
		mContentET = (EditText) mContext.findViewById(R.id.id_feedback_content);
		mOkBtn = (Button) mContext.findViewById(R.id.id_feedback_okbtn);
		mCancelBtn = (Button) mContext.findViewById(R.id.id_feedback_cancelbtn);
		
		mCancelBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
		
		mBack = mContext.findViewById(R.id.back);
		mBack.setClickable(true);
		mBack.setOnClickListener(this);
	}

	@Override
	public void start() {

	}

	@Override
	public boolean doMessage(Message pMsg) {
		// Only what 1 is handled: obj carries the text to show and the Bundle's "isSuccess" flag
		// decides whether closing the dialog leaves the screen.
		switch (pMsg.what) {
		case 1:
			final Bundle vB = pMsg.getData();
			// A result dialog is built only when a dialog already exists, which the OK click
			// guarantees by creating the progress dialog before starting the request.
			if(mCustomDialog!=null){
				if (mCustomDialog.isShowing()) {
					mCustomDialog.dismiss();
				}
				mCustomDialog=new CustomDialog.Builder(mContext).setTitle(R.string.tip).setMessage(pMsg.obj.toString())
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// On failure the user stays on the form with their text
										// intact so they can retry.
										if(vB.getBoolean("isSuccess")){
											TabChildManager.getInstance().backFragment();
										}
									}
								}).create();
				mCustomDialog.show();
			}
			
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {
		// Hides the keyboard so it does not stay open after the section is gone.
		hideSoftInputMode(mContext);
	}

    /**
     * The focused view supplies the window token; with nothing focused there is no token and no
     * call is made.
     */
    public static void hideSoftInputMode(Activity pContext) {  
        View view = pContext.getCurrentFocus();  
        InputMethodManager imm = (InputMethodManager) pContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
        }
    }
	private void showFeedbackFailed() {
		// Called from the worker thread, so the dialog and toast work is posted to mHandler rather
		// than done directly.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCustomDialog != null && mCustomDialog.isShowing()) {
					mCustomDialog.dismiss();
				}
				Toast.makeText(mContext, mContext.getString(R.string.detail_dialog_message), Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_feedback_cancelbtn:
			TabChildManager.getInstance().backFragment();
			break;
		case R.id.back:
			TabChildManager.getInstance().backFragment();
			break;
		case R.id.id_feedback_okbtn:
			// Trimming makes whitespace-only input count as empty, so "   " shows the str_com_not
			// toast and nothing is sent.
			final String vContent = mContentET.getText().toString().trim();
			if(vContent==null||vContent.equals("")){
				Toast.makeText(
						mContext,
						R.string.str_com_not,
						Toast.LENGTH_SHORT).show();
				return;
			}
			LayoutInflater vInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View vDialogContent = vInflater.inflate(
					R.layout.dialog_check_update, null);
			TextView vMsg = (TextView) vDialogContent
					.findViewById(R.id.id_checking);
			vMsg.setText(mContext.getString(R.string.are_submitted));
			mCustomDialog = new CustomDialog.Builder(mContext)
					.setTitle(R.string.tip)
					.setContentView(vDialogContent)
					.create();
			mCustomDialog.show();

			// 使对话框中的加载图标开始动起来
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					View lLoading = vDialogContent
							.findViewById(R.id.id_image_loading);
					AnimationDrawable vSplashAnimation = (AnimationDrawable) lLoading
							.getBackground();
					vSplashAnimation.start();
				}
			}, 50);

			// The request runs off the UI thread; every outcome returns through mHandler, either
			// as a message or as a posted Runnable.
			new Thread() {
				public void run() {
					try {
						Map<String, Object> vMap = NetworkManager.feedback(mContext,vContent);
						if (vMap != null) {
							// For example, reqsuccess true gives the str_feedback_success text and
							// isSuccess true, while false shows the server's errmsg and keeps the
							// user on the screen.
							boolean isReqsuccess = (Boolean) vMap.get("reqsuccess");
							Message vMsg = new Message();
							String vResultMsg = "";
							if(isReqsuccess){
								vResultMsg = mContext.getString(R.string.str_feedback_success);
								vMsg.arg1 = 1;
							}else{
								vResultMsg = vMap.get("errmsg").toString();
								vMsg.arg1 = 0;
							}
							vMsg.what = 1;
							vMsg.obj = vResultMsg;
							Bundle vB = new Bundle();
							vB.putBoolean("isSuccess", isReqsuccess);
							vMsg.setData(vB);
							mHandler.sendMessage(vMsg);
						} else {// 没有返回结果，提示用户
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (mCustomDialog != null
											&& mCustomDialog.isShowing()) {
										mCustomDialog.dismiss();
									}
									Toast.makeText(mContext,
											mContext.getString(R.string.detail_dialog_message),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						// Each exception type ends the same way as a null result: progress dialog
						// dismissed and the detail_dialog_message toast shown.
						showFeedbackFailed();
					} catch (IOException e) {
						e.printStackTrace();
						showFeedbackFailed();
					} catch (JSONException e) {
						e.printStackTrace();
						showFeedbackFailed();
					}
				};
			}.start();
			break;
		default:
			break;
		}
	}
}
