package com.seltatra.gaia.client.core;

import android.content.Intent;

import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.server.am.ActivityStackSupervisor;

/**
 * What the app asks of the engine about its hidden apps.
 */
public class GaiaCore {
    private static final GaiaCore INSTANCE = new GaiaCore();

    public static GaiaCore get() {
        return INSTANCE;
    }

    /**
     * A hidden app that the device still has is a dual app.
     */
    public boolean isDualApp(String packageName) {
        return ClientCore.get().getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Launches the app's launcher activity in the engine.
     */
    public int launchApp(String packageName, int userId) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        return ActivityStackSupervisor.get().launchGuest(intent, userId);
    }
}
