// Stand-in for the phone maker's theme framework class com.vivo.content.VivoTheme: the folder of the
// current theme (ending with a separator), from the system property "persist.sys.theme.path".
package com.vivo.content;

import android.os.SystemProperties;

public class VivoTheme {
    private static final String DEFAULT_THEME_PATH = "/data/theme/";

    private VivoTheme() {
    }

    public static String getThemePath() {
        String path = SystemProperties.get("persist.sys.theme.path", DEFAULT_THEME_PATH);
        return path.endsWith("/") ? path : path + "/";
    }
}
