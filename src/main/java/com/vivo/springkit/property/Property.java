/*
 * Abstract named accessor that reads and writes one float value on an object of type T.
 */
package com.vivo.springkit.property;

public abstract class Property<T> {
    final String name;

    public Property(String name) {
        this.name = name;
    }

    public abstract float getValue(T object);

    public abstract void setValue(T object, float value);
}
