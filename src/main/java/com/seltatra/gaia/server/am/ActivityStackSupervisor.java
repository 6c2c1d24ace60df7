/*
 * Acts as the single entry point for guest activity work, passing activity starts, stub lifecycle
 * reports and token queries straight to one ActivityStarter built with this supervisor. It also
 * owns two maps keyed by a uuid, one for recorded PendingIntents and one for their latest sends,
 * which the starter can read back through the find methods. getPendingIntent must run before
 * sendPendingIntent for a send to carry the recorded user; otherwise user 0 is used.
 * resolveActivityInfo is a static lookup that parses an installed guest app's APK copy.
 */
package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.client.ipc.PackageClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import proxy.ProxyIntents;

/**
 * The engine's public entry for guest clients: activity starts, lifecycle reports, token queries
 * and PendingIntents.
 */
public class ActivityStackSupervisor {
    /**
     * Created lazily on the first get call; get is synchronized so only one instance is built.
     */
    private static ActivityStackSupervisor instance;

    private final ActivityStarter starter = new ActivityStarter(this);
    /**
     * Code in this class never removes entries from either map, so each uuid stays resolvable for
     * the life of the supervisor.
     */
    private final Map<String, PendingIntentRecord> pendingIntentRecords = new HashMap<>();
    private final Map<String, PendingIntentRecord.Send> pendingIntentSends = new HashMap<>();

    public static synchronized ActivityStackSupervisor get() {
        if (instance == null) {
            instance = new ActivityStackSupervisor();
        }
        return instance;
    }

    /**
     * The activity of an app installed in the engine, parsed from its APK copy: by explicit
     * component, or the app's launcher for a MAIN/LAUNCHER intent that names only the package;
     * null otherwise.
     */
    public static ActivityInfo resolveActivityInfo(Intent intent, int userId) {
        PackageClient packageClient = PackageClient.get();
        ComponentName component = intent.getComponent();
        // An explicit component wins over the intent's package; with neither, the method returns
        // null.
        String packageName = component != null ? component.getPackageName() : intent.getPackage();
        if (packageName == null || !packageClient.isPackageInstalled(packageName)) {
            return null;
        }

        String className;
        if (component != null) {
            className = component.getClassName();
        } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            className = packageClient.getLauncherActivity(packageName);
        } else {
            return null;
        }

        // The APK is parsed anew on each call, and the userId argument does not affect the result.
        PackageInfo packageInfo = ClientCore.get().getPackageManager().getPackageArchiveInfo(
                packageClient.getApkFile(packageName).getPath(), PackageManager.GET_ACTIVITIES);
        // Matches by fully qualified class name; a null launcher class matches nothing, so the
        // method falls through to null.
        for (ActivityInfo info : packageInfo.activities) {
            if (info.name.equals(className)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The start methods forward their arguments unchanged, and their int result is whatever the
     * starter returns.
     */
    public int launchGuest(Intent intent, int userId) {
        return starter.launchGuest(intent, userId);
    }

    public int startActivity(int userId, Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        return starter.startActivityFromClient(userId, intent, resultTo, resultWho, requestCode, options);
    }

    public int forwardStartActivity(int userId, Intent intent, IBinder destToken, IBinder sourceToken, Bundle options) {
        return starter.forwardStartActivityFromClient(userId, intent, destToken, sourceToken, options);
    }

    public int startActivities(int userId, Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        return starter.startActivitiesFromClient(userId, intents, resolvedTypes, resultTo, options);
    }

    /**
     * The stub of the prepared record named by the uuid was created in the host task taskId.
     */
    public ActivityRecordG onActivityCreating(String uuid, IBinder token, int taskId, Intent intent) {
        // The uuid is the one generated by the ActivityRecordG the stub was started for; this is
        // the call that first ties a token and host task to that record.
        return starter.onActivityCreating(uuid, token, taskId, intent);
    }

    /**
     * Each later lifecycle report is keyed by the stub token and returns the starter's record for
     * it.
     */
    public ActivityRecordG onActivityCreated(IBinder token) {
        return starter.onActivityCreated(token);
    }

    public ActivityRecordG onActivityResumed(IBinder token) {
        return starter.onActivityResumed(token);
    }

    public ActivityRecordG onActivityFinishing(IBinder token) {
        return starter.onActivityFinishing(token);
    }

    public ActivityRecordG onActivityFinished(IBinder token, int resultCode) {
        return starter.onActivityFinished(token, resultCode);
    }

    public ActivityRecordG onActivityDestroying(IBinder token) {
        return starter.onActivityDestroying(token);
    }

    public ActivityRecordG onActivityDestroyed(IBinder token) {
        return starter.onActivityDestroyed(token);
    }

    /**
     * Token queries are answered by the starter from its records.
     */
    public int getTaskIdForActivity(IBinder token) {
        return starter.getTaskIdForActivity(token);
    }

    public ComponentName getComponentForActivity(IBinder token) {
        return starter.getComponentForActivity(token);
    }

    public String getPackageNameForActivity(IBinder token) {
        return starter.getPackageNameForActivity(token);
    }

    public String getPackageForActivity(IBinder token) {
        return starter.getPackageForActivity(token);
    }

    public ComponentName getRealComponent(IBinder token) {
        return starter.getRealComponent(token);
    }

    /**
     * Records a guest PendingIntent under a new uuid and returns its proxy intent.
     */
    public Intent getPendingIntent(int userId, Intent[] intents, String[] resolvedTypes, int flags) {
        // A fresh uuid per call, so two calls with identical intents create two separate records.
        String uuid = UUID.randomUUID().toString();
        pendingIntentRecords.put(uuid, new PendingIntentRecord(userId, intents, resolvedTypes, flags));
        // The proxy intent carries only the uuid; the intents themselves stay in
        // pendingIntentRecords.
        return ProxyIntents.newPendingIntentProxy(uuid);
    }

    /**
     * Records the send and starts the proxy intent; the starter ignores a uuid that has no record.
     */
    public int sendPendingIntent(String uuid, PendingIntentRecord.Send send) {
        // The send is stored before the start, so anything the start path looks up through
        // findPendingIntentSend already sees it; a second send for the same uuid replaces the
        // first.
        pendingIntentSends.put(uuid, send);
        PendingIntentRecord record = pendingIntentRecords.get(uuid);
        // Example: a uuid that getPendingIntent never returned has no record, so the proxy is
        // started for user 0 with the sender's result target and options.
        return startActivity(record != null ? record.userId : 0, ProxyIntents.newPendingIntentProxy(uuid),
                send.resultTo, send.resultWho, send.requestCode, send.options);
    }

    public PendingIntentRecord findPendingIntentRecord(String uuid) {
        return pendingIntentRecords.get(uuid);
    }

    public PendingIntentRecord.Send findPendingIntentSend(String uuid) {
        return pendingIntentSends.get(uuid);
    }
}
