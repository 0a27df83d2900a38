/*
 * Reads a raw XML resource into lists of default application entries, keyed by configuration tag,
 * and picks one list by region. The constructor builds the key from LauncherConfig's
 * launcher_overseas value, so that value must be loaded first for the overseas key to be chosen.
 * parseConfig refills mConfigList, and getConfigs returns the list for the chosen key or falls
 * back to the common one.
 */
package com.vivo.smartmultiwindow.minilauncher2.config;

import android.content.Context;

import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 读取/res/raw/launcher_panel_default_config文件中的应用默认配置
 */
public class AllAppsLayerDefaultConfig {
    /**
     * The parser sets only type, package, class and cell coordinates; every other field keeps its
     * default.
     */
    public static class ConfigInfo {
        public int mType = -1;
        public String mPackageName = null;
        public String mClassName = null;
        public int mScreen = 0;
        public int mContainer = -1;
        public int mCellX = -1;
        public int mCellY = -1;
        public int mSpanX = 1;
        public int mSpanY = 1;
        public String mTitleStr = null;
        public String mIconResource = null;
        public String mUri = null;

        @Override
        public String toString() {
            return "ConfigInfo [mType=" + mType + ", mPackageName=" + mPackageName + ", mClassName="
                    + mClassName + ", mScreen=" + mScreen + ", mContainer=" + mContainer
                    + ", mCellX=" + mCellX + ", mCellY=" + mCellY + ", mSpanX=" + mSpanX
                    + ", mSpanY=" + mSpanY + ", mTitleStr=" + mTitleStr + ", mIconResource="
                    + mIconResource + ", mUri=" + mUri + "]";
        }
    };
    // <配置名, 配置列表>
    private HashMap<String, ArrayList<ConfigInfo>> mConfigList =
        new HashMap<String, ArrayList<ConfigInfo>>();
    /**
     * The constructor completes this prefix with either common or overseas.
     */
    private String mCfgKey = "cfg_default_";

    /**
     * 创建配置信息
     *
     * @param itemTag 标签名
     * @param parser
     * @param attrs 标签属性
     * @return 配置信息
     */
    private ConfigInfo createConfigInfo(String itemTag,
            XmlPullParser parser, HashMap<String, String> attrs) {
        ConfigInfo info = new ConfigInfo();
        // Every parsed entry gets type 1.
        info.mType = 1;
        info.mPackageName = attrs.get("packageName");
        info.mClassName = attrs.get("className");

        String cellX = attrs.get("cellX");
        if (cellX != null && cellX.length() > 0) {
            // Integer.decode also accepts hex with 0x or # and octal with a leading 0; a malformed
            // value throws, which stops parseConfig's loop.
            info.mCellX = Integer.decode(cellX);
        }
        String cellY = attrs.get("cellY");
        if (cellY != null && cellY.length() > 0) {
            info.mCellY = Integer.decode(cellY);
        }

        return info;
    }

    private void logConfigs() {
        Iterator<Map.Entry<String, ArrayList<ConfigInfo>>> ite =
            mConfigList.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, ArrayList<ConfigInfo>> entry = ite.next();
            String entryKey = entry.getKey();
            ArrayList<ConfigInfo> entryValue = entry.getValue();
            LogUtils.logDebug("minilauncher2.AllAppsLayerDefaultConfig",
                    "-------------------------");
            LogUtils.logDebug("minilauncher2.AllAppsLayerDefaultConfig", "device config = "
                    + entryKey);
            for (ConfigInfo info : entryValue) {
                LogUtils.logDebug("minilauncher2.AllAppsLayerDefaultConfig", "config info : " + info);
            }
            LogUtils.logDebug("minilauncher2.AllAppsLayerDefaultConfig","#########################");
        }
    }

    /**
     * 读取配置信息，找不到当前配置时使用cfg_default_common
     * @return 配置列表
     */
    public ArrayList<ConfigInfo> getConfigs() {
        // Returns null when neither the chosen key nor the common key was parsed.
        return mConfigList.containsKey(mCfgKey) ? mConfigList.get(mCfgKey) : mConfigList.get("cfg_default_common");
    }

    public void parseConfig(Context context) {
        try {
            XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
            fac.setNamespaceAware(true);
            XmlPullParser parser = fac.newPullParser();
            // Finds the raw resource by name through LauncherConfig.
            LauncherConfig.setParserInput(parser, "launcher_panel_default_config", context);
            int event = parser.getEventType();
            HashMap<String, String> attrs = new HashMap<String, String>();
            ArrayList<ConfigInfo> list = null;
            // Cleared first so repeated parses don't keep lists from earlier runs.
            mConfigList.clear();
            do {
                if (event == XmlPullParser.START_TAG) {
                    String itemTag = parser.getName();
                    int count = parser.getAttributeCount();
                    attrs.clear();
                    for (int i = 0; i < count; i++) {
                        attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }

                    // Each cfg_default_ tag starts a new list; a repeated tag replaces the earlier
                    // list in the map.
                    if (itemTag != null && itemTag.startsWith("cfg_default_")) {
                        list = new ArrayList<ConfigInfo>();
                        mConfigList.put(itemTag, list);
                    }

                    // End tags are not tracked, so each application tag joins the most recently
                    // opened list; any that come before the first cfg_default_ tag are dropped.
                    if (list != null && "application".equals(itemTag)) {
                        ConfigInfo info = createConfigInfo(itemTag, parser, attrs);
                        list.add(info);
                    }
                }
                event = parser.next();
            } while (event != XmlPullParser.END_DOCUMENT);
        } catch (Exception e) {
            // On failure, lists built before the exception stay in mConfigList.
            LogUtils.logErrorWithThrowable("minilauncher2.AllAppsLayerDefaultConfig",
                    "parsePanelDefaultConfig|", e);
        }
        logConfigs();
    }

    public AllAppsLayerDefaultConfig() {
        // A missing key yields the string "null" from getString, which is not "yes", so the common
        // key is chosen.
        if (!"yes".equals(LauncherConfig.getString("launcher_overseas"))) {
            mCfgKey += "common";
        } else {
            mCfgKey += "overseas";
        }
    }
}
