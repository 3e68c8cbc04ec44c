// Stand-in for the Alipay secure-pay service (not served): a hand-written equivalent of its AIDL
// interface, with the members the app calls. It never reports a payment: Pay answers not paid.
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The secure-pay service: takes a signed order string and answers a result string of the form
 * "resultStatus=...;memo=...;result=...".
 */
public interface IAlixPay extends IInterface {

    String Pay(String orderInfo) throws RemoteException;

    void registerCallback(IRemoteServiceCallback callback) throws RemoteException;

    void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;

    /** Service side. asInterface gives a binder's local implementation, else the unpaid stand-in. */
    abstract class Stub extends Binder implements IAlixPay {

        private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAlixPay asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface vLocal = obj.queryLocalInterface(DESCRIPTOR);
            if (vLocal instanceof IAlixPay) {
                return (IAlixPay) vLocal;
            }
            return new NotPaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The stand-in service: every payment ends unpaid, and no callback is ever called. */
    final class NotPaid extends Stub {

        /** Status code of a payment that did not happen (anything but "9000"). */
        public static final String RESULT_NOT_PAID = "resultStatus=0000;memo=未支付;result=";

        @Override
        public String Pay(String orderInfo) {
            return RESULT_NOT_PAID;
        }

        @Override
        public void registerCallback(IRemoteServiceCallback callback) {
        }

        @Override
        public void unregisterCallback(IRemoteServiceCallback callback) {
        }
    }
}
