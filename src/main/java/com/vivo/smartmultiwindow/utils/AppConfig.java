/*
 * Holds process-wide multi-window settings: fixed data paths and component names, flags read once
 * from system properties when the class loads, a seeded list of AppInfo entries, a fingerprint key
 * code found by reflection, and integer preferences kept in device-protected storage. The static
 * block runs after the field initializers above it. That order means appConfigs already exists and
 * the -1 default of fingerprintKeyCode is set before the block may overwrite it; moving the block
 * above those fields would break both. All preference calls share one lazily created
 * SharedPreferences instance.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.FtBuild;
import android.os.SystemProperties;

import com.vivo.smartmultiwindow.configs.AppInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AppConfig {
    public static final String bbkCoreDir = (Environment.getDataDirectory() + "/bbkcore/");
    public static final String configFromPPath = (Environment.getDataDirectory() + "/bbkcore/multiwindow_configs_from_P.xml");
    public static final String configPath = (Environment.getDataDirectory() + "/bbkcore/multiwindow_configs.xml");
    private static SharedPreferences prefs = null;

    /**
     * Like the other final flags here, this is read once when the class loads, so a later property
     * change is seen only after the process restarts.
     */
    public static final boolean debug = SystemProperties.getBoolean("presist.vivo.multiwindow.constants.debug", false);
    public static final boolean dividerBgCtrl;
    public static String shieldListFileName = "changeable_shield_list_server.xml";
    public static String dataDir = (Environment.getDataDirectory() + "/bbkcore/");
    public static String appConfigPackage = "com.vivo.smartmultiwindow.appconfig";
    public static ArrayList<AppInfo> appConfigs = new ArrayList<>();
    /**
     * Stays -1 when KeyEvent has no public KEYCODE_FINGERPRINT_KEY field.
     */
    private static int fingerprintKeyCode = -1;
    public static String splitScreenActivity = "com.vivo.smartmultiwindow.can.active.splitscreen";
    public static String recentsActivity = "com.vivo.upslide.recents.RecentsActivity";
    public static String launcherActivity = "com.vivo.smartmultiwindow.minilauncher2.Launcher";
    public static String bbkLauncherActivity = "com.bbk.launcher2.Launcher";
    public static String bbkLauncherPackage = "com.bbk.launcher2";
    public static String upslidePackage = "com.vivo.upslide";
    public static final boolean gTest = "1".equals(SystemProperties.get("ro.build.g_test", "0"));
    public static final boolean isOverseas = "yes".equals(SystemProperties.get("ro.vivo.product.overseas", "no"));
    /**
     * Turns off the app-store entry points (see SmartMultWindowUtils.isMarketSupported).
     */
    public static boolean marketDisabled = false;

    public static int getFingerprintKeyCode() {
        return fingerprintKeyCode;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context is used
     * only on that first call. Device-protected storage can be read before the user unlocks the
     * device, and mode 0 is private.
     */
    private static synchronized SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("SmartmultiWindow", 0);
        }
        return prefs;
    }

    public static boolean setPrefInt(Context context, String key, int value) {
        // commit blocks until the write finishes and returns whether it succeeded.
        return getPrefs(context).edit().putInt(key, value).commit();
    }

    public static int getPrefInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static boolean isFeatureEnabled() {
        return true;
    }

    public static boolean isRestricted() {
        return false;
    }

    /**
     * The tablet check: the same device class as isRestricted.
     */
    public static boolean isPadDevice() {
        // isRestricted returns false, so this returns false too.
        return isRestricted();
    }

    static {
        boolean val = false;
        // The default is true, and val ends up equal to the property, so dividerBgCtrl is true
        // unless the property is explicitly set to false.
        if (SystemProperties.getBoolean("persist.vivo.multiwindow.dividerbg.ctrl", true)) {
            val = true;
        }
        dividerBgCtrl = val;

        appConfigs.add(new AppInfo("QQ", "com.tencent.mobileqq", null, true, 1, 1));
        appConfigs.add(new AppInfo("QQ", "com.tencent.qqlite", null, true, 1, 1));
        appConfigs.add(new AppInfo("QQ", "com.tencent.mqq", null, true, 1, 1));
        appConfigs.add(new AppInfo("MM", "com.tencent.mm", null, true, 1, 1));
       
        try {
            Class<?> cls = Class.forName("android.view.KeyEvent");
            if (cls != null) {
                Field[] fields = cls.getDeclaredFields();
                // Scanning the declared fields first skips a missing constant without an
                // exception. getField then reads the value only if the field is public; otherwise
                // NoSuchFieldException is logged and the -1 default remains.
                for (Field f : fields) {
                    if (f.getName().equals("KEYCODE_FINGERPRINT_KEY")) {
                        try {
                            fingerprintKeyCode = cls.getField("KEYCODE_FINGERPRINT_KEY").getInt(null);
                        } catch (NoSuchFieldException e) {
                            LogUtils.logError(AppConfig.class.getName(), "Exception e  = " + e);
                        } catch (IllegalAccessException e2) {
                            LogUtils.logError(AppConfig.class.getName(), "Exception e  = " + e2);
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e3) {
            LogUtils.logError(AppConfig.class.getName(), "Exception e  = " + e3);
        }
    }

    public static boolean isSpecialModel() {
        String model = FtBuild.getProductName();
        // A null product name yields false; the first four codes match anywhere in the name, the
        // rest only as whole names.
        return model != null && (model.contains("2136") || model.contains("2141") || model.contains("2154") || model.contains("2157") || model.equals("PD2046") || model.equals("PD2047") || model.equals("PD2056") || model.equals("PD2059") || model.equals("PD2085") || model.equals("PD2143") || model.equals("PD2106"));
    }
}
