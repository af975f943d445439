/*
 * Writes debug, warning and error lines to the Android log under one tag, formatting with
 * String.format only when arguments are given.
 */
package com.welvolor.android.utils;

import android.util.Log;

public class BRLogger {
    static final String TAG = "BRSdk";

    public static void d(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void w(Throwable err, String msg, Object... args) {
        Log.w(TAG, format(msg, args), err);
    }

    public static void e(Throwable err, String msg, Object... args) {
        Log.e(TAG, format(msg, args), err);
    }

    //仅在有参数时格式化
    private static String format(String msg, Object... args) {
        // Without arguments the message goes out as is, so a literal % in it does not trip the
        // formatter.
        return args.length == 0 ? msg : String.format(msg, args);
    }
}
