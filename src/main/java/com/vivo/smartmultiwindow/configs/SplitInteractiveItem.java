/*
 * Describes one split-screen interactive option by key, type, visibility, priority and an optional
 * value, which defaults to 0. A null key falls back to "split". isKnownKey tests the key against
 * six fixed names, and sortByPriority orders a list by ascending priority. isDifferentFrom reports
 * whether an item with the same key changed any of its four int fields.
 */
package com.vivo.smartmultiwindow.configs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SplitInteractiveItem {
    private final String defaultKey = "split";
    public String key;
    public int type;
    public int visible;
    public int priority;
    public int value = 0;
    public final String[] interactiveKeys = new String[] { "summary", "drag_picture", "drag_file",
                                                    "distinguish_screen", "split_screenshot",
                                                    "drag_video" };

    /**
     * Ascending by priority; equal priorities compare as 0, and Collections.sort is stable, so
     * they keep their input order. Example: priorities 3, 1, 3 become 1, 3, 3, with the two 3s in
     * their original order.
     */
    private static Comparator<SplitInteractiveItem> priorityComparator =
            new Comparator<SplitInteractiveItem>() {
                public int comparePriority(SplitInteractiveItem item1,
                        SplitInteractiveItem item2) {
                    if (item1.priority < item2.priority) {
                        return -1;
                    } else if (item1.priority == item2.priority) {
                        return 0;
                    } else {
                        return 1;
                    }
                }

                @Override
                public int compare(SplitInteractiveItem item1, SplitInteractiveItem item2) {
                    return comparePriority(item1, item2);
                }
            };

    public SplitInteractiveItem(String key, int type, int visible, int priority) {
        this.key = key;
        if (this.key == null) {
            this.key = defaultKey;
        }
        this.type = type;
        this.visible = visible;
        this.priority = priority;
    }

    public SplitInteractiveItem(String key, int type, int visible, int priority, int value) {
        this(key, type, visible, priority);
        this.value = value;
    }

    /**
     * Exact, case-sensitive match; "split" is not among the six names, so an item built with a
     * null key is never known.
     */
    public boolean isKnownKey() {
        return Arrays.asList(interactiveKeys).contains(key);
    }

    //sort the items by priority from small to large
    public static void sortByPriority(ArrayList<SplitInteractiveItem> items) {
        if (items == null) {
            return;
        }
        Collections.sort(items, priorityComparator);
    }

    public boolean isDifferentFrom(SplitInteractiveItem otherItem) {
        // False is returned both for a null item and for a different key, so only items sharing a
        // key are compared. Example: same key with priority 2 against 3 gives true; different keys
        // give false whatever the fields.
        if (otherItem == null || !otherItem.key.equals(key)) {
            return false;
        } else if (otherItem.visible != visible
                || otherItem.type != type
                || otherItem.priority != priority
                || otherItem.value != value) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return " SplitInteractiveItem key = " + key + ", type = " + type + ", visible = "
                + visible + ",priority = " + priority + ",value = " + value;
    }
}
