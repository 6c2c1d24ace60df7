/*
 * Packs the guest activity's uuid, original intent, component and user id into one Bundle extra of
 * a stub intent, and unpacks them in the stub. saveTo and readFrom must use the same keys. A stub
 * intent that never went through saveTo makes readFrom throw a NullPointerException, because the
 * bundle is then null.
 */
package com.seltatra.gaia.remote;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * The guest activity that a stub intent stands for, carried in the stub intent's extras.
 */
public class ActivityTargetInfo {
    private static final String EXTRA_TARGET_INFO = "com.seltatra.gaia.extra.TARGET_INFO";

    public final String uuid;
    public final Intent intent;
    public final ComponentName component;
    public final int userId;

    public ActivityTargetInfo(String uuid, Intent intent, ComponentName component, int userId) {
        this.uuid = uuid;
        this.intent = intent;
        this.component = component;
        this.userId = userId;
    }

    public void saveTo(Intent stubIntent) {
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putParcelable("intent", intent);
        bundle.putParcelable("component", component);
        bundle.putInt("userId", userId);
        stubIntent.putExtra(EXTRA_TARGET_INFO, bundle);
    }

    /**
     * Reads back what {@link #saveTo} put into the stub intent.
     */
    @SuppressWarnings("deprecation")
    public static ActivityTargetInfo readFrom(Intent stubIntent) {
        Bundle bundle = stubIntent.getBundleExtra(EXTRA_TARGET_INFO);
        // getParcelable returns null for an absent key, and getInt returns 0.
        return new ActivityTargetInfo(bundle.getString("uuid"), bundle.getParcelable("intent"),
                bundle.getParcelable("component"), bundle.getInt("userId"));
    }
}
