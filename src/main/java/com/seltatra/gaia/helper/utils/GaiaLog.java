package com.seltatra.gaia.helper.utils;

/**
 * Log helpers of the engine, with format arguments; the engine's {@link LogUtils} writes them.
 */
public class GaiaLog {
    public static void i(String tag, String fmt, Object... args) {
        LogUtils.info(tag, fmt, args);
    }

    public static void d(String tag, String fmt, Object... args) {
        LogUtils.debug(tag, fmt, args);
    }
}
