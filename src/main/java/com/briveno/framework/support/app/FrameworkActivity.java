/*
 * Base activity that keeps a cancel flag for ICancelable and, when its class carries the
 * MessageProcessor annotation, registers itself with the message manager for its lifetime.
 * onCreate clears the flag, sets context and registers the activity. onDestroy sets the flag and
 * unregisters under the same annotation check, so the two calls stay paired.
 */
package com.briveno.framework.support.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.briveno.framework.message.MessageManager;
import com.briveno.framework.message.annotation.MessageProcessor;
import com.briveno.framework.net.ICancelable;
import com.briveno.framework.support.os.Debug;

public class FrameworkActivity extends FragmentActivity implements ICancelable {
    protected final String TAG_INSTANCE = getClass().getSimpleName();

    /**
     * Points at this activity once onCreate has run and is null before that.
     */
    protected FrameworkActivity context;

    /**
     * Starts true, so isCanceled reports true before onCreate and again after onDestroy or
     * cancel().
     */
    private boolean mCanceled = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Debug.enable()) {
            Log.d(TAG_INSTANCE, "onCreate pid:" + android.os.Process.myPid());
        }
        mCanceled = false;
        context = this;

        // 检查是否需要注册当前的注册消息处理器
        if(this.getClass().getAnnotation(MessageProcessor.class) != null) {
            MessageManager.getInstance().registerMessageProcessor(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Debug.enable()) {
            Log.d(TAG_INSTANCE, "onDestroy pid:" + android.os.Process.myPid());
        }
        mCanceled = true;
        // 检查是否需要注销当前的注册消息处理器
        if(this.getClass().getAnnotation(MessageProcessor.class) != null) {
            MessageManager.getInstance().unregisterMessageProcessor(this);
        }
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void cancel() {
        // Only flips the flag; the activity stays registered as a message processor until
        // onDestroy.
        mCanceled = true;
    }
}
