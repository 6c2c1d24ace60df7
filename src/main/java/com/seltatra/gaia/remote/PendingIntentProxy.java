package com.seltatra.gaia.remote;

import android.content.Intent;

import proxy.ProxyIntents;

/**
 * What a proxy intent carries: the uuid of the engine's PendingIntent record.
 */
public class PendingIntentProxy {
    public final String uuid;

    public PendingIntentProxy(Intent intent) {
        uuid = intent.getStringExtra(ProxyIntents.EXTRA_UUID);
    }
}
