/*
 * Maps split-screen interaction settings to string resource ids for their titles and hint texts.
 * Titles come from a key-to-id map that is filled once when the class loads. Hints are picked in
 * getHintRes by matching the item's key against its interactiveKeys slots in order and, for some
 * slots, indexing an array by the item's value. Both lookups return -1 when nothing matches, the
 * same value TitleHinePreference treats as unset.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.SplitInteractiveItem;
import com.vivo.smartmultiwindow.utils.AppConfig;

import java.util.HashMap;

public class SplitInteractiveResources {
    private static final HashMap<String, Integer> TITLE_RES_BY_KEY;
    private static final int[] SUMMARY_RES;
    private static final int[] DRAG_PICTURE_RES;
    private static final int[] DRAG_FILE_RES;
    private static final int[] DISTINGUISH_SCREEN_RES;
    private static final int[] SPLIT_SCREENSHOT_RES;

    static {
        TITLE_RES_BY_KEY = new HashMap();
        TITLE_RES_BY_KEY.put("drag_picture", Integer.valueOf(R.string.string_vivo_smartmultiwindow_split_interactive_drag_picture_title));
        TITLE_RES_BY_KEY.put("drag_file", Integer.valueOf(R.string.string_vivo_smartmultiwindow_split_interactive_drag_file_title));
        TITLE_RES_BY_KEY.put("distinguish_screen", Integer.valueOf(R.string.string_vivo_smartmultiwindow_split_interactive_distinguish_screen_title));
        TITLE_RES_BY_KEY.put("split_screenshot", Integer.valueOf(R.string.string_vivo_smartmultiwindow_split_interactive_split_screenshot_title));
        if (AppConfig.isFeatureEnabled()) {
            // Putting an existing key replaces its id, so with the feature on, drag_picture and
            // drag_file get the alternate titles and drag_video is added.
            TITLE_RES_BY_KEY.put("drag_picture", Integer.valueOf(R.string.string_vivo_smartmultiwindow_split_interactive_drag_title_picture_11));
            TITLE_RES_BY_KEY.put("drag_file", Integer.valueOf(R.string.string_vivo_smartmultiwindow_split_interactive_drag_title_file_11));
            TITLE_RES_BY_KEY.put("drag_video", Integer.valueOf(R.string.string_vivo_smartmultiwindow_split_interactive_drag_title_video_11));
        }
        // Holds eight summaries, indexed by item.value, for the first interactive key.
        SUMMARY_RES = new int[]{R.string.string_vivo_smartmultiwindow_split_interactive_summary_0, R.string.string_vivo_smartmultiwindow_split_interactive_summary_1, R.string.string_vivo_smartmultiwindow_split_interactive_summary_2, R.string.string_vivo_smartmultiwindow_split_interactive_summary_3, R.string.string_vivo_smartmultiwindow_split_interactive_summary_4, R.string.string_vivo_smartmultiwindow_split_interactive_summary_5, R.string.string_vivo_smartmultiwindow_split_interactive_summary_6, R.string.string_vivo_smartmultiwindow_split_interactive_summary_7};
        DRAG_PICTURE_RES = new int[]{R.string.string_vivo_smartmultiwindow_split_interactive_drag_picture_0, R.string.string_vivo_smartmultiwindow_split_interactive_drag_picture_1};
        DRAG_FILE_RES = new int[]{R.string.string_vivo_smartmultiwindow_split_interactive_drag_file_0};
        DISTINGUISH_SCREEN_RES = new int[]{R.string.string_vivo_smartmultiwindow_split_interactive_distinguish_screen_0};
        SPLIT_SCREENSHOT_RES = new int[]{R.string.string_vivo_smartmultiwindow_split_interactive_split_screenshot_0};
    }

    public static int getHintRes(SplitInteractiveItem item) {
        // item.key must be non-null, since the equals calls below would throw otherwise; slot 5 of
        // interactiveKeys is read only when the key matches none of slots 0 to 4.
        if (item == null || item.key == "") {
            return -1;
        }
        if (item.key.equals(item.interactiveKeys[0])) {
            // Out-of-range values fall back to the first entry: a value of 3 gives summary_3,
            // while 8 or -1 gives summary_0.
            return (item.value < SUMMARY_RES.length && item.value >= 0) ? SUMMARY_RES[item.value] : SUMMARY_RES[0];
        } else if (item.key.equals(item.interactiveKeys[1])) {
            int res = (item.value < DRAG_PICTURE_RES.length && item.value >= 0) ? DRAG_PICTURE_RES[item.value] : DRAG_PICTURE_RES[0];
            // With the feature on, the alternate hint replaces the value-based choice.
            if (AppConfig.isFeatureEnabled()) {
                return R.string.string_vivo_smartmultiwindow_split_interactive_drag_hint_picture_11;
            }
            return res;
        } else if (item.key.equals(item.interactiveKeys[2])) {
            int res2 = DRAG_FILE_RES[0];
            if (AppConfig.isFeatureEnabled()) {
                return R.string.string_vivo_smartmultiwindow_split_interactive_drag_hint_file_11;
            }
            return res2;
        } else if (item.key.equals(item.interactiveKeys[3])) {
            return DISTINGUISH_SCREEN_RES[0];
        } else {
            if (item.key.equals(item.interactiveKeys[4])) {
                return SPLIT_SCREENSHOT_RES[0];
            }
            if (item.key.equals(item.interactiveKeys[5]) && AppConfig.isFeatureEnabled()) {
                return R.string.string_vivo_smartmultiwindow_split_interactive_drag_hint_video_11;
            }
            return -1;
        }
    }

    public static int getTitleRes(SplitInteractiveItem item) {
        // Unknown keys map to -1; drag_video has a title only if the feature was on at class load.
        if (item == null || item.key == "" || TITLE_RES_BY_KEY.get(item.key) == null) {
            return -1;
        }
        return ((Integer) TITLE_RES_BY_KEY.get(item.key)).intValue();
    }
}
