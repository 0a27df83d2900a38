/*
 * Implements both alias interfaces at once, so one subclass fits either declared field type. Each
 * method returns a new empty ArrayList, which the indexing provider turns into zero rows.
 */
package com.vivo.smartmultiwindow.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen's search provider: it indexes nothing and excludes nothing, and a
 * screen overrides the parts it has.
 */
public class SearchProviderBase implements SearchIndex.SearchProvider, SearchIndexable.SearchProvider {

    @Override
    public List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled) {
        return new ArrayList<>();
    }

    @Override
    public List<SearchResult> getRawDataToIndex(Context context, boolean enabled) {
        return new ArrayList<>();
    }

    @Override
    public List<String> getNonIndexableKeys(Context context) {
        return new ArrayList<>();
    }
}
