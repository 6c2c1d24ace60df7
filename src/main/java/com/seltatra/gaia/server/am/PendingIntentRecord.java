package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A guest PendingIntent recorded by the engine: its intents, resolved types and PendingIntent
 * flags.
 */
public class PendingIntentRecord {
    final int userId;
    private final Intent[] intents;
    private final String[] resolvedTypes;
    private final int flags;

    PendingIntentRecord(int userId, Intent[] intents, String[] resolvedTypes, int flags) {
        this.userId = userId;
        this.intents = intents;
        this.resolvedTypes = resolvedTypes;
        this.flags = flags;
    }

    public Intent[] getAllIntents() {
        return intents;
    }

    public String[] getAllResolvedTypes() {
        return resolvedTypes;
    }

    /**
     * The last intent, the one a send fills in.
     */
    public Intent getIntent() {
        return intents[intents.length - 1];
    }

    public String getResolvedType() {
        return resolvedTypes != null ? resolvedTypes[resolvedTypes.length - 1] : null;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * What a sender of the PendingIntent gives.
     */
    public static class Send {
        public String resolvedType;
        public Intent fillInIntent;
        public int flagsMask;
        public int flagsValues;
        public IBinder resultTo;
        public String resultWho;
        public int requestCode;
        public Bundle options;
    }
}
