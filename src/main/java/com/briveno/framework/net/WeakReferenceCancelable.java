/*
 * Wraps an ICancelable in a weak reference so this wrapper does not keep it reachable. cancel
 * forwards only while the target is still referenced and does nothing once it has been collected.
 */
package com.briveno.framework.net;

import com.briveno.framework.util.CancelUtil;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class WeakReferenceCancelable implements ICancelable
{
    private Reference<ICancelable> mCancelableRef;

    public WeakReferenceCancelable(ICancelable cancelable)
    {
        mCancelableRef = new WeakReference<ICancelable>(cancelable);
    }

    @Override
    public boolean isCanceled()
    {
        return CancelUtil.isCanceled(mCancelableRef);
    }

    @Override
    public void cancel()
    {
        ICancelable cancelable = mCancelableRef.get();
        if (cancelable != null)
        {
            cancelable.cancel();
        }
    }
}
