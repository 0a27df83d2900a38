/*
 * Two final references fixed at construction and exposed as public fields: an untyped item list
 * and the key-to-activity map.
 */
package com.vivo.smartmultiwindow.search;

import java.util.List;
import java.util.Map;

/**
 * Extra data of a SearchEntry. intentMap maps "screen class name + preference key" to the class
 * name of the activity that a hit on that key opens.
 */
public class ResultPayload {

    public final List<?> items;
    public final Map<String, String> intentMap;

    public ResultPayload(List<?> items, Map<String, String> intentMap) {
        this.items = items;
        this.intentMap = intentMap;
    }
}
