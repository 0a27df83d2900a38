/*
 * Callback contract delivering horizontal and vertical deltas plus a distance value.
 */
package com.vivo.springkit.callback;

public interface OnScrollListener {
    void onScrolled(int diffX, int diffY, int distance);
}
