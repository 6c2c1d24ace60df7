package com.seltatra.gaia.client.ipc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.helper.compat.StartResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts activities on the host: from the live stub activity of the result token when there is
 * one, else from the app context in a new task.
 */
public class HostActivityManager {
    private static final HostActivityManager INSTANCE = new HostActivityManager();

    public static HostActivityManager get() {
        return INSTANCE;
    }

    /**
     * The caller package is the host's own in this process; resultWho names a fragment of the
     * result activity, which stubs do not have.
     */
    public int startActivity(String callingPackage, Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        Activity activity = ClientCore.get().findActivity(resultTo);
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode, options);
        } else {
            Context context = ClientCore.get().getContext();
            context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options);
        }
        return StartResult.START_SUCCESS;
    }

    /**
     * Null intents are skipped; the resolved types are not needed by the host to start stubs.
     */
    public int startActivities(String callingPackage, Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        List<Intent> started = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent != null) {
                started.add(intent);
            }
        }
        if (started.isEmpty()) {
            return StartResult.START_SUCCESS;
        }

        Activity activity = ClientCore.get().findActivity(resultTo);
        if (activity != null) {
            activity.startActivities(started.toArray(new Intent[0]), options);
        } else {
            started.set(0, new Intent(started.get(0)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            ClientCore.get().getContext().startActivities(started.toArray(new Intent[0]), options);
        }
        return StartResult.START_SUCCESS;
    }
}
