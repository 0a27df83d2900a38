/*
 * Backs up and restores split-screen and free-form window settings through the DataBackupRestore
 * chunk callbacks. On backup, collectBackupData gathers app-list and message-switch state into a
 * Gson JSON string held in the static backupData. prepareBackupData then wraps that string,
 * several integer system settings and a per-app message map into a Java-serialized HashMap, and
 * onRead streams those bytes out. On restore, onWrite buffers incoming chunks. onWriteFinish
 * decodes them through a class allowlist, writes the system settings and message map at once, and
 * puts the JSON back into backupData, which onRestore then decodes to reapply the app lists and
 * message switches. onInit must run first because every step reads the Context it stores.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.easytransfer.chunk.DataBackupRestore;
import com.vivo.easytransfer.chunk.ProgressCallBack;
import com.vivo.smartmultiwindow.activities.aboutSetting.AppEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-session state lives in instance fields, but backupData is static, so every instance in the
 * process shares it.
 */
public class BackupRestoreDataChunkUtil extends DataBackupRestore {
    private static final String TAG = "BackupRestoreDataChunkUtil";

    /**
     * JSON text of a BackupRestoreBean. collectBackupData sets it on backup and onWriteFinish sets
     * it on restore; prepareBackupData and applyRestoredData read it; onReadFinish and onRestore
     * reset it to null.
     */
    private static String backupData;
    /**
     * Serialized backup map that onRead drains. It is null until prepareBackupData succeeds and
     * again after onClose, and in both cases onRead reports -1.
     */
    private InputStream backupStream = null;
    /**
     * Map decoded from the restore bytes in onWriteFinish; it is null if decoding failed.
     */
    private Map<String, Object> outputMap = null;
    /**
     * Collects every chunk passed to onWrite so the whole serialized map can be decoded at once in
     * onWriteFinish. It is reset after decoding so a later restore starts empty.
     */
    private final ByteArrayOutputStream restoreBuffer = new ByteArrayOutputStream();
    /**
     * Class names bytesToMap accepts while deserializing. Number is listed because resolving an
     * Integer also resolves its superclass descriptor. Any other class in the stream, such as
     * ArrayList, makes the whole restore map fail to decode.
     */
    private static final List<String> restoreAllowedClasses = Arrays.asList(
        "java.util.HashMap", "java.lang.String", "java.lang.Integer", "java.lang.Number", "java.lang.Boolean");
    /**
     * Set by onInit and used by every settings and preferences access, so no other callback works
     * before onInit.
     */
    private Context context;

    // 恢复时通过version字段判断数据是否匹配，不匹配时不恢复消息开关
    private static final boolean dataVersion = AppConfig.isOverseas;

    /**
     * Integer system settings copied as they are. Each is stored under its own name in the backup
     * map and written back on restore, with -1 meaning unset and skipped.
     */
    private static final String[] settingKeys = {
        "com.vivo.smartmultiwindow.audosplit",
        "com.vivo.smartmultiwindow.activesplit",
        "vivo_flip_show_split_screen_message_enabled",
        "com.vivo.smartmultiwindow.suggestsplit",
        "com.vivo.smartmultiwindow.audosplit.option",
    };
    /**
     * The package service, package manager, user id and packageCheckEnabled are filled in only by
     * applyRestoredData. restoreEditAppList and restoreFreeformMessageEnable read them during that
     * call.
     */
    private IPackageManager packageManagerService;
    private PackageManager packageManager;
    private int userId = -1;
    private boolean packageCheckEnabled;

    public BackupRestoreDataChunkUtil() {}

    /**
     * Reads an integer system setting and returns -1 when the setting is missing or the read
     * throws. That makes -1 double as the unset marker that setSystemSettingInt skips.
     */
    private int getSystemSettingInt(String name ) {
        int value = -1;
        LogUtils.logInfo(TAG, "get key: " + name);
        try {
            value = Settings.System.getInt(context.getContentResolver(), name, -1);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
        return value;
    }

    /**
     * 当前通过Map来传递数据，通过ObjectOutputStream方式将Map转换为byte[]
     * @param map 要存储的Map
     * @return 返回Map序列化后的byte[]
     */
    private byte[] mapToBytes(Map<String, Object> map) {
        // Serializes the map with Java object serialization. On an IOException the error is logged
        // and null is returned; the ByteArrayInputStream constructor in prepareBackupData then
        // throws, leaving backupStream untouched.
        byte[] bytes = null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(map);
            bytes = baos.toByteArray();
        } catch (FileNotFoundException e) {
            LogUtils.logError(TAG , "Exception e  = " + e);
        }catch (IOException e) {
            LogUtils.logError(TAG , "Exception e  = " + e);
        }finally {
            // Both streams are closed on every path. A null oos left by a failed constructor is
            // ignored by closeQuietly.
            closeQuietly(oos);
            closeQuietly(baos);
        }
        return bytes;
    }

