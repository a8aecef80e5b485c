/*
 * Thin wrappers over android.util.Log. d needs a String tag; e accepts any object and tags with
 * its fully qualified class name.
 */
package com.melmelio.smart.control.common;

/**
 * The app's log. A tag that is not a String is replaced by its class name.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(Object tag, String message) {
        android.util.Log.e(tag instanceof String ? (String) tag : tag.getClass().getName(), message);
    }
}
