/*
 * Mutable box holding one float, starting at zero, read and replaced through accessors.
 */
package com.vivo.springkit.property;

public final class FloatHolder {
    private float value = 0f;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
