/*
 * Holds one app row for the settings lists, extending AppInfo with a resolved activity, an extra
 * bitmap, a pending intent and a sort position. It also supplies a shared comparator that orders
 * entries by the pinyin of their titles: entries with null titles come first, titles whose pinyin
 * starts with the marker character get special handling, and everything else uses locale
 * collation. Only the first constructor records a sort index and a component name; the other two
 * set the mirror value instead.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.vivo.smartmultiwindow.configs.AppInfo;
import com.vivo.smartmultiwindow.utils.FreeformUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.text.Collator;
import java.util.Comparator;

public class AppEntry extends AppInfo {
    /**
     * The comparator is declared raw and casts inside compare, so passing anything other than
     * AppEntry objects throws ClassCastException.
     */
    public static final Comparator<AppEntry> SORT_COMPARATOR = new Comparator() {

        // Compares the pinyin forms of the titles; a leading marker character is stripped before collation
        private int compareTitles(AppEntry ra, AppEntry rb) {
            if (ra.title == null && rb.title != null) {
                return -1;
            }
            if (ra.title != null && rb.title == null) {
                return 1;
            }
            // This line is reached only when both titles are null, so the two entries tie.
            if (ra.title == null) {
                return 0;
            }
            String va = FreeformUtils.getPinYin(ra.title);
            String vb = FreeformUtils.getPinYin(rb.title);
            // A marked title whose pinyin contains the other, unmarked pinyin sorts after it, and
            // the mirrored check below sorts it before.
            if (va.startsWith("\u2171") && !vb.startsWith("\u2171") && va.contains(vb)) {
                return 1;
            }
            if (vb.startsWith("\u2171") && !va.startsWith("\u2171") && vb.contains(va)) {
                return -1;
            }
            if (va.startsWith("\u2171") && !vb.startsWith("\u2171") && !va.contains(vb)) {
                // Trimming leaves the leading marker in place, then substring(2) drops the first
                // two characters; a trimmed pinyin of length 6 keeps its last 4 for the
                // comparison.
                String aTrimed = new String(va).trim().substring(2);
                LogUtils.logDebug("trim", "aTrimed:" + aTrimed);
                Collator tempsat = Collator.getInstance();
                // This falls back to plain code-point ordering only if no collator instance is
                // returned.
                if (tempsat == null) {
                    return aTrimed.compareTo(vb);
                }
                return tempsat.compare(aTrimed, vb);
            } else if (!va.startsWith("\u2171") && vb.startsWith("\u2171") && vb.contains(va)) {
                return 1;
            } else if (!va.startsWith("\u2171") && vb.startsWith("\u2171") && !vb.contains(va)) {
                String bTrimed = new String(vb).trim().substring(2);
                LogUtils.logDebug("trim", "bTrimed:" + bTrimed);
                Collator tempsatb = Collator.getInstance();
                if (tempsatb == null) {
                    return va.compareTo(bTrimed);
                }
                return tempsatb.compare(va, bTrimed);
            } else if (va.startsWith("\u2171") && vb.startsWith("\u2171")) {
                String aTrimed = new String(va).trim().substring(2);
                String bTrimed = new String(vb).trim().substring(2);
                LogUtils.logDebug("trim", "bTrimed:" + bTrimed);
                LogUtils.logDebug("trim", "aTrimed:" + aTrimed);
                Collator temp = Collator.getInstance();
                if (temp == null) {
                    return aTrimed.compareTo(bTrimed);
                }
                return temp.compare(aTrimed, bTrimed);
            } else {
                Collator instance = Collator.getInstance();
                if (instance == null) {
                    return va.compareTo(vb);
                }
                return instance.compare(va, vb);
            }
        }

        @Override
        public int compare(Object object, Object object2) {
            return compareTitles((AppEntry) object, (AppEntry) object2);
        }
    };
    public Bitmap icon2;
    public PendingIntent pendingIntent;
    public ResolveInfo resolveInfo;
    public int sortIndex;
    private ComponentName componentName;

    /**
     * Records the list position as sortIndex and builds the component name from the resolved
     * activity's package and class; a null package string keeps the inherited pkg value.
     */
    public AppEntry(ResolveInfo ri, int position, String pcgstr) {
        this.resolveInfo = ri;
        this.sortIndex = position;
        if (pcgstr != null) {
            this.pkg = pcgstr;
        }
        if (ri != null) {
            this.componentName = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
    }

    public AppEntry(ResolveInfo ri, String pcgstr, int mirror) {
        this.resolveInfo = ri;
        this.pkg = pcgstr;
        this.mirror = mirror;
    }

    public AppEntry(String pcgstr, int mirror) {
        this.pkg = pcgstr;
        this.mirror = mirror;
    }
}
