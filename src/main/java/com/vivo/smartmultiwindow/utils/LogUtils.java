/*
 * Wraps the underlying logger and prefixes every message with the app's tag and the current user
 * id. Debug output and verbose output are each gated by static flags read from system properties
 * when the class loads. updateDebugConfig re-reads those flags at run time. Info, warning and
 * error calls are never gated. The short aliases at the end only forward to the longer methods, so
 * gating and formatting live in one place.
 */
package com.vivo.smartmultiwindow.utils;

import android.os.SystemProperties;
import android.os.UserHandle;

import java.text.SimpleDateFormat;
import java.util.Date;

import vivo.util.VLog;

/**
 * Convenience functions for logging errors, warnings, or info. See the set properties
 * section below.
 */
public class LogUtils {
    // Set props:
    // persist.sys.log.ctrl [yes, no] -- Global log switch, also updated by updateDebugConfig
    private static boolean logCtrlEnabled =
            "yes".equals(SystemProperties.get("persist.sys.log.ctrl", "no"));

    // Set props:
    // persist.multiwindowlog.debug [yes, no] -- Whether to enable debug
    private static boolean debugPropEnabled =
            "yes".equals(SystemProperties.get("persist.multiwindowlog.debug", "no"));
    /**
     * Public and mutable, but updateDebugConfig recomputes it, so a direct assignment lasts only
     * until the next update.
     */
    public static boolean debugEnabled = (logCtrlEnabled || debugPropEnabled);

    // Set props:
    // persist.multiwindowlog.vbs [yes, no] -- Whether to enable verbose Log
    private static boolean vbsEnabled =
            "yes".equals(SystemProperties.get("persist.multiwindowlog.vbs", "no"));

    /**
     * For user 0 this is "MultiWindow-0-- ", and each message is logged as that prefix, then "- ",
     * then the text.
     */
    public static final String logPrefix = "MultiWindow-" + UserHandle.myUserId() + "-- ";
    /**
     * This formatter and lastLogDate are shared across calls. logInfoTimestamped resets the date's
     * time instead of allocating a new Date each time.
     */
    private static final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static Date lastLogDate = new Date();

    /**
     * Returns whatever int the underlying logger returns. The same holds for every int-returning
     * method here.
     */
    public static int logInfoWithThrowable(String tag, String info, Throwable throwable) {
        return VLog.i(tag, logPrefix + "- " + info, throwable);
    }

    /**
     * Gated only by the verbose property, independent of debugEnabled.
     */
    public static void logVerbose(String tag, String info) {
        if (!vbsEnabled) {
            return;
        } else {
            VLog.v(tag, logPrefix + "- " + info);
        }
    }

    /**
     * The argument replaces only the log-control flag; the two properties are read again. Debug
     * output ends up on if either source is on. For example, enable=false with
     * persist.multiwindowlog.debug=yes still logs debug.
     */
    public static void updateDebugConfig(boolean enable) {
        logCtrlEnabled = enable;
        debugPropEnabled = "yes".equals(SystemProperties.get("persist.multiwindowlog.debug", "no"));
        debugEnabled = (logCtrlEnabled || debugPropEnabled);
        // update vbs log flag
        vbsEnabled = "yes".equals(SystemProperties.get("persist.multiwindowlog.vbs", "no"));
        VLog.i("LogUtils", "updateDebugConfig " + enable + " and DEBUG is " + debugEnabled);
    }

    public static int logWarnWithThrowable(String tag, String warning, Throwable throwable) {
        return VLog.w(tag, logPrefix + "- " + warning, throwable);
    }

    /**
     * Messages are dropped without any output while debugEnabled is false.
     */
    public static void logDebug(String tag, String debug) {
        if (!debugEnabled) {
            return;
        }
        VLog.d(tag, logPrefix + "- " + debug);
    }

    public static int logInfo(String tag, String info) {
        return VLog.i(tag, logPrefix + "- " + info);
    }

    public static int logErrorWithThrowable(String tag, String error, Throwable throwable) {
        return VLog.e(tag, logPrefix + "- " + error, throwable);
    }

    public static int logWarn(String tag, String warning) {
        return VLog.w(tag, logPrefix + "- " + warning);
    }

    public static int logError(String tag, String error) {
        return VLog.e(tag, logPrefix + "- " + error);
    }

    /**
     * The line reads: a timestamp in yyyy-MM-dd HH:mm:ss.SSS form, then "-- ", the prefix, "- ",
     * and the text.
     */
    public static int logInfoTimestamped(String tag, String info) {
        lastLogDate.setTime(System.currentTimeMillis());
        return VLog.i(tag, timestampFormat.format(lastLogDate) + "-- " + logPrefix + "- " + info);
    }

    public static int logInfo(String tag, String info, Throwable throwable) {
        return logInfoWithThrowable(tag, info, throwable);
    }

    /**
     * Gated like logDebug; logged at info level with the stack trace.
     */
    public static int logDebug(String tag, String debug, Throwable throwable) {
        if (!debugEnabled) {
            // Returns 0 without logging when debug is off.
            return 0;
        }
        return logInfoWithThrowable(tag, debug, throwable);
    }

    /**
     * Despite its name, this logs at error level with the stack trace.
     */
    public static int logThrowable(String tag, String error, Throwable throwable) {
        return logErrorWithThrowable(tag, error, throwable);
    }

    /**
     * Not gated by the debug flags.
     */
    public static int logAlways(String tag, String info) {
        return logInfo(tag, info);
    }

    // Short aliases used by some callers.
    public static void debug(String tag, String debug) {
        logDebug(tag, debug);
    }

    /**
     * Two overloads of d exist. This one returns nothing; the Throwable variant returns the
     * logger's int, or 0 when gated.
     */
    public static void d(String tag, String debug) {
        logDebug(tag, debug);
    }

    public static int d(String tag, String debug, Throwable throwable) {
        return logDebug(tag, debug, throwable);
    }

    public static int info(String tag, String info) {
        return logInfo(tag, info);
    }

    public static int i(String tag, String info) {
        return logInfo(tag, info);
    }

    public static int i(String tag, String info, Throwable throwable) {
        return logInfoWithThrowable(tag, info, throwable);
    }

    public static int error(String tag, String error) {
        return logError(tag, error);
    }

    public static int e(String tag, String error) {
        return logError(tag, error);
    }

    public static int warn(String tag, String warning) {
        return logWarn(tag, warning);
    }

    public static void verbose(String tag, String info) {
        logVerbose(tag, info);
    }
}
