package com.seltatra.gaia.helper.compat;

/**
 * Result codes of an activity start, with the platform's values.
 */
public class StartResult {
    public static final int START_SUCCESS = 0;
    public static final int START_CANCELED = -96;
    public static final int START_INTENT_NOT_RESOLVED = -91;
}
