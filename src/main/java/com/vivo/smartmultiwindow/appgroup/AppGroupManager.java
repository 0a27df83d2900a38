/*
 * Builds, pins, refreshes and removes launcher shortcuts that each start a pair of apps together,
 * one as primary and one as secondary. createGroupShortcutWithDialog reads the two split-screen
 * root tasks and checks the pair. It then renders a combined icon and label on an AsyncTask, and
 * either pins the shortcut at once or asks first through a dialog. Each shortcut carries both
 * package names and user ids as intent extras, and its id encodes the same pair plus a suffix when
 * the desktop type setting is 1. Removal matches on the extras, the existence check matches on the
 * id, and updates use both. Icons are drawn on a canvas four times the launcher icon size, with
 * sizes optionally overridden from the current theme folder, then shrunk by a quarter; refreshes
 * and removals run on the TaskLoader thread.
 */
package com.vivo.smartmultiwindow.appgroup;

import android.app.ActivityTaskManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.content.VivoTheme;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.minilauncher2.TaskLoader;
import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.IconProcessUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppGroupManager {
    private static final String TAG = "AppGroupManager";
    private static AppGroupManager instance = null;

    /**
     * Appended to shortcut ids created while the desktop type setting is 1, so shortcuts for the
     * two desktop types can be told apart; updateAppGroupShortcut only rebuilds ids whose suffix
     * matches the current type.
     */
    private static final String SHORTCUT_ID_SUFFIX = "#b";

    private Context context;
    private ShortcutManager mShortcutManager;
    private TaskLoader mTaskThread;
    /**
     * Holds the result of the first successful getStaticIntField lookup; zero means not yet read,
     * so a field whose real value is zero is looked up again on each call.
     */
    int cachedValue = 0;
    /**
     * Replaced in the constructor by the dual-app user id; loadAppIcon compares against it to pick
     * the clone icon style.
     */
    private int currentUserId = 999;
    /**
     * Packages whose top activity is a permission or installer screen; for these, the app package
     * is taken from the last child task name instead.
     */
    private List<String> permissionPackages;
    private List<String> systemPackages;
    /**
     * The add-group confirmation dialog while it is shown; cleared by its buttons and the Home
     * key, and dismissed by dismissDialogOnNightModeChange.
     */
    private AlertDialog dialog;
    /**
     * Time of the most recent shouldUpdate call in milliseconds, used to throttle
     * createGroupShortcutWithDialog.
     */
    private long lastUpdateTime = 0;

    private PowerSaveObserver powerSaveObserver;

    /**
     * One stable Runnable instance, so updateAppGroupShortcutAsync can remove a still-pending post
     * before posting again.
     */
    private Runnable updateTask = this::runUpdateTask;

    /**
     * Parses a theme dimension such as "24dp" or "36px": the last two characters are taken as the
     * unit and the rest as a float, so "24dp" becomes dpToPx(24) and "36px" becomes 36. Null or
     * any other unit yields 0, which then replaces the resource default in the theme info.
     */
    private float parseDimen(String dimen) {
        if (dimen == null) {
            return 0.0f;
        }

        Float f = Float.valueOf(dimen.substring(0, dimen.length() - 2));
        if (dimen.endsWith("dp")) {
            return SmartMultWindowUtils.dpToPx(context, f);
        }
        if (dimen.endsWith("px")) {
            return f;
        }
        return 0;
    }

    /**
     * Captures the services and the dual-app user id used by every later call; the context passed
     * to the first getInstance call is kept for the life of the process.
     */
    private AppGroupManager(Context context) {
        this.context = context;
        mShortcutManager = context.getSystemService(ShortcutManager.class);
        mTaskThread = TaskLoader.getInstance();
        currentUserId = SmartMultWindowUtils.getDoubleAppUserId(context);
        permissionPackages = Arrays.asList(
                "com.android.packageinstaller",
                "com.google.android.packageinstaller",
                "com.android.permissioncontroller",
                "com.google.android.permissioncontroller");
        systemPackages = Arrays.asList(
                "android");
    }

    /**
     * Double-checked creation under the class lock; context arguments after the first call are
     * ignored.
     */
    public static AppGroupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppGroupManager.class) {
                if (instance == null) {
                    instance = new AppGroupManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Joins the two app labels, each badged for its user, with a slash; for example, labels "Maps"
     * and "Notes" give "Maps/Notes" plus any badge text the platform adds for the user.
     */
    private String getGroupLabel(PackageManager pm, ApplicationInfo info1, int userId1,
            ApplicationInfo info2, int userId2) {
        CharSequence label1 = pm.getUserBadgedLabel(pm.getApplicationLabel(info1),
                new UserHandle(userId1));
        CharSequence label2 = pm.getUserBadgedLabel(pm.getApplicationLabel(info2),
                new UserHandle(userId2));
        return label1 + "/" + label2;
    }

    /**
     * Matches shortcuts against user id 0 for every listed package, except when userId is 33, in
     * which case the dual-app user id is matched instead.
     */
    private void removeIconGroups(int userId, String[] packageNames) {
        int tempUserId = 0;
        if (userId == 33) {
            tempUserId = SmartMultWindowUtils.getDoubleAppUserId(context);
        }
        for (String pkg : packageNames) {
            removeIconGroup(pkg, tempUserId);
        }
    }

    /**
     * Scans pinned shortcuts and asks the launcher, by broadcast, to remove each one whose primary
     * or secondary package and user id both match. A failure or null from getPinnedShortcuts ends
     * the call with nothing removed.
     */
    private void removeIconGroup(String packageName, int userId) {
        List<ShortcutInfo> shortcutList;
        try {
            shortcutList = mShortcutManager.getPinnedShortcuts();
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG,
                    "removeIconGroup: getPinnedShortcuts failure!", e);
            shortcutList = null;
        }
        if (shortcutList == null) {
            return;
        }

        String name;
        String pkg;
        for (ShortcutInfo shortcut : shortcutList) {
            if (shortcut == null) {
                continue;
            }
            // Shortcuts without an id or intent cannot be matched and are skipped.
            Intent intent = shortcut.getIntent();
            name = shortcut.getId();
            if (name == null || intent == null) {
                continue;
            }
            pkg = intent.getStringExtra("group_shortcut_primary");
            // Missing user-id extras read as 0, which is also the default user id that
            // removeIconGroups matches.
            int pria = intent.getIntExtra("group_shortcut_user_id_primary", 0);
            String sec = intent.getStringExtra("group_shortcut_secondary");
            int seca = intent
                    .getIntExtra("group_shortcut_user_id_secondary", 0);
            if ((packageName.equals(pkg) && userId == pria)
                    || (packageName.equals(sec) && userId == seca)) {
                // The shortcut's own intent, tagged with its id, is sent back so the receiver can
                // identify which shortcut to drop.
                Intent backIntent = shortcut.getIntent();
                backIntent.putExtra("shortcut_id", name);
                Intent sendIntent = new Intent(
                        "com.bbk.launcher2.SHORTCUT_REMOVE");
                sendIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                        shortcut.getShortLabel());
                sendIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                        backIntent);
                // The flag value is read by reflection and cached in cachedValue, so only the
                // first successful lookup touches the field.
                sendIntent.addFlags(getStaticIntField(Intent.class.getCanonicalName(),
                        "FLAG_RECEIVER_INCLUDE_BACKGROUND"));
                context.sendBroadcast(sendIntent);
                LogUtils.logDebug(TAG, "removeIconGroup: pkg = " + name);
            }
        }
    }

    /**
     * Requests pinning of a new group shortcut whose intent opens LaunchAppGroup with the pair as
     * extras. A missing ShortcutManager is fetched once more before giving up with a failure
     * toast.
     */
    private void createIconGroupShortcut(String primary, int primaryUserId,
            String secondary, int secondUserId, String title, Bitmap icon) {
        Icon shortcutIcon = null;
        ShortcutInfo shortcutInfo = null;

        if (mShortcutManager == null) {
            mShortcutManager = context.getSystemService(ShortcutManager.class);
            if (mShortcutManager == null) {
                LogUtils.logWarn(TAG, "createIconGroupShortcut " +
                        "ShortcutManager is null.");
                Toast.makeText(context, R.string.string_add_fail,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        try {
            int currDesktopType = Settings.Global.getInt(context.getContentResolver(),
                    "current_desktop_type", 0);
            boolean isBackgroundLauncher = currDesktopType == 1;
            // Id layout is primary:user#secondary:user, for example a.b:0#c.d:10, plus #b under
            // desktop type 1; isAppGroupExist builds the same layout to detect duplicates.
            String shortcutId = primary + ":" + primaryUserId + "#"
                    + secondary + ":" + secondUserId
                    + (isBackgroundLauncher ? SHORTCUT_ID_SUFFIX : "");
            ComponentName componentName = new ComponentName(context,
                    LaunchAppGroup.class);
            Intent launchIntent = new Intent(context, LaunchAppGroup.class);
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.putExtra("group_shortcut_primary", primary);
            launchIntent.putExtra("group_shortcut_user_id_primary",
                    primaryUserId);
            launchIntent.putExtra("group_shortcut_secondary", secondary);
            launchIntent.putExtra("group_shortcut_user_id_secondary",
                    secondUserId);
            shortcutIcon = Icon.createWithBitmap(icon);
            shortcutInfo = new ShortcutInfo.Builder(context, shortcutId)
                    .setActivity(componentName)
                    .setIcon(shortcutIcon)
                    .setShortLabel(title).setIntent(launchIntent)
                    .build();
            // Pinning is requested without a result callback, so whether the launcher accepted it
            // is not observed here.
            mShortcutManager.requestPinShortcut(shortcutInfo, null);
            LogUtils.logDebug(TAG, "requestPinShortcut id ="
                    + title);
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "createIconGroupShortcut has wrong!"
                    , e);
            Toast.makeText(context, R.string.string_add_fail,
                    Toast.LENGTH_SHORT).show();
        } finally {
            // Once the try block finishes, the bitmap passed in is recycled whether pinning
            // succeeded or threw, so callers must not draw with it afterwards.
            icon.recycle();
            icon = null;
        }
    }

    /**
     * Rebuilds the label and icon of enabled pinned group shortcuts that involve packageName, or
     * all of them when packageName is null, and pushes the rebuilt set in one updateShortcuts
     * call. A null theme is loaded here; callers can pass one to reuse it across shortcuts.
     */
    private void updateAppGroupShortcut(String packageName, ThemePackageInfo ti) {
        List<ShortcutInfo> shortcutList = null;
        try {
            shortcutList = mShortcutManager.getPinnedShortcuts();
        } catch (Exception e) {
            LogUtils.logWarn(TAG, "getPinnedShortcuts fail: " + e.getMessage());
        }
        if (shortcutList == null) return;

        List<ShortcutInfo> needUpdateShortcuts = new ArrayList<>();
        List<Bitmap> bitmaps = new ArrayList<>();
        LogUtils.logDebug(TAG, "shortcut list size: " + shortcutList.size() + ", theme = " + ti);
        if (ti == null) {
            ti = loadThemePackage();
        }
        for (ShortcutInfo shortcut : shortcutList) {
            if (shortcut == null || !shortcut.isEnabled()) {
                continue;
            }
            Intent shortcutIntent = shortcut.getIntent();
            String shortcutId = shortcut.getId();
            int currDesktopType = Settings.Global.getInt(context.getContentResolver(),
                    "current_desktop_type", 0);
            boolean isBglaucher = currDesktopType == 1;
            // Only shortcuts made for the current desktop type are rebuilt: ids ending in #b under
            // type 1, ids without it otherwise. For example, under type 0 a.b:0#c.d:0#b is
            // skipped. The setting is read again for every shortcut.
            boolean needUpdate = shortcutId != null
                    && ((isBglaucher && shortcutId.endsWith(SHORTCUT_ID_SUFFIX)) ||
                    (!isBglaucher && !shortcutId.endsWith(SHORTCUT_ID_SUFFIX)));
            if (shortcutId == null || shortcutIntent == null || !needUpdate) {
                continue;
            }
            String primary = shortcutIntent
                    .getStringExtra("group_shortcut_primary");
            String secondary = shortcutIntent
                    .getStringExtra("group_shortcut_secondary");
            // A null package name updates every group shortcut
            if (packageName == null || packageName.equals(primary)
                    || packageName.equals(secondary)) {
                int primaryUserId = shortcutIntent.getIntExtra(
                        "group_shortcut_user_id_primary", 0);
                int secondUserId = shortcutIntent.getIntExtra(
                        "group_shortcut_user_id_secondary", 0);
                // Both packages are needed to draw the pair, so a shortcut missing either extra is
                // skipped.
                if (primary == null || secondary == null) {
                    continue;
                }
                Icon icon = null;
                String title = null;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo primaryInfo = packageManager.getApplicationInfo(primary, 0);
                    ApplicationInfo secondaryInfo = packageManager.getApplicationInfo(secondary,
                            secondUserId);
                    title = getGroupLabel(packageManager, primaryInfo,
                            primaryUserId, secondaryInfo, secondUserId);
                    Bitmap iconBitmap;
                    // The icon style follows the same desktop type as the id suffix, so a shortcut
                    // keeps the style it was created with.
                    if (isBglaucher) {
                        iconBitmap = createBackgroundGroupIcon(packageManager,
                                primaryInfo, primaryUserId, secondaryInfo,
                                secondUserId, ti);
                    } else {
                        iconBitmap = createNormalGroupIcon(packageManager,
                                primaryInfo, primaryUserId, secondaryInfo,
                                secondUserId, ti);
                    }
                    // A null bitmap means an app icon could not be loaded; the shortcut is skipped
                    // rather than updated.
                    if (iconBitmap == null) {
                        continue;
                    }
                    //Iterate the bitmaps out of operation release
                    bitmaps.add(iconBitmap);
                    icon = Icon.createWithBitmap(iconBitmap);
                } catch (Exception e) {
                    LogUtils.logWarnWithThrowable(TAG, "updateAppGroupShortcut label and icon fail."
                            , e);
                }
                // A failed lookup, such as a NameNotFoundException for an uninstalled package,
                // leaves title or icon null, so that shortcut keeps its old appearance.
                if (!TextUtils.isEmpty(title) && icon != null) {
                    ComponentName componentName = new ComponentName(context,
                            LaunchAppGroup.class);
                    // The original id and intent are reused so the existing shortcut is replaced
                    // instead of a new one being added.
                    ShortcutInfo newShortcut =
                            new ShortcutInfo.Builder(context, shortcutId).setActivity(componentName)
                                .setIcon(icon).setShortLabel(title).setIntent(shortcutIntent)
                                .build();
                    needUpdateShortcuts.add(newShortcut);
                    LogUtils.logDebug(TAG, "add ShortcutInfo to updateList what "
                            + "id=" + shortcutId + ", label=" + title);
                }
            }
        }
        // The bitmaps are recycled only after updateShortcuts returns, since each Icon in the list
        // was built from one of them.
        boolean success = mShortcutManager.updateShortcuts(needUpdateShortcuts);
        //Release the bitmaps
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
            bitmap = null;
        }
        LogUtils.logDebug(TAG, "needUpdateShortcuts.size = "
                + needUpdateShortcuts.size() + " success? " + success);
    }

    /**
     * Button handler for the unsupported-launcher dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Returns true for every key, so Back and other keys are consumed and do nothing; only Home
     * closes the dialog.
     */
    private static boolean onDialogKey(DialogInterface dialog,
            int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            dialog.dismiss();
        }
        return true;
    }

    /**
     * Rebuilds the id that createIconGroupShortcut would use for this pair and desktop type, and
     * looks for it among pinned shortcuts; a list that cannot be read counts as not existing.
     * Order matters: the same two apps with roles swapped give a different id.
     */
    private boolean isAppGroupExist(String primaryPkg, int primaryUserId, String secondaryPkg,
            int secondUserId) {
        int currDesktopType = Settings.Global.getInt(context.getContentResolver(),
                "current_desktop_type", 0);
        boolean isBackgroundLauncher = currDesktopType == 1;
        String shortcutId = primaryPkg + ":" + primaryUserId + "#" + secondaryPkg + ":"
                + secondUserId + (isBackgroundLauncher ? SHORTCUT_ID_SUFFIX : "");
        List<ShortcutInfo> shortcutList = null;
        try {
            shortcutList = mShortcutManager.getPinnedShortcuts();
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "isAppGroupExist: getPinnedShortcuts failure!", e);
        }
        if (shortcutList == null) {
            return false;
        }
        for (ShortcutInfo shortcut : shortcutList) {
            if (shortcut != null && shortcutId.equals(shortcut.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each package triggers its own pass over the pinned shortcuts and its own theme load, because
     * null is passed as the theme.
     */
    private void refreshIconGroups(String[] packageNames) {
        for (String pkg : packageNames) {
            updateAppGroupShortcut(pkg, null);
        }
    }

    /**
     * Resolves one MAIN/LAUNCHER intent against each package in turn, reusing the intent; returns
     * false as soon as either package has no such activity.
     */
    private boolean hasLauncherActivities(String primary, String secondary) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setPackage(primary);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }

        intent.setPackage(secondary);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns the package of the activity resolved for the HOME intent, or null when nothing
     * resolves.
     */
    private String getDefaultLauncher() {
        String defaultPackageName = null;
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        ResolveInfo resolveInfo = context.getPackageManager()
                .resolveActivity(intent, 65536);
        if ((resolveInfo != null) && (resolveInfo.activityInfo != null)) {
            defaultPackageName = resolveInfo.activityInfo.packageName;
            LogUtils.logDebug(TAG, "current Launcher is " + defaultPackageName);
        }
        return defaultPackageName;
    }

    /**
     * Reads a public static int by reflection. Only one value is cached: once it is nonzero, later
     * calls return it without reading the named class or field. On failure the error is logged and
     * the current cached value, 0 if nothing was read yet, is returned.
     */
    public int getStaticIntField(String className, String fieldName) {
        if (cachedValue == 0) {
            try {
                Class<?> cls = Class.forName(className);
                Field field = cls.getField(fieldName);
                cachedValue = ((Integer) field.get(cls)).intValue();
            } catch (Exception e) {
                LogUtils.logError(TAG, "Exception e  = " + e);
            }
        }
        return cachedValue;
    }

    /**
     * Pixel sizes and the back-plane image used to draw group icons; the constructor fills them
     * from this app's resources, and loadThemePackage may override them from the theme folder.
     */
    private class ThemePackageInfo {
        /**
         * All four sizes are in pixels; createNormalGroupIcon multiplies each by 4 to match its
         * enlarged canvas.
         */
        private float displaySize;
        private float iconDisplaySize;
        private float groupIconDisplaySize;
        private float groupIconBackPlaneSize;
        /**
         * Image drawn behind the normal-style pair; its width compared with displaySize sets how
         * far it extends past the display area.
         */
        private Bitmap backPlane;

        private ThemePackageInfo(Context context) {
            if (context != null && context.getResources() != null) {
                displaySize = AppGroupManager.this.context.getResources()
                        .getDimensionPixelSize(R.dimen.app_group_display_size);
                iconDisplaySize = AppGroupManager.this.context.getResources()
                        .getDimensionPixelSize(R.dimen.icon_display_size);
                groupIconDisplaySize = AppGroupManager.this.context.getResources()
                        .getDimensionPixelSize(R.dimen.app_group_icon_display_size);
                groupIconBackPlaneSize = AppGroupManager.this.context.getResources()
                        .getDimensionPixelSize(R.dimen.app_group_icon_back_plane_size);
                backPlane = BitmapFactory.decodeResource(AppGroupManager.this.context
                                .getResources(), R.drawable.app_group_icon_backgroup);
            }
        }
        @Override
        public String toString() {
            return "ThemePackageInfo{" +
                    "app_group_display_size=" + displaySize +
                    ", icon_display_size=" + iconDisplaySize +
                    ", app_group_icon_display_size=" + groupIconDisplaySize +
                    ", app_group_icon_back_plane_size=" + groupIconBackPlaneSize +
                    ", app_group_back_plane=" + backPlane +
                    "}";
        }
    }

    /**
     * Starts from resource defaults, then looks under the theme path for
     * launcher/app_group_back_plane.png and launcher/app_group_info.xml. Without the png the xml
     * is never read, so a theme must ship the plane image for its sizes to apply. A png that fails
     * to decode keeps the resource back plane.
     */
    private ThemePackageInfo loadThemePackage() {
        FileInputStream fis = null;
        File themeXml;
        ThemePackageInfo ti = new ThemePackageInfo(context);
        String themePath = VivoTheme.getThemePath();
        LogUtils.logDebug(TAG, "loadThemePackage: theme path: " + themePath);
        String themePlane = themePath + "launcher/app_group_back_plane.png";
        File themePlaneFile = new File(themePlane);
        if (!themePlaneFile.exists()) {
            LogUtils.logDebug(TAG, "loadThemePackage, themePlane is not exist, return.");
            return ti;
        }
        Bitmap planeBp = BitmapFactory.decodeFile(themePlane);
        if (planeBp != null) {
            ti.backPlane = planeBp;
        }
        String fileName = themePath + "launcher/app_group_info.xml";
        themeXml = new File(fileName);
        if (!themeXml.exists()) {
            LogUtils.logDebug(TAG, "loadThemePackage, themeXml is not exist, return.");
            return ti;
        }
        try {
            fis = new FileInputStream(themeXml);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(fis, "UTF-8");
            int eventType = parser.getEventType();
            // Walks every element; each <dimen name="...">value</dimen> whose name is one of the
            // four known sizes overrides the matching field through parseDimen, and other names
            // are ignored. For example, name icon_display_size with text 50px sets iconDisplaySize
            // to 50.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG &&
                        "dimen".equals(parser.getName())) {
                    String attr = parser.getAttributeValue(null, "name");
                    // nextText consumes the element's text and leaves the parser at its end tag,
                    // which next() then steps past.
                    String value = parser.nextText();
                    LogUtils.logDebug(TAG, "loadThemePackage: "
                            + "attribute = " + attr + ", value = " + value);
                    if ("app_group_display_size".equals(attr)) {
                        ti.displaySize = parseDimen(value);
                    } else if ("app_group_icon_back_plane_size".equals(attr)) {
                        ti.groupIconBackPlaneSize = parseDimen(value);
                    } else if ("app_group_icon_display_size".equals(attr)) {
                        ti.groupIconDisplaySize = parseDimen(value);
                    } else if ("icon_display_size".equals(attr)) {
                        ti.iconDisplaySize = parseDimen(value);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtils.logWarnWithThrowable(TAG, "", e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                LogUtils.logError(TAG, "Exception e  = " + e);
            }
        }
        return ti;
    }

    /**
     * Apps under the dual-app user get the clone icon style from getCloneAppIcon; every other user
     * id gets the plain processed icon.
     */
    public Bitmap loadAppIcon(PackageManager packageManager, ApplicationInfo applicationInfo1,
                              int userId) {
        if (userId != currentUserId) {
            return IconProcessUtils.createIconBitmap2(context, applicationInfo1.loadIcon(
                                packageManager), applicationInfo1.packageName, false);
        }
        return IconProcessUtils.getCloneAppIcon(context, applicationInfo1.loadIcon(
                packageManager), applicationInfo1.packageName, false);
    }

    /**
     * Draws the back plane centred on a canvas four times the launcher icon size, places the two
     * scaled app icons at opposite corners inside it, then makes a filtered quarter-scale copy.
     * Returns null when either app icon fails to load.
     */
    public Bitmap createNormalGroupIcon(PackageManager packageManager,
            ApplicationInfo applicationInfo1, int userId1,
            ApplicationInfo applicationInfo2, int userId2, ThemePackageInfo theme3) {
        Bitmap bitmap1 = loadAppIcon(packageManager, applicationInfo1, userId1);
        Bitmap bitmap2 = loadAppIcon(packageManager, applicationInfo2, userId2);
        if (bitmap1 == null || bitmap2 == null) {
            return null;
        }

        Bitmap backgroundImg = theme3.backPlane;

        float canvasSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size)
                * 2f * 2f;
        float backSize = theme3.displaySize * 2f * 2f;
        // red is how far the back plane extends past displaySize on each side, times 4. Example:
        // icon_size 60, displaySize 50 and a 54-pixel-wide plane give canvasSize 240, backSize 200
        // and red (54-50)/2*4 = 8.
        float red = (backgroundImg.getWidth() - theme3.displaySize) / 2f * 2f * 2f;
        Bitmap tempBitmap = Bitmap.createBitmap((int) canvasSize, (int) canvasSize,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        com.vivo.smartmultiwindow.utils.NightModeHelper.setNightMode(canvas, 0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Continuing the example, x = y = (240-200)/2 - 8 = 12, so the plane fills the square
        // 12..228, centred on the canvas.
        float x = (canvasSize - backSize) / 2f - red;
        float y = (canvasSize - backSize) / 2f - red;
        RectF rectF =
                new RectF(x, y, canvasSize - x, canvasSize - y);
        canvas.drawBitmap(backgroundImg, null, rectF, paint);
        paint.reset();

        // Theme sizes scaled to the 4x canvas; the icon offset and the icon scale below are
        // computed from them.
        float cellSize = theme3.iconDisplaySize * 2f * 2f;
        float groupsize = theme3.groupIconBackPlaneSize * 2f * 2f;
        float appSize = theme3.groupIconDisplaySize * 2f * 2f;

        // Offset of the app icons inside the back plane, truncated to whole pixels
        float size = (int) (x + red + (groupsize - appSize) / 2f
                - (bitmap1.getWidth() * 2f * 2f - cellSize) / 2f * (appSize / cellSize));
        Matrix matrix = new Matrix();
        // appSize/cellSize equals groupIconDisplaySize/iconDisplaySize because both carry the 4x
        // factor, and the extra 4 brings the source icon to canvas scale. Example: 20 over 50
        // gives 0.4 and scale 1.6, so a 60-pixel app icon becomes 96 pixels on the canvas and 24
        // after the final downscale.
        float scale = (appSize / cellSize) * 2f * 2f;
        matrix.postScale(scale, scale);

        // The same matrix sizes both icons, so they come out equal in size.
        Bitmap resizeBitmap1 = Bitmap.createBitmap(bitmap1, 0, 0,
                bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);

        // The first icon sits at (size, size) in the top-left of the plane's inner area; the
        // second mirrors it against the bottom-right corner.
        RectF rectF2 = new RectF((int) size, (int) size,
                (int) size + resizeBitmap1.getWidth(),
                (int) size + resizeBitmap1.getWidth());
        canvas.drawBitmap(resizeBitmap1, null, rectF2, paint);
        // Source and scaled copies are recycled as soon as they are drawn.
        bitmap1.recycle();
        bitmap1 = null;
        resizeBitmap1.recycle();
        resizeBitmap1 = null;
        Bitmap resizeBitmap2 = Bitmap.createBitmap(bitmap2, 0, 0,
                bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
        RectF rectF3 = new RectF(canvasSize - size - resizeBitmap2.getWidth(),
                canvasSize - size - resizeBitmap2.getHeight(),
                canvasSize - (int) size, canvasSize - (int) size);

        canvas.drawBitmap(resizeBitmap2, null, rectF3, paint);
        Matrix matrix2 = new Matrix();
        float scale2 = 1f / 4f;
        matrix2.postScale(scale2, scale2);

        // A filtered quarter-scale copy brings the drawing back to launcher icon size; in the
        // example, 240 pixels become 60.
        Bitmap bitmap3 = Bitmap.createBitmap(tempBitmap, 0, 0,
                tempBitmap.getWidth(), tempBitmap.getHeight(), matrix2, true);
        bitmap2.recycle();
        bitmap2 = null;
        resizeBitmap2.recycle();
        resizeBitmap2 = null;
        tempBitmap.recycle();
        tempBitmap = null;

        return bitmap3;
    }

    /**
     * Adds the current split-screen pair as a group shortcut. Calls within one second of the
     * previous call are dropped by shouldUpdate. Checks run on the caller's thread in a fixed
     * order that decides which message the user sees, and icon and label rendering is handed to an
     * AsyncTask.
     */
    public void createGroupShortcutWithDialog() {
        if (!shouldUpdate()) return;
        String currLauncher = getDefaultLauncher();

        // Only the launcher package named here can receive group shortcuts; any other default home
        // app, or none, gets an informational dialog instead.
        if (currLauncher == null || !currLauncher.equals("com.bbk.launcher2")) {
            AlertDialog unSupprotGroupDialog = new AlertDialog.Builder(context,
                    51314792)
                    .setTitle(R.string.string_add_fail)
                    .setPositiveButton(R.string.string_continue_get,
                            (dialog, which) -> dismissDialog(dialog, which))
                    .setOnKeyListener((dialog, keyCode, event) ->
                            onDialogKey(dialog, keyCode, event))
                    .setMessage(R.string.string_add_app_group_fail_hint).create();
            // Window type and preferred display are applied before show(), when the window is
            // added.
            unSupprotGroupDialog.getWindow().setType(2038);
            WindowManager.LayoutParams attributes2 = unSupprotGroupDialog.getWindow()
                    .getAttributes();
            SystemServicesProxy.getInstance(context)
                    .setPreferredDisplay(attributes2, 1);
            unSupprotGroupDialog.show();
            return;
        }
        SystemServicesProxy mSystemServicesProxy = SystemServicesProxy.getInstance(context);
        ActivityTaskManager.RootTaskInfo taskInfo;
        taskInfo = mSystemServicesProxy.getSplitRootTaskInfo();
        String primaryActivity = null;
        String primaryPkg = null;
        int primaryUserId = 0;
        // The split root task gives the primary app; a task without a top activity or user ids
        // leaves primaryPkg null, which later ends in the failure toast.
        if (taskInfo != null && taskInfo.topActivity != null
                && taskInfo.childTaskUserIds != null
                && taskInfo.childTaskUserIds.length > 0) {
            primaryPkg = taskInfo.topActivity.getPackageName();
            primaryActivity = taskInfo.topActivity.flattenToString();
            // The user id is taken from the last entry of childTaskUserIds.
            primaryUserId = taskInfo.childTaskUserIds[taskInfo.childTaskUserIds.length - 1];

            // We need to modify the pkg name of some system apps
            if (permissionPackages.contains(primaryPkg)
                    && taskInfo.childTaskNames != null) {
                // For a permission or installer screen on top, the package comes from the last
                // child task name, so a child name pkg/.Main yields pkg; a name that does not
                // parse keeps the top activity's package.
                primaryActivity = taskInfo.childTaskNames[taskInfo.childTaskNames.length - 1];
                if (primaryActivity != null) {
                    ComponentName componentName = ComponentName.unflattenFromString(primaryActivity);
                    if (componentName != null) {
                        primaryPkg = componentName.getPackageName();
                    }
                }
            }
        }
        LogUtils.logDebug(TAG, "createGroupShortcutWithDialog primaryPkg = " + primaryPkg
                + ", secondaryPkg =" + null);
        taskInfo = mSystemServicesProxy.getSecondaryRootTaskInfo();
        String secondaryPkg = null;
        String secondaryActivity = null;
        int secondUserId = 0;
        if (taskInfo != null && taskInfo.topActivity != null
                && taskInfo.childTaskUserIds != null
                && taskInfo.childTaskUserIds.length > 0) {
            secondaryPkg = taskInfo.topActivity.getPackageName();
            secondaryActivity = taskInfo.topActivity.flattenToString();
            secondUserId = taskInfo.childTaskUserIds[taskInfo.childTaskUserIds.length - 1];
            // A secondary task belonging to this app's own package ends the call with no message.
            if ("com.vivo.smartmultiwindow".equals(secondaryPkg)) {
                return;
            }
            if (permissionPackages.contains(secondaryPkg) &&
                    taskInfo.childTaskNames != null) {
                // We need to modify the pkg name of some system apps
                secondaryActivity = taskInfo.childTaskNames[taskInfo.childTaskNames.length - 1];
                if (secondaryActivity != null) {
                    ComponentName componentName = ComponentName.unflattenFromString(secondaryActivity);
                    if (componentName != null) {
                        secondaryPkg = componentName.getPackageName();
                    }
                }
            }
        }

        // Either side missing, for example when only one app is on screen, means there is no pair
        // to save.
        if (TextUtils.isEmpty(primaryPkg) || TextUtils.isEmpty(secondaryPkg)) {
            LogUtils.logWarn(TAG, "createGroupShortcutNeedConfirm: " +
                    "primary or secondary is empty. primary="
                    + primaryPkg + ", secondary=" + secondaryPkg);
            Toast.makeText(context, R.string.string_add_fail,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // These checks use the activity names gathered above, which for a permission screen is the
        // child task name rather than the top activity.
        if (SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(primaryActivity)
                || SmartMultWindowUtils.isPasswordOrSoftwareVerifierActivity(secondaryActivity)) {
            Toast.makeText(context, R.string.string_need_unlock_app,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (SmartMultWindowUtils.isTimeControlActivity(primaryActivity)
                || SmartMultWindowUtils.isTimeControlActivity(secondaryActivity)) {
            Toast.makeText(context, R.string.string_vivo_smartmultiwindow_please_unlock_timer,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A pair that includes the launcher package itself is ignored without a message.
        if (AppConfig.bbkLauncherPackage.equals(primaryPkg)
                || AppConfig.bbkLauncherPackage.equals(secondaryPkg)) {
            return;
        }
        // Both packages need a launcher activity
        if (!hasLauncherActivities(primaryPkg, secondaryPkg)) {
            LogUtils.logWarn(TAG,
                    "createGroupShortcutNeedConfirm: primary or secondary has no launcher activity. primary="
                            + primaryPkg + ", secondary=" + secondaryPkg);
            Toast.makeText(context, R.string.string_add_fail,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Duplicates are detected by shortcut id, so the same pair with roles swapped, or under
        // the other desktop type, counts as new.
        if (isAppGroupExist(primaryPkg, primaryUserId, secondaryPkg, secondUserId)) {
            Toast.makeText(context, R.string.string_app_group_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        LogUtils.logDebug(TAG,
                "createGroupShortcutNeedConfirm: primaryActivity = " + primaryActivity + ":"
                        + primaryUserId + " ,secondaryActivity = "
                        + secondaryActivity + ":" + secondUserId);
        // Rendering and package lookups run in the background, then onPostExecute shows the dialog
        // or pins on the main thread. The inner fields shadow the outer locals and are filled from
        // the execute arguments.
        new AsyncTask() {
            private Bitmap icon;
            private String title;
            private String primaryPkg;
            private String secondaryPkg;
            int primaryUserId = 0;
            int secondaryUserId = 0;

            // Stores 1 when checked and 0 otherwise; a stored 1 makes later requests pin without
            // showing this dialog.
            private void onSkipCheckChanged(CompoundButton compoundButton, boolean isCheck) {
                int skipDialog = 0;
                if (isCheck) {
                    skipDialog = 1;
                }
                AppConfig.setPrefInt(AppGroupManager.this.context,
                        "icon_group_skip_dialog", skipDialog);
            }

            // Clearing the outer field keeps dismissDialogOnNightModeChange from acting on a
            // closed dialog.
            private void onNegativeClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                AppGroupManager.this.dialog = null;
            }

            // Like the outer onDialogKey, every key is consumed; Home also clears the stored
            // dialog.
            private boolean onDialogKey(DialogInterface dialog,
                    int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_HOME) {
                    dialog.dismiss();
                    AppGroupManager.this.dialog = null;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // If the freeform flag is off by the time rendering finishes, the result is
                // dropped without a message.
                if (!SmartMultWindowUtils.getFreeformEnabledFlag()) {
                    return;
                }
                // Both stay null when the package lookup or icon drawing threw in doInBackground;
                // title is set first, so only icon may be missing.
                if (icon == null || title == null) {
                    LogUtils.logWarn(TAG, "create group task icon " +
                            "or title is null., icon=" + icon + ", title=" + title);
                    Toast.makeText(context, R.string.string_add_fail,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // A missing preference reads as 0, so the dialog is shown by default.
                boolean showDialog = AppConfig.getPrefInt(context,
                        "icon_group_skip_dialog", 0) == 0;
                if (showDialog) {
                    View dialogView = LayoutInflater.from(context)
                            .inflate(R.layout.layout_add_app_group_dialog, null);
                    ImageView addShortcutIcon = (ImageView) dialogView
                            .findViewById(R.id.shortcut_icon);
                    TextView addShortcutTitle = (TextView) dialogView
                            .findViewById(R.id.shortcut_title);
                    CheckBox mTipCheckbox = (CheckBox) dialogView
                        .findViewById(R.id.tip_checkbox);
                    addShortcutIcon.setImageBitmap(icon);
                    addShortcutTitle.setText(title);
                    mTipCheckbox.setOnCheckedChangeListener((compoundButton, isCheck) ->
                            onSkipCheckChanged(compoundButton, isCheck));
                    // Stored in the outer field so the buttons and night-mode changes can dismiss
                    // it.
                    dialog = new AlertDialog.Builder(context,
                            51314792)
                            .setTitle(R.string.string_recommend_alert_dialog_title)
                            .setView(dialogView)
                            .setPositiveButton(R.string.string_add_icon_group_confirm,
                                    (dialog, id) -> onPositiveClick(dialog, id))
                            .setNegativeButton(R.string.string_recommend_finish,
                                    (dialog, id) -> onNegativeClick(dialog, id))
                            .setOnKeyListener((dialog, keyCode, event) ->
                                    onDialogKey(dialog, keyCode, event)).create();
                    dialog.getWindow().
                            setType(2038);
                    WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                    SystemServicesProxy.getInstance(context)
                            .setPreferredDisplay(attributes, 1);
                    dialog.show();
                } else {
                    // With the skip preference set, pinning happens at once, and
                    // createIconGroupShortcut recycles the icon afterwards.
                    createIconGroupShortcut(primaryPkg, primaryUserId, secondaryPkg,
                            secondaryUserId, title, icon);
                }
            }

            // Pins with the rendered icon, which createIconGroupShortcut recycles, then closes and
            // forgets the dialog.
            private void onPositiveClick(DialogInterface dialog, int id) {
                createIconGroupShortcut(primaryPkg, primaryUserId, secondaryPkg,
                        secondaryUserId, title, icon);
                dialog.dismiss();
                AppGroupManager.this.dialog = null;
            }

            // Arguments arrive in execute order: primary package, primary user, secondary package,
            // secondary user. Theme, desktop type, label and icon are all resolved here, and any
            // failure leaves its result null for onPostExecute to report.
            @Override
            protected Object doInBackground(Object[] objects) {
                primaryPkg = (String) objects[0];
                primaryUserId = (int) objects[1];
                secondaryPkg = (String) objects[2];
                secondaryUserId = (int) objects[3];
                ThemePackageInfo ti = loadThemePackage();
                // Get the desktop type.
                int currDesktopType = Settings.Global.getInt(context.getContentResolver(),
                        "current_desktop_type", 0);
                boolean isBglaucher = currDesktopType == 1;

                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo primaryInfo = packageManager.getApplicationInfo(
                            primaryPkg, 0);
                    ApplicationInfo secondaryInfo = packageManager.getApplicationInfo(
                            secondaryPkg, 0);
                    title = getGroupLabel(packageManager, primaryInfo, primaryUserId,
                            secondaryInfo, secondaryUserId);
                    icon = isBglaucher ? createBackgroundGroupIcon(packageManager,
                            primaryInfo, primaryUserId, secondaryInfo,
                            secondaryUserId, ti) : createNormalGroupIcon(packageManager,
                            primaryInfo, primaryUserId, secondaryInfo,
                            secondaryUserId, ti);
                } catch (Exception e) {
                    LogUtils.logWarnWithThrowable(TAG, "get primary or secondary info fail."
                            , e);
                }

                return null;
            }
        }.execute(primaryPkg, primaryUserId, secondaryPkg, secondUserId);
    }

    /**
     * A null array is ignored; otherwise each package is refreshed on the TaskLoader thread.
     */
    public void refreshIconGroupsAsync(String[] packageNames) {
        if (packageNames == null) {
            return;
        }
        mTaskThread.post(() -> refreshIconGroups(packageNames));
    }

    /**
     * Removal runs on the TaskLoader thread; userId only selects which user id removeIconGroups
     * matches against.
     */
    public void removeIconGroupsAsync(String[] packageNames, int userId) {
        if (packageNames == null) {
            return;
        }
        mTaskThread.post(() -> removeIconGroups(userId, packageNames));
    }

    /**
     * Icon style for desktop type 1: no back plane; the first icon sits at the top-left offset,
     * and the second, over a scaled shadow, sits near the bottom-right. It is drawn at 4x the
     * launcher icon size and shrunk by a quarter like the normal style, and returns null when
     * either app icon fails to load.
     */
    public Bitmap createBackgroundGroupIcon(PackageManager packageManager,
            ApplicationInfo applicationInfo1, int userId1,ApplicationInfo applicationInfo2,
                                            int userId2, ThemePackageInfo theme3) {
        Bitmap bitmap1 = loadAppIcon(packageManager, applicationInfo1, userId1);
        Bitmap bitmap2 = loadAppIcon(packageManager, applicationInfo2, userId2);
        if (bitmap1 == null || bitmap2 == null) {
            return null;
        }

        float canvasSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size)
                * 2f * 2f;
        Bitmap tempBitmap = Bitmap.createBitmap((int) canvasSize, (int) canvasSize,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        float offset = context.getResources()
                .getDimensionPixelSize(R.dimen.icon_group_offset);
        paint.reset();

        float iconSize = context.getResources()
                .getDimensionPixelSize(R.dimen.icon_real_size)
                * 2f * 2f;
        float destSize = context.getResources()
                .getDimensionPixelSize(R.dimen.icon_group_size)
                * 2f * 2f;
        // destSize/iconSize is the ratio of the group and real icon resources, since both carry
        // the 4x factor, and the extra 4 brings the icon to canvas scale. Example: 24 over 48
        // gives scale 2, so a 60-pixel icon becomes 120. Scaling here is unfiltered, unlike the
        // final downscale.
        float scale = destSize / iconSize * 2f * 2f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap resizeBitmap1 = Bitmap.createBitmap(bitmap1, 0, 0,
                bitmap1.getWidth(), bitmap1.getHeight(), matrix, false);
        // Example with canvas 240, offset 6 and scaled width 96: the first icon covers 6..102 on
        // both axes.
        RectF rectF2 = new RectF(offset, offset,
                offset + resizeBitmap1.getWidth(),
                offset + resizeBitmap1.getHeight());
        canvas.drawBitmap(resizeBitmap1, null, rectF2, paint);
        bitmap1.recycle();
        bitmap1 = null;
        resizeBitmap1.recycle();
        resizeBitmap1 = null;

        Bitmap resizeBitmap2 = Bitmap.createBitmap(bitmap2, 0, 0,
                bitmap2.getWidth(), bitmap2.getHeight(), matrix, false);
        // The second box runs from canvasSize - 2*offset - width to canvasSize - offset; with the
        // same numbers it is 132..234, 102 pixels across for a 96-pixel bitmap.
        RectF rectF3 = new RectF(canvasSize - offset * 2 - resizeBitmap2.getWidth(),
                canvasSize - offset * 2 - resizeBitmap2.getHeight(),
                canvasSize - offset, canvasSize - offset);
        // The shadow is scaled by the same matrix and drawn into the same box before the icon, so
        // it lies underneath.
        BitmapDrawable shadowDrawable = (BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.background_shadow);
        Bitmap shadow = shadowDrawable.getBitmap();
        Bitmap shadowRe = Bitmap.createBitmap(shadow, 0, 0,
                shadow.getWidth(), shadow.getHeight(), matrix, false);
        canvas.drawBitmap(shadowRe, null, rectF3, paint);
        canvas.drawBitmap(resizeBitmap2, null, rectF3, paint);

        Matrix matrix2 = new Matrix();
        float scale2 = 1f / 4f;
        matrix2.postScale(scale2, scale2);
        // A filtered quarter-scale copy brings the drawing back to launcher icon size.
        Bitmap bitmap3 = Bitmap.createBitmap(tempBitmap, 0, 0,
                tempBitmap.getWidth(), tempBitmap.getHeight(), matrix2, true);

        bitmap2.recycle();
        bitmap2 = null;
        resizeBitmap2.recycle();
        resizeBitmap2 = null;
        shadowRe.recycle();
        shadowRe = null;
        tempBitmap.recycle();
        tempBitmap = null;

        return bitmap3;
    }

    /**
     * Coalesces bursts: a pending update is removed and a new one posted 150 ms later, so several
     * triggers within that window lead to one refresh of all group shortcuts.
     */
    public void updateAppGroupShortcutAsync() {
        LogUtils.logDebug(TAG,"updateAppGroupShortcutAsync: mTaskThread = "
                + ((mTaskThread == null) ? "NULL" : "NOT NULL"));
        if (mTaskThread != null) {
            // Remove the pending update task to avoid running it repeatedly
            mTaskThread.removeTask(updateTask);
        }
        mTaskThread.postDelayed(updateTask, 150);
    }

    /**
     * Loads the theme once and refreshes every group shortcut with it.
     */
    private void updateShortcutsWithTheme() {
        ThemePackageInfo ti = loadThemePackage();
        updateAppGroupShortcut(null, ti);
    }

    /**
     * Watches the power_save_type system setting, including descendant URIs; each change schedules
     * a coalesced shortcut update. new Handler() binds to the calling thread's looper, so that
     * thread must have one.
     */
    public void registerPowerSaveObserver() {
        powerSaveObserver = new PowerSaveObserver(new Handler());
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(Settings.System.getUriFor("power_save_type"),
                true, powerSaveObserver);
    }

    /**
     * Unregisters the most recently created observer; the field still points to it afterwards.
     */
    public void unregisterPowerSaveObserver() {
        if (powerSaveObserver != null) {
            context.getContentResolver().unregisterContentObserver(powerSaveObserver);
        }
    }

    /**
     * Closes the add-group dialog if it is showing; a later request builds a new one.
     */
    public void dismissDialogOnNightModeChange() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            LogUtils.logDebug(TAG,"dialog is showing and night mode changed, dismiss the dialog.");
        }
    }

    private class PowerSaveObserver extends ContentObserver {
        public PowerSaveObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AppGroupManager.this.updateAppGroupShortcutAsync();
        }
    }

    /**
     * Returns true only if at least 1000 ms have passed since the previous call, and records every
     * call, including refused ones. Example: calls at t, t+600 and t+1300 give true, false, false,
     * because the last gap is only 700 ms.
     */
    private boolean shouldUpdate() {
        long currentTime = System.currentTimeMillis();
        boolean shouldUpdate = currentTime - lastUpdateTime >= 1000;
        lastUpdateTime = currentTime;
        return shouldUpdate;
    }
    /**
     * Body of updateTask, run on the TaskLoader thread after the delay.
     */
    private void runUpdateTask() {
        LogUtils.logDebug(TAG, "accept UpdateShortcutTask.");
        updateShortcutsWithTheme();
    }
}
