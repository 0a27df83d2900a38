/*
 * Answers the framework's SearchIndexablesProvider queries by walking one fixed list of per-screen
 * providers. It copies what each returns into a MatrixCursor whose columns come from
 * SearchIndexablesContract. Each query method is independent and asks the providers afresh on
 * every call, always with enabled set to true, so nothing is cached between queries. Rows come out
 * in list order, and within a provider in the order it returns them.
 */
package com.vivo.smartmultiwindow.search;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexablesContract;
import android.provider.SearchIndexablesProvider;

import com.vivo.smartmultiwindow.activities.aboutSetting.AboutActiveFreeformMainPad;
import com.vivo.smartmultiwindow.activities.aboutSetting.AboutActiveSplitMain;
import com.vivo.smartmultiwindow.activities.aboutSetting.AboutActiveSplitMainPad;
import com.vivo.smartmultiwindow.activities.aboutSetting.AboutAutoSplitMain;
import com.vivo.smartmultiwindow.activities.aboutSetting.AboutAutoSplitMainPad;
import com.vivo.smartmultiwindow.activities.aboutSetting.AboutInteractiveSplitMain;
import com.vivo.smartmultiwindow.activities.aboutSetting.AboutInteractiveSplitMainPad;
import com.vivo.smartmultiwindow.activities.aboutSetting.AboutPipNativeMain;
import com.vivo.smartmultiwindow.activities.aboutSetting.MainActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the settings screens' search providers to the system settings search: the XML screens,
 * the raw entries and the keys to leave out, each gathered from every screen.
 */
public class SettingsSearchIndexablesProvider extends SearchIndexablesProvider {

    /**
     * Read once when the class loads, straight from each screen's public static field. A screen is
     * indexed only once it is listed here, and a null entry would make every query throw when its
     * method is called.
     */
    private static final List<SearchIndex.SearchIndexProvider> PROVIDERS = Arrays.asList(
            MainActivity.searchIndexProvider,
            AboutAutoSplitMain.SEARCH_INDEX_DATA_PROVIDER,
            AboutAutoSplitMainPad.searchDataProvider,
            AboutActiveSplitMain.searchProvider,
            AboutActiveSplitMainPad.searchProvider,
            AboutActiveFreeformMainPad.searchProvider,
            AboutInteractiveSplitMain.searchProvider,
            AboutInteractiveSplitMainPad.searchProvider,
            AboutPipNativeMain.searchProvider);

    @Override
    public boolean onCreate() {
        // Needs no setup, because the providers are consulted only at query time.
        return true;
    }

    @Override
    public Cursor queryXmlResources(String[] projection) {
        // The projection argument is ignored, so the cursor always has the contract's full XML
        // column set.
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS);
        for (SearchIndex.SearchIndexProvider provider : PROVIDERS) {
            for (SearchEntry entry : provider.getXmlResourcesToIndex(getContext(), true)) {
                // The row is sized to the full column list and filled through the contract's index
                // constants, so column order follows the contract. Columns not set here stay null.
                Object[] row = new Object[SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS.length];
                row[SearchIndexablesContract.COLUMN_INDEX_XML_RES_RANK] = entry.rank;
                row[SearchIndexablesContract.COLUMN_INDEX_XML_RES_RESID] = entry.xmlResId;
                row[SearchIndexablesContract.COLUMN_INDEX_XML_RES_CLASS_NAME] = entry.className;
                row[SearchIndexablesContract.COLUMN_INDEX_XML_RES_ICON_RESID] = entry.iconResId;
                row[SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_ACTION] = entry.intentAction;
                row[SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_TARGET_PACKAGE] = entry.intentTargetPackage;
                row[SearchIndexablesContract.COLUMN_INDEX_XML_RES_INTENT_TARGET_CLASS] = entry.intentTargetClass;
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Cursor queryRawData(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS);
        for (SearchIndex.SearchIndexProvider provider : PROVIDERS) {
            for (SearchResult result : provider.getRawDataToIndex(getContext(), true)) {
                // Uses the same layout rule as the XML rows, so raw columns such as keywords that
                // are not set here stay null.
                Object[] row = new Object[SearchIndexablesContract.INDEXABLES_RAW_COLUMNS.length];
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_RANK] = result.rank;
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE] = result.title;
                // SearchResult has a single summary, so it fills both the on and the off summary
                // columns.
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_SUMMARY_ON] = result.summary;
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_SUMMARY_OFF] = result.summary;
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_CLASS_NAME] = result.className;
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_ICON_RESID] = result.iconResId;
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION] = result.intentAction;
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE] = result.intentTargetPackage;
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS] = result.intentTargetClass;
                row[SearchIndexablesContract.COLUMN_INDEX_RAW_KEY] = result.key;
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS);
        for (SearchIndex.SearchIndexProvider provider : PROVIDERS) {
            for (String key : provider.getNonIndexableKeys(getContext())) {
                // Adds one single-column row per key, so a key returned by two providers appears
                // twice.
                cursor.addRow(new Object[]{key});
            }
        }
        return cursor;
    }
}
