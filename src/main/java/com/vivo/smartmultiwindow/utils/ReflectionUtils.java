package com.vivo.smartmultiwindow.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class provides utility methods for reflection operations, such as accessing protected, public, or private methods and fields
 *
 */
public class ReflectionUtils {

    /**
     * Sets an accessible flag for field and returns it's current value
     */
    public static Object getFieldValue(Field field, Object onObject) throws IllegalAccessException {
        // The accessible flag stays set on this Field object after the call.
        field.setAccessible(true);
        return field.get(onObject);
    }

    /**
     * Sets an accessible flag for method and then invokes it with arguments
     */
    public static Object invokeMethod(Method method, Object onObject, Object... withParameter) throws IllegalAccessException, InvocationTargetException {
        method.setAccessible(true);
        // Pass null as onObject for a static method. Exceptions thrown by the method arrive
        // wrapped in InvocationTargetException.
        return method.invoke(onObject, withParameter);
    }

    /**
     * Returns specified public field
     */
    public static Field getPublicField(final Class<?> clazz, String name) throws NoSuchFieldException {
        // Finds public fields only, including inherited ones.
        return clazz.getField(name);
    }

    /**
     * A static int field that the host adds to a framework class (a window flag, say); 0 where
     * Android has no such field.
     */
    public static int getHostIntField(final Class<?> clazz, String name) {
        try {
            return clazz.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /**
     * Returns specified declared method
     */
    public static Method findDeclaredMethod(final Class<?> clazz, final String name, final Class<?>... pPrameterTypes) throws NoSuchMethodException {
        // Finds methods declared on clazz itself, not inherited ones.
        return clazz.getDeclaredMethod(name, pPrameterTypes);
    }

    /**
     * Sets the new value for a specified public field
     */
    public static void setPublicField(Class<?> clazz, String name, Object object, Object newValue) throws IllegalAccessException, NoSuchFieldException {
        Field f = clazz.getField(name);
        f.setAccessible(true);
        // For a static field, object is ignored.
        f.set(object, newValue);
    }
}
