/*
 * SAX handler that turns a predicted-apps XML config into AppConfigItem entries. startDocument
 * resets the result list and records the load time. The root element then decides, by location and
 * version, whether item elements are read at all, and each item is kept only if its package, index
 * and date range pass checks. Callers read the list with getConfigs after parsing ends; before any
 * parse it returns null.
 */
package com.vivo.smartmultiwindow.configs;

import android.content.Context;

import com.vivo.smartmultiwindow.utils.AppConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PredictAppsReadHandler extends DefaultHandler {

    private Context context;
    private ArrayList<AppConfigItem> configs = null;
    private long loadTime = 0;

    /**
     * Set only by checkVersion and never cleared, so it gates every later item element this
     * instance sees.
     */
    private boolean versionAccepted = false;

    private final String versionKey = "predict_apps_last_config_version";
    private final String rootTag = "PredictAppsConfig";
    private final String itemTag = "item";

    private final String versionTag = "version";
    private final String packageTag = "package";
    private final String indexTag = "index";
    private final String startTag = "start";
    private final String endTag = "end";
    private final String locationTag = "location";
    private final String overseaValue = "oversea";

    public PredictAppsReadHandler(Context context){
        this.context = context;
    }

    public ArrayList<AppConfigItem> getConfigs(){
        return configs;
    }

    @Override
    public void startDocument() {
        configs = new ArrayList<AppConfigItem>();
        loadTime = System.currentTimeMillis();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if(attributes == null){
            return;
        }

        // Elements are matched by localName; any other element is ignored.
        switch (localName){
            case itemTag:
                if(versionAccepted) {
                    parseItem(attributes);
                }
                break;
            case rootTag:
                checkVersion(attributes);
                break;
        }
    }

    /**
     * Accepts the file only if its location fits this build: "oversea" for overseas builds, no
     * location attribute otherwise. The version must be at least the one stored in preferences (0
     * if none) and becomes the new stored value; e.g. stored 3 accepts 3 or 4 but rejects 2. A
     * missing or non-numeric version throws inside the try, is logged, and leaves items rejected.
     */
    private void checkVersion(Attributes attributes){
        boolean condition = false;
        String location = attributes.getValue(locationTag);
        if((AppConfig.isOverseas && overseaValue.equals(location)) ||
                (AppConfig.isOverseas == false && null == location)){
            condition = true;
        }

        if(condition){
            String version = attributes.getValue(versionTag);
            try{
                int current = AppConfig.getPrefInt(context, versionKey, 0);
                int read = Integer.parseInt(version);
                if(read >= current){
                    versionAccepted = true;
                    AppConfig.setPrefInt(context, versionKey, read);
                }
            }catch (Exception e){
                LogUtils.logWarnWithThrowable(TAG, "version is error.", e);
            }
        }
    }

    /**
     * Builds an item from the package, index, start and end attributes. Dates are yyyy-MM-dd,
     * parsed to midnight in the default time zone. The item is kept only when pkg is present,
     * index is not negative, start is after the epoch and end lies after loadTime, so a window
     * that ended before parsing began is dropped. A missing or malformed attribute throws, is
     * logged, and the item is skipped.
     */
    private void parseItem(Attributes attributes){
        AppConfigItem item = null;

        String pkg = attributes.getValue(packageTag);
        String indexStr = attributes.getValue(indexTag);
        String startStr = attributes.getValue(startTag);
        String endStr = attributes.getValue(endTag);

        try{
            int index = Integer.parseInt(indexStr);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            long start = formatter.parse(startStr).getTime();
            long end = formatter.parse(endStr).getTime();
            if(pkg != null && index >= 0 && start > 0 && end > loadTime){
                item = new AppConfigItem(pkg, index, start, end);
            }
        }catch (Exception e){
            LogUtils.logError(TAG, "Exception e  = " + e);
        }

        if(item != null){
            LogUtils.logInfo(TAG, item.toString());
            configs.add(item);
        }
    }

    private static final String TAG = "PredictAppsReadHandler";
}
