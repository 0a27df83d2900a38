/*
 * Collects the text of `<id>` and `<open>` elements into a map keyed "id" and "open", using SAX
 * callbacks. `startDocument` creates the map, `startElement` records which element is open, and
 * `endElement` clears it. `getValues` returns the map after parsing, or null if no document has
 * been started.
 */
package com.vivo.smartmultiwindow.configs;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class IdOpenHandler extends DefaultHandler {

    private final String TAG = "XmlFileReadHandler";

    private String currentElement;
    private HashMap<String, String> values;

    public IdOpenHandler() {
    }

    public HashMap<String, String> getValues() {
        return values;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The null check skips text reported before `startDocument` has created the map.
        if (values != null) {
            String valueStr;
            valueStr = new String(ch, start, length);
            if ("id".equals(currentElement)) {
                values.put("id", valueStr);
            } else if ("open".equals(currentElement)) {
                values.put("open", valueStr);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Clearing here stops whitespace between tags from being stored under the previous
        // element's key.
        currentElement = null;
    }

    @Override
    public void startDocument() {
        // Each parse starts with a fresh map, so keys from an earlier document never carry over.
        values = new HashMap<String, String>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attrs) {
        this.currentElement = localName;
    }

}
