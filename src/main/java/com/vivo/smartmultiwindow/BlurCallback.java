/*
 * Declares a two-call binder interface, started and stopped, with a Stub that receives the calls
 * and a Proxy that sends them. A caller turns an IBinder into a BlurCallback with asInterface. It
 * gets the local object when the binder lives in the same process, or a Proxy otherwise. Each
 * Proxy call is a synchronous transaction identified by its code, 1 for started and 2 for stopped,
 * and Stub.onTransact maps those codes back onto the two abstract methods.
 */
package com.vivo.smartmultiwindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BlurCallback extends IInterface {
  void onBlurStarted() throws RemoteException;

  void onBlurStopped() throws RemoteException;

  abstract class Stub extends Binder implements BlurCallback {

    /**
     * Returns null for a null binder. Otherwise it looks up a local object registered under the
     * descriptor and falls back to wrapping the binder in a new Proxy.
     */
    public static BlurCallback asInterface(IBinder binder) {
      if (binder == null)
        return null;
      IInterface iInterface = binder.queryLocalInterface(
              "com.vivo.smartmultiwindow.IVivoSmartMultiWindowBlurCallback");
      if (iInterface != null && iInterface instanceof BlurCallback)
        return (BlurCallback) iInterface;
      return new Stub.Proxy(binder);
    }

    public static BlurCallback getDefaultImpl() {
      return Stub.Proxy.defaultImpl;
    }

    /**
     * INTERFACE_TRANSACTION is answered with the descriptor string, codes 1 and 2 run the matching
     * callback, and any other code goes to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply,
                              int flags) throws RemoteException {
      if (code != IBinder.INTERFACE_TRANSACTION) {
        if (code != 1) {
          if (code != 2) {
            return super.onTransact(code, data, reply, flags);
          } else {
            // Checks the interface token that the Proxy wrote first, so a parcel built for another
            // interface is rejected before the callback runs.
            data.enforceInterface("com.vivo.smartmultiwindow.IVivoSmartMultiWindowBlurCallback");
            onBlurStopped();
          }
        } else {
          data.enforceInterface("com.vivo.smartmultiwindow.IVivoSmartMultiWindowBlurCallback");
          onBlurStarted();
        }
        // Both handled codes end here, so the reply always carries the no-exception marker that
        // Proxy.readException expects.
        reply.writeNoException();
        return true;
      }
      reply.writeString("com.vivo.smartmultiwindow.IVivoSmartMultiWindowBlurCallback");
      return true;
    }

    private static class Proxy implements BlurCallback {
      /**
       * Fallback target used by the Proxy when transact returns false. It stays null unless
       * something assigns it.
       */
      public static BlurCallback defaultImpl;

      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return this.remote;
      }

      public void onBlurStarted() throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoSmartMultiWindowBlurCallback");
          // Flag 0 makes the call wait for the reply. If transact returns false and a default
          // implementation exists, the call is handed to it and the reply parcel is never read.
          if (!this.remote.transact(1, parcel1, parcel2, 0) && BlurCallback.Stub.getDefaultImpl() != null) {
            BlurCallback.Stub.getDefaultImpl().onBlurStarted();
            return;
          }
          // Rethrows any exception that the remote side recorded in the reply.
          parcel2.readException();
        } finally {
          // Runs on every path, including the early return and thrown exceptions, so both pooled
          // parcels go back to the pool.
          parcel2.recycle();
          parcel1.recycle();
        }
      }

      @Override
      public void onBlurStopped() throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoSmartMultiWindowBlurCallback");
          if (!this.remote.transact(2, parcel1, parcel2, 0) && BlurCallback.Stub.getDefaultImpl() != null) {
            BlurCallback.Stub.getDefaultImpl().onBlurStopped();
            return;
          }
          parcel2.readException();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        }
      }
    }
  }
}
