package com.seltatra.gaia.client;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The engine's state in this process: the host context that the app hands over at start.
 */
public class ClientCore {
    private static final ClientCore INSTANCE = new ClientCore();

    private Context context;

    public static ClientCore get() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public String getHostPackageName() {
        return context.getPackageName();
    }

    /**
     * Whether this process is the app's main process.
     */
    public boolean isHostServer() {
        return getHostPackageName().equals(Application.getProcessName());
    }
}
