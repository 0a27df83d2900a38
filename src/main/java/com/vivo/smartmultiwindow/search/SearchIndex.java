/*
 * A holder that cannot be instantiated, for the provider contract.
 * SettingsSearchIndexablesProvider calls all three methods on every registered provider, always
 * passing true for enabled, and turns each returned list into cursor rows. A provider must
 * therefore return a list, possibly empty, and never null. SearchProvider adds no members.
 */
package com.vivo.smartmultiwindow.search;

import android.content.Context;

import java.util.List;

/**
 * What a settings screen offers to the system settings search: the preference XML to index,
 * raw entries that are not in an XML, and the keys to leave out. Each screen exposes one
 * provider in a public static field.
 */
public final class SearchIndex {

    private SearchIndex() {
    }

    public interface SearchIndexProvider {
        /** Preference XML screens to index, each with the activity that opens it. */
        List<SearchEntry> getXmlResourcesToIndex(Context context, boolean enabled);

        /** Entries given as plain title and summary. */
        List<SearchResult> getRawDataToIndex(Context context, boolean enabled);

        /** Preference keys of the indexed XML that search must not show. */
        List<String> getNonIndexableKeys(Context context);
    }

    /** The same provider, under the name most screens declare. */
    public interface SearchProvider extends SearchIndexProvider {
    }
}
