/*
 * Decodes incoming transactions for six void calls that a subclass implements. onTransact answers
 * the descriptor query itself and hands unknown codes to Binder. For codes 1 to 6 it checks the
 * token, reads the single argument if there is one, calls the method and writes the no-exception
 * header.
 */
package com.vivo.smartmultiwindow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The app's split-screen utility service, served by VivoSmartMultiWindowUtilService.onBind to the
 * system. Only the service side is in the app. Every call is synchronous with a reply parcel that
 * carries the no-exception header; codes 1 to 6 follow the order of the methods below.
 */
public interface IVivoSmartMultiWindowUtil extends IInterface {
  String DESCRIPTOR = "com.vivo.smartmultiwindow.IVivoSmartMultiWindowUtil";

  /**
   * The caller hands in its blur callback, which the app calls around the split gesture.
   */
  void setBlurViewCallBack(BlurCallback callback) throws RemoteException;

  void exitSmartMultiWindow() throws RemoteException;

  void resizeTaskToMiddle() throws RemoteException;

  void toggleSplitScreen() throws RemoteException;

  void dismissSplitScreen(String packageName) throws RemoteException;

  void toggleSplitScreenByReason(String reason) throws RemoteException;

  abstract class SmartMultiWindowUtilStub extends Binder implements IVivoSmartMultiWindowUtil {

    public SmartMultiWindowUtilStub() {
      // Registers this object under the descriptor so an in-process caller gets it back from
      // queryLocalInterface and skips parcels.
      attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply,
                              int flags) throws RemoteException {
      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // The default label comes first, but a switch picks by value, so codes 1 to 6 still reach
      // their own cases.
      switch (code) {
        default:
          return super.onTransact(code, data, reply, flags);
        case 1:
          data.enforceInterface(DESCRIPTOR);
          // The received binder is wrapped with BlurCallback.Stub.asInterface before the
          // implementation sees it.
          setBlurViewCallBack(BlurCallback.Stub.asInterface(data.readStrongBinder()));
          break;
        case 2:
          data.enforceInterface(DESCRIPTOR);
          exitSmartMultiWindow();
          break;
        case 3:
          data.enforceInterface(DESCRIPTOR);
          resizeTaskToMiddle();
          break;
        case 4:
          data.enforceInterface(DESCRIPTOR);
          toggleSplitScreen();
          break;
        case 5:
          data.enforceInterface(DESCRIPTOR);
          dismissSplitScreen(data.readString());
          break;
        case 6:
          data.enforceInterface(DESCRIPTOR);
          toggleSplitScreenByReason(data.readString());
          break;
      }
      // Reached after every handled case; a void call's reply is only this header.
      reply.writeNoException();
      return true;
    }
  }
}
