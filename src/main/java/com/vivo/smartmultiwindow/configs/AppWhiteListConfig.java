/*
 * Holds configuration string lists keyed by category name in one lazily created shared instance.
 * Callers push lists in through setConfigList or setConfigMap, which store a private copy of each
 * list under its key. They read them back through getList or the named getters, which return the
 * stored list itself, or null for a key never set. builtInList is a fixed set of twenty category
 * keys filled once in the constructor, and getFilteredConfigMap hands out the map without two
 * passive-message keys. Writes are synchronized on the instance; reads are not.
 */
package com.vivo.smartmultiwindow.configs;

import android.os.SystemProperties;

import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 名称: white list config
 * 描述: white list config
 */
public class AppWhiteListConfig {

    private boolean overseas = false;
    /**
     * Category key to list; each value is a copy made in setConfigList, so later changes to the
     * caller's list do not reach it.
     */
    private HashMap<String, ArrayList<String>> configMap;
    private ArrayList<String> builtInList;

    private static AppWhiteListConfig instance;

    private AppWhiteListConfig() {

        // Read once at construction; only the exact value "yes" sets the flag, and any other value
        // or an unset property leaves it false.
        if ("yes".equals(SystemProperties.get("ro.vivo.product.overseas", "no"))) {
            overseas = true;
        }

        builtInList = new ArrayList<String>();
        configMap = new HashMap<String, ArrayList<String>>();


        builtInList.add("ForceFullscreenActivity");
        builtInList.add("ScreenObserver");
        builtInList.add("IgnoreRelaunchApp");
        builtInList.add("IgnoreRelaunchActivity");
        builtInList.add("NotAllowSplitAppsList");
        builtInList.add("NeedRelaunchApp");
        builtInList.add("NeedRelaunchActivity");
        builtInList.add("NeedRelaunchOrientationActivity");
        builtInList.add("IgnoreRelaunchOrientationActivity");
        builtInList.add("NeedShowToastHintApp");
        builtInList.add("ForceResizableActivity");
        builtInList.add("IgnoreRelaunchActivityAlreadySplit");
        builtInList.add("AblePassiveMessageActivity");
        builtInList.add("InputMethodApp");
        builtInList.add("PassiveMsgFullScreenApp");
        builtInList.add("NeedSplitRelaunchAniActivity");
        builtInList.add("NeedHideSoftBeforeSplitActivity");
        builtInList.add("ReparentChildrenWhenDestroyApp");
        builtInList.add("ModifyTopInTencentVersion");
        builtInList.add("FullScreenActivity");
    }

    public static AppWhiteListConfig getInstance() {
        // The outer check skips locking once the instance exists; the inner check inside the lock
        // stops two threads that both saw null from each building an instance.
        if (null == instance) {
            synchronized (AppWhiteListConfig.class) {
                if (null == instance) {
                    instance = new AppWhiteListConfig();
                }
            }
        }
        return instance;
    }

    /**
     * get config list
     */
    public ArrayList<String> getList(String key) {
        // Hands back the stored list object itself, so a caller that edits it edits the shared
        // config.
        return configMap.get(key);
    }

    public synchronized boolean setConfigList(String type_key, ArrayList<String> list) {
        if (null == list) {
            LogUtils.logWarn("VivoMultiWIndowConfig",
                    "setMultiWindowConfig list is null, return directly.");
            return false;
        }
        // A later call with the same key replaces the earlier list rather than merging with it.
        ArrayList<String> config_list = new ArrayList<String>(list);
        configMap.put(type_key, config_list);
        return true;
    }

    public synchronized boolean setConfigMap(HashMap<String, ArrayList<String>> map) {
        if (null == map) {
            LogUtils.logWarn("VivoMultiWIndowConfig",
                    "setMultiWindowConfigMap map is null, return directly.");
            return false;
        }
        // Each entry goes through setConfigList, so an entry with a null list is skipped with a
        // warning while this method still returns true; keys absent from the map keep their old
        // lists.
        for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
                setConfigList(entry.getKey(), entry.getValue());
        }
        return true;
    }

    public ArrayList<String> getBuiltInList() {
        return builtInList;
    }

    public HashMap<String, ArrayList<String>> getConfigMap() {
        return configMap;
    }

    public boolean isConfigDebug() {
        if ("yes".equals(SystemProperties.get("persist.multiwindowconfig.debug", "no"))) {
            return true;
        }
        return false;
    }

    public ArrayList<String> getAllowSplitAppsList() {
        return configMap.get("AllowSplitAppsList");
    }

    public ArrayList<String> getNotAllowSplitAppsList() {
        return configMap.get("NotAllowSplitAppsList");
    }

    public ArrayList<String> getNeedHideSoftBeforeSplitList(){
        return configMap.get("NeedHideSoftBeforeSplitActivity");
    }

    public boolean isOverseas() {
        return overseas;
    }

    public HashMap<String, ArrayList<String>> getFilteredConfigMap() {
        // The copy is shallow: the returned map shares its list objects with configMap, and only
        // the two removed keys differ.
        HashMap<String, ArrayList<String>> map = new HashMap<>(configMap);
        map.remove("AblePassiveMessageActivity");
        map.remove("PassiveMsgFullScreenApp");
        return map;
    }

    public ArrayList<String> getFullScreenActivityList() {
        return configMap.get("FullScreenActivity");
    }
}
