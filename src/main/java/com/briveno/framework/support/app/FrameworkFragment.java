/*
 * Base fragment whose cancel flag and message-processor registration follow the view lifecycle
 * rather than the fragment's own. onViewCreated clears the flag and registers the fragment when
 * its class has the MessageProcessor annotation. onDestroyView sets the flag and unregisters under
 * the same check. A fragment whose view is destroyed and rebuilt registers again each time.
 */
package com.briveno.framework.support.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.briveno.framework.message.MessageManager;
import com.briveno.framework.message.annotation.MessageProcessor;
import com.briveno.framework.net.ICancelable;
import com.briveno.framework.support.os.Debug;

public class FrameworkFragment extends Fragment implements ICancelable {
    protected final String TAG_INSTANCE = getClass().getSimpleName();
    /**
     * Starts true, so isCanceled reports true before onViewCreated and after onDestroyView or
     * cancel().
     */
    private boolean mCanceled = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Debug.enable()) {
            Log.d(TAG_INSTANCE, "onViewCreated pid:" + android.os.Process.myPid());
        }
        mCanceled = false;

        // 检查是否需要注册当前的注册消息处理器
        if (this.getClass().getAnnotation(MessageProcessor.class) != null) {
            MessageManager.getInstance().registerMessageProcessor(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Debug.enable()) {
            Log.d(TAG_INSTANCE, "onDestroyView pid:" + android.os.Process.myPid());
        }
        mCanceled = true;

        // 检查是否需要注销当前的注册消息处理器
        if (this.getClass().getAnnotation(MessageProcessor.class) != null) {
            MessageManager.getInstance().unregisterMessageProcessor(this);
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
}
