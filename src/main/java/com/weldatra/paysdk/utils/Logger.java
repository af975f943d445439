/*
 * Thin wrappers that write error and debug lines to Android's log under a given tag.
 */
package com.weldatra.paysdk.utils;

import android.util.Log;

public class Logger {
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
