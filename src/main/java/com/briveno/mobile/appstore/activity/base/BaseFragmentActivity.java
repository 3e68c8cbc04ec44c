/*
 * Gives subclasses two main-thread handlers that exist once onCreate has run. HANDLER_UI swaps an
 * error view and a content view carried in a MessageData. mBaseHandler shows a network retry
 * dialog built with the NetWorkRetry singleton and never stacks a second one while the first is
 * showing. CloseDialog dismisses and forgets that dialog so the next request builds a new one.
 */
package com.briveno.mobile.appstore.activity.base;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.briveno.mobile.appstore.single.NetWorkRetry;
import com.briveno.mobile.appstore.util.AlertDialogFactory;

public class BaseFragmentActivity extends FragmentActivity {
    public Handler HANDLER_UI;
    /**
     * The two codes are 16777217 and 16777232; HANDLER_UI accepts only these two values.
     */
    public static final int MESSAGE_HIDE_ERROR = (1 << 24) + 1;
    public static final int MESSAGE_SHOW_ERROR = (1 << 24) + (1 << 4);
    /** Receives NetWorkRetry's what=1 and shows the retry dialog, whose buttons NetWorkRetry handles. */
    public Handler mBaseHandler;
    /**
     * Last retry dialog built; null before the first what=1 message and after CloseDialog.
     */
    private AlertDialog mRetryDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so worker threads can post here and the views still change on
        // the UI thread.
        HANDLER_UI = new Handler(getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                // msg.obj must be a MessageData or null, or the cast throws ClassCastException.
                MessageData data = (MessageData) msg.obj;
                switch (msg.what) {
                case MESSAGE_HIDE_ERROR:
                    if(data != null)
                        data.hide();
                    break;
                case MESSAGE_SHOW_ERROR:
                    if(data != null)
                        data.show();
                    break;
                default:
                    // Any other what value throws on the main thread, so senders must use the two
                    // codes above.
                    throw new IllegalArgumentException("unexcept handler what : " + msg.what);
                }
            };
        };
        mBaseHandler = new Handler(getMainLooper()) {
            public void handleMessage(Message msg) {
                // A new dialog is built only when none is showing, so repeated failures produce
                // one dialog, not a stack of them.
                if (msg.what == 1 && (mRetryDialog == null || !mRetryDialog.isShowing())) {
                    mRetryDialog = AlertDialogFactory.buildAlertDialog(BaseFragmentActivity.this, NetWorkRetry.getInstance());
                    mRetryDialog.show();
                }
            }
        };
    }

    public void CloseDialog() {
        if (mRetryDialog != null && mRetryDialog.isShowing()) {
            mRetryDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next what=1 always builds a fresh
        // dialog.
        mRetryDialog = null;
    }
    
    /**
     * Pair of views to swap; either may be null and is then skipped.
     */
    public static class MessageData {
        public View error;
        public View content;
        private void hide() {
            if(error != null)
                error.setVisibility(View.GONE);
            if(content != null)
                content.setVisibility(View.VISIBLE);
        }
        private void show() {
            if(error != null)
                error.setVisibility(View.VISIBLE);
            if(content != null)
                content.setVisibility(View.GONE);
        }
    }
}
