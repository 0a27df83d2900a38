/*
 * Feeds white-list XML to the parsers as raw UTF-8 bytes and checks what they make of it. For
 * WhiteListParser, a null built-in list means the file was rejected as a whole. For
 * WhiteListFreeformParser, a rejected file leaves the first list and the string value null and the
 * long value at -1. The bytes must be set before parseConfig runs; the getters only read what
 * parseConfig left.
 */
package com.vivo.smartmultiwindow.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A white-list file is used only when it is whole and its sections close. */
@RunWith(RobolectricTestRunner.class)
public class WhiteListParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh parser per call, so no result from an earlier parse carries over.
     */
    private WhiteListParser split(String xml) {
        WhiteListParser parser = new WhiteListParser(context);
        parser.setXmlBytes(xml.getBytes(StandardCharsets.UTF_8));
        parser.parseConfig();
        return parser;
    }

    @Test
    public void sectionsMustClose() {
        // Not a whole document on its own: each caller appends the remaining sections and, where
        // wanted, the closing root tag.
        String allow = "<smartmultiwindow_config inner_file_version=\"3\"><AllowSplitApp><package "
                + "name=\"com.example.chat\" passive_msg_app=\"1\" apptype=\"app_message\"/></AllowSplitApp>";
        WhiteListParser parser = split(allow + "<NotAllowSplitApp></NotAllowSplitApp></smartmultiwindow_config>");
        List<AppInfo> apps = parser.getBuiltInList();
        // The file's entry is checked at the end of the built-in list, since entries may sit ahead
        // of it; getLongValue returns the root's inner_file_version, 3.
        assertEquals("com.example.chat", apps.get(apps.size() - 1).pkg);
        assertEquals(3, parser.getLongValue());

        // AppsMode is opened but never closed before the root ends, so the whole file is dropped
        // and the list is null.
        assertNull(split(allow + "<AppsMode><AllowSplitApp/></smartmultiwindow_config>").getBuiltInList());
    }

    @Test
    public void aFileForAnotherProductVersionIsNotUsed() {
        // Identical to the accepted file except for the added ProductVersion element, and the
        // whole list is rejected.
        assertNull(split("<smartmultiwindow_config inner_file_version=\"3\"><ProductVersion>6</ProductVersion>"
                + "<AllowSplitApp><package name=\"com.example.chat\" passive_msg_app=\"1\" "
                + "apptype=\"app_message\"/></AllowSplitApp><NotAllowSplitApp></NotAllowSplitApp>"
                + "</smartmultiwindow_config>").getBuiltInList());
    }

    /** (A malformed split list is InitServiceTest's malformedUpdateKeepsTheLoadedLists.) */
    @Test
    public void malformedFreeformFileGivesNothing() {
        WhiteListFreeformParser freeform = new WhiteListFreeformParser(context);
        // The document stops inside whitelist with no closing tags at all.
        freeform.setXmlBytes("<smartmultiwindow_config><common><whitelist>".getBytes(StandardCharsets.UTF_8));
        freeform.parseConfig();
        assertNull(freeform.getFirstList());
        assertNull(freeform.getStringValue());
        assertEquals(-1, freeform.getLongValue());
    }
}
