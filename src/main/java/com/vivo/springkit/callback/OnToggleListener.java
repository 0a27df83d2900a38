/*
 * Callback contract that hands one boolean value to its implementer.
 */
package com.vivo.springkit.callback;

public interface OnToggleListener {
    void onChanged(boolean value);
}
