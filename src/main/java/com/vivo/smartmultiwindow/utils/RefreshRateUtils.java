/*
 * Client for a binder service registered as "rms" that lets this process request and release
 * refresh-rate settings. Each public method first checks support, which is cached after the first
 * query, and then forwards to RmsProxy. RmsProxy finds the service lazily and writes the arguments
 * into a Parcel for a raw transact call. acquireRefreshRate tags each request with a fresh
 * sequence number and returns it, and releaseRefreshRate sends that number back with this process
 * id.
 */
package com.vivo.smartmultiwindow.utils;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.util.Log;

public class RefreshRateUtils {
    private static final Object lock = new Object();
    private static final int myPid = android.os.Process.myPid();
    /**
     * -1 means not yet asked, then 1 or 0; a negative answer is cached too, so support is never
     * rechecked in this process.
     */
    private static int rmsSupported = -1;
    private static long sequence = 0;

    private static class RmsProxy {
        /**
         * Stays null until a lookup succeeds, so each call retries the lookup while the service is
         * absent.
         */
        private static IBinder service = null;

        RmsProxy() {
        }

        public static float createRefreshRateScene() {
            IBinder binder = getService();
            float num = 0.0f;
            // The result is 0 when the service is missing, when transact returns false, or when it
            // throws.
            if (binder == null) {
                return 0.0f;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                if (service.transact(26, data, reply, 0)) {
                    reply.readException();
                    num = reply.readFloat();
                }
            } catch (Exception e) {
                Log.e("RmsManager", "createRefreshRateScene failed: " + e);
                return 0.0f;
            } finally {
                data.recycle();
                reply.recycle();
            }
            return num;
        }

        public static long acquireRefreshRate(long seq, String name, String scene, int rtype, int width, int height, int pid, int fps, int surface, boolean aftc, int flags) {
            // Flag 1 on transact is IBinder.FLAG_ONEWAY, so there is no reply and no wait;
            // returning seq only means the request was sent.
            if (getService() == null) {
                return -1L;
            }
            Parcel data = Parcel.obtain();
            try {
                data.writeLong(seq);
                data.writeString(name);
                data.writeString(scene);
                data.writeInt(rtype);
                data.writeInt(width);
                data.writeInt(height);
                data.writeInt(pid);
                data.writeInt(fps);
                data.writeInt(surface);
                data.writeInt(aftc ? 1 : 0);
                data.writeInt(flags);
                service.transact(23, data, null, 1);
                return seq;
            } catch (Exception e) {
                Log.e("RmsManager", "acquireRefreshRate failed: " + e);
                return -1L;
            } finally {
                data.recycle();
            }
        }

        /**
         * Also one-way; true means the request was sent.
         */
        public static boolean releaseRefreshRate(int pid, long sequence) {
            if (getService() == null) {
                return false;
            }
            Parcel data = Parcel.obtain();
            try {
                data.writeInt(pid);
                data.writeLong(sequence);
                service.transact(24, data, null, 1);
                return true;
            } catch (Exception e) {
                Log.e("RmsManager", "releaseRefreshRate failed: " + e);
                return false;
            } finally {
                data.recycle();
            }
        }

        /**
         * Uses the same transaction code as createRefreshRateScene and treats a positive float
         * reply as support.
         */
        public static boolean isRefreshRateSupported() {
            IBinder binder = getService();
            if (binder == null) {
                return false;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                if (!service.transact(26, data, reply, 0)) {
                    return false;
                }
                reply.readException();
                if (reply.readFloat() <= 0.0f) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                Log.e("RmsManager", "createRefreshRateScene failed: " + e);
                return false;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        /**
         * The field is checked outside the lock and again inside it, so concurrent first callers
         * do only one lookup.
         */
        private static IBinder getService() {
            IBinder iBinder = service;
            if (iBinder != null) {
                return iBinder;
            }
            synchronized (RmsProxy.class) {
                if (service == null) {
                    service = ServiceManager.checkService("rms");
                }
            }
            return service;
        }
    }

    public static final float createRefreshRateScene() {
        return RmsProxy.createRefreshRateScene();
    }

    public static long acquireRefreshRate(String name, String scene, int rtype, int width, int height, int fps, int surface, boolean aftc, int flags) {
        // Passes cycle and timeout as 0, so no timeout or cycle bits are set in the flags.
        return acquireRefreshRate(name, scene, rtype, 0, 0, width, height, fps, surface, aftc, flags);
    }

    public static long acquireRefreshRate(String name, String scene, int rtype, int cycle, int timeout, int width, int height, int fps, int surface, boolean aftc, int flags) {
        if (!isRefreshRateSupported()) {
            return -1L;
        }
        // Each value is clipped before packing: flags, cycle and timeout to 8 bits, surface to 16.
        int flags2 = flags & 0xff;
        int cycle2 = cycle & 0xff;
        int timeout2 = timeout & 0xff;
        int surface2 = surface & 0xffff;
        // Timeout goes into bits 8-15 (marked by bit 4), cycle into bits 16-23 (marked by bit 2)
        if (timeout2 > 0) {
            flags2 = flags2 | (timeout2 << 8) | 4;
        }
        // A cycle not below rtype is dropped. For example, flags 1, timeout 5, cycle 3 and rtype
        // 10 give 1 | 0x500 | 4 = 0x505, then 0x30000 | 0x505 | 2 = 0x30507.
        if (cycle2 >= rtype) {
            cycle2 = 0;
        }
        if (cycle2 > 0) {
            flags2 = (cycle2 << 16) | flags2 | 2;
        }
        return RmsProxy.acquireRefreshRate(nextSequence(), name, scene, rtype, width, height, myPid, fps, surface2, aftc, flags2);
    }

    public static boolean releaseRefreshRate(long sequence2) {
        // Values of 0 or less, including the -1 that a failed acquire returns, count as nothing to
        // release and succeed without a call.
        if (sequence2 <= 0) {
            return true;
        }
        if (!isRefreshRateSupported()) {
            return false;
        }
        return RmsProxy.releaseRefreshRate(myPid, sequence2);
    }

    public static boolean isRefreshRateSupported() {
        if (rmsSupported == -1) {
            rmsSupported = RmsProxy.isRefreshRateSupported() ? 1 : 0;
        }
        int i = rmsSupported;
        return i == 1;
    }

    /**
     * The lock keeps concurrent acquires from sharing a sequence number; the first value is 1.
     */
    private static long nextSequence() {
        long j;
        synchronized (lock) {
            sequence++;
            j = sequence;
        }
        return j;
    }
}
