/*
 * Four static methods forward the tag and message unchanged to the android.util.Log call of the
 * matching level: v, d, i and e.
 */
package com.lib.logger;

import android.util.Log;

/**
 * Writes the app's log lines to {@link Log}. The flag marks lines that are worth keeping; it does
 * not change where they go.
 */
public class Logger {

    public static void v(String tag, String message, boolean important) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message, boolean important) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message, boolean important) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message, boolean important) {
        Log.e(tag, message);
    }
}
