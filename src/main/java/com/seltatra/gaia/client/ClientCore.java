package com.seltatra.gaia.client;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.client.ipc.HostActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's state in this process: the host context that the app hands over at start, the
 * in-process client of the guest processes and their live stub activities by token.
 */
public class ClientCore {
    private static final ClientCore INSTANCE = new ClientCore();

    private Context context;

    private final Map<IBinder, Activity> activities = new HashMap<>();

    /**
     * Carries out the engine's requests on the live stub activities.
     */
    private final IGuestClient.Stub guestClient = new IGuestClient.Stub() {
        @Override
        public void performNewIntent(String creator, IBinder token, Intent intent) {
            new Instrumentation().callActivityOnNewIntent(activities.get(token), intent);
        }

        @Override
        public void finishActivity(IBinder token) {
            activities.get(token).finish();
        }

        @Override
        public int startActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
            return HostActivityManager.get().startActivity(getHostPackageName(), intent, resultTo, resultWho, requestCode, options);
        }

        @Override
        public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
            return HostActivityManager.get().startActivities(getHostPackageName(), intents, resolvedTypes, resultTo, options);
        }
    };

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

    public IGuestClient getGuestClient() {
        return guestClient;
    }

    public void addActivity(IBinder token, Activity activity) {
        activities.put(token, activity);
    }

    public void removeActivity(IBinder token) {
        activities.remove(token);
    }

    /**
     * The live stub activity of the token, or null.
     */
    public Activity findActivity(IBinder token) {
        return activities.get(token);
    }
}