    /**
     * 当前通过Map来传递数据，通过ObjectInputStream方式将byte[]转为Map
     * @param bytes 要解析的数据
     * @return 返回解析后的Map
     */
    private Map<String, Object> bytesToMap(byte[] bytes) {
        // Returns null when the bytes do not decode into a map, including when any class outside
        // restoreAllowedClasses appears. Callers must handle that null.
        Map<String, Object> map = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = null;
        try {
            // resolveClass is overridden so every class descriptor in the stream is checked by
            // name before it is loaded. A rejected name throws InvalidClassException, which the
            // catch below turns into a null result.
            ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!restoreAllowedClasses.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in restore data");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Unchecked cast: keys and values are not checked here, so onWriteFinish casts each
            // value to the type it expects.
            map = (Map<String, Object>) ois.readObject();
            LogUtils.logDebug(TAG , "bytesToMap: result = " + (map == null ? "NULL" : map.toString()));
        } catch (Exception e) {
            LogUtils.logError(TAG , "Exception e  = " + e);
        }finally {
            closeQuietly(ois);
            closeQuietly(bais);
        }
        return map;
    }

    /**
     * Closes the stream if present and logs any IOException instead of throwing it, so cleanup in
     * finally blocks cannot replace the result.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogUtils.logError(TAG , "Exception e  = " + e);
            }
        }
    }

    /**
     * Writes an integer system setting unless the value is -1, the marker getSystemSettingInt and
     * onWriteFinish use for a key that was unset or absent. A real value of -1 can therefore never
     * be restored.
     */
    private void setSystemSettingInt(String key , int value) {
        if (value == -1) {
            LogUtils.logWarn(TAG, "The key:" + key + " is NULL, return!");
            return;
        }
        LogUtils.logInfo(TAG, "save key:" + key +" = " + value);
        try {
            Settings.System.putInt(context.getContentResolver(), key, value);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
    }

    /**
     * 设置freeform自由窗口应用上相应的开关。
     * @param pkg 应用包名。
     * @param visible true，表示开。
     */
    private void updateAppItemSetting(String pkg, boolean visible) {
        if (pkg == null) {
            return;
        }
        // The value is the package followed by :1 or :0. For example, com.example.app with visible
        // false gives com.example.app:0.
        String pkgValue = pkg + (visible ? ":1" : ":0");
        LogUtils.logDebug(TAG ,
            "updateAppItemToSystemSetting pkg = " + pkgValue + ", enable = " + visible + ", pkg = " + pkgValue);
        try {
            // Every call writes the same setting key. When setMessageEnableMap loops over several
            // apps, the setting ends up holding the last entry written.
            Settings.System.putString(context.getContentResolver(), AppConfig.appConfigPackage, pkgValue);
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
    }

    /**
     * Restores the added app list and derives the not-added list from it. appsPackageName and
     * appsMirrorType are parallel lists of equal length; both are changed in place and then
     * replaced by local lists. A RemoteException from the package service propagates to
     * applyRestoredData.
     */
    private void restoreEditAppList(ArrayList<String> appsPackageName, ArrayList<Integer> appsMirrorType,
                                    boolean isFirstEditAddedAppList) throws RemoteException {
        boolean isFirstEditAddedAppListEnabled = FreeformUtils.isFirstEditAddedAppList(context);
        LogUtils.logDebug(TAG, "Field firstEditAddedAppList status " + isFirstEditAddedAppListEnabled);

        // Returns without change when both this device and the backup still hold the default,
        // never-edited list, since there is nothing custom to carry over.
        if (isFirstEditAddedAppListEnabled && isFirstEditAddedAppList) {
            return;
        }

        // Installed apps eligible for free-form, keyed by package name. Without this map no entry
        // can be checked, so the restore stops.
        Map<String, ?> cachedItems = FreeformUtils.getAllInstalledResolveInfo(context);
        if (cachedItems == null) {
            return;
        }

        int index = 0;
        // First filter backup app list for application which is no longer installed in system
        for (Iterator<String> iterator = appsPackageName.iterator(); iterator.hasNext(); ) {
            String item = iterator.next();
            // An entry is dropped when its package is not installed, or when its mirror type is 1
            // and either the package check is off or the package is not available for userId.
            // Example: names [a, b] with types [0, 1] and the check off gives [a] and [0].
            if (!cachedItems.containsKey(item)
                || packageCheckEnabled && appsMirrorType.get(index) == 1
                && !packageManagerService.isPackageAvailable(item, userId)
                || !packageCheckEnabled && appsMirrorType.get(index) == 1) {
                // Removing from both lists at the same index keeps them parallel. index advances
                // only when nothing is removed, because after a removal the next element has
                // shifted into the current slot.
                iterator.remove();
                appsMirrorType.remove(index);
            } else {
                index++;
            }
        }

        LogUtils.logDebug(TAG, "After filter, installedAppsPackageName: "
            + appsPackageName + ", and installedAppsMirrorType: " + appsMirrorType);

        // The filtered lists become the added list before the not-added list is computed from
        // them.
        FreeformUtils.getInstance(context).setAddedAppList(appsPackageName);
        FreeformUtils.getInstance(context).setAddedMirrorTypeList(appsMirrorType);
        // While this device still holds the default list, the not-added list is rebuilt from all
        // installed apps as the complement of the added list.
        if (isFirstEditAddedAppListEnabled) {
            ArrayList<String> notAddedItemList = new ArrayList<>();
            ArrayList<Integer> notAddedMirrorTypeList = new ArrayList<>();
            for (Map.Entry<String, ?> freeFormAppItem : cachedItems.entrySet()) {
                if (appsPackageName.contains(freeFormAppItem.getKey())) {
                    int idx = appsPackageName.indexOf(freeFormAppItem.getKey());
                    // A package listed twice in the added list already has both mirror types
                    // added, so it contributes nothing to the not-added list.
                    if (idx != appsPackageName.lastIndexOf(freeFormAppItem.getKey())) {
                        continue;
                    }
                    // A package added once is offered with its other mirror type. Added as 0, it
                    // offers type 1 only when the package is available for userId; added as 1, it
                    // offers type 0. Other type values add nothing.
                    switch (appsMirrorType.get(idx)) {
                        case 0:
                            if (packageCheckEnabled
                                && packageManagerService.isPackageAvailable(freeFormAppItem.getKey(), userId)) {
                                notAddedItemList.add(freeFormAppItem.getKey());
                                notAddedMirrorTypeList.add(1);
                            }
                            break;

                        case 1:
                            notAddedItemList.add(freeFormAppItem.getKey());
                            notAddedMirrorTypeList.add(0);
                            break;
                    }
                } else {
                    // A package not added at all is offered as type 0, and also as type 1 when the
                    // package check finds it available for userId.
                    notAddedItemList.add(freeFormAppItem.getKey());
                    notAddedMirrorTypeList.add(0);
                    if (packageCheckEnabled
                        && packageManagerService.isPackageAvailable(freeFormAppItem.getKey(), userId)) {
                        notAddedItemList.add(freeFormAppItem.getKey());
                        notAddedMirrorTypeList.add(1);
                    }
                }
            }
            appsPackageName = notAddedItemList;
            appsMirrorType = notAddedMirrorTypeList;
        } else {
            // Otherwise the stored not-added list is kept, minus each restored entry whose package
            // and mirror type it already holds, so an app does not appear as both added and not
            // added.
            ArrayList<String> originalAppsPackageName =
                FreeformUtils.getInstance(context).readStringList("KEY_NOT_ADDED_EDIT_APP_LIST_PACKAGE_NAME");
            ArrayList<Integer> originalAppsMirrorType =
                FreeformUtils.getInstance(context).readIntList("KEY_NOT_ADDED_EDIT_APP_LIST_MIRROR_TYPE");
            index = 0;
            for (String item : appsPackageName) {
                if (originalAppsPackageName.contains(item)) {
                    int indexOfFirst = originalAppsPackageName.indexOf(item);
                    int indexOfLast = originalAppsPackageName.lastIndexOf(item);
                    // With one occurrence, the entry is removed only if the mirror types match.
                    // With two occurrences, the first one whose type matches is removed. Example:
                    // original [a, a] with types [0, 1] and restored a with type 1 leaves [a] with
                    // [0].
                    if (indexOfFirst == indexOfLast) {
                        if (originalAppsMirrorType.get(indexOfFirst).equals(
                            appsMirrorType.get(index))) {
                            originalAppsPackageName.remove(indexOfFirst);
                            originalAppsMirrorType.remove(indexOfFirst);
                        }
                    } else {
                        if (originalAppsMirrorType.get(indexOfFirst).equals(
                            appsMirrorType.get(index))) {
                            originalAppsPackageName.remove(indexOfFirst);
                            originalAppsMirrorType.remove(indexOfFirst);
                        } else if (originalAppsMirrorType.get(indexOfLast).equals(
                            appsMirrorType.get(index))) {
                            originalAppsPackageName.remove(indexOfLast);
                            originalAppsMirrorType.remove(indexOfLast);
                        }
                    }
                }
                // index tracks the position in appsMirrorType, which this loop does not modify.
                index++;
            }
            appsPackageName = originalAppsPackageName;
            appsMirrorType = originalAppsMirrorType;
        }
        LogUtils.logDebug(TAG, "After filter notAddedFreeFormEditAppListItem: "
            + appsPackageName + ", notAddedFreeFormAppMirrorTypes: " + appsMirrorType);
        FreeformUtils.getInstance(context).setNotAddedAppList(appsPackageName);
        FreeformUtils.getInstance(context).setNotAddedMirrorTypeList(appsMirrorType);
        // Reached only after both lists are saved, so an exception above leaves the flag as it
        // was.
        if (isFirstEditAddedAppListEnabled) {
            FreeformUtils.setFirstEditAddedAppListFlag(context, 0);
        }
    }

    /**
     * Builds the map sent to the other device: the version flag, each settings key with its
     * integer or -1, the per-app message map, and the JSON in backupData, which is null if
     * collectBackupData has not run. Any failure is logged and leaves backupStream as it was, so
     * onRead may then report no data.
     */
    private void prepareBackupData() {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, Integer> messageEnableMap = getMessageEnableMap();

            // Stored as a Boolean and compared in onWriteFinish to decide whether the message map
            // is restored.
            map.put("version" , dataVersion);
            for (int i = 0; i < settingKeys.length; i++) {
                String key = settingKeys[i];
                map.put(key , getSystemSettingInt(key));
            }
            map.put("MessageMapEnableSwitch" , messageEnableMap);
            map.put("FreeFormTransfer" , backupData);
            LogUtils.logInfo(TAG , "map.size = " + map.size() + ", map = " + map.toString());
            byte[] bytes = mapToBytes(map);
            backupStream = new ByteArrayInputStream(bytes); //通过bytes来初始化ByteArrayInputStream
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG , "getData: has wrong!!!" , e);
        }
    }

