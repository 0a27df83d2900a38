/*
 * Holds one package's full mode and current mode; curMode starts at -1, the same default as
 * appsmode's current_mode column.
 */
package com.vivo.smartmultiwindow.configs;

public class AppsModeItem {
    public String pkg;
    public int fullMode;
    public int curMode = -1;
    public int extraMode = 0;

    public AppsModeItem(String pkg, int fullmode) {
        this.pkg = pkg;
        this.fullMode = fullmode;
    }

    @Override
    public String toString() {
        return (" AppsModeItem pkg = " + this.pkg + ", mFullmode = " + this.fullMode + ", mCurmode = " + this.curMode);
    }
}
