/*
 * Parses a split-screen whitelist XML document through SAX callbacks into lists of split-screen
 * apps, input-method apps, app mode entries, interaction items and per-key value lists.
 * startDocument prepares the collections and the key list from AppWhiteListConfig. startElement
 * opens a section by setting currentTag and clearing sectionClosed, then sends child elements to
 * the matching parse method. endElement closes the section again, and characters checks the text
 * of the upgrade-info tags against the values given to setUpgradeInfo. setUpgradeInfo must run
 * before parsing, and the getters return data only when isValid holds once parsing is done.
 */
package com.vivo.smartmultiwindow.configs;

import android.os.FtBuild;

import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析白名单的XML文件读取内容中转层
 */
public class WhiteListFileReadHandler extends DefaultHandler {
    private static final String TAG = "WhiteListFileReadHandler";
    /**
     * Name of the section or upgrade-info tag now open, or null; child elements are routed by it,
     * and endElement acts only on an end tag with this exact name.
     */
    private String currentTag;
    private ArrayList<AppInfo> splitApps;
    private ArrayList<AppInfo> imeApps;
    private ArrayList<AppsModeItem> appModes;
    private String whitelistSwitch = "on"; // default is on
    private String productName = "";
    private int productVersion = 0;
    private int androidVersion = 0;
    /**
     * Stays -1 until the root tag is seen; a root tag without a usable inner_file_version
     * attribute sets it to 0.
     */
    private long innerFileVersion = -1;
    /**
     * Set to true in startDocument and set to false by the first failing upgrade-info check; after
     * that, startElement ignores every tag except the root.
     */
    private boolean upgradeInfoMatched = false;
    private boolean configStarted = false;
    /**
     * Starts true so child elements are ignored until a section tag opens; a section left open at
     * the end makes the file invalid.
     */
    private boolean sectionClosed = true;
    private String invalidReason;

    /**
     * Maps each built-in key to the item values collected under the section of that name.
     */
    private HashMap<String, ArrayList<String>> itemValues;
    /**
     * Built-in section keys from AppWhiteListConfig; they are read once, on the first document.
     */
    private ArrayList<String> itemKeys;
    private AppWhiteListConfig deviceInfo;

    private ArrayList<SplitInteractiveItem> interactiveItems;

    /**
     * Gives the device values that checkUpgradeInfo compares against; it must be called before
     * parsing, or the checks compare against "" and 0.
     */
    public void setUpgradeInfo(String product, int pVer, int aVer) {
        productName = product;
        productVersion = pVer;
        androidVersion = aVer;
    }

