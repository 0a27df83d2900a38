// Stand-in for the phone maker's data-transfer SDK class com.vivo.easytransfer.chunk.DataBackupRestore:
// the base of an app's backup/restore module, which the transfer app drives (onInit with a mode,
// then onBackup + onRead... + onReadFinish to back up, or onWrite... + onWriteFinish, then onRestore
// to restore, then onClose). The transfer app itself is not part of this project.
package com.vivo.easytransfer.chunk;

import android.content.Context;

public abstract class DataBackupRestore {
    /** A JSON description of the module's data for the given mode. */
    public abstract String getInfo(int mode);

    public abstract boolean onInit(Context context, int mode);

    public abstract boolean onBackup(ProgressCallBack callBack);

    /** Fills buffer with the next piece of backed-up data; the length read, or -1 at the end. */
    public abstract int onRead(byte[] buffer);

    public void onReadFinish(int code) {
    }

    public abstract boolean onRestore(ProgressCallBack callBack);

    public abstract void onWrite(byte[] buffer, int offset, int length);

    public void onWriteFinish(int code) {
    }

    public void onClose() {
    }
}
