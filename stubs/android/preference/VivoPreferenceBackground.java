// Stand-in for the phone maker's framework interface android.preference.VivoPreferenceBackground: a
// preference that names the background drawable of its row.
package android.preference;

public interface VivoPreferenceBackground {
    int getBackgroundRes();
}
