/*
 * Holds only a nested alias of SearchIndex.SearchIndexProvider that adds no methods.
 */
package com.vivo.smartmultiwindow.search;

/**
 * The search provider of a screen, under the name the PiP screen declares.
 */
public interface SearchIndexable {

    interface SearchProvider extends SearchIndex.SearchIndexProvider {
    }
}
