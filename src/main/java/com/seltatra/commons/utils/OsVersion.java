/*
 * Compares the device's SDK level with fixed platform API levels.
 */
package com.seltatra.commons.utils;

import android.os.Build;

/**
 * Android version checks.
 */
public class OsVersion {

    public static boolean isLollipopOrAbove() {
        // LOLLIPOP is API level 21; true there and on every later level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Android 10 or above.
     */
    public static boolean isHighVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
