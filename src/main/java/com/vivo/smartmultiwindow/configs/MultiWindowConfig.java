/*
 * Gathers device feature flags and five freeform-related string lists in one lazily created shared
 * instance. The overseas, unified-config and feature flags are read once in the constructor from
 * system properties and FtFeature, while the two debug checks read their properties on every call.
 * setConfigList picks a list by integer type code (10, 11, 12, 14 or 15) and refills it in place.
 * Each refilled list is also put into configMap under a fixed name, so getList and getConfigMap
 * hand out the same list objects.
 */
package com.vivo.smartmultiwindow.configs;

import android.os.SystemProperties;
import android.os.UserManager;
import android.util.FtFeature;

import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 名称: multi window config
 * 描述: multi window config
 */
public class MultiWindowConfig {

    /**
     * Fixed at class load: true only when the framework allows multiple users and the persist
     * property, which defaults to true when unset, is also true.
     */
    public static final boolean supportsMultiUsers = UserManager.supportsMultipleUsers()
            && SystemProperties.getBoolean("persist.vivo.support_multi_users", true)
            ;

    /**
     * Read once at class load; defaults to false when the property is unset.
     */
    public static final boolean threeFingerGestureEnabled =
            SystemProperties.getBoolean("persist.vivo.new_three_finger_gesture", false) ;

    private boolean unifiedConfigEnabled = true;
    private boolean overseas = false;
    private boolean freeformSupported = false;
    private boolean virtualKeyMaskSupported = false;
    private boolean nightModeSupported = false;
    private boolean holeScreenSupported = false;
    private boolean vDeskEnabled = false;
    /**
     * Holds a key only after setConfigList has been called at least once for its type code.
     */
    private HashMap<String, ArrayList<String>> configMap;

    private ArrayList<String> freeformEnabledApps;
    private ArrayList<String> freeformFullScreenApps;
    private ArrayList<String> freeformEmergentActivities;
    private ArrayList<String> imeList;
    private ArrayList<String> forceFullScreenActivities;

    private boolean updating = false;

    private static MultiWindowConfig instance;

    private MultiWindowConfig(){

        // Only the value "no", or an unset property, turns this off; any other value keeps it
        // true.
        if ("no".equals(SystemProperties.get("persist.vivo.unifiedconfig.sec", "no"))) {
            unifiedConfigEnabled = false;
        }

        if ("yes".equals(SystemProperties.get("ro.vivo.product.overseas", "no"))) {
            overseas = true;
        }

        freeformSupported = FtFeature.isFeatureSupport(FtFeature.FEATURE_VIVO_FREEFORM);
        nightModeSupported = FtFeature.isFeatureSupport("vivo.software.nightmode");
        virtualKeyMaskSupported = FtFeature.isFeatureSupport(FtFeature.FEATURE_VIRTUAL_KEY_MASK);
        holeScreenSupported = FtFeature.isFeatureSupport("vivo.hardware.holescreen");
        vDeskEnabled = FtFeature.isFeatureSupport("vivo.software.vdesk");

        configMap = new HashMap<String, ArrayList<String>>();
        forceFullScreenActivities = new ArrayList<>();
        imeList = new ArrayList<>();

        freeformEnabledApps = new ArrayList<>();
        freeformEmergentActivities = new ArrayList<>();
        freeformFullScreenApps = new ArrayList<>();
    }

    /**
     * The whole method holds the class lock, so every call synchronizes, not only the first.
     */
    public static synchronized MultiWindowConfig getInstance() {
        if (null == instance) {
            instance = new MultiWindowConfig();
        }
        return instance;
    }

    /**
     * get config list
     */
    public ArrayList<String> getList(int application_type) {
        // Type codes: 14 force-full-screen activities, 15 IME list, 11 freeform-enabled apps, 12
        // emergent activities, 10 freeform full-screen apps; any other code returns null. The live
        // list is returned, so it changes when setConfigList refills it.
        switch (application_type) {
            case 14:
                return forceFullScreenActivities;
            case 15:
                return imeList;
            case 11:
                return freeformEnabledApps;
            case 12:
                return freeformEmergentActivities;
            case 10:
                return freeformFullScreenApps;
        }
        return null;
    }

    public synchronized boolean setConfigList(int application_type, ArrayList<String> list) {
        if (null == list) {
            LogUtils.logWarn("SmartMultiWindowConfig_Application",
                    "setMultiWindowConfig list is null, return directly.");
            return false;
        }
        // Rejects the call while updating is set; the flag is raised for the switch below and
        // lowered again on both the success and unknown-type paths.
        if (updating) {
            LogUtils.logWarn("SmartMultiWindowConfig_Application",
                    "Synchrolock is on , maybe other threads are updating configs.");
            return false;
        }
        updating = true;
        switch (application_type) {
            case 14:
                // clear then addAll keeps the same list object, so a reference taken earlier from
                // getList(14) or getConfigMap sees the new contents. Example: a holder of the old
                // three-item list sees five items after a five-item update.
                forceFullScreenActivities.clear();
                forceFullScreenActivities.addAll(list);
                configMap.put("ForceFullScreenActivitieslistFreeform",
                        forceFullScreenActivities);
                break;
            case 15:
                imeList.clear();
                imeList.addAll(list);
                configMap.put("IMEListFreeform", imeList);
                break;
            case 11:
                freeformEnabledApps.clear();
                freeformEnabledApps.addAll(list);
                configMap.put("FreeFormEnabledApp", freeformEnabledApps);
                break;
            case 12:
                freeformEmergentActivities.clear();
                freeformEmergentActivities.addAll(list);
                configMap.put("FreeFormEmergentActivity", freeformEmergentActivities);
                break;
            case 10:
                freeformFullScreenApps.clear();
                freeformFullScreenApps.addAll(list);
                configMap.put("FreeFormFullScreenApp", freeformFullScreenApps);
                break;
            // The flag is lowered before this early return so that later calls are not rejected.
            default:
                LogUtils.logError("SmartMultiWindowConfig_Application",
                        "setMultiWindowConfig - Unknown type, please check!");
                updating = false;
                return false;
        }
        updating = false;
        return true;
    } 

    public HashMap<String, ArrayList<String>> getConfigMap() {
        return configMap;
    }

    /**
     * Unlike the constructor flags, this property is read on every call, so a change takes effect
     * at once.
     */
    public boolean isConfigDebug() {
        if ("yes".equals(SystemProperties.get("persist.multiwindowconfig.debug", "no"))) {
            return true;
        }
        return false;
    }

    public boolean isFreeformDebug() {
        if ("yes".equals(SystemProperties.get("persist.freeform.debug", "no"))) {
            return true;
        }
        return false;
    }

    public boolean isOverseas() {
        return overseas;
    }

    public boolean isFreeformSupported() {
        return freeformSupported;
    }

    public boolean isVirtualKeyMaskSupported() {
        return virtualKeyMaskSupported;
    }

    public boolean isNightModeSupported() {
        return nightModeSupported;
    }

    public boolean isHoleScreenSupported() {
        return holeScreenSupported;
    }

    public boolean isVDeskEnabled() {
        return vDeskEnabled;
    }
}
