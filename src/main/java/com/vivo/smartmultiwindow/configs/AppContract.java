/*
 * Collects the content URIs clients use to reach the provider's tables, plus a column list for app
 * config rows. The single path segment under the com.vivo.smartmultiwindow authority is the table
 * name that AppConfigProvider's UriSelection reads, so each path here must match a table the
 * helper creates; appending /id addresses one row. Getters return the same shared constants.
 * UndockKeyboardContract is the exception: its URIs use a separate provider authority outside this
 * database.
 */
package com.vivo.smartmultiwindow.configs;

import android.net.Uri;
import android.provider.BaseColumns;

public class AppContract {

    /**
     * Nine of the appsconfig columns in table order, without pkg, priority and no_country; a
     * projection built from it cannot read those three.
     */
    public static final String[] appConfigColumns = { "_id", "title",
            "cmp", "video_app_play",
            "scanner_app_ui", "mirror_in_minilauncher",
            "enable", "type",
            "soft_type" };

    /**
     * Marker interfaces with no members of their own; implementers get only the _ID and _COUNT
     * names from BaseColumns.
     */
    interface  ConfigColumns extends BaseColumns {
    }

    static interface AppsModeColumns extends BaseColumns {
    }

    public static interface FavoritesColumns extends BaseColumns {
    }

    /**
     * Its two tables share the same app columns, with appsconfig also having priority and
     * no_country.
     */
    public static final class AppsConfigContract implements ConfigColumns {
        
        // URI definitions
        public static final Uri appsConfigUri = Uri.parse("content://com.vivo.smartmultiwindow/appsconfig");
        public static final Uri imesConfigUri = Uri.parse("content://com.vivo.smartmultiwindow/imesconfig");

        public static Uri getAppsConfigUri() {
            return appsConfigUri;
        }

        public static Uri getImesConfigUri() {
            return imesConfigUri;
        }
    }

    public static final class FreeformConfigContract implements ConfigColumns {
        // URI definitions
        public static final Uri freeformConfigUri = Uri.parse("content://com.vivo.smartmultiwindow/freeformconfig");

        public static Uri getFreeformConfigUri() {
            return freeformConfigUri;
        }
    }

    /**
     * freeformappsconfig has the extra freeform_enable column; freeformimesconfig does not.
     */
    public static final class FreeformAppsContract implements ConfigColumns {
        // URI definitions
        public static final Uri freeformAppsConfigUri = Uri.parse("content://com.vivo.smartmultiwindow/freeformappsconfig");
        public static final Uri freeformImesConfigUri = Uri.parse("content://com.vivo.smartmultiwindow/freeformimesconfig");

        public static Uri getFreeformAppsConfigUri() {
            return freeformAppsConfigUri;
        }

        public static Uri getFreeformImesConfigUri() {
            return freeformImesConfigUri;
        }
    }

    public static final class InteractiveContract {
        // URI definitions
        public static final Uri interactiveUri = Uri.parse("content://com.vivo.smartmultiwindow/interactive");

        public static Uri getInteractiveUri() {
            return interactiveUri;
        }
    }

    public static final class ConstantsContract {
        // URI definitions
        public static final Uri constantsConfigUri = Uri.parse("content://com.vivo.smartmultiwindow/constantsconfig");

        public static Uri getConstantsConfigUri() {
            return constantsConfigUri;
        }
    }

    /**
     * Rows behind these URIs are served by another provider's authority, not by AppConfigProvider.
     */
    public static final class UndockKeyboardContract {
        // URI definitions
        public static final Uri undockSwitchUri = Uri.parse("content://com.emoji.keyboard.touchpal.vivo.undockkeyboard.provider/undock_switch");
        public static final Uri undockLandSwitchUri = Uri.parse("content://com.emoji.keyboard.touchpal.vivo.undockkeyboard.provider/undock_land_switch");
        public static final Uri undockLandscapeConfigUri = Uri.parse("content://com.emoji.keyboard.touchpal.vivo.undockkeyboard.provider/undock_landscape_config");

        public static Uri getUndockSwitchUri() {
            return undockSwitchUri;
        }

        public static Uri getUndockLandSwitchUri() {
            return undockLandSwitchUri;
        }

        public static Uri getUndockLandscapeConfigUri() {
            return undockLandscapeConfigUri;
        }
    }

    public static final class MultiWindowConstantsContract {
        // URI definitions
        public static final Uri multiWindowConstantsConfigUri = Uri
                .parse("content://com.vivo.smartmultiwindow/multiwindowconstantsconfig");

        public static Uri getMultiWindowConstantsConfigUri() {
            return multiWindowConstantsConfigUri;
        }
    }

    /**
     * appsmode rows hold a package with its full_mode, current_mode (default -1) and instance_id.
     */
    public static final class AppsModeContract implements AppsModeColumns {
        // URI definitions
        public static final Uri appsModeUri = Uri.parse("content://com.vivo.smartmultiwindow/appsmode");

        public static Uri getAppsModeUri() {
            return appsModeUri;
        }
    }

    /**
     * favorites is also the table whose largest _id seeds the provider's in-memory id counter at
     * startup.
     */
    public static final class FavoritesContract implements FavoritesColumns {
        // URI definitions
        public static final Uri favoritesUri = Uri.parse("content://com.vivo.smartmultiwindow/favorites");

        public static Uri getFavoritesUri() {
            return favoritesUri;
        }
    }
}
