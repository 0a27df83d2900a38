/*
 * Adds a public payload field to the framework's SearchIndexableResource; queryXmlResources copies
 * only the inherited fields into its cursor, not the payload.
 */
package com.vivo.smartmultiwindow.search;

import android.content.Context;
import android.provider.SearchIndexableResource;

/**
 * One preference XML to index (xmlResId), with the class, intent action and package that a hit
 * opens, and an optional payload that sends single keys to other activities.
 */
public class SearchEntry extends SearchIndexableResource {

    public ResultPayload payload;

    public SearchEntry(Context context) {
        super(context);
    }
}
