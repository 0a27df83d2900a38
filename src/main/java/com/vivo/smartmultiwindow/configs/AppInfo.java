package com.vivo.smartmultiwindow.configs;

import android.graphics.Bitmap;

import com.vivo.smartmultiwindow.utils.LogUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppInfo {
    public String title;
    public String tag;

    public String pkg;
    public boolean enable;
    public int priority;
    public String extraInfo;
    public int extraFlag;

    public Bitmap icon;

    public int type;
    public int softType;
    public int mirror;

    public String[] keywords;

    public AppInfo() {}

    public AppInfo(String title, String pkg, Bitmap icon, boolean enable, int type, int softType) {
        this.title = title;
        this.pkg = pkg;
        this.enable = enable;
        this.icon = icon;
        this.type = type;
        this.softType = softType;
    }

    public AppInfo(String title, String pkg, Bitmap icon, boolean enable, int type, int softType, int mirror) {
        this.title = title;
        this.pkg = pkg;
        this.enable = enable;
        this.icon = icon;
        this.type = type;
        this.softType = softType;
        this.mirror = mirror;
    }

    public AppInfo(String title, String pkg, boolean enable, int type, int softType, int priority, String tag) {
        this.title = title;
        this.pkg = pkg;
        this.enable = enable;
        this.type = type;
        this.softType = softType;
        this.priority = priority;
        this.tag = tag;
    }

    public AppInfo(String title, String pkg, boolean enable, int type, int softType,
                   String info) {
        this.title = title;
        this.pkg = pkg;
        this.enable = enable;
        this.type = type;
        this.softType = softType;
        this.extraInfo = info;
    }

    public AppInfo(String title, String pkg, boolean enable, int type, int softType,
                   String info, int flag) {
        this.title = title;
        this.pkg = pkg;
        this.enable = enable;
        this.type = type;
        this.softType = softType;
        this.extraInfo = info;
        this.extraFlag = flag;
    }

    public AppInfo(String title, String pkg, boolean enable, int type, int softType) {
        this.title = title;
        this.pkg = pkg;
        this.enable = enable;
        this.type = type;
        this.softType = softType;
    }

    /**
     * Leaves enable false and type, softType and priority at 0.
     */
    public AppInfo(String title, String pkg, String[] keywords){
        this.title = title;
        this.pkg = pkg;
        this.keywords = keywords;
    }

    /**
     * Overwrites the same six fields as the first constructor, leaving priority, tag, mirror,
     * extras and keywords unchanged.
     */
    public void update(String title, String pkg, Bitmap icon, boolean enable, int type, int softType) {
        this.title = title;
        this.pkg = pkg;
        this.enable = enable;
        this.icon = icon;
        this.type = type;
        this.softType = softType;
    }

    /**
     * Linear scan returning the first entry whose pkg equals the argument; returns null for a null
     * or empty list, a null pkg or no match, and skips entries with a null pkg.
     */
    public static AppInfo findByPkg(ArrayList<AppInfo> items, String pkg) {
        if (items == null || items.size() <= 0 || pkg == null) {
            return null;
        }
        for (AppInfo info : items) {
            if (info.pkg != null && info.pkg.equals(pkg)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Sorts in place with localeComparator; titleComparator is not used here. A null list is
     * ignored.
     */
    public static void sortItems(ArrayList<AppInfo> items) {
        if (items == null) {
            return;
        }
        Collections.sort(items, localeComparator);
    }

    /**
     * Orders null titles before non-null ones, and otherwise by String.compareTo, which compares
     * UTF-16 code units rather than following the locale.
     */
    public static final Comparator<AppInfo> titleComparator = new Comparator<AppInfo>() {
        @Override
        public final int compare(AppInfo a, AppInfo b) {
            if (a.title == null && b.title != null) {
                return -1;
            }
            if (a.title != null && b.title == null) {
                return 1;
            }
            if (a.title == null && b.title == null) {
                return 0;
            }
            return a.title.compareTo(b.title);
        }
    };

    public static final Comparator<AppInfo> localeComparator = new Comparator<AppInfo>() {
        @Override
        public final int compare(AppInfo a, AppInfo b) {
            if (a.title == null && b.title != null) {
                return -1;
            }
            if (a.title != null && b.title == null) {
                return 1;
            }
            if (a.title == null && b.title == null) {
                return 0;
            }
            if(a.title.startsWith("\u2161") && !b.title.startsWith("\u2161") && a.title.contains(b.title))
            {
                return -1;
            }
            if(a.title.startsWith("\u2161") && !b.title.startsWith("\u2161") && !a.title.contains(b.title))
            {
                String aTrimed = new String(a.title).trim().substring(2);
                LogUtils.logDebug("trim", "aTrimed:" + aTrimed);
                Collator c = Collator.getInstance();
                if (c == null) {
                    return aTrimed.compareTo(b.title);
                }
                return c.compare(aTrimed, b.title);
            }
            // Same as the first marker case with the roles swapped, returning 1 so the marked b
            // still comes before the plain a.
            if(!a.title.startsWith("\u2161") && b.title.startsWith("\u2161") && b.title.contains(a.title))
            {
                return 1;
            }
            if(!a.title.startsWith("\u2161") && b.title.startsWith("\u2161") && !b.title.contains(a.title))
            {
                String bTrimed = new String(b.title).trim().substring(2);
                LogUtils.logDebug("trim", "bTrimed:" + bTrimed);
                Collator c = Collator.getInstance();
                if (c == null) {
                    return a.title.compareTo(bTrimed);
                }
                return c.compare(a.title, bTrimed);
            }
            // Both marked: only the text after each marker is compared, so marked titles sort
            // among themselves by that text.
            if(a.title.startsWith("\u2161") && b.title.startsWith("\u2161")){
                String aTrimed = new String(a.title).trim().substring(2);
                String bTrimed = new String(b.title).trim().substring(2);
                LogUtils.logDebug("trim", "bTrimed:" + bTrimed);
                LogUtils.logDebug("trim", "aTrimed:" + aTrimed);
                Collator c = Collator.getInstance();
                if (c == null) {
                    return aTrimed.compareTo(bTrimed);
                }
                return c.compare(aTrimed, bTrimed);
            }
            Collator c = Collator.getInstance();
            if (c == null) {
                return a.title.compareTo(b.title);
            }
            return c.compare(a.title, b.title);
        }
    };

    /**
     * Produces "title, pkg, enable" or "..., disable" followed by the mirror value, omitting pkg
     * when null; a null title prints as "null".
     */
    @Override
    public String toString() {
        String info = title;
        if (pkg != null) {
            info = info + ", " + pkg;
        }
        if (enable) {
            info = info + ", enable" ;
        } else {
            info = info + ", disable";
        }
        info = info + ", mMirror = " + mirror;
        return info;
    }
}
