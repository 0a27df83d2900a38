// Stand-in for the phone maker's framework extension android.util.FtFeature (device feature flags).
// A named feature is on when the system property "persist.ftfeature.<name>" is true; a numbered
// feature is a bit of the integer property "persist.ftfeature.mask". All are off by default.
package android.util;

import android.os.SystemProperties;

public class FtFeature {
    public static final String FEATURE_VIVO_FREEFORM = "vivo.software.freeform";
    public static final String FEATURE_VIRTUAL_KEY_MASK = "vivo.hardware.virtualkeymask";

    private static final String PROP_PREFIX = "persist.ftfeature.";

    private FtFeature() {
    }

    public static boolean isFeatureSupport(String feature) {
        return SystemProperties.getBoolean(PROP_PREFIX + feature, false);
    }

    public static boolean isFeatureSupport(int featureBit) {
        return (SystemProperties.getInt(PROP_PREFIX + "mask", 0) & featureBit) != 0;
    }
}
