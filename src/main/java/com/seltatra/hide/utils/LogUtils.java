/*
 * Derives a log tag from a class's simple name and writes debug messages through android.util.Log.
 */
package com.seltatra.hide.utils;

import android.util.Log;

/**
 * Log helpers of the app.
 */
public class LogUtils {
    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
