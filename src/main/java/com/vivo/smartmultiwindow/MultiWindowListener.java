/*
 * Declares a seven-call binder interface for divider and multi-window events, with a receiving
 * Stub and a sending Proxy. Each call is identified by a transaction code: 1 docked-task-exists, 2
 * docked-minimized, 3 app-group button, 4 divider reset, 5 divider state changed, 6 divider
 * position, 7 recents visibility. Every Proxy method writes the interface token and then its
 * argument, if any, and sends the call one-way (flag 1, null reply). So callers neither wait nor
 * see remote exceptions, and the Stub writes no reply for these codes. Booleans travel as int 1 or
 * 0, and the Stub reads any nonzero int as true.
 */
package com.vivo.smartmultiwindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiWindowListener extends IInterface {
  void onAppGroupButtonSwitch() throws RemoteException;

  void onDividerPositionChanged(int position) throws RemoteException;

  void onDockedTaskExistChanged(boolean existed) throws RemoteException;

  void onDividerStateReset() throws RemoteException;

  void onDockedMinimizedChanged(boolean minimized) throws RemoteException;

  void onDividerStateChanged() throws RemoteException;

  void onRecentsVisibilityChanged(boolean visible) throws RemoteException;

  abstract class Stub extends Binder implements MultiWindowListener {

    /**
     * Registering this object under the descriptor lets asInterface in the same process return it
     * directly instead of a Proxy.
     */
    public Stub() {
      attachInterface(this, "com.vivo.smartmultiwindow.IVivoMultiWindowListener");
    }

    /**
     * Returns null for a null binder, the local Stub when queryLocalInterface finds one that
     * implements this interface, and otherwise a Proxy over the remote binder.
     */
    public static MultiWindowListener asInterface(IBinder binder) {
      if (binder == null)
        return null;
      IInterface iInterface = binder.queryLocalInterface(
              "com.vivo.smartmultiwindow.IVivoMultiWindowListener");
      if (iInterface != null && iInterface instanceof MultiWindowListener)
        return (MultiWindowListener) iInterface;
      return new Stub.Proxy(binder);
    }

    public static MultiWindowListener getDefaultImpl() {
      return Stub.Proxy.defaultImpl;
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply,
                              int flags) throws RemoteException {
      // INTERFACE_TRANSACTION skips this block and is answered with the descriptor. Every other
      // code is handled below or passed to Binder's default handling.
      if (code != IBinder.INTERFACE_TRANSACTION) {
        // Shared by the boolean cases. It starts false and becomes true only when the int read is
        // nonzero, so a sent value of 1 gives true and 0 gives false.
        boolean flag = false;
        switch (code) {
          // Unknown codes go to Binder's default handling. Known cases return true without
          // touching the reply, since the Proxy sends every call one-way.
          default:
            return super.onTransact(code, data, reply, flags);
          case 7:
            data.enforceInterface("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
            if (data.readInt() != 0)
              flag = true;
            onRecentsVisibilityChanged(flag);
            return true;
          case 6:
            data.enforceInterface("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
            onDividerPositionChanged(data.readInt());
            return true;
          case 5:
            data.enforceInterface("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
            onDividerStateChanged();
            return true;
          case 4:
            data.enforceInterface("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
            onDividerStateReset();
            return true;
          case 3:
            data.enforceInterface("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
            onAppGroupButtonSwitch();
            return true;
          case 2:
            data.enforceInterface("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
            if (data.readInt() != 0)
              flag = true;
            onDockedMinimizedChanged(flag);
            return true;
          // Code 1 breaks out of the switch and is handled by the statements after it, which
          // decode the docked-task-exists flag.
          case 1:
            break;
        }
        data.enforceInterface("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
        if (data.readInt() != 0)
          flag = true;
        onDockedTaskExistChanged(flag);
        return true;
      }
      reply.writeString("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
      return true;
    }

    private static class Proxy implements MultiWindowListener {
      /**
       * Used only when transact returns false. A registered default implementation then receives
       * the same call locally.
       */
      public static MultiWindowListener defaultImpl;

      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return this.remote;
      }

      public void onAppGroupButtonSwitch() throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
          // Flag 1 marks the transaction one-way, so the reply parcel is null and nothing is read
          // back. The method returns as soon as transact succeeds or no default implementation is
          // set.
          if (this.remote.transact(3, parcel1, (Parcel) null, 1) ||
                  MultiWindowListener.Stub.getDefaultImpl() == null)
            return;
          MultiWindowListener.Stub.getDefaultImpl().onAppGroupButtonSwitch();
        } finally {
          parcel1.recycle();
        }
      }

      @Override
      public void onDividerPositionChanged(int position)
              throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
          // The position is written after the token, in the same order that the Stub's case 6
          // reads it.
          parcel.writeInt(position);
          if (this.remote.transact(6, parcel, null, 1) ||
                  MultiWindowListener.Stub.getDefaultImpl() == null)
            return;
          MultiWindowListener.Stub.getDefaultImpl().onDividerPositionChanged(position);
        } finally {
          parcel.recycle();
        }
      }

      public void onDockedTaskExistChanged(boolean exist) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
          // Encodes the boolean as 1 or 0 for the Stub's nonzero test. For example, true is sent
          // as 1 and read back as true.
          parcel1.writeInt(exist ? 1 : 0);
          // Code 1 is the one the Stub handles after its switch rather than inside a case.
          if (this.remote.transact(1, parcel1, null, 1) ||
                  MultiWindowListener.Stub.getDefaultImpl() == null)
            return;
          MultiWindowListener.Stub.getDefaultImpl().onDockedTaskExistChanged(exist);
        } finally {
          parcel1.recycle();
        }
      }

      @Override
      public void onDividerStateReset() throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
          if (this.remote.transact(4, parcel1, (Parcel) null, 1) ||
                  MultiWindowListener.Stub.getDefaultImpl() == null)
            return;
          MultiWindowListener.Stub.getDefaultImpl().onDividerStateReset();
        } finally {
          parcel1.recycle();
        }
      }

      @Override
      public void onDockedMinimizedChanged(boolean minimized) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
          parcel1.writeInt(minimized ? 1 : 0);
          // Code 2 pairs with the Stub case that reads one int and calls onDockedMinimizedChanged.
          if (this.remote.transact(2, parcel1, (Parcel) null, 1) ||
                  MultiWindowListener.Stub.getDefaultImpl() == null)
            return;
          MultiWindowListener.Stub.getDefaultImpl().onDockedMinimizedChanged(minimized);
        } finally {
          parcel1.recycle();
        }
      }

      @Override
      public void onDividerStateChanged() throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
          // Code 5 carries only the token, matching the Stub case, which reads nothing after
          // enforceInterface.
          if (this.remote.transact(5, parcel1, (Parcel) null, 1) ||
                  MultiWindowListener.Stub.getDefaultImpl() == null)
            return;
          MultiWindowListener.Stub.getDefaultImpl().onDividerStateChanged();
        } finally {
          parcel1.recycle();
        }
      }

      @Override
      public void onRecentsVisibilityChanged(boolean visible)
              throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.vivo.smartmultiwindow.IVivoMultiWindowListener");
          parcel.writeInt(visible ? 1 : 0);
          // Code 7 is the highest code handled by the Stub. Any other value would fall through to
          // Binder's default handling on the receiving side.
          if (this.remote.transact(7, parcel, (Parcel) null, 1) ||
                  MultiWindowListener.Stub.getDefaultImpl() == null)
            return;
          MultiWindowListener.Stub.getDefaultImpl().onRecentsVisibilityChanged(visible);
        } finally {
          // Recycled in finally, so the parcel returns to the pool even when the
          // default-implementation call throws.
          parcel.recycle();
        }
      }
    }
  }
}
