/*
 * Defines a binder interface for setting the enabled and locked states of named models and
 * fetching a MutexModel, with the stub and proxy that carry these calls across processes.
 * asInterface turns an IBinder into the interface; out of process it yields the proxy, which
 * writes the interface token, the name and a 0 or 1 flag into a Parcel and transacts with code 1,
 * 2 or 3. onTransact reads the same layout back in the same order and calls the matching abstract
 * method, so codes, token string and field order must match on both sides.
 */
package com.vivo.virtualbutton.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VirtualButtonManagerService extends IInterface {
  MutexModel getMutexModel() throws RemoteException;
  
  void setModelEnabled(String name, boolean enabled) throws RemoteException;
  
  void setModelLocked(String name, boolean locked) throws RemoteException;
  
  public static abstract class VirtualButtonManagerStub extends Binder implements VirtualButtonManagerService {
    public static VirtualButtonManagerService asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      // Same-process callers get the local object back and skip parceling; binder matches on this
      // token string, not on the Java interface name.
      IInterface iInterface = binder.queryLocalInterface("com.vivo.virtualbutton.service.IVirtualButtonManagerService");
      if (iInterface != null && iInterface instanceof VirtualButtonManagerService)
        return (VirtualButtonManagerService)iInterface; 
      return new VirtualButtonManagerProxy(binder);
    }
    
    public static VirtualButtonManagerService getDefaultImpl() {
      return VirtualButtonManagerProxy.sDefaultImpl;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      MutexModel mutexModel;
      // INTERFACE_TRANSACTION asks only for the descriptor, which is answered after the switch.
      if (code != IBinder.INTERFACE_TRANSACTION) {
        boolean flag = false;
        switch (code) {
          default:
            return super.onTransact(code, data, reply, flags);
          // Reply layout is the exception header, then 1 followed by the parcelled model, or 0 for
          // null; the proxy reads it back in this order.
          case 3:
            // Rejects a parcel that does not start with this token before any field is read.
            data.enforceInterface("com.vivo.virtualbutton.service.IVirtualButtonManagerService");
            mutexModel = getMutexModel();
            reply.writeNoException();
            if (mutexModel != null) {
              reply.writeInt(1);
              mutexModel.writeToParcel(reply, 1);
            } else {
              reply.writeInt(0);
            } 
            return true;
          case 2:
            data.enforceInterface("com.vivo.virtualbutton.service.IVirtualButtonManagerService");
            String lockedName = data.readString();
            // Any nonzero int reads as true, matching the proxy's 1 or 0 encoding.
            if (data.readInt() != 0)
              flag = true; 
            setModelLocked(lockedName, flag);
            reply.writeNoException();
            return true;
          case 1:
            // Code 1 breaks out and is handled after the switch.
            break;
        } 
        data.enforceInterface("com.vivo.virtualbutton.service.IVirtualButtonManagerService");
        String str = data.readString();
        if (data.readInt() != 0)
          flag = true; 
        setModelEnabled(str, flag);
        reply.writeNoException();
        return true;
      } 
      reply.writeString("com.vivo.virtualbutton.service.IVirtualButtonManagerService");
      return true;
    }
    
    private static class VirtualButtonManagerProxy implements VirtualButtonManagerService {
      /**
       * Fallback used by each proxy method when transact returns false; while it is null, the
       * reply is read as usual.
       */
      public static VirtualButtonManagerService sDefaultImpl;
      
      private IBinder remote;
      
      VirtualButtonManagerProxy(IBinder remote) {
        this.remote = remote;
      }
      
      public IBinder asBinder() {
        return this.remote;
      }
      
      public MutexModel getMutexModel() throws RemoteException {
        MutexModel mutexModel;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.vivo.virtualbutton.service.IVirtualButtonManagerService");
          // transact returns false when the remote did not handle the code; then a non-null
          // default implementation answers instead.
          if (!this.remote.transact(3, data, reply, 0) && VirtualButtonManagerService.VirtualButtonManagerStub.getDefaultImpl() != null)
            return VirtualButtonManagerService.VirtualButtonManagerStub.getDefaultImpl().getMutexModel(); 
          // Rethrows an exception the service recorded, before the presence marker is read.
          reply.readException();
          if (reply.readInt() != 0) {
            mutexModel = MutexModel.CREATOR.createFromParcel(reply);
          } else {
            mutexModel = null;
          } 
          return mutexModel;
        } finally {
          // Both parcels go back to the pool on every path, including the early return and
          // exceptions.
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void setModelEnabled(String name, boolean enabled) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          int i;
          data.writeInterfaceToken("com.vivo.virtualbutton.service.IVirtualButtonManagerService");
          data.writeString(name);
          // Booleans travel as an int, 1 for true and 0 for false, which onTransact reads as
          // nonzero.
          if (enabled) {
            i = 1;
          } else {
            i = 0;
          } 
          data.writeInt(i);
          // Code 1 selects setModelEnabled on the stub side; the default implementation is used
          // only when transact returns false.
          if (!this.remote.transact(1, data, reply, 0) && VirtualButtonManagerService.VirtualButtonManagerStub.getDefaultImpl() != null) {
            VirtualButtonManagerService.VirtualButtonManagerStub.getDefaultImpl().setModelEnabled(name, enabled);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void setModelLocked(String name, boolean locked) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          int i;
          data.writeInterfaceToken("com.vivo.virtualbutton.service.IVirtualButtonManagerService");
          data.writeString(name);
          if (locked) {
            i = 1;
          } else {
            i = 0;
          } 
          data.writeInt(i);
          if (!this.remote.transact(2, data, reply, 0) && VirtualButtonManagerService.VirtualButtonManagerStub.getDefaultImpl() != null) {
            VirtualButtonManagerService.VirtualButtonManagerStub.getDefaultImpl().setModelLocked(name, locked);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
}
