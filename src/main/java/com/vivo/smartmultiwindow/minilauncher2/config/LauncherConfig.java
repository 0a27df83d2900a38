/*
 * Holds launcher settings in one process-wide map. loadConfigs reads name/value pairs from a raw
 * XML resource, then adds several system properties under fixed keys, and getString reads values
 * back as strings. readConfigXml walks the XML with a pull parser and stores the text of each tag
 * whose name is in the given label set and whose first attribute is name. setParserInput finds a
 * raw resource by file name and serves both this class and AllAppsLayerDefaultConfig. loadConfigs
 * adds or overwrites entries and never removes any.
 */
package com.vivo.smartmultiwindow.minilauncher2.config;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemProperties;

import com.vivo.smartmultiwindow.utils.Assertions;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 本配置文件用于读取launcher默认配置属性
 */
public class LauncherConfig {
    //存放读取的配置项
    private HashMap<String, Object> mValues = new HashMap<String, Object>();
    /**
     * Created eagerly when the class loads, so getString works before loadConfigs, just with an
     * empty map.
     */
    private static LauncherConfig instance = new LauncherConfig();

    private LauncherConfig(){}

    public static String getString(String name) {
        // String.valueOf turns a missing key into the string "null" instead of returning null.
        return String.valueOf(instance.mValues.get(name));
    }

    /**
     * 全局数据集
     */
    private static class DataSet {
        /**
         * Filled by readConfigXml, then merged into the singleton's map.
         */
        HashMap<String, Object> values;
    
        DataSet() {
            values = new HashMap<String, Object>();
        }
    
        public HashMap<String, Object> getValues() {
            return values;
        }
    }

    /**
     * 获取配置文件参数列表
     * @param context 上下文
     */
    public static void loadConfigs(Context context) {
        LogUtils.logDebug("minilauncher2.LauncherConfig","loadConfigs Start ...");
        // XML values are merged first, so any same-named entries are overwritten by the system
        // property values put below.
        instance.mValues.putAll(readGlobalConfigs(context).getValues());
        String platform = SystemProperties.get("ro.vivo.product.platform", "unknown");
        String buildModel = SystemProperties.get("ro.build.product", "unknown");
        String model = SystemProperties.get("ro.vivo.product.model", "unknown");
        if ("unknown".equalsIgnoreCase(model)) {
            // Falls back to a second property when the first model property is unset.
            model = SystemProperties.get("ro.product.model.bbk", "unknown");
        }
        String opEntry = SystemProperties.get("ro.vivo.op.entry", "NO");
        String isOseas = SystemProperties.get("ro.vivo.product.overseas", "unknown");
        instance.mValues.put("launcher_product_platform", platform);
        instance.mValues.put("launcher_build_product", buildModel);
        instance.mValues.put("launcher_product_model_bbk", model);
        instance.mValues.put("launcher_vivo_op_entry", opEntry);
        instance.mValues.put("launcher_overseas", isOseas);
        LogUtils.logDebug("minilauncher2.LauncherConfig","loadConfigs End ...");
    }

    /**
     * 读取xml文件配置项
     * @param context
     * @param dataSet <name,value>
     * @param resID 配置文件名
     * @param labels 配置项标签
     */
    public static void readConfigXml(Context context,DataSet dataSet,String resID,HashSet<String> labels) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            setParserInput(parser,resID,context);
            int tag = parser.getEventType();
            HashMap<String, Object> values = dataSet.getValues();
            do {
                if (XmlPullParser.START_TAG == tag) {
                    String label = parser.getName();
                    int attrCount = parser.getAttributeCount();
                    boolean exist = labels.contains(label);
                    // Tags outside the label set, and tags without attributes, are skipped.
                    if (exist && attrCount > 0) {
                        // 属性值的第一个属性name
                        if ("name".equals(parser.getAttributeName(0))) {
                            // nextText returns the element's text and moves to its end tag, so
                            // every value is stored as a String, including boolean and integer
                            // entries.
                            values.put(parser.getAttributeValue(0), parser.nextText());
                        } else {
                            Assertions.assertTrue(false);
                        }
                    }
                }
                tag = parser.next();
            } while (tag != XmlPullParser.END_DOCUMENT);
        } catch (Exception e) {
            // An exception ends parsing, but values stored before it stay in the data set.
            LogUtils.logErrorWithThrowable("minilauncher2.LauncherConfig", "readGlobalConfigs Exception", e);
        }
    }

    private static void logConfigs(DataSet dataSet,String tag) {
        LogUtils.logDebug("minilauncher2.LauncherConfig","\n"+tag);
        HashMap<String, Object> values = dataSet.getValues();
        Set<Map.Entry<String, Object>> entrys = values.entrySet();
        for (Map.Entry<String, Object> entry : entrys) {
            // toString is called on each value; the values readConfigXml stores are Strings.
            String log = "[" + entry.getKey() + "," + entry.getValue().toString() + "]";
            LogUtils.logDebug("minilauncher2.LauncherConfig",log);
        }
    }

    /**
     * 为解析器设置raw配置文件输入
     * @param parser
     * @param resId 文件名
     * @param context
     * @throws XmlPullParserException
     */
    public static void setParserInput(XmlPullParser parser, String resId, Context context)
            throws XmlPullParserException {
        Resources r = context.getResources();
        // Looks the name up as a raw resource in this application's package.
        int id = r.getIdentifier(resId, "raw", context.getPackageName());
        if (id != -1) {
            parser.setInput(r.openRawResource(id), null);
        }
    }

    /**
     * 读取全局配置文件信息
     * @param context
     * @return 全局数据集
     */
    private static DataSet readGlobalConfigs(Context context) {
        DataSet dataSet = new DataSet();
        HashSet<String> labels = new HashSet<String>();
        // Only these three tag names become settings.
        labels.add("boolean");
        labels.add("integer");
        labels.add("string");
        LogUtils.logDebug("minilauncher2.LauncherConfig", "readGlobalConfigs...");
        readConfigXml(context,dataSet,"launcher_settings_default_config",labels);
        logConfigs(dataSet,"readGlobalConfigs");
        LogUtils.logDebug("minilauncher2.LauncherConfig","dataSet = "+dataSet);
        return dataSet;
    }
}