    /**
     * Rewrites the per-app message switches for installed free-form apps. Each installed app, plus
     * a prefixed key when the package is available for userId, is first set to true and then
     * overridden by its backed-up value. Backed-up keys for apps not installed here are dropped.
     */
    private void restoreFreeformMessageEnable(Map<String, Boolean> freeFormFloatMessageAppsSwitch) {
        List<String> availableFreeFormApps = SmartMultWindowUtils.getFreeformAppList(context);
        if (availableFreeFormApps == null) {
            return;
        }
        List<String> installedFreeFormApps = new ArrayList<>();
        boolean installed;
        for (String app : availableFreeFormApps) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed; that is the only install test used here.
                packageManager.getApplicationInfo(app, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            // If package has not been installed, skip it.
            if (installed) {
                installedFreeFormApps.add(app);
                if (packageCheckEnabled) {
                    try {
                        if (packageManagerService.isPackageAvailable(app, userId)) {
                            // When the package is available for userId, it is added again under a
                            // prefixed key so that entry gets its own switch.
                            installedFreeFormApps.add("\u2161\u00b7" + app);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        LogUtils.logDebug(TAG, "Message app package name: " + installedFreeFormApps);

        Context sharedPreferenceContext;
        // Device-protected storage is used here and in collectBackupData, so both read and write
        // the same preferences file.
        sharedPreferenceContext = context.createDeviceProtectedStorageContext();
        SharedPreferences messageEnableSP =
            sharedPreferenceContext.getSharedPreferences(
                "FreeformMessageEnable", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = messageEnableSP.edit();
        for (String key : installedFreeFormApps) {
            // Defaulting every installed app to true first means apps missing from the backup end
            // up enabled.
            editor.putBoolean(key, true);
        }
        for (String key : freeFormFloatMessageAppsSwitch.keySet()) {
            if (installedFreeFormApps.contains(key)) {
                editor.putBoolean(key, freeFormFloatMessageAppsSwitch.get(key));
            }
        }
        // apply writes to disk asynchronously, while the in-memory preferences reflect the change
        // at once.
        editor.apply();
    }

    /**
     * Gathers the state for backupData: the three-finger and float-message switches as 1 or 0, all
     * per-app message switches, the added app list with mirror types, and whether the list was
     * never edited.
     */
    private void collectBackupData() {
        BackupRestoreBean backupRestoreBean = new BackupRestoreBean();
        backupRestoreBean.setThreeFingerEnableStatus(SmartMultWindowUtils.isThreeFingerEnabled(context, null) ? 1 : 0 );
        // The value is inverted: disabled maps to 0 and enabled to 1, matching the check for 1 in
        // applyRestoredData.
        backupRestoreBean.setFreeFormFloatMessageEnableStatus(SmartMultWindowUtils.isFloatMessageDisabled(context, null) ? 0 : 1);

        // Backup the settings for free-form app list
        Context sharedPreferenceContext;
        sharedPreferenceContext = context.createDeviceProtectedStorageContext();
        SharedPreferences messageSwitchSP =
            sharedPreferenceContext.getSharedPreferences(
                "FreeformMessageEnable", Context.MODE_PRIVATE);
        // All entries are taken as Boolean values without checking; the restore side reads them
        // back as Map<String, Boolean> through Gson.
        Map allSwitch = messageSwitchSP.getAll();
        backupRestoreBean.setFreeFormFloatMessageAppsSwitch((Map<String, Boolean>) allSwitch);
        // When the list was edited, the saved added lists are copied. Otherwise the default
        // package list is expanded through getEnableListByPkgName into package and mirror pairs,
        // so the backup always carries explicit lists.
        boolean isFirstEditAddedAppList = FreeformUtils.isFirstEditAddedAppList(context);
        if (!isFirstEditAddedAppList) {
            backupRestoreBean.setInstalledAppsPackageName(
                FreeformUtils.getInstance(context).readStringList("KEY_ADDED_EDIT_APP_LIST_PACKAGE_NAME"));
            backupRestoreBean.setInstalledAppsMirrorType(
                FreeformUtils.getInstance(context).readIntList("KEY_ADDED_EDIT_APP_LIST_MIRROR_TYPE"));
        } else {
            ArrayList<String> appsPackageName =
                FreeformUtils.getInstance(context).readStringList("KEY_DEFAULT_ADDED_EDIT_APP_LIST");
            List<AppEntry> appsList = new ArrayList<>(
                FreeformUtils.getEnableListByPkgName(context, appsPackageName));
            ArrayList<String> installedAppsPackageName = new ArrayList<>();
            ArrayList<Integer> installedAppsMirrorType = new ArrayList<>();
            for (AppEntry item : appsList) {
                installedAppsPackageName.add(item.pkg);
                installedAppsMirrorType.add(item.mirror);
            }
            backupRestoreBean.setInstalledAppsPackageName(installedAppsPackageName);
            backupRestoreBean.setInstalledAppsMirrorType(installedAppsMirrorType);
        }
        backupRestoreBean.setFirstEditedFreeFormAppList(isFirstEditAddedAppList ? 1 : 0);
        // Gson serializes the bean's fields to JSON, and applyRestoredData decodes it with the
        // same class.
        backupData = new com.google.gson.GsonBuilder().create().toJson(backupRestoreBean);
        LogUtils.logDebug(TAG, "Backup data: " + backupData);
    }

    /**
     * Applies the JSON that onWriteFinish left in backupData. It needs the context from onInit and
     * runs before onRestore clears backupData.
     */
    private void applyRestoredData() {
        if (TextUtils.isEmpty(backupData)) {
            return;
        }
        LogUtils.logDebug(TAG, "Restore data: " + backupData);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Fields missing from the JSON keep the -1 defaults set by the bean constructor, which the
        // checks below treat as not backed up.
        BackupRestoreBean restoreData = gson.fromJson(backupData, BackupRestoreBean.class);
        if (restoreData == null) {
            return;
        }
        // These must be set before restoreFreeformMessageEnable and restoreEditAppList run,
        // because both read them.
        packageCheckEnabled = SmartMultWindowUtils.isDoubleAppUserExist(context);
        userId = SmartMultWindowUtils.getDoubleAppUserId(context);
        packageManagerService = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        packageManager = context.getPackageManager();

        // A value of -1 means the switch was absent from the backup, so the current setting is
        // left as it is.
        if (restoreData.getThreeFingerEnableStatus() != -1) {
            LogUtils.logDebug(TAG, "Three finger enable status: " + restoreData.getThreeFingerEnableStatus());
            SmartMultWindowUtils.setThreeFingerEnabled(
                    context, null, restoreData.getThreeFingerEnableStatus() == 1);
        }

        if (restoreData.getFreeFormFloatMessageEnableStatus() != -1) {
            LogUtils.logDebug(TAG, "FreeForm float message enable status: "
                    + restoreData.getFreeFormFloatMessageEnableStatus());
            SmartMultWindowUtils.setFloatMessageGameMode(context, null, restoreData.getFreeFormFloatMessageEnableStatus() == 1);
        }

        if (restoreData.getFreeFormFloatMessageAppsSwitch() != null) {
            restoreFreeformMessageEnable(restoreData.getFreeFormFloatMessageAppsSwitch());
        }

        // 恢复收藏的应用列表数据
        if (restoreData.getInstalledAppsPackageName() != null && restoreData.getInstalledAppsMirrorType() != null) {
            LogUtils.logDebug(TAG, "InstalledAppsPackageName: "
                + restoreData.getInstalledAppsPackageName() + ", InstalledAppsMirrorType: "
                + restoreData.getInstalledAppsMirrorType());
            // Both lists are needed as a parallel pair. The stored flag is 1 only if the backup
            // came from a never-edited list.
            try {
                restoreEditAppList(
                    restoreData.getInstalledAppsPackageName(),
                    restoreData.getInstalledAppsMirrorType(),
                    restoreData.getFirstEditedFreeFormAppList() == 1);
            } catch (RemoteException e) {
                // A failed package service call abandons the rest of the list restore but keeps
                // the settings already applied above.
                e.printStackTrace();
            }
        }
    }

    // 获取各应用消息开关的状态
    public Map<String, Integer> getMessageEnableMap() {
        // Converts each stored Boolean to 1 or 0. A stored value of another type makes the cast
        // throw; prepareBackupData catches that, and no backup stream is built.
        LogUtils.logInfo(TAG, "getMessageEnableValueMapForChunk: context = " + context);

        Context sharedPreferenceContext;
        sharedPreferenceContext = context.createDeviceProtectedStorageContext();

        SharedPreferences enableValue = sharedPreferenceContext.getSharedPreferences(
                            "message_enable_value", Context.MODE_PRIVATE);
        Map<String, ?> enableValueMap = enableValue.getAll();
        Map<String, Integer> enableMap = new HashMap<String, Integer>();
        for (Map.Entry<String, ?> entry : enableValueMap.entrySet()) {
            enableMap.put(entry.getKey(), ((boolean)entry.getValue()) ? 1 : 0);
        }
        LogUtils.logDebug(TAG, "enableMap = " + enableMap);
        return enableMap;
    }

    // 设置各应用消息开关的状态
    public boolean setMessageEnableMap(Map<String, Integer> map) {
        // Returns false without writing when context or map is null, for example when
        // onWriteFinish finds no message map in the restored data.
        if (context == null || map == null) {
            LogUtils.logError(TAG, "setMessageAppEnableValueFromChunk: mContext = "
                   + context + ", map = " + map);
            return false;
        }
        LogUtils.logInfo(TAG, "setMessageEnableValueMapForChunk: map = " + map.toString());

        Context sharedPreferenceContext;
        sharedPreferenceContext = context.createDeviceProtectedStorageContext();

        SharedPreferences enableValue = sharedPreferenceContext.getSharedPreferences(
                                            "message_enable_value", Context.MODE_PRIVATE);
        if (enableValue != null) {
            HashMap<String, Boolean> enableValues = new HashMap<String, Boolean>();
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                // Only 1 counts as enabled; any other number is stored as false.
                boolean enable = (entry.getValue()) == 1 ? true : false;
                enableValues.put(entry.getKey(), enable);
                // commit writes each key synchronously, with one edit per entry.
                enableValue.edit().putBoolean(entry.getKey(), enable).commit();
                updateAppItemSetting(entry.getKey(), enable);
            }
            // Once every key is written, the broadcast, limited to this app's own package, carries
            // all restored values as a HashMap extra.
            Intent intent = new Intent("vivo.multiwindow.action.BACKUP_RESTORE_COMPLETE");
            intent.setPackage("com.vivo.smartmultiwindow");
            intent.putExtra("message_apps_enable_values", enableValues);
            context.sendBroadcast(intent);
        } else {
            LogUtils.logError(TAG, "SharedPreferences is null!");
            return false;
        }

        return true;
    }

    @Override
    public String getInfo(int mode) {
        JSONObject json = new JSONObject();
        try {
            // Returns the same fixed JSON for every mode.
            json.put("package_name" , "com.vivo.packagename");
            json.put("uid" , "123456");
            json.put("size" , "999999999");
        } catch (JSONException e) {
            LogUtils.logError(TAG , "Exception e  = " + e);
            return null;
        }
        return json.toString();
    }

    @Override
    public boolean onBackup(ProgressCallBack callback) {
        LogUtils.logDebug(TAG, "onBackup() called with: progressCallBack = [" + callback + "]");

        // Data is collected and serialized synchronously before progress is reported as 1 of 1, so
        // onRead can return bytes as soon as this returns.
        callback.onStart(0);
        long backupStartTime = System.currentTimeMillis();
        collectBackupData();
        prepareBackupData();
        long backupCostTime = System.currentTimeMillis() - backupStartTime;
        LogUtils.logDebug(TAG, "Backup data cost " + backupCostTime + " ms.");
        callback.onProgressCount(1, 1);
        callback.onProgressSize(1, 1);
        callback.onFinish(0);
        return true;
    }

    @Override
    public void onClose() {
        // Closing and clearing the stream makes later onRead calls return -1 until
        // prepareBackupData runs again.
        super.onClose();
        try {
            if (backupStream != null) {
                backupStream.close();
                backupStream = null;
            }
        } catch (IOException e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
    }

    /**
     * 在备份恢复开始前会调用此方法，进行一些资源获取等初始化动作
     * @param context 上下文
     * @param type 参考DataBackupRestore.MODE_GET_DATA...
     */
    @Override
    public boolean onInit(Context context, int type) {
        LogUtils.logInfo(TAG, "onInit() called with: mode = [" + type + "]");

        // The context is stored before the switch because prepareBackupData reads it.
        this.context = context;

        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            case 4: // 备份数据
                LogUtils.logDebug(TAG, "onInit: DataBackupRestore.MODE_GET_DATA");
                // Serializes whatever backupData holds at this point into backupStream.
                prepareBackupData();
                break;
            case 5:
                LogUtils.logDebug(TAG, "onInit: DataBackupRestore.MODE_SET_DATA");
                break;
            // An unknown mode returns false, but the context has already been stored.
            default:
                return false;
        }
        return true;
    }

    /**
     * 从备份数据中读取内容写入b
     * @param b 用于接收数据的缓冲区
     * @return 读取的长度，没有数据或出错时返回-1
     */
    @Override
    public int onRead(byte[] b) {
        // No stream means nothing was prepared or the stream was closed; returning -1 ends the
        // read just as end of stream does.
        if (backupStream == null) {
            return -1;
        }
        try {
            // Fills as much of b as remains and returns the count, or -1 once all bytes have been
            // read.
            int dataLen = backupStream.read(b);
            LogUtils.logDebug(TAG , "onRead: length = " + dataLen);
            return dataLen;
        } catch (Exception e) {
            LogUtils.logError(TAG , "Exception e  = " + e);
        }
        return -1;
    }

    /**
     * 通知当前备份或恢复的阶段已经结束
     * @param type 结束阶段的类型
     */
    @Override
    public void onReadFinish(int type) {
        super.onReadFinish(type);
        // Clears the shared JSON once the backup bytes have been read out.
        backupData = null;
        LogUtils.logDebug(TAG, "onReadFinish() called with: code = [" + type + "]");
    }

    /**
     * 恢复阶段会回调此函数告知进度，并会进行一些资源初始化工作
     * 在此函数中会完成数据的恢复，会通过ProgressCallBack来告知进度
     * @param callBack 进度回调接口
     * @return 总是返回true
     */
    @Override
    public boolean onRestore(ProgressCallBack callBack) {
        LogUtils.logInfo(TAG, "onRestore() called with: progressCallBack = [" + callBack + "]");

        // applyRestoredData uses the JSON set by onWriteFinish, so onWriteFinish must come first.
        // backupData is cleared afterwards so the same data is not applied twice.
        callBack.onStart(10);
        long restoreStartTime = System.currentTimeMillis();
        applyRestoredData();
        backupData = null;
        long restoreCostTime = System.currentTimeMillis() - restoreStartTime;
        LogUtils.logDebug(TAG, "restore data cost " + restoreCostTime + " ms.");
        callBack.onProgressCount(11, 11);
        callBack.onProgressSize(11, 11);
        callBack.onFinish(10);
        return true;
    }

    /**
     * 在恢复阶段会回调此函数来传递数据
     * @param buf 数据
     * @param off 参考InputStream
     * @param len 参考InputStream
     */
    @Override
    public void onWrite(byte[] buf, int off, int len) {
        LogUtils.logDebug(TAG, "onWrite() called with: bytes = " + (buf == null ? "NULL" : buf.toString())
                + ", off = [" + off + "], len = [" + len + "]");
        // Chunks are appended in arrival order and are only decoded in onWriteFinish.
        restoreBuffer.write(buf, off, len);
    }

    /**
     * 恢复阶段传输数据结束后会回调此函数
     * @param type 结束阶段的类型
     */
    @Override
    public void onWriteFinish(int type) {
        super.onWriteFinish(type);

        try {
            LogUtils.logDebug(TAG, "onWriteFinish() called with: code = [" + type + "]");
            // The buffer is reset right after copying, so a later restore does not see these
            // bytes. If decoding returned null, the next line throws and the catch logs it, so
            // nothing is restored.
            outputMap = bytesToMap(restoreBuffer.toByteArray());
            restoreBuffer.reset();
            LogUtils.logDebug(TAG, "onWriteFinish: mOutputMap = " + outputMap.toString());
            // The casts assume the value types prepareBackupData wrote. A missing or differently
            // typed version throws here, which skips the settings, the message map and the JSON.
            boolean version = (boolean)outputMap.get("version");
            for (String key : settingKeys) {
                // Absent keys default to -1, which setSystemSettingInt skips.
                setSystemSettingInt(key ,(int)outputMap.getOrDefault(key , -1));
            }

            //这里需要判断数据的版本，版本不一致的功能不恢复
            if (version == dataVersion) {
                LogUtils.logInfo(TAG , "version is matches, restore the messageEnable start!");
                setMessageEnableMap((Map<String, Integer>)outputMap.get("MessageMapEnableSwitch"));
            }else {
                LogUtils.logWarn(TAG , "version is not matches, terminate restore the messageEnable!");
            }
            // The JSON is kept for onRestore. It is stored only if every earlier step succeeded,
            // since any exception above skips this line.
            backupData = (String) outputMap.get("FreeFormTransfer");
        } catch (Exception e) {
            LogUtils.logErrorWithThrowable(TAG , "onWriteFinish: has wrong!!!" , e);
        }
    }

    /**
     * Gson model for backupData. Int fields start at -1 so a field the JSON lacks reads as absent,
     * while the lists and the switch map stay null when absent.
     */
    static final class BackupRestoreBean {
        private int threeFingerEnableStatus;
        private int freeFormFloatMessageEnableStatus;
        // key: package name, value: whether show message float view
        private Map<String, Boolean> freeFormFloatMessageAppsSwitch;
        private ArrayList<String> installedAppsPackageName;
        private ArrayList<Integer> installedAppsMirrorType;
        private int firstEditedFreeFormAppList;

        public BackupRestoreBean() {
            threeFingerEnableStatus = -1;
            freeFormFloatMessageEnableStatus = -1;
            firstEditedFreeFormAppList = -1;
        }

        public int getThreeFingerEnableStatus() {
            return threeFingerEnableStatus;
        }

        public void setThreeFingerEnableStatus(int threeFingerEnableStatus) {
            this.threeFingerEnableStatus = threeFingerEnableStatus;
        }

        public int getFreeFormFloatMessageEnableStatus() {
            return freeFormFloatMessageEnableStatus;
        }

        public void setFreeFormFloatMessageEnableStatus(int freeFormFloatMessageEnableStatus) {
            this.freeFormFloatMessageEnableStatus = freeFormFloatMessageEnableStatus;
        }

        public Map<String, Boolean> getFreeFormFloatMessageAppsSwitch() {
            return freeFormFloatMessageAppsSwitch;
        }

        public void setFreeFormFloatMessageAppsSwitch(Map<String, Boolean> freeFormFloatMessageAppsSwitch) {
            this.freeFormFloatMessageAppsSwitch = freeFormFloatMessageAppsSwitch;
        }

        public ArrayList<String> getInstalledAppsPackageName() {
            return installedAppsPackageName;
        }

        public void setInstalledAppsPackageName(ArrayList<String> installedAppsPackageName) {
            this.installedAppsPackageName = installedAppsPackageName;
        }

        public ArrayList<Integer> getInstalledAppsMirrorType() {
            return installedAppsMirrorType;
        }

        public void setInstalledAppsMirrorType(ArrayList<Integer> installedAppsMirrorType) {
            this.installedAppsMirrorType = installedAppsMirrorType;
        }

        public int getFirstEditedFreeFormAppList() {
            return firstEditedFreeFormAppList;
        }

        public void setFirstEditedFreeFormAppList(int firstEditedFreeFormAppList) {
            this.firstEditedFreeFormAppList = firstEditedFreeFormAppList;
        }

        @Override
        public String toString() {
            return "BackupRestoreBean{"
                + "threeFingerEnableStatus=" + threeFingerEnableStatus
                + ", freeFormFloatMessageEnableStatus=" + freeFormFloatMessageEnableStatus
                + ", freeFormFloatMessageAppsSwitch=" + freeFormFloatMessageAppsSwitch
                + ", installedAppsPackageName=" + installedAppsPackageName
                + ", installedAppsMirrorType=" + installedAppsMirrorType
                + ", firstEditedFreeFormAppList=" + firstEditedFreeFormAppList
                + '}';
        }
    }

}
