/*
 * Throws an unchecked RuntimeException with a fixed message whenever the condition is false.
 */
package com.vivo.smartmultiwindow.utils;

public class Assertions {
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new RuntimeException("Assertion failed!");
        }
    }
}
