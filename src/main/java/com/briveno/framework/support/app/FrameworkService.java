/*
 * Base service that keeps a cancel flag and, when its class carries the MessageProcessor
 * annotation, registers as a message processor only after application startup has finished.
 * onCreate wraps registration in a callback passed to FrameworkApplication.INSTANCE.post, which
 * runs it at once or queues it until init completes. onDestroy withdraws a still-queued callback
 * and unregisters only if registration actually happened, as tracked by
 * mMessageProcessorRegistered.
 */
package com.briveno.framework.support.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.briveno.framework.message.MessageManager;
import com.briveno.framework.message.annotation.MessageProcessor;
import com.briveno.framework.net.ICancelable;
import com.briveno.framework.support.os.Debug;

public class FrameworkService extends Service implements ICancelable {
    protected final String TAG_INSTANCE = getClass().getSimpleName();
    
    protected FrameworkService context;
    private boolean mCanceled = true;
    private FrameworkApplication.IStartRunable mMessageProcessorStartRunable;
    /**
     * Set inside the callback, so it stays false while the callback is queued and onDestroy then
     * skips unregistering.
     */
    private boolean mMessageProcessorRegistered;
    
    @Override
    public void onCreate() {
        super.onCreate();
        if (Debug.enable()) {
            Log.d(TAG_INSTANCE, "onCreate pid:" + android.os.Process.myPid());
        }
        mCanceled = false;
        context = this;

        // 检查是否需要注册当前的注册消息处理器
        if(this.getClass().getAnnotation(MessageProcessor.class) != null) {
            mMessageProcessorStartRunable = new FrameworkApplication.IStartRunable() {
                @Override
                public void onStartRun() {
                    // Set before registering so onDestroy unregisters whenever the callback has
                    // run.
                    mMessageProcessorRegistered = true;
                    MessageManager.getInstance().registerMessageProcessor(FrameworkService.this);
                }
            };
            // Needs FrameworkApplication.INSTANCE, which is non-null only when the app's
            // Application class extends FrameworkApplication and its onCreate has run.
            FrameworkApplication.INSTANCE.post(mMessageProcessorStartRunable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Debug.enable()) {
            Log.d(TAG_INSTANCE, "onDestroy pid:" + android.os.Process.myPid());
        }
        mCanceled = true;
        // 检查是否需要注销当前的注册消息处理器
        if (this.getClass().getAnnotation(MessageProcessor.class) != null) {
            if (mMessageProcessorStartRunable != null) {
                // Withdraws the callback if init has not finished; once it has run the queue was
                // already cleared, so this has no effect.
                FrameworkApplication.INSTANCE.remove(mMessageProcessorStartRunable);
            }
            if (mMessageProcessorRegistered) {
                MessageManager.getInstance().unregisterMessageProcessor(this);
            }
        }
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only used by starting it.
        return null;
    }
}
