// Stand-in for the Alipay secure-pay service (not served): a hand-written equivalent of its
// callback AIDL interface, with the members the app calls. Nothing ever calls payEnd(true).
package com.alipay.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback that the payment service uses to start its screens and to report the end of a payment.
 */
public interface IRemoteServiceCallback extends IInterface {

    void startActivity(String packageName, String className, int iCallingPid, Bundle bundle)
            throws RemoteException;

    void payEnd(boolean isPayOk, String resultStatus) throws RemoteException;

    boolean isHideLoadingScreen() throws RemoteException;

    /** Local implementation; the app subclasses it anonymously. */
    abstract class Stub extends Binder implements IRemoteServiceCallback {

        private static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface vLocal = obj.queryLocalInterface(DESCRIPTOR);
            return vLocal instanceof IRemoteServiceCallback ? (IRemoteServiceCallback) vLocal : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
