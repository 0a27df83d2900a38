// Stand-in for the binder interface of another system app's service (the app-statistics service of
// package com.vivo.abe, action com.vivo.appstatistic.AppStatisticService), which predicts the apps
// the user is likely to open next. The service itself is not part of this project.
// Only the client side (asInterface and its proxy) is here: the app only calls the service.
package com.vivo.appstatistic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IAppStatisticManager extends IInterface {
    /** Up to count predicted packages that have a launcher activity. */
    List<String> getLaunchablePredictList(int count) throws RemoteException;

    /** Up to count predicted packages. */
    List<String> getPredictList(int count) throws RemoteException;

    abstract class Stub extends Binder implements IAppStatisticManager {
        private static final String DESCRIPTOR = "com.vivo.appstatistic.IAppStatisticManager";
        static final int TRANSACTION_getLaunchablePredictList = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPredictList = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static IAppStatisticManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAppStatisticManager) {
                return (IAppStatisticManager) local;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements IAppStatisticManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List<String> getLaunchablePredictList(int count) throws RemoteException {
                return call(TRANSACTION_getLaunchablePredictList, count);
            }

            @Override
            public List<String> getPredictList(int count) throws RemoteException {
                return call(TRANSACTION_getPredictList, count);
            }

            private List<String> call(int code, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
