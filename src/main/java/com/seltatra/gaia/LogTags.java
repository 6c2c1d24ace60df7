package com.seltatra.gaia;

/**
 * Log tags of the engine.
 */
public class LogTags {

    public static String forClass(Class<?> cls) {
        return "Gaia." + cls.getSimpleName();
    }
}
