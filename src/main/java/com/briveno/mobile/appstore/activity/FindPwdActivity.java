/*
 * Runs password recovery in two steps on one screen: a find layout where the user requests and
 * enters an SMS code for a phone number, and a reset layout for the new password that replaces it
 * once the code checks out. Each server call goes through NetworkManager inside a Runnable
 * submitted to ThreadManager, and every result is posted back through mHandler, so views are only
 * touched on the UI thread. A successful SMS request sets isNextAble and starts a 120-second
 * countdown thread that re-enables the request button when it ends. The phone captured in mMobile
 * at request time is the one used for both the code check and the reset.
 */
package com.briveno.mobile.appstore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.mobile.appstore.AppStoreApplication;
import com.briveno.mobile.appstore.R;
import com.briveno.mobile.appstore.ThreadManager;
import com.briveno.mobile.appstore.network.NetworkManager;
import com.briveno.mobile.appstore.util.CheckFormatUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class FindPwdActivity extends Activity implements View.OnClickListener{
    /**
     * Phone number for which the last SMS request was made; Next requires the phone field to still
     * equal it, and the reset request is sent for it.
     */
    private String mMobile = null;
    //find pwd layout
    private View mFindPwdLayout;
    private EditText mPoneEditText;
    private EditText mcodeEditText;
    private TextView mTimeCount;
    private Button mVerifyButton;
    private TextView mWarmPrompt;
    // reset pwd layout
    private View mResetPwdLayout;
    private EditText mNewPwdEditText;
    private EditText mConfirmPwdEditText;
    
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted from worker
     * threads run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Becomes true only after the server accepts an SMS request and stays true afterwards; until
     * then Next just asks the user to get a code.
     */
    private boolean isNextAble = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpwd_view);
        AppStoreApplication.getInstance().addActivity(this);
        initUI();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    private void initUI() {
        mFindPwdLayout = (View)this.findViewById(R.id.findpwd_layout);
        mResetPwdLayout = (View)this.findViewById(R.id.resetpwd_layout);
        View findPwdBack = (View)this.findViewById(R.id.id_top_bar_back);
        findPwdBack.setOnClickListener(this);
        TextView vTitleTV = (TextView)this.findViewById(R.id.id_top_bar_title);
        // The shared title size is applied only when positive; otherwise the layout's size stays.
        if (BrivenoMainActivity.mTitleSize > 0) {
            vTitleTV.setTextSize(BrivenoMainActivity.mTitleSize);
        }
        mWarmPrompt = (TextView)this.findViewById(R.id.findpwd_warm_prompt);
        mTimeCount = (TextView)this.findViewById(R.id.findpwd_time_count);
        Button mNextButton = (Button)this.findViewById(R.id.findpwd_next);
        mVerifyButton = (Button)this.findViewById(R.id.findpwd_verifycode_btn);
        mPoneEditText = (EditText)this.findViewById(R.id.findpwd_phone_num);
        mcodeEditText = (EditText)this.findViewById(R.id.findpwd_verfication_code);
        mNextButton.setOnClickListener(this);
        mVerifyButton.setOnClickListener(this);
        
        mNewPwdEditText = (EditText)this.findViewById(R.id.resetpwd_new_pwd);
        mConfirmPwdEditText = (EditText)this.findViewById(R.id.resetpwd_confirm_pwd);
        Button resetPwdButton = (Button)this.findViewById(R.id.resetpwd_finish);
        resetPwdButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_top_bar_back:
                this.finish();
                break;
            case R.id.findpwd_verifycode_btn:
                // Captured before validation, so a rejected number still replaces the stored one.
                mMobile = mPoneEditText.getText().toString();
                if (!testEmpty(mMobile, R.string.phone_is_null)) {
                    if (CheckFormatUtil.isMobile(mMobile)) {
                        // Disabled until the request fails or the countdown ends, which stops
                        // repeated SMS requests.
                        mVerifyButton.setEnabled(false);
                        sendForgetMSM(mMobile);
                    } else {
                        Toast.makeText(this, getString(R.string.msg_error_moblie_format), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.findpwd_next:
                // testEmpty shows its own toast, and && stops at the first empty field, so only
                // one message appears.
                if (!testEmpty(mPoneEditText.getText().toString(), R.string.phone_is_null)
                        && !testEmpty(mcodeEditText.getText().toString(), R.string.verification_is_null)) {
                    if (isNextAble) {
                        // If the phone field was edited after the code was requested, nothing is
                        // sent and no message is shown; requesting for one number and then typing
                        // another leaves Next silent.
                        if (mcodeEditText.getText() != null && mPoneEditText.getText() != null
                                && mMobile != null && mMobile.equals(mPoneEditText.getText().toString())) {
                            sendVeriycode(mMobile, mcodeEditText.getText().toString());
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.msg_get_verification_code), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.resetpwd_finish:
                if (!testEmpty(mNewPwdEditText.getText().toString(), R.string.pwd_is_null)
                        && !testEmpty(mConfirmPwdEditText.getText().toString(), R.string.pwd2_is_null)) {
                    // Format is checked before the match, so an invalid password reports the
                    // format error even when the two fields also differ.
                    if (CheckFormatUtil.isPassword(mNewPwdEditText.getText().toString())) {
                        if (mNewPwdEditText.getText().toString().equals(mConfirmPwdEditText.getText().toString())) {
                            // The reset targets mMobile, the number verified in the first step,
                            // not whatever the phone field holds now.
                            resetPwd(mMobile, mNewPwdEditText.getText().toString(), mConfirmPwdEditText.getText().toString());
                        } else {
                            Toast.makeText(this, getString(R.string.msg_error_pwd_conflict), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.msg_error_pwd_format), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
    
    /**
     * Returns true for null or empty input after toasting the given message, so callers negate it
     * to proceed.
     */
    private boolean testEmpty(String str, int resId) {
        boolean pressResult = false;
        if (str == null || str.equals("")) {
            Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
            pressResult = true;
        }
        return pressResult;
    }
    
    /**
     * Posts a failure toast to the UI thread; enableVerify re-enables the request button so the
     * user can retry after a failed SMS request.
     */
    private void postFailure(final int resId, final boolean enableVerify) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FindPwdActivity.this, getString(resId), Toast.LENGTH_SHORT).show();
                if (enableVerify) {
                    mVerifyButton.setEnabled(true);
                }
            }
        });
    }
    
    private void resetPwd(final String mobile, final String pwd, final String repwd) {
       Runnable run = new Runnable() {
            @Override
            public void run() {
                // Do background work here...
                try {
                    // Runs on a ThreadManager worker, and only the result is posted back to the UI
                    // thread. Network or JSON errors are printed and reported as a failed reset.
                    final boolean res = NetworkManager.setResetPassword(FindPwdActivity.this, mobile, pwd, repwd);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (res) {
                                Toast.makeText(FindPwdActivity.this, getString(R.string.msg_resetpwd_success), Toast.LENGTH_SHORT).show();
                                // A successful reset closes the screen.
                                FindPwdActivity.this.finish();
                            } else {
                                Toast.makeText(FindPwdActivity.this, getString(R.string.msg_resetpwd_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    postFailure(R.string.msg_resetpwd_fail, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    postFailure(R.string.msg_resetpwd_fail, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postFailure(R.string.msg_resetpwd_fail, false);
                }
            }
        };
        ThreadManager.submitTask(run);
    }
    
    /**
     * Unlike the other requests, exceptions here are only printed: nothing is posted, so the user
     * stays on the first step without a message and can press Next again.
     */
    private void sendVeriycode(final String mobile, final String code) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Do background work here...
                try {
                    final boolean res = NetworkManager.setForgetSMSCheck(FindPwdActivity.this, mobile, code);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (res) {
                                // Swapping visibility moves to the reset step without leaving the
                                // activity.
                                mFindPwdLayout.setVisibility(View.GONE);
                                mResetPwdLayout.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(FindPwdActivity.this, getString(R.string.msg_check_verify_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadManager.submitTask(run);
    }
    
    /**
     * On a false result or any network or JSON error the request button is enabled again; on
     * success it stays disabled for the countdown.
     */
    private void sendForgetMSM(final String mobile) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Do background work here...
                try {
                    final boolean res = NetworkManager.setForgetSMS(FindPwdActivity.this, mobile);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (res) {
                                isNextAble = true;
                                mWarmPrompt.setVisibility(View.VISIBLE);
                                mWarmPrompt.setText(R.string.msg_verify_success);
                                mTimeCount.setVisibility(View.VISIBLE);
                                // The countdown is started only after the success views are shown.
                                countTimeTask();
                            } else {
                                Toast.makeText(FindPwdActivity.this, getString(R.string.msg_verify_fail), Toast.LENGTH_SHORT).show();
                                mVerifyButton.setEnabled(true);
                            }
                        }
                    });
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    postFailure(R.string.msg_verify_fail, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    postFailure(R.string.msg_verify_fail, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postFailure(R.string.msg_verify_fail, true);
                }
            }
        };
        ThreadManager.submitTask(run);
    }
    
    /**
     * Runs on its own thread, not ThreadManager: it posts 120, 119 … 1 a second apart, then hides
     * the prompt and counter and re-enables the request button, about 120 seconds after starting.
     * An interrupt only cuts that one sleep short; the loop continues.
     */
    private void countTimeTask() {
        new Thread(new Runnable() {
            public void run() {
                for (int i = 120; i > 0; i--) {
                    // A final copy of the loop counter is needed for the posted Runnable to
                    // capture it.
                    final int seconds = i;
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            // The seconds value fills the placeholder in the txt_time_count
                            // string.
                            mTimeCount.setText(getString(R.string.txt_time_count, "" + seconds));
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mVerifyButton.setEnabled(true);
                        mWarmPrompt.setVisibility(View.GONE);
                        mTimeCount.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }
}
