/*
 * Extends the framework's SearchIndexableData with title and summary; queryRawData writes the one
 * summary into both summary columns.
 */
package com.vivo.smartmultiwindow.search;

import android.content.Context;
import android.provider.SearchIndexableData;

/**
 * One search entry given as plain text: a title and a summary, with the class (or key), intent
 * action and package that a hit opens.
 */
public class SearchResult extends SearchIndexableData {

    public String title;
    public String summary;

    public SearchResult(Context context) {
        super(context);
    }
}
