// Stand-in for the phone maker's framework extension android.os.FtBuild (ROM build information).
// The values come from system properties, so a test can set them.
package android.os;

public class FtBuild {
    /** ROM version property, e.g. "rom_13.0" (the same property SmartMultWindowUtils reads). */
    private static final String PROP_ROM = "ro.vivo.rom";
    /** Used when the property is unset or unreadable: the newest ROM the code knows. */
    private static final float DEFAULT_ROM_VERSION = 13.0f;

    private FtBuild() {
    }

    /**
     * The number after the "rom_" prefix of ro.vivo.rom, e.g. "rom_12.5" gives 12.5.
     */
    public static float getRomVersion() {
        String rom = SystemProperties.get(PROP_ROM, "");
        int start = rom.indexOf('_') + 1;
        try {
            return Float.parseFloat(rom.substring(start).trim());
        } catch (NumberFormatException e) {
            return DEFAULT_ROM_VERSION;
        }
    }

    /** The product name (model). */
    public static String getProductName() {
        return SystemProperties.get("ro.vivo.product.model", "unknown");
    }
}
