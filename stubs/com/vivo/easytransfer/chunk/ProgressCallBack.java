// Stand-in for the phone maker's data-transfer SDK interface com.vivo.easytransfer.chunk.ProgressCallBack:
// how a backup/restore module reports its progress to the transfer app.
package com.vivo.easytransfer.chunk;

public interface ProgressCallBack {
    void onStart(int code);

    void onProgressCount(int done, int total);

    void onProgressSize(long done, long total);

    void onFinish(int code);
}
