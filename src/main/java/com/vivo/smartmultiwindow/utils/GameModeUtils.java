/*
 * Answers game-mode questions for the settings and gesture code: whether the installed game cube
 * is version 6 or later, which installed apps are games, and which packages sit in a named package
 * list. The lists live in Settings.System as one comma-joined string per key. getPackageList
 * parses that string, and updatePackageList rewrites it after adding or removing one entry, so
 * every reader sees the same stored order. Several public methods are aliases that delegate
 * unchanged to these.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.FtBuild;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Game-mode helpers: the installed games, the game cube's mode, and the per-game package lists
 * (three-finger gesture blocked, floating messages disabled, flip-open social apps). Each list is
 * kept in Settings.System under its key as package names joined by ",".
 */
public class GameModeUtils {
    private static final String TAG = "GameModeUtils";
    private static final String GAME_CUBE_PACKAGE = "com.vivo.gamecube";
    private static final String SEPARATOR = ",";

    /**
     * Game mode six is the game cube from version 6 on, which keeps one global switch per feature
     * instead of per-game lists.
     */
    public static boolean isGameModeSix(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(GAME_CUBE_PACKAGE, 0);
            if (info.versionName == null) {
                return false;
            }
            // Only the part before the first dot counts. "6.1.2" gives 6 and returns true, and
            // "5.9" gives 5 and returns false. A non-numeric major throws NumberFormatException
            // and is treated as false, as is a game cube that is not installed.
            String major = info.versionName.split("\\.")[0].trim();
            return Integer.parseInt(major) >= 6;
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same test as isGameModeSix: while it is false the per-game lists are in use.
     */
    public static boolean isGameModeEnabled(Context context) {
        return isGameModeSix(context);
    }

    /**
     * The installed games (apps of the game category), in package manager order.
     */
    public static List<String> getGameList(Context context) {
        return getGameModePackages(context);
    }

    public static ArrayList<String> getGameModePackages(Context context) {
        ArrayList<String> games = new ArrayList<>();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo app : apps) {
            // Only apps that declare the game category count; apps without a category are left
            // out.
            if (app.category == ApplicationInfo.CATEGORY_GAME) {
                games.add(app.packageName);
            }
        }
        return games;
    }

    /**
     * The packages stored under key; never null.
     */
    public static ArrayList<String> getPackageList(Context context, String key) {
        ArrayList<String> list = new ArrayList<>();
        String value = null;
        try {
            // A failed read is logged and leaves value null, so the caller gets an empty list
            // instead of an exception.
            value = Settings.System.getString(context.getContentResolver(), key);
        } catch (Exception e) {
            LogUtils.logError(TAG, "getPackageList " + key + " e = " + e);
        }
        if (!TextUtils.isEmpty(value)) {
            // Empty pieces are dropped, so a stored "a,,b" or a trailing comma yields [a, b];
            // duplicates are kept as stored.
            for (String pkg : value.split(SEPARATOR)) {
                if (!pkg.isEmpty()) {
                    list.add(pkg);
                }
            }
        }
        return list;
    }

    public static ArrayList<String> getGameModeFlaggedPackages(Context context, String key) {
        return getPackageList(context, key);
    }

    public static ArrayList<String> getEnabledPackages(Context context, String key) {
        return getPackageList(context, key);
    }

    /**
     * Adds pkg to the list under key when add is true, removes it otherwise.
     */
    public static void updatePackageList(Context context, String pkg, boolean add, String key) {
        ArrayList<String> list = getPackageList(context, key);
        // Skips the write when nothing would change: adding a package already listed, or removing
        // one that is absent, returns here.
        if (add == list.contains(pkg)) {
            return;
        }
        if (add) {
            list.add(pkg);
        } else {
            // Removes only the first occurrence if the stored string held duplicates.
            list.remove(pkg);
        }
        try {
            // Rejoins with the same separator that getPackageList splits on, so [a, b] is stored
            // as "a,b" and an emptied list as an empty string.
            Settings.System.putString(context.getContentResolver(), key, TextUtils.join(SEPARATOR, list));
        } catch (Exception e) {
            LogUtils.logError(TAG, "updatePackageList " + key + " e = " + e);
        }
    }

    public static void setPackageEnabled(Context context, String pkg, boolean enabled, String key) {
        updatePackageList(context, pkg, enabled, key);
    }

    /**
     * From ROM 9 on the settings use the moving switch button (the "nine" style layouts).
     */
    public static boolean useMoveBoolButton(Context context) {
        // A float comparison of the ROM version, so 9.0 and anything above it, such as 9.1, take
        // the newer layout.
        return FtBuild.getRomVersion() >= 9.0f;
    }

    public static boolean isNineStyle(Context context) {
        return useMoveBoolButton(context);
    }
}
