/*
 * Gates logcat output behind system properties read once at class load. Each method prefixes the
 * tag with "SpringKit-" and writes only when the flag set in the static block is true.
 */
package com.vivo.springkit.debug;

import android.os.Build;
import android.util.Log;

public class Logger {
    public static final boolean debugEnabled = DeviceUtils.getSystemProperty("persist.debug.springkit", "false").equals("true");

    public static final boolean engBuild_SpringKit = (Build.TYPE.equals("eng") || Build.TYPE.equals("branddebug"));
    private static boolean sLogCtrlEnabled_SpringKit = false;
    private static boolean sLogEnable = false;

    static {
        try {
            sLogCtrlEnabled_SpringKit = DeviceUtils.getSystemProperty("persist.sys.log.ctrl", "no").equals("yes");
            // Eng and branddebug builds log. Other builds need persist.sys.log.ctrl set to "yes"
            // and persist.debug.springkit set to "true". debugEnabled is already set here because
            // its initializer comes before this block.
            sLogEnable = engBuild_SpringKit || (sLogCtrlEnabled_SpringKit && debugEnabled);
        }catch (Exception e){
            Logger.error("",e.getMessage());
        }

    }
    public static void verbose(String tag, String message) {
        if (sLogEnable) {
            Log.v("SpringKit-" + tag, message);

        }
    }

    public static void info(String tag, String message) {
        if (sLogEnable) {
            Log.i("SpringKit-" + tag, message);
        }

    }

    public static void error(String tag, String message) {
        if (sLogEnable) {
            Log.e("SpringKit-"+tag, message);
        }

    }

}
