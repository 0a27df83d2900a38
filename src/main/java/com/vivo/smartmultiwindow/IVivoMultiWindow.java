/*
 * Turns each interface call into a parcel transaction on the bound binder. A call builds its data
 * parcel with obtainData and writes its arguments in declaration order. It then passes the parcel
 * with its code to call, which runs the transaction and checks for a remote exception. callVoid or
 * callInt then recycles the reply, and callInt reads one int first. Booleans travel both ways as
 * ints, with nonzero meaning true.
 */
package com.vivo.smartmultiwindow;

import android.app.ActivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the system UI's split-screen (divider) service, which StackDividerProvider binds.
 * The service lives in the other process, so only the proxy is here: asInterface wraps the bound
 * binder. Every call is synchronous (flags 0): the proxy waits for the reply, rethrows an exception
 * the service wrote, then reads the result. Codes 1 to 11 follow the order of the methods below.
 * What StackDividerProvider does with each call is noted beside it.
 */
public interface IVivoMultiWindow extends IInterface {
  /**
   * Written at the head of every request by obtainData, and used as the key for
   * queryLocalInterface.
   */
  String DESCRIPTOR = "com.vivo.smartmultiwindow.IVivoMultiWindow";

  /** Registers the divider listener for the given user. */
  void registerListenerWithType(MultiWindowListener listener, int userId) throws RemoteException;

  /** Hands the listener back (StackDividerProvider calls it to unregister). */
  void registerListener(MultiWindowListener listener) throws RemoteException;

  /** Undocks the split task, telling the reason. */
  void setReason(String reason) throws RemoteException;

  /** Minimizes (true) or restores the docked task. */
  void setEnabled(boolean enabled) throws RemoteException;

  /** Docks the task as the primary split task; false if it was refused. */
  boolean isTaskMatching(int taskId, ActivityManager.RunningTaskInfo info) throws RemoteException;

  /** Tells the divider whether the app has drawn. */
  void setDragEnabled(boolean enabled) throws RemoteException;

  /** Is the divider visible. */
  boolean isEnabled() throws RemoteException;

  /** Is the docked task minimized. */
  boolean isActive() throws RemoteException;

  /** The divider size in px. */
  int getState() throws RemoteException;

  /** Tells the divider that the apps have drawn. */
  void exitMultiWindow() throws RemoteException;

  /** The divider's current position. */
  int getMode() throws RemoteException;

  abstract class MultiWindowStub extends Binder implements IVivoMultiWindow {

    /**
     * Returns null for a null binder, the local object when the service is in this process, and a
     * Proxy otherwise.
     */
    public static IVivoMultiWindow asInterface(IBinder binder) {
      if (binder == null)
        return null;
      // queryLocalInterface finds an object only if one in this process attached itself under this
      // descriptor; the instanceof check keeps an object of another type from being returned.
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IVivoMultiWindow)
        return (IVivoMultiWindow) iInterface;
      return new MultiWindowStub.Proxy(binder);
    }

    /**
     * Holds only the remote binder; each call makes fresh parcels, so no state carries over
     * between calls.
     */
    private static class Proxy implements IVivoMultiWindow {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return this.remote;
      }

      /**
       * Every request starts with the interface token, before any argument.
       */
      private Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      /**
       * Sends the call and returns the reply positioned after the exception header; the caller
       * reads the result, if any, and recycles the reply. The data parcel is recycled here.
       */
      private Parcel call(int code, Parcel data) throws RemoteException {
        // Flags 0 make transact block until the service replies, and readException throws whatever
        // exception the service wrote. On any failure the reply is recycled here because the
        // caller never receives it; data is recycled in every case, so callers must not reuse it
        // afterwards.
        Parcel reply = Parcel.obtain();
        try {
          this.remote.transact(code, data, reply, 0);
          reply.readException();
          return reply;
        } catch (RemoteException | RuntimeException e) {
          reply.recycle();
          throw e;
        } finally {
          data.recycle();
        }
      }

      /**
       * For calls with no result: the reply holds only the exception header and is recycled at
       * once.
       */
      private void callVoid(int code, Parcel data) throws RemoteException {
        call(code, data).recycle();
      }

      /**
       * Reads the single int result and recycles the reply even if readInt throws.
       */
      private int callInt(int code, Parcel data) throws RemoteException {
        Parcel reply = call(code, data);
        try {
          return reply.readInt();
        } finally {
          reply.recycle();
        }
      }

      @Override
      public void registerListenerWithType(MultiWindowListener listener, int userId) throws RemoteException {
        Parcel data = obtainData();
        // A null listener travels as a null binder instead of throwing.
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
        data.writeInt(userId);
        callVoid(1, data);
      }

      @Override
      public void registerListener(MultiWindowListener listener) throws RemoteException {
        Parcel data = obtainData();
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
        callVoid(2, data);
      }

      @Override
      public void setReason(String reason) throws RemoteException {
        Parcel data = obtainData();
        data.writeString(reason);
        callVoid(3, data);
      }

      @Override
      public void setEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainData();
        // Booleans travel as ints: true as 1, false as 0.
        data.writeInt(enabled ? 1 : 0);
        callVoid(4, data);
      }

      @Override
      public boolean isTaskMatching(int taskId, ActivityManager.RunningTaskInfo info) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(taskId);
        // A parcelable travels as an int (0 for null, else 1) followed by its fields.
        if (info != null) {
          data.writeInt(1);
          info.writeToParcel(data, 0);
        } else {
          data.writeInt(0);
        }
        // Any nonzero reply counts as true; for example, a reply of 2 still gives true.
        return callInt(5, data) != 0;
      }

      @Override
      public void setDragEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainData();
        data.writeInt(enabled ? 1 : 0);
        callVoid(6, data);
      }

      @Override
      public boolean isEnabled() throws RemoteException {
        // No arguments, so the data parcel holds just the token.
        return callInt(7, obtainData()) != 0;
      }

      @Override
      public boolean isActive() throws RemoteException {
        return callInt(8, obtainData()) != 0;
      }

      @Override
      public int getState() throws RemoteException {
        return callInt(9, obtainData());
      }

      @Override
      public void exitMultiWindow() throws RemoteException {
        callVoid(10, obtainData());
      }

      @Override
      public int getMode() throws RemoteException {
        return callInt(11, obtainData());
      }
    }
  }
}
