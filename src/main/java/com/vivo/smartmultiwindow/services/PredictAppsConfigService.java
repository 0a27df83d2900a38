/*
 * Fetches the predict-apps configuration blob from a content provider, parses it as XML with
 * PredictAppsReadHandler and hands the resulting AppConfigItem list to PredictAppsData.
 * onHandleIntent reloads only when the intent has isInit set or names this config as its
 * identifier, and then calls loadPredictAppsConfig, which queries and passes any blob it finds to
 * parseConfig. The configs field outlives each intent, so an intent that triggers no reload still
 * re-sends the last parsed list if it is non-empty.
 */
package com.vivo.smartmultiwindow.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.vivo.smartmultiwindow.predict.PredictAppsData;
import com.vivo.smartmultiwindow.configs.AppConfigItem;
import com.vivo.smartmultiwindow.configs.PredictAppsReadHandler;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Runs on the IntentService worker thread, one intent at a time, and hands the parsed predict-app
 * configs to PredictAppsData.
 */
public class PredictAppsConfigService extends IntentService {

    private static final String TAG = "PredictAppsConfigService";

    private static final String PREDICT_APPS_CONFIG_FILE_NAME = "predict_apps_config";

    /**
     * Shared by parseConfig, which replaces it wholesale, and onHandleIntent, which reads it; it
     * starts empty, so nothing is sent until a parse succeeds.
     */
    private ArrayList<AppConfigItem> configs = new ArrayList<>();

    public PredictAppsConfigService() {
        super("PredictAppsConfigService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean isInit = intent.getBooleanExtra("isInit", false);
            String fileName = intent.getStringExtra("identifier");
            if (isInit || PREDICT_APPS_CONFIG_FILE_NAME.equals(fileName)) {
                loadPredictAppsConfig();
            }
            // Checks the field rather than this intent's reload, so a previously parsed list is
            // sent again even when no reload happened.
            if(configs.size() > 0) {
                PredictAppsData.getInstance().notifyOnlineConfigsChanged(configs);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logDebug(TAG, "onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    private void loadPredictAppsConfig() {
        LogUtils.logDebug(TAG, "loadPredictAppsConfig.");
        // Sent as the query's selection arguments alongside a null selection, and the last one is
        // the config name that rows are later matched against.
        String[] selectInternalFile = {"MultiWindowConfig", "1", "3.2", PREDICT_APPS_CONFIG_FILE_NAME};
        byte[] predictAppsConfigBytes = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configs"), null, null, selectInternalFile, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Every row is scanned; if several rows carry this identifier, the blob of the
                // last one wins.
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                    if (PREDICT_APPS_CONFIG_FILE_NAME.equals(identifier)) {
                        predictAppsConfigBytes = cursor.getBlob(cursor.getColumnIndex("filecontent"));
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Failures are only logged; a blob read before the failure is still parsed below.
            LogUtils.logError(TAG, "Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (predictAppsConfigBytes != null) {
            parseConfig(predictAppsConfigBytes);
        }

    }

    private void parseConfig(byte[] configBytes) {
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(configBytes);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            PredictAppsReadHandler handler = new PredictAppsReadHandler(getApplicationContext());
            parser.parse(inputStream, handler);
            // Reached only when parsing completes, so a failed parse leaves the earlier list in
            // place.
            configs =  handler.getConfigs();
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception e  = " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtils.logError(TAG, "Exception e  = " + e);
                }
            }
        }
    }
}
