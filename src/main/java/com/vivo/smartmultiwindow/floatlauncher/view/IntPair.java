/*
 * Mutable holder for two public int values that default to zero.
 */
package com.vivo.smartmultiwindow.floatlauncher.view;

public class IntPair {
    public int first = 0;
    public int second = 0;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
