/*
 * Decodes incoming transactions and calls the abstract methods a subclass implements. onTransact
 * answers the descriptor query, hands codes outside 1 to 18 to Binder, and checks the interface
 * token. It then reads each call's arguments in the order the caller wrote them and writes the
 * reply. readTyped and writeResult handle the nullable-parcelable layout on the way in and out.
 * The three Rect getters answer through writeResult, and every other call answers with only the
 * no-exception header.
 */
package com.vivo.smartmultiwindow;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The app's multi-window control service, served by ManagerStateService.onBind to the system
 * (window manager, launcher, dock bar). Only the service side is in the app: SmartMultiWindowStub
 * decodes the calls. Every call is synchronous: the stub answers with a reply parcel that starts
 * with the no-exception header. Codes 1 to 18 follow the order of the methods below.
 */
public interface IVivoSmartMultiWindow extends IInterface {
  String DESCRIPTOR = "com.vivo.smartmultiwindow.IVivoSmartMultiWindow";

  void directStartToFreeFormStack(ComponentName componentName, int mirrorType) throws RemoteException;

  void recordFreeformWindowInfo(Rect freeformTaskRect, float scale) throws RemoteException;

  void toggleSplitScreen() throws RemoteException;

  void toggleSplitScreenByReason(String reason) throws RemoteException;

  Rect getFreeFormRecordBounds() throws RemoteException;

  Rect getFreeformDefaultBounds() throws RemoteException;

  Rect getFreeformBoundsForNotification() throws RemoteException;

  void enterSplitScreenFormDockBar(String packageName, boolean isPrimary, int mirrorType) throws RemoteException;

  void startActivityFromDockBarToFreeformTask(ComponentName componentName, Rect cardViewPosition,
                                              IBinder remoteAnimationRunner, int mirrorType) throws RemoteException;

  void enterSplitScreenFromFreeform(ActivityManager.RunningTaskInfo primary,
                                    ActivityManager.RunningTaskInfo secondary) throws RemoteException;

  void enterFreeformFromSplitScreen(ComponentName componentName, Rect freeformWindowPosition,
                                    int mirrorType, IBinder remoteAnimationRunner) throws RemoteException;

  void showFreeformDragResizeGuide(Rect startFreeformTaskRect, boolean appearFullscreenGuide) throws RemoteException;

  void dismissFreeformDragResizeGuide() throws RemoteException;

  void showFreeformFullscreenGuide() throws RemoteException;

  void dismissFreeformFullscreenGuide() throws RemoteException;

  void showFreeformMinimizeGuide(Rect startFreeformTaskRect) throws RemoteException;

  void dismissFreeformMinimizeGuide() throws RemoteException;

  void dismissSplitScreen(String reason) throws RemoteException;

  abstract class SmartMultiWindowStub extends Binder implements IVivoSmartMultiWindow {

    /**
     * attachInterface lets queryLocalInterface on this binder return this object, so a caller in
     * the same process calls the methods directly without parcels.
     */
    public SmartMultiWindowStub() {
      attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder() {
      return this;
    }

    /**
     * A parcelable argument travels as an int (0 for null, else 1) followed by its fields.
     */
    private static <T> T readTyped(Parcel data, Parcelable.Creator<T> creator) {
      return data.readInt() != 0 ? creator.createFromParcel(data) : null;
    }

    /**
     * Reply layout for a Rect result: the no-exception header, then 1 and the rect's fields, or
     * just 0 for null. The return-value flag tells the parcelable it is being written as a call's
     * result.
     */
    private static void writeResult(Parcel reply, Rect rect) {
      reply.writeNoException();
      if (rect != null) {
        reply.writeInt(1);
        rect.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      } else {
        reply.writeInt(0);
      }
    }

    public boolean onTransact(int code, Parcel data, Parcel reply,
                              int flags) throws RemoteException {
      // Answered without reading data, before the token check.
      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Any other code, for example 0 or 19, goes to Binder's default handling without a token
      // check.
      if (code < 1 || code > 18) {
        return super.onTransact(code, data, reply, flags);
      }
      // Throws if the request does not start with this interface's descriptor, so no method runs
      // for a mismatched caller.
      data.enforceInterface(DESCRIPTOR);
      switch (code) {
        case 1:
          // Java evaluates arguments left to right, so the component is read before the int,
          // matching the caller's write order.
          directStartToFreeFormStack(readTyped(data, ComponentName.CREATOR), data.readInt());
          break;
        case 2:
          recordFreeformWindowInfo(readTyped(data, Rect.CREATOR), data.readFloat());
          break;
        case 3:
          toggleSplitScreen();
          break;
        case 4:
          toggleSplitScreenByReason(data.readString());
          break;
        case 5:
          // Returns at once because writeResult already wrote the header; falling through would
          // add a second header after the rect.
          writeResult(reply, getFreeFormRecordBounds());
          return true;
        case 6:
          writeResult(reply, getFreeformDefaultBounds());
          return true;
        case 7:
          writeResult(reply, getFreeformBoundsForNotification());
          return true;
        case 8: {
          String packageName = data.readString();
          // Any nonzero int means true; reading into locals fixes the order as package, flag, then
          // mirror type.
          boolean isPrimary = data.readInt() != 0;
          enterSplitScreenFormDockBar(packageName, isPrimary, data.readInt());
          break;
        }
        case 9: {
          ComponentName componentName = readTyped(data, ComponentName.CREATOR);
          Rect cardViewPosition = readTyped(data, Rect.CREATOR);
          IBinder runner = data.readStrongBinder();
          startActivityFromDockBarToFreeformTask(componentName, cardViewPosition, runner, data.readInt());
          break;
        }
        case 10: {
          ActivityManager.RunningTaskInfo primary = readTyped(data, ActivityManager.RunningTaskInfo.CREATOR);
          // The primary task's info is read first; swapping the two reads would swap the two
          // tasks.
          enterSplitScreenFromFreeform(primary, readTyped(data, ActivityManager.RunningTaskInfo.CREATOR));
          break;
        }
        case 11: {
          ComponentName componentName = readTyped(data, ComponentName.CREATOR);
          Rect position = readTyped(data, Rect.CREATOR);
          int mirrorType = data.readInt();
          // Here the runner binder comes last, after mirrorType, whereas code 9 reads it before
          // mirrorType; each case follows its own method's argument order.
          enterFreeformFromSplitScreen(componentName, position, mirrorType, data.readStrongBinder());
          break;
        }
        case 12: {
          Rect rect = readTyped(data, Rect.CREATOR);
          showFreeformDragResizeGuide(rect, data.readInt() != 0);
          break;
        }
        case 13:
          dismissFreeformDragResizeGuide();
          break;
        case 14:
          showFreeformFullscreenGuide();
          break;
        case 15:
          dismissFreeformFullscreenGuide();
          break;
        case 16:
          showFreeformMinimizeGuide(readTyped(data, Rect.CREATOR));
          break;
        case 17:
          dismissFreeformMinimizeGuide();
          break;
        // Only code 18 reaches here, since the range check above sent every other code elsewhere.
        default:
          dismissSplitScreen(data.readString());
          break;
      }
      // Void calls answer with only the no-exception header.
      reply.writeNoException();
      return true;
    }
  }
}
