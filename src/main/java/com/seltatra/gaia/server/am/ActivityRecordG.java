/*
 * Holds what the engine knows about one guest activity: the launch inputs fixed at construction
 * (intent, resolved ActivityInfo, component, launch mode, user), the mutable result-routing
 * fields, the process and task it is bound to, and a lifecycle status. The random uuid links the
 * record to its stub before the stub has a token. attach then supplies the stub's token and host
 * task, after which the record can be found by token. The lifecycle methods move status through
 * the Status values.
 */
package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.helper.utils.ComponentUtils;

import java.util.UUID;

/**
 * The engine's record of one guest activity, from its start until its stub is destroyed.
 */
public class ActivityRecordG {

    /**
     * Each lifecycle method below assigns its state outright without checking the current one, so
     * the order of states follows the order in which callers report events.
     */
    public enum Status { CREATING, CREATED, FINISHING, FINISHED, DESTROYING, DESTROYED }

    public final Intent intent;
    public final ActivityInfo info;
    public final ComponentName component;
    public final int launchMode;
    public final int userId;
    /**
     * The name that the stub reports on creation.
     */
    public final String uuid = UUID.randomUUID().toString();

    public ActivityRecordG resultRecord;
    public ActivityRecordG sourceRecord;
    public IBinder resultTo;
    public String resultWho;
    public int requestCode;
    public Bundle options;

    /**
     * Stays null until a process is assigned; hasProcess tests exactly this.
     */
    public ProcessRecordG process;
    public TaskRecord task;
    /**
     * The token of the stub activity, once created.
     */
    public IBinder token;
    public Intent stubIntent;
    /**
     * Marked to be finished by a task clear.
     */
    public boolean marked;
    public Status status = Status.CREATING;

    /**
     * info must not be null, because its launchMode is read during construction; component and
     * launchMode are derived from info once and never recomputed.
     */
    public ActivityRecordG(Intent intent, ActivityInfo info, ActivityRecordG resultRecord, ActivityRecordG sourceRecord,
                           String resultWho, int requestCode, Bundle options, int userId) {
        this.intent = intent;
        this.info = info;
        this.component = ComponentUtils.toComponentName(info);
        this.launchMode = info.launchMode;
        this.resultRecord = resultRecord;
        this.sourceRecord = sourceRecord;
        this.resultWho = resultWho;
        this.requestCode = requestCode;
        this.options = options;
        this.userId = userId;
    }

    public boolean hasProcess() {
        return process != null;
    }

    /**
     * Token and task are set together. RunningData looks records up by comparing this token, so a
     * record is invisible to token lookups until attach runs.
     */
    public void attach(IBinder token, TaskRecord task) {
        this.token = token;
        this.task = task;
    }

    /**
     * The engine asks the stub to finish.
     */
    public void setFinishing() {
        // Same status as onFinishing; this one is for when the engine starts the finish rather
        // than the stub reporting it.
        status = Status.FINISHING;
    }

    public void onCreated() {
        status = Status.CREATED;
    }

    /**
     * A resumed record counts as created.
     */
    public void onResumed() {
        status = Status.CREATED;
    }

    public void onFinishing() {
        status = Status.FINISHING;
    }

    public void onFinished() {
        status = Status.FINISHED;
    }

    public void onDestroying() {
        status = Status.DESTROYING;
    }

    public void onDestroyed() {
        status = Status.DESTROYED;
    }

    @Override
    public String toString() {
        // A record not yet attached to a task prints task=-1.
        return "ActivityRecordG{" + component.flattenToShortString() + ", " + status + ", task=" + (task != null ? task.taskId : -1) + "}";
    }
}
