/*
 * Reads the smart multi-window XML configuration through SAX callbacks. It produces the app
 * whitelist, the IME whitelist, the full-screen app list, the whitelist switch, the emergent
 * activities and the inner file version. `setModel` should be called before parsing, because
 * packages, switches and constants are only taken from the common section or from the model
 * section whose name matches this device. Most elements set an "in" flag on open, and `endElement`
 * clears it. Opening a tag while its flag is still set marks an error. The getters return null (or
 * -1) when an error was seen or a tracked section is still open.
 */
package com.vivo.smartmultiwindow.configs;

import android.text.TextUtils;

import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WhiteListFreeformHandler extends DefaultHandler {

    private static final String XML_TAG_APPS_MODE = "appsmode";       //模式应用
    private static final String XML_TAG_APP_MODE_ITEM = "modeitem";      //模式应用：模式配置
    private static final String XML_TAG_COMMON = "common";             //一些公共的卡点配置
    private static final String XML_TAG_CONSTANTS = "constants";      //一些公共的卡点配置
    private static final String XML_TAG_FREEFORM_FULL_SCREEN_APP = "freeformfullscreenapp";  //全面屏适配应用
    private static final String XML_TAG_MODEL = "model";              //具体机型名
    private static final String XML_TAG_PACKAGE = "package";          //包名
    private static final String XML_TAG_SMART_MW_CONFIG = "smartmultiwindow_config";
    private static final String XML_TAG_VERSION = "version";          //版本号
    private static final String XML_TAG_WHITELIST = "whitelist";      //多窗口通用特性白名单
    private static final String XML_TAG_WHITELIST_SWITCH = "whitelistswitch";      //多窗口通用特性白名单开关

    private static final String XMLATTR_APPS_MODE_MODE_FULL = "fullmode";   //应用模式
    private static final String XMLATTR_APP_MODE_ITEM_MODE_NAME = "name";   //模式配置名称
    private static final String XMLATTR_COMMON_VALUE = "value";       //版本号值
    private static final String XMLATTR_CONSTANTS_MODULE = "module";   //常用卡点的模块名
    private static final String XMLATTR_CONSTANTS_VALUE = "value";     //常用卡点的值
    private static final String XMLATTR_FREEFORM_FULL_SCREEN_APP_LOCATION = "location"; //全面屏适配，国内外标示
    private static final String XMLATTR_FREEFORM_FULL_SCREEN_APP_NAME = "name";         //全面屏适配，包名加应用名
    private static final String XMLATTR_FREEFORM_FULL_SCREEN_APP_TITLE = "title";       //全面屏适配，应用名
    private static final String XMLATTR_INNER_FILE_VERSION = "inner_file_version";      //内部文件版本号
    private static final String XMLATTR_MODEL_NAME = "name";         //具体机型名
    private static final String XMLATTR_PACKAGE_ACTIVE_APP = "active_app";
    private static final String XMLATTR_PACKAGE_APPMSG_APP = "passive_msg_app";
    private static final String XMLATTR_PACKAGE_APPTYPE = "apptype";
    private static final String XMLATTR_PACKAGE_FREEFORM_ENABLE = "freeform_enable";    //是否在自由窗口打开
    private static final String XMLATTR_PACKAGE_FULLAPP = "passive_full_app";
    private static final String XMLATTR_PACKAGE_IME_APP = "ime_app";
    private static final String XMLATTR_PACKAGE_LOCATION = "location";   // "overseas" "all"
    private static final String XMLATTR_PACKAGE_NAME = "name";
    private static final String XMLATTR_PACKAGE_PLATFORM = "platform";  // "pad" "phone"
    private static final String XMLATTR_PACKAGE_TITLE = "title";
    private static final String XMLATTR_WHITELIST_SWITCH = "switch";                    //是否开启白名单，on/off
    private static final String XMLATTR_WHITELIST_SWITCH_LOCATION = "location";         //白名单开关，"overseas"表示海外

    /**
     * Each flag is set when its tag opens and cleared by the matching close tag in endElement;
     * reopening a tag whose flag is still set sets hasError.
     */
    private boolean inAppsMode = false;               //是否在模式应用列表标签内
    private boolean inCommon = false;                 //是否在common标签内
    /**
     * Set by common; `endElement` does not clear it, so it stays true until a model or version tag
     * opens, or an element arrives with a null local name.
     */
    private boolean inCommonSection = false;          //是否在XML配置文件之CommonSection数据标签内
    private boolean inConstants = false;
    private boolean inFreeformFullscreen = false;
    private boolean inModel = false;                  //是否在机型的数据标签内
    private boolean inModeItem = false;
    private boolean inPackage = false;                //是否在XML配置文件之应用信息标签内
    private boolean inSmartConfig = false;            //是否在smartmultiwindow_config标签内
    private boolean inVersion = false;                //是否在version标签内
    private boolean inWhitelist = false;              // 是否在在白名单标签内
    private boolean inWhitelistSwitch = false;        // 是否在在白名单开关内

    /**
     * Reset to 0 by each common tag and replaced by a valid version inside a matching model.
     * Entries are kept only while currentVersion <= phoneVersion, so a model block can target
     * newer firmware.
     */
    private int currentVersion = 0;                   //当前所表示新数据的版本号
    /**
     * Recomputed at every model tag and kept until the next one, so it also covers sibling
     * sections that follow the model tag.
     */
    private boolean matchesModel = false;             //是否匹配机型
    /**
     * Set on duplicate or misplaced tags; once true, every getter returns null or -1 for the rest
     * of this handler's life.
     */
    private boolean hasError = false;                 // 解析白名单文件是否有错误
    private ArrayList<String> emergentActivities = null; // FreeFormEmergentActivity 配置的值

    private long fileVersion = -1;               //内部文件版本号
    private ArrayList<AppInfo> whiteListApps = new ArrayList<>();
    // IME应用白名单
    private ArrayList<AppInfo> imeWhiteListApps = new ArrayList<>(); // 开启IME相关的白名单

    private ArrayList<AppsModeItem> modeItems = new ArrayList<>(); //应用多模式数据列表

    private String commonSwitch = "on";
    private String whiteListSwitch = "on";            // 多窗口通用特性白名单开关
    private String modelSwitch = null;                // 具体机型的发布开关，其若一直设置为null，则switch由commonSwitch来控制
    private String currentElement;
    private MultiWindowConfig myConfig = null;

    private ArrayList<AppInfo> fullScreenApps = new ArrayList<>(); // 全面屏适配应用列表
    /**
     * Set only by `setModel`. With the default 0, only entries whose currentVersion is 0 pass the
     * version gate, which includes those in the common section.
     */
    private int phoneVersion = 0;                     //phone版本号
    private String modelName = "";

    public WhiteListFreeformHandler() {
    }

    /**
     * Packs a dotted version into one int, with three decimal digits each for the minor and patch
     * parts. For example, "8.1.23" becomes the string "8001023" and then the int 8001023. Null,
     * empty or more than three parts give 0.
     */
    private int parsePhoneVersion(String phoneVersion) {
        String tmpModels[];
        int ttlver = 0;

        if ((phoneVersion == null) || (phoneVersion.length() <= 0)) {
            return ttlver;
        }

        tmpModels = phoneVersion.split("\\.");
        if ((tmpModels == null)) {
                return ttlver;
        } else {
            int tmplen = tmpModels.length;
            if (tmplen <= 0) {
                return ttlver;
            } else if (tmplen > 3) {
                return ttlver;
            }

            int major = 0;
            int minor = 0;
            int patchVersion = 0;
            // Unparsable parts fall back to 0 through `parseInt`, so "x.1.2" packs as 1002.
            major   = parseInt(tmpModels[0], 0);        //至少需要有主版本号, 0-999
            if ((tmplen != 1) && (tmplen != 2)) {
                minor = parseInt(tmpModels[1], 0); //次版本号, 0-999
                patchVersion = parseInt(tmpModels[2], 0); //补丁版本号, 0-999
            }

            //非法校验
            if ((major <= 999) && (minor <= 999) && (patchVersion <= 999)) {
                //                      主版本号     次版本号       修补版本号
                String bigVersion = String.format("%d%03d%03d", major, minor, patchVersion);
                ttlver = parseInt(bigVersion, ttlver);
                LogUtils.logInfo("WhiteListFileReadHandlerFreeform",
                        "parsePhoneVersion bigversion = " + bigVersion + ", finallversion = " + ttlver);
            }

            return ttlver;
        }
    }

    /**
     * Returns defaultValue for null, empty or unparsable text, and logs the exception in the last
     * case.
     */
    private long parseLong(String textValue, long defaultValue) {
        long returnvalue = defaultValue;
        if (textValue != null) {
            if (textValue.length() > 0) {
                try {
                    returnvalue =  Long.parseLong(textValue);
                } catch (Exception e) {
                    LogUtils.logError("WhiteListFileReadHandlerFreeform", "Exception e  = " + e);
                }
            }
        }

        return returnvalue;
    }

    /**
     * Same contract as `parseLong`: null or empty text returns defaultValue silently, and
     * unparsable text logs the error first.
     */
    private int parseInt(String textValue, int defaultValue) {
        int returnvalue = defaultValue;
        if (textValue != null) {
            if (textValue.length() > 0) {
                try {
                    returnvalue =  Integer.parseInt(textValue);
                } catch (Exception e) {
                    LogUtils.logError("WhiteListFileReadHandlerFreeform", "Exception e  = " + e);
                }
            }
        }

        return returnvalue;
    }

    /**
     * Maps "app_message" in any letter case to 1; every other non-empty value keeps defaultValue,
     * which the package branch passes as -1.
     */
    private int parseAppType(String textValue, int defaultValue) {
        int returnValue = defaultValue;
        if (textValue != null) {
            if (textValue.length() > 0) {
                if (textValue.equalsIgnoreCase("app_message")) {
                    returnValue = 1;
                }
            }
        }
        return returnValue;
    }

    /**
     * Open section flags at query time mean the document ended before those tags were closed, so
     * the results are treated as incomplete.
     */
    private boolean isInvalid() {
        return hasError || inPackage || inModel || inVersion || inCommon ||
                inWhitelistSwitch || inConstants || inWhitelist || inAppsMode || inModeItem;
    }

    /**
     * Returns null for an empty list as well as for an invalid parse, so callers cannot tell the
     * two apart.
     */
    public ArrayList<AppInfo> getWhiteListApps() {
        if (isInvalid()) {
            return null;
        }

        if (whiteListApps.size() >0) {
            return whiteListApps;
        } else {
            return null;
        }
    }

    /**
     * `mName` is compared case-insensitively with each model tag's name attribute. `mVersion` is
     * the device version in `parsePhoneVersion`'s packed form, used as the upper bound for
     * currentVersion.
     */
    public void setModel(String mName, int mVersion) {
        modelName = mName;
        phoneVersion = mVersion;
    }

    public ArrayList<AppInfo> getImeWhiteListApps() {
        if (isInvalid()) {
            return null;
        }

        if (imeWhiteListApps.size() > 0) {
            return imeWhiteListApps;
        } else {
            return null;
        }
    }

    /**
     * 返回白名单开关，机型配置优先于通用配置；解析出错时返回null
     */
    public String getWhiteListSwitch() {
        // modelSwitch is only assigned inside a matching model whose version gate passed, so for
        // other devices the common value applies.
        if (modelSwitch != null) {
            // The stored whiteListSwitch is updated even when the call then returns null for an
            // invalid parse.
            whiteListSwitch = modelSwitch;
        } else {
            whiteListSwitch = commonSwitch;
        }

        LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "mWhiteListSwtich = " + whiteListSwitch
               + ", mSwitchModel = " + modelSwitch + ", mSwitchCommon = " + commonSwitch);

        if (isInvalid()) {
            return null;
        }
        return whiteListSwitch;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        String valueStr;
        valueStr = new String(ch, start, length);

        if (currentElement == null) {
            return;
        }
    }

    /**
     * Unlike the whitelist getters, an empty list is returned as is rather than as null.
     */
    public ArrayList<AppInfo> getFullScreenApps() {
        if (isInvalid()) {
            return null;
        }
        return fullScreenApps;
    }

    /**
     * Gives -1 on an invalid parse or when no root tag was seen, and 0 when the root tag lacks a
     * usable inner_file_version.
     */
    public long getInnerFileVersion() {
        if (isInvalid()) {
            return -1;
        }
        return fileVersion;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName != null) {
            if (XML_TAG_SMART_MW_CONFIG.equals(localName)) {
                inSmartConfig = false;
            } else if (XML_TAG_PACKAGE.equals(localName)) {
                inPackage = false;
            } else if (XML_TAG_COMMON.equals(localName)) {
                inCommon = false;
            } else if (XML_TAG_MODEL.equals(localName)) {
                inModel = false;
            } else if (XML_TAG_VERSION.equals(localName)) {
                inVersion = false;
            } else if (XML_TAG_WHITELIST_SWITCH.equals(localName)) {
                inWhitelistSwitch = false;
            } else if (XML_TAG_CONSTANTS.equals(localName)) {
                inConstants = false;
            } else if (XML_TAG_WHITELIST.equals(localName)) {
                inWhitelist = false;
            } else if (XML_TAG_APPS_MODE.equals(localName)) {
                inAppsMode = false;
            } else if (XML_TAG_APP_MODE_ITEM.equals(localName)) {
                inModeItem = false;
            } else if (XML_TAG_FREEFORM_FULL_SCREEN_APP.equals(localName)) {
                inFreeformFullscreen = false;
            }
        }
        // Cleared on every close tag, whichever element it was.
        currentElement = null;
    }

    /**
     * Null before the first `startDocument`; after it, an empty list when no matching constants
     * were found.
     */
    public ArrayList<String> getEmergentActivities() {
        if (isInvalid()) {
            return null;
        }
        return emergentActivities;
    }

    @Override
    public void startDocument() {
        // The list is reused and cleared per document, so activities from a previous parse are
        // dropped.
        if (emergentActivities == null) {
            emergentActivities = new ArrayList<>();
        }
        emergentActivities.clear();
        if (myConfig == null) {
            // The singleton's overseas flag drives the location filtering in `startElement`, so it
            // must be fetched before any element arrives, which SAX ordering guarantees.
            myConfig = MultiWindowConfig.getInstance();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attrs) throws SAXException {
        String location = "";
        String value = "";
        boolean isOverSeas = false, isAll = false;

        super.startElement(uri, localName, qName, attrs);

        // Stored for `characters` and cleared again in `endElement`.
        this.currentElement = localName;

        // An element without a local name ends the common section, so later sections are not
        // mistaken for common ones.
        if (localName == null)
        {
            inCommonSection = false;
            return;
        }
        else if (XML_TAG_SMART_MW_CONFIG.equals(localName)) {
            String inner_file_version = "";

            // A second root tag is recorded as an error, but its inner_file_version still replaces
            // the earlier one.
            if (inSmartConfig) {
                LogUtils.logError("WhiteListFileReadHandlerFreeform", " repetitive smartmultiwindow_config tag.");
                hasError = true;
            }

            inSmartConfig = true;
            inner_file_version = attrs.getValue(XMLATTR_INNER_FILE_VERSION);
            // A missing or unparsable attribute yields 0, which separates "root seen" from the
            // initial -1.
            fileVersion = parseLong(inner_file_version, 0);

            return;
        } else if (XML_TAG_WHITELIST.equals(localName)) {
            if (inWhitelist) {
                LogUtils.logError("WhiteListFileReadHandlerFreeform", " repetitive whitlist tag.");
                hasError = true;
            }
            inWhitelist = true;
        } else if (XML_TAG_PACKAGE.equals(localName)) {
            String pkg = null;
            String title = null;
            String scanuri = null;
            int apptype = -1;

            //不在白名单标签内
           if (!inWhitelist) {
               LogUtils.logError("WhiteListFileReadHandlerFreeform", "-packageTag at non-whitlistTag section , ERROR parsing, RETURN.");
               hasError = true;
               return;
           }

           if (inPackage) {
               hasError = true;
           }
           inPackage = true;

           // The flag is still set before this early return, so the closing package tag stays
           // balanced for entries that belong to other models.
           if ((!matchesModel) && (!inCommonSection)) {
               return;
           }

           // A domestic device drops only "overseas" entries. An overseas device keeps only
           // "overseas" or "all" entries. For example, a package with no location is kept
           // domestically but skipped on an overseas device.
           location = attrs.getValue(XMLATTR_PACKAGE_LOCATION);
           if ((location != null) && (location.length() > 0)) {
               if ("overseas".equals(location)) {
                   isOverSeas = true;
               }  else if ("all".equals(location)) {
                   isAll = true;
               }
           }
           if ((!myConfig.isOverseas() && (isOverSeas))) {
               return;
           } else if (myConfig.isOverseas() && (!isOverSeas) && (!isAll)) {
               return;
           }

           // An empty platform applies to both. Otherwise a pad device skips "phone" entries and
           // any other device skips "pad" entries, ignoring letter case.
           String platform = attrs.getValue(XMLATTR_PACKAGE_PLATFORM);
           if(!TextUtils.isEmpty(platform)) {
               if(AppConfig.isPadDevice()) {
                   if("phone".equalsIgnoreCase(platform)){
                       return;
                   }
               } else {
                   if("pad".equalsIgnoreCase(platform)){
                       return;
                   }
               }
           }
           title = attrs.getValue(XMLATTR_PACKAGE_TITLE);
           if (title != null) {
               // An empty title is normalised to null, so `AppInfo` sees one absent-title value.
               if (title.length() <= 0) {
                   title = null;
               }
           }
           pkg = attrs.getValue(XMLATTR_PACKAGE_NAME);
           if ((pkg != null) && (pkg.length() > 0)) {
               String[] strArray = pkg.split("#");
               if ((strArray == null)) {
                   return;
               }

               int tmplen = strArray.length;
               if (tmplen <= 0) {
                   return;
               }
               if ((strArray[0] != null) && (strArray[0].length() > 0)) {
                   String firstPart = strArray[0];
               }
               if (tmplen > 1) {
                   scanuri = strArray[1];
               }
               // 包名取第一个"#"之前的部分，其后全部作为scanuri
               int ix = pkg.indexOf("#");
               // For example, "com.a#scan#x" gives pkg "com.a" and scanuri "scan#x", because the
               // substring after the first '#' overrides the split result.
               if (-1 != ix) {
                   String tmppkg = pkg.substring(0, ix);
                   scanuri = pkg.substring(ix + 1, pkg.length());
                   pkg = tmppkg;
               }
               LogUtils.logDebug("WhiteListFileReadHandlerFreeform", "parse pkg = " + pkg + ", scanuri = " + scanuri);
           } else {
               pkg = null;
           }

           // A missing or empty name attribute drops the entry after all filtering.
           if (pkg == null) {
               return;
           }

           int passiveFullApp = parseInt(attrs.getValue(XMLATTR_PACKAGE_FULLAPP), 0);
           int passiveMsgApp = parseInt(attrs.getValue(XMLATTR_PACKAGE_APPMSG_APP), 0);
           int activeApp = parseInt(attrs.getValue(XMLATTR_PACKAGE_ACTIVE_APP), 0);
           int mirrorInLauncher = parseInt(attrs.getValue("mirror_in_launcher"), 0);

           value = attrs.getValue(XMLATTR_PACKAGE_APPTYPE);
           if ((value != null) && (value.length() > 0)) {
               apptype = parseAppType(value, apptype);
           }

           int imeApp = parseInt(attrs.getValue(XMLATTR_PACKAGE_IME_APP), 0);

           // The ff_flag records whether freeform_enable is present at all, separately from its
           // numeric value: "0" counts as configured, but a missing attribute does not.
           String value1 = attrs.getValue(XMLATTR_PACKAGE_FREEFORM_ENABLE);
           int ff_flag = 0;
           if (value1 != null) { //已经配置
               ff_flag = 1;
           }
           int supportFreeformApp = parseInt(value1, 0);

           String label1 = "error is xml ====> title = " + title + ", pkg = " + pkg + ", localName = " + localName;

           // The mode is 0 for passive full, 1 for passive message, and -1 for neither. Setting
           // both flags to 1 is contradictory, so it is logged and treated as -1.
           int passiveMode;
           if ((passiveFullApp == 1) && (passiveMsgApp == 1)) {
               LogUtils.logWarn("WhiteListFileReadHandlerFreeform", label1);
               passiveMode = -1;
           } else if (passiveFullApp == 1) {
               passiveMode = 0;
           } else if (passiveMsgApp == 1) {
               passiveMode = 1;
           } else {
               passiveMode = -1;
           }

           AppInfo appData = null;
           // IME entries go only to the IME list, whatever their passive mode or freeform_enable.
           // Other entries need a passive mode, the version gate and a freeform_enable attribute.
           // For example, with passive_full_app="1", no freeform_enable and currentVersion 0, the
           // entry is dropped.
           if ((imeApp == 1) && (currentVersion <= phoneVersion)) {
               appData = new AppInfo(title, pkg, true, passiveMode, apptype, scanuri);
               imeWhiteListApps.add(appData);
           } else if ((passiveMode >= 0) && (currentVersion <= phoneVersion) && (ff_flag != 0)) {
               appData = new AppInfo(title, pkg, true, passiveMode, apptype, scanuri,
                       supportFreeformApp);
               whiteListApps.add(appData);
           }

       } else if (XML_TAG_COMMON.equals(localName)) {
           // Entering common makes later packages, switches and constants count for every device
           // until a model or version tag appears.
           inCommonSection = true;
           /*
            * 存放了一些 通用的卡点配置
            */
           LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "parse new tag common section");
           if (inCommon) {
               hasError = true;
           }
           inCommon = true;
           // The reset means common entries pass the version gate whenever phoneVersion is not
           // negative, regardless of any version set by an earlier model.
           currentVersion = 0;
       } else if (XML_TAG_MODEL.equals(localName)) {
           inCommonSection = false;
           /*
            * 不同的机型白名单，不同的机型在卡点默认参数上可能会有不同配置
            */
           String model = null;

           if (inModel) {
               hasError = true;
           }
           inModel = true;

           model = attrs.getValue(XMLATTR_MODEL_NAME);
           LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "parse new tag model section model = " + model);
           if ((model != null) && (model.length() > 0)) {
               // A null modelName (from setModel) or an empty or missing name attribute makes this
               // section non-matching.
               if ((modelName != null) && (modelName.equalsIgnoreCase(model))) {
                   matchesModel = true;
               } else {
                   matchesModel = false;
               }
           } else {
               matchesModel = false;
           }
       } else if (XML_TAG_VERSION.equals(localName)) {
           // A version tag also ends the common section, so entries after it depend on
           // matchesModel alone.
           inCommonSection = false;
           String version = null;

           if (inVersion) {
               hasError = true;
           }
           inVersion = true;

           LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "parse new tag version section");
           if (!matchesModel) {
               return;
           }

           value = attrs.getValue(XMLATTR_COMMON_VALUE);
           if (value != null && value.length() > 0) {
               version = value;
           }
           int newVersion = parsePhoneVersion(version);
           if (newVersion > 0) {
               currentVersion = newVersion;
           }
           LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "new version = "
                   + version + ", parse new version = " + currentVersion);
       } else if (XML_TAG_WHITELIST_SWITCH.equals(localName)) {
           LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "parse new tag whitelistswitch section");
           /*
            * 配置是wl的开关,xml的配置会覆盖本段的默认值
            */
           String value2 = null;

           // Only "overseas" is recognised here, not "all". So an overseas device takes only
           // switches marked overseas, and a domestic device takes only unmarked ones.
           value2 = attrs.getValue(XMLATTR_WHITELIST_SWITCH_LOCATION);
           if ((value2 != null) && (value2.length() > 0)) {
               if ("overseas".equals(value2)) {
                   isOverSeas = true;
               }
           }
           if ((!myConfig.isOverseas()) && (isOverSeas)) {
               LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "OverSeas items at Domestic machine, return.");
               return;
           } else if (myConfig.isOverseas() && (!isOverSeas)) {
               LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "Domestic items at OverSeas machine, return.");
               return;
           }

           // The duplicate check and flag come after the location filter, so a filtered switch tag
           // never sets inWhitelistSwitch.
           if (inWhitelistSwitch) {
               hasError = true;
           }
           inWhitelistSwitch = true;

           if ((!matchesModel) && (!inCommonSection)) {
               return;
           }

           value2 = attrs.getValue(XMLATTR_WHITELIST_SWITCH);
           LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "attrs switch = " + value2);

           // A common switch always overwrites commonSwitch. A model switch needs a matching model
           // and a passing version gate, and `getWhiteListSwitch` then prefers it.
           if (inCommonSection) {
               if (value2 != null) {
                   commonSwitch = value2;
               }
           } else if (matchesModel) {
               if (currentVersion <= phoneVersion) {
                   if (value2 != null) {
                       modelSwitch = value2;
                   }
               }
           }

           LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "mIsMyPhone = " + matchesModel +
                   ", mCurrentVersion = " + currentVersion + ", mPhoneVersion = " + phoneVersion);
       } else if (XML_TAG_CONSTANTS.equals(localName)) {
            /*
             * 存放一些公共的卡点配置
             */
           String module = null;
           String constants = null;

           if (inConstants) {
               hasError = true;
           }
           inConstants = true;

           if ((!matchesModel) && (!inCommonSection)) {
               return;
           }

           module = attrs.getValue(XMLATTR_CONSTANTS_MODULE);
           constants = attrs.getValue(XMLATTR_CONSTANTS_VALUE);

           // Only constants whose module is exactly "FreeFormEmergentActivity" are collected, and
           // both module and value must be present.
           if ((module != null) && (constants != null)) {
               if ("FreeFormEmergentActivity".equals(module)) {
                   emergentActivities.add(constants);
               }
           }
       } else if (XML_TAG_APPS_MODE.equals(localName)) {
           /*
            * 存放模式应用列表
            */
           LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "parse new tag appsmode section");

           // A mode list nested inside whitelist is an error; the early return also leaves
           // inAppsMode unset.
           if (inWhitelist) {
               hasError = true;
               return;
           }

           if (inAppsMode) {
               hasError = true;
           }
           inAppsMode = true;

       } else if (XML_TAG_APP_MODE_ITEM.equals(localName)) {
           /*
            * 存放模式详细配置
            */
           String modeName = null;
           int fullMode = 0;

           // A mode item outside appsmode is an error and adds nothing.
           if (!inAppsMode) {
               hasError = true;
               return;
           }

           if (inModeItem) {
               hasError = true;
           }
           inModeItem = true;

           value = attrs.getValue(XMLATTR_APP_MODE_ITEM_MODE_NAME);
           if ((value != null) && (!value.equals(""))) {
               modeName = value;
           }

           // A missing, empty or unparsable fullmode leaves the default 0.
           value = attrs.getValue(XMLATTR_APPS_MODE_MODE_FULL);
           if ((value != null) && (!value.equals(""))) {
               try {
                   fullMode = Integer.parseInt(value);
               } catch (Exception e) {
                   LogUtils.logError("WhiteListFileReadHandlerFreeform", "Exception e  = " + e);
               }
           }

           // Items without a name are skipped, but their flag is still set so the closing tag
           // balances.
           if (modeName != null) {
               AppsModeItem item = new AppsModeItem(modeName, fullMode);
               modeItems.add(item);
           }
       }else if (XML_TAG_FREEFORM_FULL_SCREEN_APP.equals(localName)) {
           /*
           * 全面屏适配
           */

           String title = null;
           String names = null;
           String tmparray[] = null;
           AppInfo appData = null;

           if (inFreeformFullscreen) {
               hasError = true;
           }
           inFreeformFullscreen = true;

           // Filtering matches the package branch: common or a matching model first, then
           // location, where an overseas device keeps "overseas" or "all" entries.
           if ((!matchesModel) && (!inCommonSection)) {
               return;
           }

           location = attrs.getValue(XMLATTR_FREEFORM_FULL_SCREEN_APP_LOCATION);
           if ((location != null) && (location.length() > 0)) {
               if ("overseas".equals(location)) {
                   isOverSeas = true;
               }  else if ("all".equals(location)) {
                   isAll = true;
               }
           }
           if ((!myConfig.isOverseas() && (isOverSeas))) {
               LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "OverSeas items at Domestic machine, return.");
               return;
           } else if (myConfig.isOverseas() && (!isOverSeas) && (!isAll)) {
               LogUtils.logInfo("WhiteListFileReadHandlerFreeform", "Domestic items at OverSeas machine, return.");
               return;
           }

           value = attrs.getValue(XMLATTR_FREEFORM_FULL_SCREEN_APP_TITLE);
           if (value != null) {
               if (value.length() > 0) {
                   title = value;
               }
           }

           names = attrs.getValue(XMLATTR_FREEFORM_FULL_SCREEN_APP_NAME);
           // Names are split on "##", so "a##b" yields ["a", "b"], and the unsplit string is
           // passed to `AppInfo` along with the parts.
           tmparray = (names != null) ? names.split("##") : null;
           if ((names != null) && (names.length() > 0)) {
               if ((tmparray == null)) {
                   LogUtils.logError("WhiteListFileReadHandlerFreeform", "XML_TAG_FREEFORM_FULL_SCREEN_APP tmparray is null, return.");
                   return;
               }

               int tmplen = tmparray.length;
               if (tmplen <= 0) {
                   LogUtils.logError("WhiteListFileReadHandlerFreeform", "XML_TAG_FREEFORM_FULL_SCREEN_APP tmplen = " + tmplen);
                   return;
               }
           }

           // Unlike packages, a full-screen entry needs no name or title to pass; only the version
           // gate decides whether it is added.
           if (currentVersion <= phoneVersion) {
               appData = new AppInfo(title, names, tmparray);
               fullScreenApps.add(appData);
           }
       }
    }
}
