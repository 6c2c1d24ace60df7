package com.seltatra.gaia.helper.utils;

import android.util.Log;

/**
 * Log helpers of the engine, with String.format messages.
 */
public class GaiaLog {
    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, String.format(fmt, args));
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, String.format(fmt, args));
    }
}
