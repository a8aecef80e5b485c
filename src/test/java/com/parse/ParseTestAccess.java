/*
 * Lets tests outside com.parse reset Parse's static state through Parse.destroy().
 */
package com.parse;

public class ParseTestAccess {

    /** Parse keeps static state across the tests of one class loader. */
    public static void destroy() {
        Parse.destroy();
    }
}
