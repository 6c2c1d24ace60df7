package com.seltatra.gaia.server.am;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Process;

import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.client.IGuestClient;

/**
 * A guest process: a record bound to a stub slot of the host, whose client lives in this process.
 */
public class ProcessRecordG {
    /**
     * The package that holds the stubs.
     */
    public final String packageName;
    public final String processName;
    public final int uid;
    /**
     * The stub slot.
     */
    public final int vpid;
    /**
     * A record waiting for the process to be bound before its stub starts.
     */
    public ActivityRecordG lazyStartActivity;

    private final ApplicationInfo appInfo;
    private IGuestClient client;
    private int pid = -1;
    private boolean alive = true;

    public ProcessRecordG(String packageName, String processName, ApplicationInfo appInfo, int vpid) {
        this.packageName = packageName;
        this.processName = processName;
        this.appInfo = appInfo;
        this.uid = appInfo.uid;
        this.vpid = vpid;
    }

    /**
     * Binds the process to its client, which runs in this process.
     */
    public void bind(IGuestClient client) {
        this.client = client;
        this.pid = Process.myPid();
    }

    public void markDead() {
        alive = false;
        pid = -1;
    }

    public IGuestClient getClient() {
        return client;
    }

    /**
     * The host pid that runs the process, -1 when not bound or dead.
     */
    public int getPid() {
        return pid;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isBound() {
        return client != null;
    }

    /**
     * The guest app's resources, loaded from its APK copy.
     */
    public Resources getAppResources() {
        try {
            return ClientCore.get().getPackageManager().getResourcesForApplication(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "ProcessRecordG{" + processName + ", vpid=" + vpid + ", alive=" + alive + "}";
    }
}
