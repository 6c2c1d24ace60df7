package com.seltatra.gaia.server;

import android.content.Context;

import com.seltatra.gaia.client.ClientCore;

/**
 * Settings of the engine, kept in its preferences.
 */
public class RunningConfigData {
    static final String PREFERENCES_NAME = "gaia_running_config";
    static final String KEY_EXCLUDE_FROM_RECENTS_MODE = "exclude_from_recents_mode";
    /**
     * Keeps the exclude-from-recents flag that the caller set (0 strips it, 1 forces it).
     */
    static final int EXCLUDE_FROM_RECENTS_AS_CALLER = 2;

    private static final RunningConfigData INSTANCE = new RunningConfigData();

    public static RunningConfigData get() {
        return INSTANCE;
    }

    public int getExcludeFromRecentsMode() {
        return ClientCore.get().getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_EXCLUDE_FROM_RECENTS_MODE, EXCLUDE_FROM_RECENTS_AS_CALLER);
    }
}
