// Stand-in for the phone maker's framework binder interface vivo.contentcatcher.IActivityObserver,
// which the host's activity manager calls when an activity is resumed or paused (registered through
// IActivityManager.registerActivityObserver where the host has it).
package vivo.contentcatcher;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IActivityObserver extends IInterface {
    void activityResumed(int userId, int taskId, ComponentName componentName) throws RemoteException;

    void activityPaused(int userId, int taskId, ComponentName componentName) throws RemoteException;

    abstract class Stub extends Binder implements IActivityObserver {
        private static final String DESCRIPTOR = "vivo.contentcatcher.IActivityObserver";
        static final int TRANSACTION_activityResumed = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_activityPaused = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_activityResumed:
                case TRANSACTION_activityPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    int taskId = data.readInt();
                    ComponentName component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    if (code == TRANSACTION_activityResumed) {
                        activityResumed(userId, taskId, component);
                    } else {
                        activityPaused(userId, taskId, component);
                    }
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
