/*
 * A mutable holder for one configured app entry, with public fields and a toString that prints all
 * four values for logging.
 */
package com.vivo.smartmultiwindow.configs;

/**
 * One online-configured predicted app: the package is placed at position in the predicted list
 * while the current time lies between startTime and endTime (ms).
 */
public class AppConfigItem {
    public String packageName;
    public int position;
    public long startTime;
    public long endTime;

    /**
     * Nothing is checked: a null package or an end time before the start time is stored as given.
     */
    public AppConfigItem(String packageName, int position, long startTime, long endTime) {
        this.packageName = packageName;
        this.position = position;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return (" AppConfigItem pkg = " + this.packageName + ", position = " + this.position
                + ", startTime = " + this.startTime + ", endTime = " + this.endTime);
    }
}