    /**
     * Maps an apptype attribute to a numeric category, for example "app_video" gives 2; an unknown
     * text gives 0.
     */
    private int parseAppType(String apptype) {
        int type = 0;
        switch (apptype) {
            case "app_message":
                type = 1;
                break;
            case "app_video":
                type = 2;
                break;
            case "app_pay":
                type = 3;
                break;
            case "app_browser":
                type = 4;
                break;
            case "app_read":
                type = 5;
                break;
            case "app_office":
                type = 6;
                break;
            case "app_map":
                type = 7;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    /**
     * Returns defVal for null or empty text and for text that does not parse, for example ("12a",
     * 5) logs the error and returns 5.
     */
    private int parseIntAttr(String intStr, int defVal) {
        int val = defVal;
        try {
            if(intStr != null && intStr.length() > 0){
                val = Integer.parseInt(intStr);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
        return val;
    }

    private long parseLongAttr(String longStr, long defVal) {
        long val = defVal;
        try {
            if(longStr != null && longStr.length() > 0){
                val = Long.parseLong(longStr);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        }
        return val;
    }

    /**
     * Adds a mode entry only for a modeitem element with a non-empty name; a missing or unparsable
     * fullmode gives 0.
     */
    private void parseAppsModeItem(String localName, Attributes attributes) {
        LogUtils.logDebug(TAG, "appsmode section");
        if ("modeitem".equals(localName)) {
            String item = attributes.getValue("name");
            if (item == null || item.equals("")) {
                item = null;
            }
            String fullModeStr = attributes.getValue("fullmode");
            int fullMode = 0;
            if(fullModeStr != null && !fullModeStr.equals("")) {
                try {
                    fullMode = Integer.parseInt(fullModeStr);
                } catch (Exception e) {
                    LogUtils.logError(TAG, "Exception e  = " + e);
                }
            }
            if (item != null) {
                appModes.add(new AppsModeItem(item, fullMode));
            }
        }
    }

    /**
     * Each missing or unparsable numeric attribute becomes 0, and the key may be null; every
     * describeitem element reached here adds one entry.
     */
    private void parseSplitInteractiveItem(Attributes attributes) {
        if(attributes == null){
            return;
        }
        String key = attributes.getValue("key");
        String typeStr = attributes.getValue("type");
        String visibleStr = attributes.getValue("visible");
        String priorityStr = attributes.getValue("priority");
        String valueStr = attributes.getValue("value");
        int type = parseIntAttr(typeStr, 0);
        int visible = parseIntAttr(visibleStr, 0);
        int priority = parseIntAttr(priorityStr, 0);
        int value = parseIntAttr(valueStr, 0);
        SplitInteractiveItem item = new SplitInteractiveItem(key, type, visible, priority, value);
        LogUtils.logDebug(TAG, "SplitInteractiveItem " + item.toString());
        interactiveItems.add(item);
    }

    /**
     * Returns false only when the tag text sets a constraint that the device values from
     * setUpgradeInfo do not meet.
     */
    private boolean checkUpgradeInfo(String tag, String info) {
        if (info == null || "".equals(info)) {
            info = null;
        }
        LogUtils.logDebug(TAG, "UpgradeInfo " + tag + " is " + info);
        switch (tag) {
            case "AndroidVersion":
                // Empty text or "0" gives 0, which places no constraint; for example "29" against
                // an androidVersion of 30 fails.
                int aVer = parseIntAttr(info, 0);
                if (aVer != 0 && aVer != androidVersion) {
                    return false;
                }
                break;
            case "ProductName":
                // Product names are compared case-insensitively, so "ABC" matches "abc".
                if (info != null && !info.equalsIgnoreCase(productName)) {
                    return false;
                }
                break;
            case "ProductVersion":
                int pVer = parseIntAttr(info, 0);
                // Only positive values are enforced, so a negative or unparsable version passes.
                if (pVer > 0 && pVer != productVersion) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Inside AllowSplitApp only package and whitelistswitch elements are used; any other child is
     * ignored.
     */
    private void dispatchSection(String localName, Attributes attributes) {
        if ("package".equals(localName)) {
            parsePackageSection(localName, attributes);
        } else if ("whitelistswitch".equals(localName)) {
            parseWhitelistSwitch(localName, attributes);
        }
    }

    /**
     * Values are collected only while the open section is one of the built-in keys; the value
     * attribute is stored even when it is null.
     */
    private void addItemValue(Attributes attributes) {
        if (currentTag != null && itemValues.containsKey(currentTag)) {
            String value = attributes.getValue("value");
            itemValues.get(currentTag).add(value);
            LogUtils.logDebug(currentTag, "add value" + value);
        }
    }

    /**
     * Turns one package element into an entry for the IME list or the split list, after filtering
     * by location and working out the split mode.
     */
    private void parsePackageSection(String localName, Attributes attributes) {
        LogUtils.logDebug(TAG, "parse new whitelist package section");
        String title = attributes.getValue("title");
        String pkgName = attributes.getValue("name");
        if (pkgName == null || pkgName.length() <= 0 ) {
            return;
        }
        // 如果xml标签中有location标签则额外判断
        boolean isOverSeas = false; // OverSeas location items
        boolean isAllLocation = false; // items for all locations
        String locationInfo = attributes.getValue("location");
        // The location value "all" keeps the entry on both kinds of device; "overseas" keeps it
        // only on overseas devices; any other value or none keeps it only on domestic devices.
        if (locationInfo != null && locationInfo.length() > 0) {
            isOverSeas = "overseas".equals(locationInfo);
            isAllLocation = "all".equals(locationInfo);
        }
        if (!deviceInfo.isOverseas() && isOverSeas) {
            LogUtils.logDebug(TAG, "OverSeas items at Domestic machine, return.");
            return;
        }
        if (deviceInfo.isOverseas() && !isOverSeas && !isAllLocation) {
            LogUtils.logDebug(TAG, "Domestic items at OverSeas machine, return.");
            return;
        }
        // The split mode comes from these two flags: full_app=1 gives 0, msg_app=1 gives 1, both
        // set or neither set gives -1.
        int fullApp = parseIntAttr(attributes.getValue("passive_full_app"), 0);
        int msgApp = parseIntAttr(attributes.getValue("passive_msg_app"), 0);
        int type = parseAppType(attributes.getValue("apptype"));
        // An entry with no priority attribute gets 100.
        int priority = parseIntAttr(attributes.getValue("priority"), 100);
        String noCountry = attributes.getValue("no_country");
        int splitMode = -1;
        int imeApp = parseIntAttr(attributes.getValue("ime_app"), 0);
        String specifyTitle = attributes.getValue("title");
        if (specifyTitle != null && specifyTitle.length() > 0) {
            title = specifyTitle; //提供标签title覆盖默认title
        }
        if (fullApp == 1 && msgApp == 1) {
            splitMode = -1;// ignore, print log
            LogUtils.logWarn(TAG, "error is xml ====> title = " + title + ", pkg = " + pkgName + ", localName = " + localName);
        } else {
            if (fullApp == 1) {
                splitMode = 0;// is full app
            } else if (msgApp == 1) {
                splitMode = 1;// is message app
            }
        }
        // IME apps are added whatever their split mode; any other app is added only with split
        // mode 0 or 1, so a package with both flags or neither flag is dropped.
        if (imeApp == 1) {
            imeApps.add(new AppInfo(title, pkgName, true, splitMode, type));
        } else {
            if (splitMode >= 0) {
                // The third AppInfo argument is false only for the package com.sie.mp.
                splitApps.add(new AppInfo(title, pkgName, !"com.sie.mp".equals(pkgName), splitMode, type, priority, noCountry));
            }
        }
    }

    /**
     * Unlike package entries, no "all" value exists here: an overseas device uses only switches
     * marked overseas, and a domestic device uses only switches not marked overseas.
     */
    private void parseWhitelistSwitch(String localName, Attributes attributes) {
        LogUtils.logDebug(TAG, "parse new tag whitelistswitch section");
        // 如果xml标签中有location标签则额外判断
        String locationInfo = attributes.getValue("location");
        boolean isOverSeas = false; // OverSeas location items
        if (locationInfo != null && locationInfo.length() > 0) {
            isOverSeas = "overseas".equals(locationInfo);
        }
        if (!deviceInfo.isOverseas() && isOverSeas) {
            LogUtils.logDebug(TAG, "OverSeas items at Domestic machine, return.");
            return;
        }
        if (deviceInfo.isOverseas() && !isOverSeas) {
            LogUtils.logDebug(TAG, "Domestic items at OverSeas machine, return.");
            return;
        }

        String switchValue = attributes.getValue("switch");
        LogUtils.logInfo(TAG, "attrs switch = " + switchValue);
        // A switch element without a switch attribute leaves the earlier value, which starts as
        // "on".
        if (switchValue != null) {
            whitelistSwitch = switchValue;
        }
    }

    public String getWhitelistSwitch() {
        return whitelistSwitch;
    }

    /**
     * Returns null both when the file is invalid and when the list is empty, so callers cannot
     * tell these cases apart; the other list getters behave the same way.
     */
    public ArrayList<AppInfo> getSplitApps() {
        if (!isValid()) {
            return null;
        }

        if (splitApps.size() > 0) {
            return splitApps;
        } else {
            return null;
        }
    }

    public ArrayList<AppInfo> getImeApps() {
        if (!isValid()) {
            return null;
        }

        if (imeApps.size() > 0) {
            return imeApps;
        } else {
            return null;
        }
    }

    public ArrayList<AppsModeItem> getAppModes() {
        if (!isValid()) {
            return null;
        }

        if (appModes.size() > 0) {
            return appModes;
        } else {
            return null;
        }
    }

    /**
     * An invalid file reports -1, the same as a file whose root tag was never reached.
     */
    public long getInnerFileVersion() {
        if (!isValid()) {
            return -1;
        }
        return innerFileVersion;
    }

    public HashMap<String, ArrayList<String>> getItemValues() {
        if (!isValid()) {
            return null;
        }
        return itemValues;
    }

    /**
     * Unlike the other getters, this one returns the list without checking validity.
     */
    public ArrayList<SplitInteractiveItem> getInteractiveItems(){
        return interactiveItems;
    }

    public boolean isValid() {
        // start tag and end tag must be a pair and the upgradeInfo must be matching.
        boolean valid = configStarted && upgradeInfoMatched && sectionClosed;
        if (!valid) {
            LogUtils.logWarn(TAG, "File is invalid reason: " + getInvalidReason());
        }
        return valid;
    }

    /**
     * Reports the first failing condition in this order: root tag missing, upgrade info not
     * matching, section not closed.
     */
    public String getInvalidReason() {
        if (!configStarted & sectionClosed) {
            invalidReason = "File is invalid!\n";
        } else if (!upgradeInfoMatched) {
            invalidReason = "The upgradeInfo is not matching!";
        } else if (!sectionClosed) {
            invalidReason = "File is invalid!\nTag is not closed! \n";
        }

        return invalidReason;
    }

    /**
     * Lists and maps are created only when null, so a handler reused for a second document keeps
     * its earlier apps and modes, while each key in itemValues gets a fresh empty list every time.
     */
    @Override
    public void startDocument() {
        LogUtils.logDebug(TAG, "startDocument");
        if(deviceInfo == null){
            deviceInfo = AppWhiteListConfig.getInstance();
        }
        if(itemKeys == null){
            itemKeys = deviceInfo.getBuiltInList();
        }
        if (itemValues == null) {
            itemValues = new HashMap<String, ArrayList<String>>();
        }
        for(String key : itemKeys){
            itemValues.put(key, new ArrayList<String>());
        }
        if (splitApps == null) {
            splitApps = new ArrayList<AppInfo>();
            //特定机型或ROM版本下，在分屏白名单中增加这些内置应用项
            if (AppConfig.isSpecialModel() || AppConfig.isRestricted() 
                     || FtBuild.getRomVersion() >= 13.0F){
                // The built-in entries use split mode 1 and type 1, the category that parseAppType
                // gives for "app_message".
                addBuiltinApps();
            }
        }
        if (imeApps == null) {
            imeApps = new ArrayList<AppInfo>();
        }
        if (appModes == null) {
            appModes = new ArrayList<AppsModeItem>();
        }
        if(interactiveItems == null){
            interactiveItems = new ArrayList<SplitInteractiveItem>();
        }
        // Matching starts out true. One mismatching AndroidVersion, ProductName or ProductVersion
        // turns off all further parsing for this document.
        upgradeInfoMatched = true;
    }

    /**
     * Adds fixed entries to splitApps ahead of any entries from the XML; one more entry is added
     * only when AppConfig.isOverseas is set.
     */
    private void addBuiltinApps() {
        AppInfo workweixinItem = new AppInfo("qiyeweixin", "com.tencent.wework",
                true, 1, 1, 0, "");
        splitApps.add(workweixinItem);

        AppInfo livetalkItem = new AppInfo("lianxin", "com.zenmen.palmchat",
                true, 1, 1, 0, "");
        splitApps.add(livetalkItem);

        AppInfo paipaiItem = new AppInfo("paipai", "com.ifreetalk.ftalk",
                true, 1, 1, 0, "");
        splitApps.add(paipaiItem);

        AppInfo weiguangItem = new AppInfo("weiguang", "com.qingqi.dianbo",
                true, 1, 1, 0, "");
        splitApps.add(weiguangItem);

        AppInfo yixinItem = new AppInfo("yixin", "im.yixin",
                true, 1, 1, 0, "");
        splitApps.add(yixinItem);

        AppInfo timItem = new AppInfo("TIM", "com.tencent.tim",
                true, 1, 1, 0, "");
        splitApps.add(timItem);



        AppInfo timOsItem = new AppInfo("TIM", "com.tencent.tim",
                true, 1, 1, 0, "");
        splitApps.add(timOsItem);

        if (AppConfig.isOverseas) {
            AppInfo messengerLiteOsItem = new AppInfo("Messenger Lite", "com.facebook.mlite",
                    true, 1, 1, 0, "");
            splitApps.add(messengerLiteOsItem);
        }
    }

    /**
     * Closes the open section only when the end tag has the same name as currentTag, so the end
     * tags of nested package, item or modeitem elements do not close their section.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        LogUtils.logDebug(TAG, "endElement localName = " + localName);
        if(localName != null && localName.equals(currentTag)){
            switch (localName){
                case "smartmultiwindow_config":
                    break;
                case "AndroidVersion":
                case "ProductName":
                case "ProductVersion":
                    // Upgrade-info tags never cleared sectionClosed, so only currentTag is reset
                    // here.
                    currentTag = null;
                    break;
                case "AllowSplitApp":
                case "NotAllowSplitApp":
                case "AppsMode":
                    sectionClosed = true;
                    currentTag = null;
                    break;
                case "NeedRemoveApp":
                    sectionClosed = true;
                    currentTag = null;
                    break;
                case "SplitInteractiveDescribe":
                    sectionClosed = true;
                    currentTag = null;
                    // Returns at once because SplitInteractiveDescribe needs no check against the
                    // built-in keys.
                    return;
                default:
                    break;
            }
            // A built-in key section is closed here, because the switch above only handles the
            // fixed tag names.
            for(String key : itemKeys){
                if(key.equals(localName)){
                    sectionClosed = true;
                    currentTag = null;
                    break;
                }
            }
        }
    }

    /**
     * Handles the root tag first so that configStarted and the file version are set even after a
     * failed upgrade check; all other tags are skipped once the check fails or while no root tag
     * has been seen.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        LogUtils.logDebug(TAG, "startElement localName = " + localName);
        if("smartmultiwindow_config".equals(localName)){
            String versionStr = attributes.getValue("inner_file_version");
            innerFileVersion = parseLongAttr(versionStr, 0);
            configStarted = true;
            return;
        }
        if(!upgradeInfoMatched || !configStarted){
            return;
        }
        // Fixed tag names are mapped to a code, and -1 covers built-in keys and child elements.
        int tagType = -1;
        switch (localName){
            case "AndroidVersion":
                tagType = 3;
                break;
            case "ProductName":
                tagType = 4;
                break;
            case "ProductVersion":
                tagType = 5;
                break;
            case "AllowSplitApp":
                tagType = 0;
                break;
            case "NotAllowSplitApp":
                tagType = 1;
                break;
            case "AppsMode":
                tagType = 2;
                break;
            case "NeedRemoveApp":
                tagType = 6;
                break;
            case "SplitInteractiveDescribe":
                tagType = 7;
                break;
            default:
                break;
        }
        switch (tagType){
            case 0:
                currentTag = "AllowSplitApp";
                sectionClosed = false;
                break;
            case 1:
                currentTag = "NotAllowSplitApp";
                sectionClosed = false;
                break;
            case 2:
                currentTag = "AppsMode";
                sectionClosed = false;
                break;
            case 3:
                currentTag = "AndroidVersion";
                break;
            case 4:
                currentTag = "ProductName";
                break;
            case 5:
                currentTag = "ProductVersion";
                break;
            case 6:
                currentTag = "NeedRemoveApp";
                sectionClosed = false;
                break;
            case 7:
                currentTag = "SplitInteractiveDescribe";
                sectionClosed = false;
                break;
            default:
                // A built-in key section opens only when its type attribute fits the device: no
                // type means always, "1" means domestic only, "2" means overseas only and "3"
                // means both; for example, type="2" on a domestic device leaves the section
                // closed, so its items are skipped.
                if(itemKeys != null && itemKeys.contains(localName)){
                    String type = attributes.getValue("type");
                    if (type == null
                            // 国内版有此标签且值为1 || 海外版有此标签且值为2 || 国内和海外都拉取的标签值为3
                            || ("1".equals(type) && !AppConfig.isOverseas)
                            || ("2".equals(type) && AppConfig.isOverseas)
                            || ("3".equals(type))
                            ) {
                        currentTag = localName;
                        sectionClosed = false;
                    }
                }else {
                    // Child elements outside an open section are ignored.
                    if(sectionClosed){
                        break;
                    }
                    if("AllowSplitApp".equals(currentTag)){
                        dispatchSection(localName, attributes);
                    }else if("AppsMode".equals(currentTag)){
                        parseAppsModeItem(localName, attributes);
                    }else if("item".equals(localName)){
                        addItemValue(attributes);
                    }else if("describeitem".equals(localName)){
                        parseSplitInteractiveItem(attributes);
                    }
                }
                break;
        }
    }

    /**
     * Only text inside the AndroidVersion, ProductName and ProductVersion tags is used; once one
     * check fails, upgradeInfoMatched stays false for the rest of the document.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        if (upgradeInfoMatched && currentTag != null) {
            String info = new String(ch, start, length);
            if ("AndroidVersion".equals(currentTag) || "ProductName".equals(currentTag)
                    || "ProductVersion".equals(currentTag)) {
                upgradeInfoMatched = checkUpgradeInfo(currentTag, info);
            }
        }
    }
}
