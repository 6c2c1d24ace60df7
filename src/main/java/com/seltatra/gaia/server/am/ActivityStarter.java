/*
 * Runs guest activity starts and lifecycle bookkeeping by turning each requested target into a
 * host stub activity intent that carries the real target, then starting that stub through the host
 * activity manager or the owning guest process. The lock-taking entry points (launchGuest,
 * startActivityFromClient, forwardStartActivityFromClient, startActivitiesFromClient) hold the
 * RunningData write lock while startActivityLocked or forwardStartActivity resolve the target and
 * build an ActivityRecordG. startActivityUnchecked then uses a LaunchRequest to choose between
 * delivering a new intent to an existing record, adding the record to a source task, or starting
 * it in a new task. When the target process is not yet bound, that start is parked on the process
 * instead. The onActivity* callbacks, also under the write lock, attach host tokens and task ids
 * to prepared records, update their status, and keep resumedActivity, whose task later start
 * decisions treat as the current task.
 */
package com.seltatra.gaia.server.am;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.seltatra.commons.utils.OsVersion;
import com.seltatra.gaia.DebugUtils;
import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.StubConfig;
import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.client.ipc.ErrorReporter;
import com.seltatra.gaia.client.ipc.HostActivityManager;
import com.seltatra.gaia.client.stub.GuestDialogStub;
import com.seltatra.gaia.helper.compat.StartResult;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.helper.utils.PkgUtils;
import com.seltatra.gaia.naked.compat.android.app.ActivityOptionsMirror;
import com.seltatra.gaia.remote.ActivityTargetInfo;
import com.seltatra.gaia.remote.PendingIntentProxy;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.RunningConfigData;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import proxy.ProxyIntents;

/**
 * Simulates starting activities of guest apps, separated from the stack supervisor.
 */
class ActivityStarter {
    private static final String TAG = LogTags.forClass(ActivityStarter.class);

    /**
     * Shared registry of activity records, tasks and processes. The lock-taking methods here hold
     * its write lock, while the token lookup helpers further down read it without taking the lock.
     */
    private final RunningData runningData = RunningData.getInstance();
    private final ClientCore client = ClientCore.get();
    /**
     * Host activity manager. In this class it is used only to bring a host task to the front by
     * its task id before a new intent is delivered.
     */
    private final ActivityManager activityManager = (ActivityManager) client.getContext().getSystemService(Context.ACTIVITY_SERVICE);

    /**
     * Supervisor that owns pending intent records. This class only asks it for a record and its
     * latest send, both looked up by the uuid found in a proxy intent.
     */
    private final ActivityStackSupervisor stackSupervisor;
    /**
     * Last record reported through onActivityResumed. Its task is treated as the current task by
     * startActivityUnchecked when it searches for a top record to reuse or to start on top of.
     */
    private ActivityRecordG resumedActivity;

    ActivityStarter(ActivityStackSupervisor stackSupervisor) {
        this.stackSupervisor = stackSupervisor;
    }

    /**
     * Gives the static nested LaunchRequest the same log tag as its outer class.
     */
    static String getTag() {
        return TAG;
    }

    private static boolean hasIntentFlag(Intent intent, int flag) {
        return (intent.getFlags() & flag) != 0;
    }

    private static boolean hasInfoFlag(ActivityInfo info, int flag) {
        return (info.flags & flag) != 0;
    }

    /**
     * Clears each bit of mask and keeps the other flags. Example: flags 0x3 with mask 0x1 become
     * 0x2.
     */
    private static void clearIntentFlags(Intent intent, int mask) {
        intent.setFlags(intent.getFlags() & ~mask);
    }

    /**
     * Whether the launch flags request a new document without FLAG_ACTIVITY_MULTIPLE_TASK.
     */
    private static boolean isNewDocumentLaunch(int launchFlags) {
        // Always false below Lollipop. Example: NEW_DOCUMENT alone gives true, while NEW_DOCUMENT
        // together with MULTIPLE_TASK gives false.
        return OsVersion.isLollipopOrAbove() &&
                (launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0 &&
                (launchFlags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0;
    }

    /**
     * Sends newIntent to the running activity of record through its process client. The creator
     * package comes from targetRecord, which callers pass as the new start's result record, so it
     * is null when no result is requested. Any failure is logged and reported rather than
     * rethrown, so the start path still returns normally. A null record is a no-op.
     */
    private void deliverNewIntent(ActivityRecordG record, Intent newIntent, ActivityRecordG targetRecord) {
        if (record == null)
            return;

        String creator = targetRecord != null ? targetRecord.component.getPackageName() : null;
        LogUtils.info(TAG, "deliverNewIntentLocked: creator=%s, targetRecord=%s, newIntent=%s", creator, record, newIntent);

        try {
            record.process.getClient().performNewIntent(creator, record.token, newIntent);
        } catch (Throwable e) {
            LogUtils.errorWithThrowable(TAG, "call client performNewIntent failed", e);
            ErrorReporter.get().report(new RuntimeException("call client performNewIntent failed", e), "deliverNewIntent", null);
        }
    }

    /**
     * Marks the running activities of the task which follow the activity matching the start record
     * (all of them when no start record is given) and finishes the marked ones.
     *
     * @return the matching running activity to reuse, or null if none is reused.
     */
    private ActivityRecordG clearTask(TaskRecord taskRecord, ActivityRecordG startRecord, int launchFlags) {
        // finishRecord starts as true only when there is no start record, so every alive activity
        // gets marked. With a start record, marking begins only after the first alive match.
        // Example: in task [A, B, C, D] with a start record for C, A and B stay, C becomes
        // reusedRecord, and D is marked. If C has standard launch mode and no SINGLE_TOP or
        // new-document flags apply, C is marked too and null is returned; otherwise C is returned.
        boolean finishRecord;
        if (startRecord == null) {
            finishRecord = true;
        } else {
            finishRecord = false;
        }

        ActivityRecordG taskTopRecord = null;
        ActivityRecordG reusedRecord = null;
        ActivityRecordG r;
        // The deque is walked from first to last, which is the order in which records were
        // appended. So only records appended after the match get marked.
        for (Iterator<ActivityRecordG> it = taskRecord.activities.iterator(); it.hasNext(); ) {
            r = it.next();

            // skipping the activities that aren't running at the moment.
            if (!runningData.isRecordAlive(r, RunningData.MATCH_ALIVE))
                continue;

            if (finishRecord) {
                if (!r.marked) {
                    LogUtils.warn(TAG, "performClearTaskLocked mark: %s", r);
                }
                r.marked = true;
                continue;
            }

            // A match needs the same component and the same virtual user. A later record with the
            // same component is marked like any other follower.
            if (ComponentUtils.isSameComponent(r.component, startRecord.component) && r.userId == startRecord.userId) {
                reusedRecord = r;
                finishRecord = true;
            }
        }

        // A standard launch mode activity started without SINGLE_TOP or a new document is finished as well.
        if (reusedRecord != null && reusedRecord.launchMode == 0 &&
                ((launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) &&
                !isNewDocumentLaunch(launchFlags)) {
            if (!reusedRecord.marked) {
                LogUtils.warn(TAG, "performClearTaskLocked mark ret: %s", reusedRecord);
            }
            reusedRecord.marked = true;
        } else {
            // When no record matched, reusedRecord is null, so null is returned and the caller
            // treats the start as not delivered.
            taskTopRecord = reusedRecord;
        }
        // With a start record but no match, nothing was marked in the loop, so finishing is
        // skipped.
        if (finishRecord) {
            finishMarkedActivities(taskRecord);
        }

        return taskTopRecord;
    }

    /**
     * finish those marked activities in the ActivityRecord list of TaskRecord.
     */
    private void finishMarkedActivities(TaskRecord taskRecord) {
        // Walks from the last appended record back to the first, so the topmost marked activities
        // are finished first. Only marked records in CREATING or CREATED status are finished. The
        // marked flag is not cleared here, so a marked record in another status keeps its mark.
        LogUtils.info(TAG, "finishMarkedActivityLocked: %s", taskRecord);

        ActivityRecordG markedRecord;
        for (Iterator<ActivityRecordG> iterator = taskRecord.activities.descendingIterator();
             iterator.hasNext(); ) {
            markedRecord = iterator.next();
            if (!markedRecord.marked)
                continue;

            LogUtils.info(TAG, "finishMarkedActivityLocked activity: %s", markedRecord);
            try {
                if (markedRecord.status == ActivityRecordG.Status.CREATING || markedRecord.status == ActivityRecordG.Status.CREATED) {
                    // setFinishing comes before the remote call, so the record is flagged
                    // finishing even if the call then throws.
                    markedRecord.setFinishing();
                    markedRecord.process.getClient().finishActivity(markedRecord.token);
                }

            } catch (RemoteException e) {
                LogUtils.logThrowable(TAG, e);
            } catch (Throwable e) {
                LogUtils.logThrowable(TAG, e);
            }
        }
    }

    /**
     * mixin options through launch flags.
     */
    private void applyLaunchFlags(Intent intent, ActivityInfo info) {
        // Exclude-from-recents mode 0 strips the caller's flag and mode 1 forces it on. Any other
        // mode keeps whatever the caller set.
        if (hasIntentFlag(intent, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) && RunningConfigData.get().getExcludeFromRecentsMode() == 0) {
            clearIntentFlags(intent, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        if (!hasIntentFlag(intent, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) && RunningConfigData.get().getExcludeFromRecentsMode() == 1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        // The manifest noHistory attribute is turned into the intent flag, so
        // redirectActivityIntent copies NO_HISTORY onto the stub intent.
        if (hasInfoFlag(info, ActivityInfo.FLAG_NO_HISTORY)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
    }

    /**
     * Called when a stub activity is created in the host task taskId. It binds the record prepared
     * for that start, found by the uuid taken from the stub intent, to the host token and task.
     * Returns null, changing nothing, when no record has that uuid.
     */
    ActivityRecordG onActivityCreating(String uuid, IBinder activityToken, int taskId, Intent intent) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            // Dead records are purged first, under the same write lock as the lookup that follows.
            runningData.cleanupDeadRecords();

            // The uuid given by the created stub is the one stored in its stub intent; an unknown
            // uuid means no prepared record exists and nothing is attached.
            ActivityRecordG r = runningData.findActivityRecordByUuid(uuid);
            if (r == null) {
                LogUtils.warn(TAG, "onActivityCreating fail found activity(uuid=" + uuid + "): " + intent);
                return null;
            }

            // The task is looked up by the host task id and created with this record as its
            // root when it is missing.
            TaskRecord taskRecord = runningData.findTask(taskId);
            if (taskRecord == null) {
                taskRecord = new TaskRecord(taskId, r);
                runningData.addTask(taskRecord);
                LogUtils.info(TAG, "onActivityCreating create new task: %s", taskRecord);
            }

            // Removes the record from any earlier task, so it sits in exactly one task list.
            // Example: a record appended to source task 7 by startActivityFromSourceTask whose
            // stub the host placed in task 42 is removed from 7 and appended to 42.
            if (r.task != null) {
                r.task.activities.remove(r);
                r.task = null;
            }

            // A record registered without a process gets one here, found by the process name and
            // uid of the resolved activity.
            if (!r.hasProcess()) {
                final ActivityInfo info = ActivityStackSupervisor.resolveActivityInfo(intent, r.userId);
                r.process = runningData.findProcessRecord(info.processName, info.applicationInfo.uid);
            }

            // The record is attached to the token and task first, then registered in RunningData,
            // then appended as the newest entry of the task. clearTask and finishMarkedActivities
            // rely on that append order.
            r.attach(activityToken, taskRecord);
            runningData.addActivityRecord(r);
            taskRecord.activities.addLast(r);

            LogUtils.info(TAG, "onActivityCreating add activityRecord to task: %s", r);

            return r;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Status change reported by a stub for its token. It returns null with nothing changed for an
     * unknown token; the other onActivity* token callbacks follow the same pattern under the write
     * lock.
     */
    ActivityRecordG onActivityCreated(IBinder activityToken) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG activityRecord = runningData.findActivityRecord(activityToken);
            LogUtils.info(TAG, "onActivityCreated: %s", activityRecord);

            if (activityRecord == null)
                return null;

            activityRecord.onCreated();
            return activityRecord;

        } finally {
            lock.unlock();
        }
    }

    /**
     * The record is removed from RunningData before its status is set to destroyed. So later
     * lookups by this token return null, while the caller still receives the record.
     */
    ActivityRecordG onActivityDestroyed(IBinder activityToken) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG activityRecord = runningData.findActivityRecord(activityToken);
            LogUtils.info(TAG, "onActivityDestroyed: %s", activityRecord);

            if (activityRecord == null)
                return null;

            runningData.removeActivityRecord(activityRecord, null);
            activityRecord.onDestroyed();
            return activityRecord;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Status-only variant for a record the caller already holds. It takes no lock and removes
     * nothing from RunningData.
     */
    void onActivityRecordDestroyed(ActivityRecordG activityRecord) {
        activityRecord.onDestroyed();
    }

    /**
     * Marks the record as being destroyed. It stays registered until onActivityDestroyed.
     */
    ActivityRecordG onActivityDestroying(IBinder activityToken) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG activityRecord = runningData.findActivityRecord(activityToken);
            LogUtils.info(TAG, "onActivityDestroying: %s", activityRecord);

            if (activityRecord == null)
                return null;

            activityRecord.onDestroying();
            return activityRecord;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Only the record's status changes here. resultCode is not read.
     */
    ActivityRecordG onActivityFinished(IBinder activityToken, int resultCode) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG activityRecord = runningData.findActivityRecord(activityToken);
            LogUtils.info(TAG, "onActivityFinished: %s", activityRecord);

            if (activityRecord == null)
                return null;

            activityRecord.onFinished();
            return activityRecord;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Marks the record as finishing, the same state setFinishing gives records finished by
     * finishMarkedActivities.
     */
    ActivityRecordG onActivityFinishing(IBinder activityToken) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG activityRecord = runningData.findActivityRecord(activityToken);
            LogUtils.info(TAG, "onActivityFinishing: %s", activityRecord);

            if (activityRecord == null)
                return null;

            activityRecord.onFinishing();

            return activityRecord;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Besides the status change, this makes the record the current resumedActivity, whose task the
     * next startActivityUnchecked treats as the current task.
     */
    ActivityRecordG onActivityResumed(IBinder activityToken) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG activityRecord = runningData.findActivityRecord(activityToken);
            LogUtils.info(TAG, "onActivityResumed: %s", activityRecord);

            if (activityRecord == null)
                return null;

            activityRecord.onResumed();

            resumedActivity = activityRecord;

            // The process supervisor is told only about resumed guest activities that have a
            // process. Activities of the host package are left out.
            if (activityRecord.process != null && !StubConfig.isHostPackage(activityRecord.component.getPackageName())) {
                GProcessSupervisorProvider.notifyActivityResumed(activityRecord.process);
            }

            return activityRecord;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Starts the stub intent of a prepared activity record.
     */
    int startActivityRecord(final ActivityRecordG activityRecord) {
        // Replays a start from the fields stored on the record. Callers must set stubIntent first,
        // and the value returned is realStartActivity's result code.
        return realStartActivity(activityRecord.stubIntent, activityRecord.resultTo, activityRecord.resultWho, activityRecord.requestCode, activityRecord.options);
    }

    /**
     * redirect activity Intent and retrieve the holder process.
     *
     * @param intent destine intent to start
     * @param info   actual resolved activity info
     * @param uuid   an uuid is to be hold as identification of the redirected intent.
     * @return {@link Pair}.first the host process to start the activity.
     * {@link Pair}.second the redirected stub activity.
     */
    private Pair<ProcessRecordG, Intent> redirectActivityIntent(Intent intent, ActivityInfo info, int vuserId, String uuid) {
        // The caller's intent is copied, so setting the component below does not change the
        // record's own intent.
        final Intent destIntent = new Intent(intent);

        // Brings up the guest process if it is not already running. On failure a pair of two nulls
        // is returned, and callers test only the second element.
        ProcessRecordG app = GProcessSupervisorProvider.startProcessIfNeeded(info);
        if (app == null) {
            LogUtils.warn(TAG, "failed to start process while redirectActivityIntent: %s", destIntent);
            return new Pair<ProcessRecordG, Intent>(null, null);
        }

        // The stub intent starts empty and takes only these three flags from the request. Task
        // flags such as NEW_TASK are left to the caller, as startActivityInNewTask adds its own.
        final Intent stubIntent = new Intent();
        final int flags = destIntent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            stubIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        if ((flags & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0) {
            stubIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        }
        if ((flags & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            stubIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        // The dialog or regular stub class is chosen from the target activity info read with the
        // guest's resources. Its name depends on the process's vpid, so each guest process uses
        // its own stub classes.
        final boolean isDialogStyle = GuestDialogStub.isDialogStyle(info, app.getAppResources());
        stubIntent.setClassName(app.packageName, fetchStubActivity(app.vpid, isDialogStyle));

        // The explicit component wins, and the resolved info is used otherwise. An alias with
        // targetActivity is then replaced by the real activity class in the same package.
        ComponentName component = destIntent.getComponent();
        if (component == null)
            component = ComponentUtils.toComponentName(info);

        if (info.targetActivity != null) {
            component = new ComponentName(info.packageName, ComponentUtils.fullClassName(info.packageName, info.targetActivity));
        }
        // The flattened target component is used as the stub intent's MIME type.
        // Intent.filterEquals compares the type, so stub intents for different targets are not
        // treated as equal.
        stubIntent.setType(component.flattenToString());
        destIntent.setComponent(component);

        // The record's uuid is reused when given, so that onActivityCreating can later find the
        // record from the stub intent. A random uuid is used otherwise.
        uuid = uuid != null ? uuid : UUID.randomUUID().toString();
        ActivityTargetInfo targetInfo = new ActivityTargetInfo(uuid, destIntent, component, vuserId);
        targetInfo.saveTo(stubIntent);

        LogUtils.info(TAG, "redirectActivityIntent: stubIntent=%s", stubIntent);

        return new Pair<ProcessRecordG, Intent>(app, stubIntent);
    }

    /**
     * Returns the dialog or regular stub class name that StubConfig gives for this vpid.
     */
    private String fetchStubActivity(int vpid, boolean isDialogStyle) {
        String stubActivity;
        if (isDialogStyle) {
            stubActivity = StubConfig.getDialogStubActivity(vpid);
        } else {
            stubActivity = StubConfig.getStubActivity(vpid);
        }
        LogUtils.verbose(TAG, "fetchStubActivity: %s", stubActivity);

        return stubActivity;
    }

    /**
     * real start activity.
     *
     * @param intent      the intent to start
     * @param resultTo    the activity token to deliver results
     * @param resultWho   plain result identifier
     * @param requestCode the request code
     * @param options     activity options
     * @return the start result code.
     */
    private int realStartActivity(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        // The options bundle is copied, so anything done with it downstream does not touch the
        // caller's bundle.
        if (options != null) {
            options = new Bundle(options);
        }
        // With FLAG_ACTIVITY_FORWARD_RESULT this launch asks for no result of its own. The
        // platform does not accept a request code together with that flag, so resultWho and
        // requestCode are reset.
        if (hasIntentFlag(intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT)) {
            resultWho = null;
            requestCode = -1;
        }

        LogUtils.info(TAG, "realStartActivityLocked: resultTo=%s, resultWho=%s, requestCode=%s, options=%s, intent=%s", resultTo, resultWho, requestCode, options, intent);
        // The calling package is the guest package of the process that owns resultTo. It falls
        // back to the host package when the token is unknown or the record has no process.
        ActivityRecordG r = runningData.peekActivityRecord(resultTo);
        String callingPackage = r != null && r.process != null ? r.process.packageName : null;
        if (callingPackage == null) {
            callingPackage = ClientCore.get().getHostPackageName();
        }

        // On high versions a start tied to a known record goes through that record's process. If
        // it is this process, the host manager is called directly. If it is another live process,
        // that client starts it. A gone or dead process gives START_CANCELED, as does a failing
        // remote call.
        if (OsVersion.isHighVersion() &&
                r != null) {

            if (r.process == null) {
                LogUtils.notice(TAG, "cancel realStartActivity because process was gone: %s", r);
                return StartResult.START_CANCELED;
            }

            if (r.process.getPid() == android.os.Process.myPid()) {
                // ignore in the same process.
                return HostActivityManager.get().startActivity(callingPackage, intent, resultTo, resultWho, requestCode, options);
            }

            if (r.process.isAlive()) {
                try {
                    return r.process.getClient().startActivity(intent, resultTo, resultWho, requestCode, options);

                } catch (Throwable e) {
                    LogUtils.errorWithThrowable(TAG, "realStartActivity failed: " + e.getMessage(), e);
                    return StartResult.START_CANCELED;
                }

            } else {
                LogUtils.notice(TAG, "cancel realStartActivity because process is not alive: %s", r);
                return StartResult.START_CANCELED;
            }
        }

        // No known resultTo record, or not a high version, so the host activity manager starts the
        // intent with the computed calling package.
        return HostActivityManager.get().startActivity(callingPackage, intent, resultTo, resultWho, requestCode, options);
    }

    /**
     * Starts a guest activity with no caller: no result record, source or resultWho, and request
     * code -1. Resolution happens outside the lock and START_INTENT_NOT_RESOLVED is returned when
     * no guest activity matches. With no source record, LaunchRequest adds NEW_TASK.
     */
    int launchGuest(Intent intent, int vuserId) {
        ActivityInfo info = ActivityStackSupervisor.resolveActivityInfo(intent, vuserId);
        if (info == null) {
            LogUtils.warn(TAG, "launchGuest: intent not resolved: %s", intent);
            return StartResult.START_INTENT_NOT_RESOLVED;
        }

        LogUtils.info(TAG, "launchGuest: resolved info: %s", info);
        Intent subIntent = new Intent(intent);
        subIntent.setComponent(ComponentUtils.toComponentName(info));
        ActivityRecordG startActivityRecord = new ActivityRecordG(subIntent, info, null, null, null, -1, null, vuserId);

        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            return startActivityUnchecked(startActivityRecord);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Places the new record on an existing task whose current top is reusedTaskPeek. Returns -1
     * when the stub process could not be brought up, otherwise 0, whether the stub was started now
     * or parked for later.
     */
    private int startActivityFromSourceTask(ActivityRecordG startActivity, TaskRecord sourceTaskRecord, ActivityRecordG reusedTaskPeek) {
        LogUtils.info(TAG, "startActivityFromSourceTaskLocked: sourceTask=%s, intent=%s", sourceTaskRecord, startActivity.intent);
        Pair<ProcessRecordG, Intent> ret = redirectActivityIntent(startActivity.intent, startActivity.info, startActivity.userId, startActivity.uuid);
        final ProcessRecordG app = ret.first;
        final Intent destIntent = ret.second;
        LogUtils.info(TAG, "startActivityFromSourceTaskLocked destIntent: %s", destIntent);
        if (destIntent == null) {
            LogUtils.errorMessage(TAG, "startActivityFromSourceTaskLocked bring up stub process failed for intent: " + startActivity.intent);
            return -1;
        }

        // The record is registered and appended to the task before any start, so the task's top
        // already includes it when the stub is created.
        startActivity.process = app;
        runningData.addActivityRecord(startActivity);

        startActivity.task = sourceTaskRecord;
        // Without a caller token, the peek's token becomes resultTo. realStartActivity then issues
        // the start from that activity and, on high versions, through its process.
        if (startActivity.resultTo == null) {
            startActivity.resultTo = reusedTaskPeek.token;
            startActivity.resultRecord = reusedTaskPeek;
        }

        sourceTaskRecord.activities.addLast(startActivity);

        startActivity.stubIntent = destIntent;
        LogUtils.info(TAG, "startActivityFromSourceTaskLocked newTaskTop: %s", sourceTaskRecord.getTopActivity());

        // Same process name as the peek means the stub is started at once. Otherwise a process
        // that is not bound yet keeps the record in its single lazyStartActivity slot, replacing
        // any record already there, and a bound process starts it now.
        if (reusedTaskPeek.process != null && app.processName.equals(reusedTaskPeek.process.processName)) {
            // task is in the same process
            startActivityRecord(startActivity);

        } else if (!app.isBound()) {
            LogUtils.info(TAG, "app not bound, set lazyStartActivity: %s", startActivity);
            app.lazyStartActivity = startActivity;

        } else {
            startActivityRecord(startActivity);
        }

        return 0;
    }

    /**
     * Starts the record's stub in a host task of its own. It returns -1 when the stub process
     * failed and 0 otherwise, including when the start is parked on an unbound process.
     */
    private int startActivityInNewTask(ActivityRecordG targetRecord) {
        LogUtils.debug(TAG, "startActivityInNewTaskLocked: " + targetRecord.intent);
        Pair<ProcessRecordG, Intent> ret = redirectActivityIntent(targetRecord.intent, targetRecord.info, targetRecord.userId, targetRecord.uuid);
        final ProcessRecordG app = ret.first;
        final Intent destIntent = ret.second;
        LogUtils.info(TAG, "startActivityInNewTaskLocked destIntent: %s", destIntent);
        if (destIntent == null) {
            LogUtils.errorMessage(TAG, "startActivityInNewTaskLocked bring up stub process failed for intent: " + targetRecord.intent);
            return -1;
        }

        targetRecord.process = app;
        runningData.addActivityRecord(targetRecord);

        // NEW_TASK together with MULTIPLE_TASK makes the host create a fresh task for this stub,
        // even when a task with the same stub class already exists.
        destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        destIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        destIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        LogUtils.debug(TAG, "startActivityInNewTaskLocked before fix ");
        // The fresh stub intent carries no exclude flag of its own, so it is added here when the
        // manifest asks for it or when the mode is 1.
        if (hasInfoFlag(targetRecord.info, ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) ||
                RunningConfigData.get().getExcludeFromRecentsMode() == 1) {
            destIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        if (hasIntentFlag(targetRecord.intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT)) {
            destIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }

        LogUtils.info(TAG, "startActivityInNewTaskLocked Start stub activity in X: %s, isHostServer: %s", destIntent, client.isHostServer());

        // stubIntent must be stored before either branch. startActivityRecord reads it now, and
        // the parked record needs it when the process binds.
        targetRecord.stubIntent = destIntent;
        if (!app.isBound()) {
            LogUtils.info(TAG, "app not bound, set lazyStartActivity: %s", targetRecord);

            app.lazyStartActivity = targetRecord;

        } else {
            startActivityRecord(targetRecord);
        }

        return 0;
    }

    /**
     * Client entry point for a single start. The whole resolution and launch runs under the
     * RunningData write lock.
     */
    int startActivityFromClient(int userId, Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            return startActivityLocked(userId, intent, resultTo, resultWho, requestCode, options);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Client entry point for forwarding a start, so that the new activity takes over the source's
     * result target. It runs under the write lock.
     */
    int forwardStartActivityFromClient(int userId, Intent intent, IBinder destToken, IBinder sourceToken, Bundle options) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            return forwardStartActivity(userId, intent, destToken, sourceToken, options);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Client entry point for starting an ordered list of intents under the write lock. Its
     * argument checks can throw NullPointerException or IllegalArgumentException.
     */
    public int startActivitiesFromClient(int userId, Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        final Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            return startActivitiesLocked(userId, intents, resolvedTypes, resultTo, options);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gives the component that should count as the caller of the activity: its result record
     * first, then its source record. It returns null for an unknown token or when neither exists,
     * and never gives the activity's own component.
     */
    ComponentName getRealComponent(IBinder token) {
        ActivityRecordG r = runningData.peekActivityRecord(token);
        if (r == null) {
            return null;
        }

        if (r.resultRecord != null) {
            return r.resultRecord.component;
        }

        if (r.sourceRecord != null) {
            return r.sourceRecord.component;
        }

        return null;
    }

    /**
     * Same precedence as getRealComponent, but returns only the package name.
     */
    String getPackageForActivity(IBinder token) {
        ActivityRecordG r = runningData.peekActivityRecord(token);
        if (r == null) {
            return null;
        }

        if (r.resultRecord != null) {
            return r.resultRecord.component.getPackageName();
        }

        if (r.sourceRecord != null) {
            return r.sourceRecord.component.getPackageName();
        }

        return null;
    }

    /**
     * Unlike getRealComponent, this returns the activity's own component.
     */
    ComponentName getComponentForActivity(IBinder token) {
        ActivityRecordG r = runningData.peekActivityRecord(token);
        if (r == null) {
            return null;
        }

        return r.component;
    }

    String getPackageNameForActivity(IBinder token) {
        ActivityRecordG r = runningData.peekActivityRecord(token);
        if (r == null) {
            return null;
        }

        return r.component.getPackageName();
    }

    /**
     * Returns -1 for an unknown token, and also for a record not yet attached to any task.
     */
    int getTaskIdForActivity(IBinder token) {
        ActivityRecordG r = runningData.peekActivityRecord(token);
        if (r == null) {
            return -1;
        }

        TaskRecord taskRecord = r.task;
        if (taskRecord == null) {
            LogUtils.warn(TAG, "getTaskIdForActivity null task: %s", r);
            return -1;
        }

        return taskRecord.taskId;
    }

    /**
     * Moves the task of the record to front when it differs from the task of the resumed activity.
     */
    @SuppressWarnings("unused")
    private void moveTaskToFrontIfNeeded(LaunchRequest launchRequest, ActivityRecordG startRecord) {
        TaskRecord currentTaskRecord = resumedActivity == null ? null : resumedActivity.task;
        if (currentTaskRecord != null && currentTaskRecord != startRecord.task) {
            activityManager.moveTaskToFront(startRecord.task.taskId, 0);
        }
    }

    /**
     * Throws if either array is null or their lengths differ. Each intent is then resolved to a
     * guest activity before stub intents are prepared and started together.
     */
    private int startActivitiesLocked(int userId, Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        if (intents == null) {
            throw new NullPointerException("intents is null");
        }
        if (resolvedTypes == null) {
            throw new NullPointerException("resolvedTypes is null");
        }
        if (intents.length != resolvedTypes.length) {
            throw new IllegalArgumentException("intents are length different than resolvedTypes");
        }

        LogUtils.info(TAG, "startActivitiesLocked: intents[%s]=%s, resolvedTypes=%s, resultTo=%s, options=%s, vuserId=%s", intents.length, intents, resolvedTypes, resultTo, options, userId);

        runningData.cleanupDeadRecords();

        // The caller's record becomes the source of the first prepared record and the start of the
        // source chain.
        final ActivityRecordG sourceRecord = runningData.findActivityRecord(resultTo);

        final ActivityInfo[] activityInfos = new ActivityInfo[intents.length];
        // Rules per slot: a null intent stays null; a resolved guest target keeps its info; an
        // unresolved intent that a system app handles keeps its intent with null info, so it is
        // started unchanged; any other unresolved intent is set to null in the caller's array.
        // Example: [guest A, system settings, unknown X] gives infos [A, null, null] and intents
        // [A, settings, null].
        for (int i = 0; i < intents.length; i++) {
            Intent intent = intents[i];
            if (intent == null) {
                activityInfos[i] = null;
                continue;
            }

            activityInfos[i] = ActivityStackSupervisor.resolveActivityInfo(intent, userId);
            if (activityInfos[i] == null) {
                ResolveInfo rInfo = ClientCore.get().getPackageManager().resolveActivity(intent, 0);
                if (rInfo != null &&
                        rInfo.activityInfo != null) {
                    if (PkgUtils.isSystemApp(rInfo.activityInfo.applicationInfo)) {
                        // do not intercept system packages in package visibility.
                        activityInfos[i] = null;
                        continue;
                    }
                }

                intents[i] = null;
            }
        }

        Intent[] destIntents = prepareStubIntents(userId, intents, activityInfos, sourceRecord);

        return realStartActivities(destIntents, resolvedTypes, resultTo, options);
    }

    /**
     * Same routing as realStartActivity, applied to the whole array. The options bundle is passed
     * on as given, without copying or forward-result handling.
     */
    private int realStartActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        ActivityRecordG r = runningData.peekActivityRecord(resultTo);
        String callingPackage = r != null && r.process != null ? r.process.packageName : null;
        if (callingPackage == null) {
            callingPackage = ClientCore.get().getHostPackageName();
        }

        if (OsVersion.isHighVersion() &&
                r != null) {

            if (r.process == null) {
                LogUtils.notice(TAG, "cancel realStartActivities because process was gone: %s", r);
                return StartResult.START_CANCELED;
            }

            if (r.process.getPid() == android.os.Process.myPid()) {
                // ignore in the same process.
                return HostActivityManager.get().startActivities(callingPackage, intents, resolvedTypes, resultTo, options);
            }

            if (r.process.isAlive()) {
                try {
                    return r.process.getClient().startActivities(intents, resolvedTypes, resultTo, options);

                } catch (Throwable e) {
                    LogUtils.errorWithThrowable(TAG, "realStartActivities failed: " + e.getMessage(), e);
                    return StartResult.START_CANCELED;
                }

            } else {
                LogUtils.notice(TAG, "cancel realStartActivities because process is not alive: %s", r);
                return StartResult.START_CANCELED;
            }
        }

        return HostActivityManager.get().startActivities(callingPackage, intents, resolvedTypes, resultTo, options);
    }

    /**
     * Builds one stub intent per slot in order, registers a record for each guest target, and
     * returns an array the same length as the input.
     */
    private Intent[] prepareStubIntents(int userId, Intent[] intents, ActivityInfo[] activityInfos, ActivityRecordG startedBy) {
        final Intent[] stubIntents = new Intent[intents.length];

        ActivityRecordG lastStartedBy = startedBy;

        for (int i = 0; i < intents.length; i++) {
            final Intent original = intents[i];
            final ActivityInfo ai = activityInfos[i];
            if (original == null ||
                    ai == null) {
                // a system intent, which no guest activity resolves, is started as it is.
                stubIntents[i] = original;
                continue;
            }

            // The copy gets the resolved component, so the record describes the concrete target
            // and the caller's intent is left untouched.
            Intent intent = new Intent(original);
            intent.setComponent(ComponentUtils.toComponentName(ai));
            // Each record's source is the record prepared before it. Example: [A, B, C] started by
            // S gives A from S, B from A and C from B. Null and system slots are skipped
            // without breaking the chain.
            ActivityRecordG record = new ActivityRecordG(intent, ai, null, lastStartedBy, null, -1, null, userId);
            lastStartedBy = record;

            // The record's uuid is written into the stub intent, so onActivityCreating can later
            // match the created stub to this record.
            Pair<ProcessRecordG, Intent> ret = redirectActivityIntent(intent, ai, userId, record.uuid);
            final ProcessRecordG app = ret.first;
            stubIntents[i] = ret.second;
            // Only records whose stub intent was built are registered. A record whose redirect
            // failed leaves a null slot, but lastStartedBy already points at it.
            if (stubIntents[i] != null) {
                record.process = app;
                runningData.addActivityRecord(record);
            }
        }

        return stubIntents;
    }

    /**
     * Resolves a start request, plain or delivered through a pending intent proxy, into an
     * ActivityRecordG with its result target, then hands it to startActivityUnchecked. The proxy
     * path can instead return early with 0, switch to startActivitiesLocked, or start a system
     * intent directly.
     */
    @SuppressLint("WrongConstant")
    private int startActivityLocked(int userId, Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        if (intent == null) {
            throw new NullPointerException("intent is null");
        }

        LogUtils.info(TAG, "startActivityLocked: intent=%s, resultTo=%s, resultWho=%s, requestCode=%s, options=%s, vuserId=%s",
                intent, resultTo, resultWho, requestCode, options, userId);
        Intent finalIntent = intent;
        boolean forwardResult = false;
        ActivityInfo info;
        ActivityRecordG sourceRecord;
        if (ProxyIntents.isPendingIntentProxy(intent)) {
            // Resolve the final intent of a PendingIntent started through the proxy intent.
            final PendingIntentProxy proxyIntent = new PendingIntentProxy(intent);
            // Both lookups use the uuid carried by the proxy intent. A missing record returns 0
            // without starting anything, while a missing send only removes the fill-in and result
            // data.
            final PendingIntentRecord pendingIntentRecord = stackSupervisor.findPendingIntentRecord(proxyIntent.uuid);
            final PendingIntentRecord.Send send = stackSupervisor.findPendingIntentSend(proxyIntent.uuid);
            if (pendingIntentRecord == null) {
                LogUtils.error(TAG, "startActivityLocked: pendingIntentRecord not found for uuid=%s and intent=%s: record=%s, send=%s", proxyIntent.uuid, intent, pendingIntentRecord, send);
                return 0;
            }

            final Intent[] destIntents = pendingIntentRecord.getAllIntents();
            final String[] destResolvedTypes = pendingIntentRecord.getAllResolvedTypes();

            if (destIntents == null) {
                LogUtils.warn(TAG, "startActivityLocked: pendingIntentRecord none intents to start: %s", pendingIntentRecord);
                return 0;
            }

            // Type rule: an immutable pending intent always uses the record's type. A mutable one
            // keeps the send's resolvedType only when the fill-in reports FILL_IN_DATA, and
            // otherwise uses the record's type, including when there is no fill-in.
            String resolvedType = send != null ? send.resolvedType : null;
            finalIntent = new Intent(pendingIntentRecord.getIntent());
            final boolean immutable = (pendingIntentRecord.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0;
            if (!immutable) {
                if (send != null && send.fillInIntent != null) {
                    if ((finalIntent.fillIn(send.fillInIntent, pendingIntentRecord.getFlags()) & Intent.FILL_IN_DATA) == 0) {
                        resolvedType = pendingIntentRecord.getResolvedType();
                    }
                } else {
                    resolvedType = pendingIntentRecord.getResolvedType();
                }

                if (send != null) {
                    // Only the send's mask bits, with the lowest four cleared, are taken from
                    // flagsValues. Example: mask 0x10000010, values 0x10000000 and intent flags
                    // 0x00000010 give launchTaskFlags 0x10000010, and the final flags become
                    // 0x10000000.
                    int launchTaskFlags = send.flagsMask & ~0xf;
                    finalIntent.setFlags((finalIntent.getFlags() & ~launchTaskFlags) | (send.flagsValues & launchTaskFlags));
                }

            } else {
                resolvedType = pendingIntentRecord.getResolvedType();
            }
            // setDataAndType keeps the existing data while setting the chosen type, because
            // setType alone would clear the data.
            finalIntent.setDataAndType(finalIntent.getData(), resolvedType);

            // A pending intent with several intents is started as a whole batch through
            // startActivitiesLocked, using the send's resultTo as the caller token.
            if (destIntents.length > 1) {
                // the last intent is replaced by the filled-in final intent.
                final Intent[] newDestIntents = new Intent[destIntents.length];
                System.arraycopy(destIntents, 0, newDestIntents, 0, destIntents.length);
                newDestIntents[destIntents.length - 1] = finalIntent;

                // A null resolved-types array stays null. Otherwise the last type is replaced, in
                // step with the last intent.
                final String[] newDestResolvedTypes = destResolvedTypes != null ? new String[destResolvedTypes.length] : null;
                if (destResolvedTypes != null) {
                    System.arraycopy(destResolvedTypes, 0, newDestResolvedTypes, 0, destResolvedTypes.length);
                    newDestResolvedTypes[destResolvedTypes.length - 1] = resolvedType;
                }

                return startActivitiesLocked(userId, newDestIntents, newDestResolvedTypes,
                        send != null ? send.resultTo : null, options);
            }

            LogUtils.info(TAG, "startActivityLocked: finalIntent=%s", finalIntent);
            // A final intent that no guest activity resolves but a system app handles is started
            // directly, with no result request and with the send's options.
            info = ActivityStackSupervisor.resolveActivityInfo(finalIntent, userId);
            if (info == null) {
                ResolveInfo rInfo = ClientCore.get().getPackageManager().resolveActivity(finalIntent, 0);
                if (rInfo != null &&
                        rInfo.activityInfo != null) {
                    if (PkgUtils.isSystemApp(rInfo.activityInfo.applicationInfo)) {
                        // do not intercept system packages in package visibility.
                        LogUtils.warn(TAG, "startActivityLocked start system intent: %s", finalIntent);
                        return realStartActivity(finalIntent, resultTo, null, -1, send != null ? send.options : null);
                    }
                }
            }

            // Source, resultWho, request code and options all come from the send, and default to
            // null or -1 without one.
            sourceRecord = send != null ? runningData.findActivityRecord(send.resultTo) : null;
            resultWho = send != null ? send.resultWho : null;
            requestCode = send != null ? send.requestCode : -1;
            options = send != null ? send.options : null;

            if (hasIntentFlag(finalIntent, Intent.FLAG_ACTIVITY_FORWARD_RESULT) && sourceRecord != null) {
                forwardResult = true;
                // the result target of the intermediate activity is taken over.
                final ActivityRecordG sender = sourceRecord;
                sourceRecord = sender.resultRecord;
                if (sourceRecord != null) {
                    resultWho = sender.resultWho;
                    requestCode = sender.requestCode;
                    // The intermediate sender's own result target is cleared, so only the new
                    // activity delivers that result.
                    sender.resultRecord = null;
                }
            }

        } else {
            // Plain path: the intent is resolved as given and the source record is the one behind
            // resultTo, which may be null.
            info = ActivityStackSupervisor.resolveActivityInfo(intent, userId);
            sourceRecord = runningData.findActivityRecord(resultTo);
            forwardResult = false;
        }

        LogUtils.info(TAG, "startActivityLocked: sourceRecord=%s", sourceRecord);

        // Reached for unresolved plain intents and for unresolved proxy intents that no system app
        // handles.
        if (info == null) {
            LogUtils.warn(TAG, "startActivityLocked: intent not resolved: %s", finalIntent);
            return StartResult.START_INTENT_NOT_RESOLVED;
        }

        LogUtils.info(TAG, "startActivityLocked: resolved info: %s", info);

        ActivityRecordG resultRecord = null;
        final Intent subIntent = new Intent(finalIntent);
        subIntent.setComponent(ComponentUtils.toComponentName(info));

        // Result rules: a forwarded proxy start uses the taken-over target. Otherwise a live
        // source becomes the result target only for requestCode >= 0.
        if (forwardResult) {
            resultRecord = sourceRecord;
        } else if (sourceRecord != null) {
            if (requestCode >= 0 && runningData.isRecordAlive(sourceRecord, RunningData.MATCH_ALIVE)) {
                // the result is delivered back to the running source activity.
                resultRecord = sourceRecord;
            }
            // Example: A starts B for result with code 5, then B starts C with FORWARD_RESULT. C's
            // result record becomes A with code 5, and B's is cleared. A target that is no longer
            // alive becomes null, so no result is sent.
            if ((subIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                // Transfer the result target from the source activity to the new one being started.
                resultRecord = sourceRecord.resultRecord;
                if (resultRecord != null && !runningData.isRecordAlive(resultRecord, RunningData.MATCH_ALIVE)) {
                    resultRecord = null;
                }
                resultWho = sourceRecord.resultWho;
                requestCode = sourceRecord.requestCode;
                sourceRecord.resultRecord = null;
            }
        }

        LogUtils.info(TAG, "startActivityLocked: resultRecord=%s", resultRecord);

        // resultTo is kept on the record, so the eventual stub start is issued from the caller's
        // token.
        final ActivityRecordG startRecord = new ActivityRecordG(subIntent, info, resultRecord, sourceRecord, resultWho, requestCode, options, userId);
        startRecord.resultTo = resultTo;

        return startActivityUnchecked(startRecord);
    }

    /**
     * Decides how a prepared record is launched: deliver a new intent to an existing record, add
     * the record to an existing task, or start it in a new task. It returns 0 for delivered or
     * handled starts and -1 when the stub process failed; a start handed to the host returns the
     * host's result code.
     */
    private int startActivityUnchecked(final ActivityRecordG startActivity) {
        runningData.cleanupDeadRecords();

        final Intent destIntent = startActivity.intent;
        final ActivityInfo destInfo = startActivity.info;
        // The record's own intent is adjusted in place, so the stub intent built later sees the
        // same recents and no-history flags.
        applyLaunchFlags(destIntent, destInfo);

        // LaunchRequest first adds NEW_TASK where required and then drops a dead source. Its final
        // flags are written back into the record's intent.
        final LaunchRequest launchRequest = new LaunchRequest(this, startActivity, startActivity.sourceRecord);
        launchRequest.applyNewTaskFlag();
        launchRequest.resolveReuseTask();

        destIntent.setFlags(launchRequest.launchFlags);

        LogUtils.info(TAG, "startActivityLocked: target: %s", startActivity);

        // A non-null result means the request may land in an existing task, and each branch below
        // works on that record's task.
        final ActivityRecordG reuseTop = launchRequest.findReusableRecord();
        boolean delivered = false;
        if (reuseTop != null) {

            // Clear-top style launches first try to keep the matching instance and deliver the new
            // intent to it. A null result means nothing was kept, so no delivery happens here.
            if ((launchRequest.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ||
                    isNewDocumentLaunch(launchRequest.launchFlags) ||
                    launchRequest.launchSingleInstance ||
                    launchRequest.launchSingleTask) {

                final ActivityRecordG top = clearTask(reuseTop.task, launchRequest.startRecord, launchRequest.launchFlags);
                if (top != null) {
                    LogUtils.debug(TAG, "startActivityLocked: deliverNewIntent_1");
                    activityManager.moveTaskToFront(top.task.taskId, 0);
                    deliverNewIntent(top, startActivity.intent, startActivity.resultRecord);
                    delivered = true;
                }
            }

            // Both flags are needed. Example: NEW_TASK | CLEAR_TASK finishes every alive activity
            // of the task and reuses it, while NEW_TASK alone goes to the else branch.
            if ((launchRequest.launchFlags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) ==
                    (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
                // clear the whole task and reuse it.
                clearTask(reuseTop.task, null, launchRequest.launchFlags);
                launchRequest.reuseTask = reuseTop.task;

            } else {
                // For clear-top, singleTask or singleInstance, nothing kept means the record is
                // added on top of the reused record's task.
                if ((launchRequest.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ||
                        launchRequest.launchSingleInstance || launchRequest.launchSingleTask) {
                    final ActivityRecordG clearTopRecord = clearTask(reuseTop.task, launchRequest.startRecord, launchRequest.launchFlags);
                    if (clearTopRecord == null) {
                        launchRequest.addingToTask = true;
                        launchRequest.sourceRecord = reuseTop;
                    }

                } else {
                    // When the target is the task's root component, a single-top request gets the
                    // new intent, and otherwise the record is added only if the task accepts it.
                    final ComponentName targetComponent = launchRequest.startRecord.component;
                    final ComponentName connectedComponent = reuseTop.task.rootActivity.component;
                    if (targetComponent.equals(connectedComponent)) {

                        if ((launchRequest.launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ||
                                launchRequest.launchSingleTop) {
                            LogUtils.debug(TAG, "startActivityLocked: deliverNewIntent_2");
                            activityManager.moveTaskToFront(reuseTop.task.taskId, 0);
                            deliverNewIntent(reuseTop, startActivity.intent, startActivity.resultRecord);
                            delivered = true;
                        } else if (reuseTop.task.canAddActivity(launchRequest.startRecord)) {
                            launchRequest.addingToTask = true;
                            launchRequest.sourceRecord = reuseTop;
                        }

                    } else if ((launchRequest.launchFlags & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) == 0) {

                        // The app has started a new activity from another
                        // activity with a different affinity.
                        launchRequest.addingToTask = true;
                        launchRequest.sourceRecord = reuseTop;
                    }
                }
            }

            // Neither adding nor reusing a task means the start ends here. Reaching this without a
            // delivery is logged and reported, and still returns 0.
            if (!launchRequest.addingToTask && launchRequest.reuseTask == null) {
                if (!delivered) {
                    LogUtils.errorMessage(TAG, "!delivered && !sc.mAddingToTask && sc.mReuseTask == null, no action for startActivity");
                    ErrorReporter.get().report(new RuntimeException("!delivered && !sc.mAddingToTask && sc.mReuseTask == null, no action for startActivity"), "startActivity", null);
                }
                return 0;
            }
        }

        // The top created stub record of the resumed task, searched with resetTaskRecord, serves
        // as the fallback target and as the fallback source below.
        ActivityRecordG topStartedBy = null;
        TaskRecord currentTaskRecord = resumedActivity == null ? null : resumedActivity.task;
        if (currentTaskRecord != null) {
            LogUtils.info(TAG, "startActivityLocked: currentTop: %s", currentTaskRecord.getTopActivity());
            topStartedBy = runningData.findTopRecordInTask(currentTaskRecord, launchRequest.resetTaskRecord, RunningData.MATCH_CREATED_STUB);
        }
        LogUtils.info(TAG, "startActivityLocked: foundTop: %s", topStartedBy);
        // If the current top is already the same component and user with a live client, and the
        // launch is single-top or singleTask, the new intent goes to it instead of starting
        // another instance.
        if (topStartedBy != null &&
                topStartedBy.userId == startActivity.userId &&
                topStartedBy.component.equals(launchRequest.startRecord.component) &&
                topStartedBy.process != null &&
                topStartedBy.process.getClient() != null &&
                ((launchRequest.launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ||
                        launchRequest.launchSingleTop ||
                        launchRequest.launchSingleTask)) {
            activityManager.moveTaskToFront(topStartedBy.task.taskId, 0);
            LogUtils.debug(TAG, "startActivityLocked: deliverNewIntent_3");
            deliverNewIntent(topStartedBy, startActivity.intent, startActivity.resultRecord);
            return 0;
        }

        // A start with no result target, not being added to a task and carrying NEW_TASK always
        // gets its own host task.
        if (startActivity.resultRecord == null && !launchRequest.addingToTask
                && (launchRequest.launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            LogUtils.debug(TAG, "startActivityLocked: startActivityInNewTaskLocked_1");
            return startActivityInNewTask(startActivity);
        }

        if (launchRequest.sourceRecord != null) {
            TaskRecord sourceTask = launchRequest.sourceRecord.task;
            // A source task that is no longer alive counts as absent, so the start falls back to a
            // new task.
            sourceTask = sourceTask != null && runningData.isTaskAlive(sourceTask, RunningData.MATCH_ALIVE) ? sourceTask : null;
            // With CLEAR_TOP the source task is cleared above a matching instance. If that
            // instance is kept it gets the new intent; otherwise the new record is added to the
            // task.
            if (!launchRequest.addingToTask &&
                    (launchRequest.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                if (sourceTask != null) {
                    final ActivityRecordG top = clearTask(sourceTask, launchRequest.startRecord, launchRequest.launchFlags);
                    if (top != null) {
                        activityManager.moveTaskToFront(top.task.taskId, 0);
                        LogUtils.debug(TAG, "startActivityLocked: deliverNewIntent_4");
                        deliverNewIntent(top, startActivity.intent, startActivity.resultRecord);
                        return 0;
                    }
                }
            } else if (!launchRequest.addingToTask &&
                    (launchRequest.launchFlags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 &&
                    sourceTask != null && markActivityInTask(sourceTask, launchRequest.startRecord) != null) {
                LogUtils.debug(TAG, "startActivityLocked: reorderToFront clear exist activity");
                finishMarkedActivities(sourceTask);
                sourceTask = runningData.isTaskAlive(sourceTask, RunningData.MATCH_ALIVE) ? sourceTask : null;
            }
            if (sourceTask != null) {
                LogUtils.debug(TAG, "startActivityLocked: startActivityFromSourceTaskLocked_1");

                return startActivityFromSourceTask(startActivity, sourceTask, launchRequest.sourceRecord);
            } else {
                LogUtils.debug(TAG, "startActivityLocked: startActivityInNewTaskLocked_2");
                return startActivityInNewTask(startActivity);
            }

        } else if (topStartedBy != null) {
            LogUtils.debug(TAG, "startActivityLocked: startActivityFromSourceTaskLocked_2");
            return startActivityFromSourceTask(startActivity, currentTaskRecord, topStartedBy);

        } else {
            LogUtils.debug(TAG, "startActivityLocked: startActivityInNewTaskLocked_3");
            return startActivityInNewTask(startActivity);
        }
    }

    /**
     * Marks only the first record with the same component and user, in append order, whatever its
     * status, and returns it. Returns null when no record matches.
     */
    private ActivityRecordG markActivityInTask(TaskRecord taskRecord, ActivityRecordG startRecord) {
        ActivityRecordG r;
        for (Iterator<ActivityRecordG> it = taskRecord.activities.iterator(); it.hasNext(); ) {
            r = it.next();

            if (ComponentUtils.isSameComponent(r.component, startRecord.component) && r.userId == startRecord.userId) {
                if (!r.marked) {
                    LogUtils.warn(TAG, "markActivityInTaskLocked mark: %s", r);
                }
                r.marked = true;
                return r;
            }
        }
        return null;
    }

    /**
     * Starts an intent for a source activity with FLAG_ACTIVITY_FORWARD_RESULT added to a copy, so
     * the caller's intent keeps its flags. The source record is used as both result and source
     * record, and destToken becomes resultTo.
     */
    private int forwardStartActivity(int userId, Intent intent, IBinder destToken, IBinder sourceToken, Bundle options) {
        if (intent == null) {
            throw new NullPointerException("intent is null");
        }

        intent = new Intent(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        LogUtils.info(TAG, "forwardStartActivityLocked: intent=%s, resultTo=%s, sourceToken=%s, options=%s, vuserId=%s",
                intent, destToken, sourceToken, options, userId);
        ActivityInfo info = ActivityStackSupervisor.resolveActivityInfo(intent, userId);

        // An intent that no guest activity resolves but a system app handles is started directly
        // from destToken, with no request code.
        if (info == null) {
            ResolveInfo rInfo = ClientCore.get().getPackageManager().resolveActivity(intent, 0);
            if (rInfo != null &&
                    rInfo.activityInfo != null) {
                if (PkgUtils.isSystemApp(rInfo.activityInfo.applicationInfo)) {
                    // do not intercept system packages in package visibility.
                    LogUtils.warn(TAG, "forwardStartActivityLocked start system intent: %s", intent);
                    return realStartActivity(intent, destToken, null, -1, options);
                }
            }
        }

        if (info == null) {
            LogUtils.warn(TAG, "forwardStartActivityLocked: intent not resolved: %s", intent);
            return StartResult.START_INTENT_NOT_RESOLVED;
        }

        LogUtils.info(TAG, "forwardStartActivityLocked: resolved info: %s", info);
        intent.setComponent(ComponentUtils.toComponentName(info));
        final ActivityRecordG sourceRecord = runningData.findActivityRecord(sourceToken);
        final ActivityRecordG startRecord = new ActivityRecordG(intent, info, sourceRecord, sourceRecord, null, -1, options, userId);
        LogUtils.info(TAG, "forwardStartActivityLocked: sourceRecord=%s", sourceRecord);
        startRecord.resultTo = destToken;

        return startActivityUnchecked(startRecord);
    }

    /**
     * Launch state computed for a single activity start.
     */
    private static class LaunchRequest {

        /**
         * ActivityOptions view built from the record's options bundle. It may be null, which
         * findReusableRecord checks before reading a launch task id.
         */
        private Object options;

        private Intent intent;
        private int launchFlags;

        private ActivityInfo info;
        private boolean launchSingleInstance;
        private boolean launchSingleTask;
        private boolean launchSingleTop;
        private boolean documentLaunch;
        private boolean addingToTask;

        private boolean noUserAction;

        private ActivityRecordG sourceRecord;
        private ActivityRecordG startRecord;
        private ActivityRecordG resetTaskRecord;
        private TaskRecord reuseTask;

        private TaskRecord targetTask;

        private ActivityStarter outer;

        /**
         * Derives the launch mode booleans and adjusted flags from the record's activity info and
         * intent. It does not change the record itself.
         */
        private LaunchRequest(ActivityStarter starter, ActivityRecordG start, ActivityRecordG source) {
            this.outer = starter;
            startRecord = start;
            sourceRecord = source;
            intent = start.intent;
            info = start.info;
            options = ActivityOptionsMirror.Accessor.fromBundle(start.options);

            final int launchMode = info.launchMode;
            launchSingleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            launchSingleInstance = launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
            launchSingleTask = launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            launchFlags = adjustLaunchFlags(info, launchSingleInstance, launchSingleTask, intent.getFlags());

            // Example: documentLaunchMode ALWAYS makes adjustLaunchFlags add NEW_DOCUMENT and then
            // this adds MULTIPLE_TASK, so isNewDocumentLaunch is false. INTO_EXISTING only adds
            // NEW_DOCUMENT, so isNewDocumentLaunch is true.
            if (OsVersion.isLollipopOrAbove()) {
                documentLaunch = ActivityOptionsMirror.Accessor.getLaunchTaskBehind(options)
                        && !launchSingleTask && !launchSingleInstance
                        && (launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0;
                if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0
                        && (documentLaunch || info.documentLaunchMode == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS)) {
                    launchFlags |= Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                }
            } else {
                documentLaunch = false;
            }

            addingToTask = false;
            // Set to the start record only when PREVIOUS_IS_TOP is present. It is passed to
            // findTopRecordInTask when the current top is searched.
            resetTaskRecord = (launchFlags & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) != 0 ? start : null;
            noUserAction = (launchFlags & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0;

            LogUtils.verbose(getTag(), "mLaunchSingleTop=%s, mLaunchSingleInstance=%s, mLaunchSingleTask=%s", launchSingleTop, launchSingleInstance, launchSingleTask);
        }

        /**
         * Below Lollipop the flags are returned unchanged. Otherwise singleTask and singleInstance
         * lose both document flags, and the other modes apply the manifest documentLaunchMode.
         */
        private static int adjustLaunchFlags(ActivityInfo info, boolean launchSingleInstance, boolean launchSingleTask, int launchFlags) {
            if (!OsVersion.isLollipopOrAbove()) {
                return launchFlags;
            }

            if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0 && (launchSingleInstance || launchSingleTask)) {
                // single instance / single task ignore new documents and multiple tasks.
                launchFlags &= ~(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            } else {
                final int documentLaunchMode = info.documentLaunchMode;
                // INTO_EXISTING and ALWAYS force NEW_DOCUMENT, and NEVER removes MULTIPLE_TASK.
                // NONE and unknown modes keep the flags as they are.
                switch (documentLaunchMode) {
                    case ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING:
                    case ActivityInfo.DOCUMENT_LAUNCH_ALWAYS:
                        launchFlags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                        break;
                    case ActivityInfo.DOCUMENT_LAUNCH_NEVER:
                        launchFlags &= ~Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                        break;
                    case ActivityInfo.DOCUMENT_LAUNCH_NONE:
                    default:
                        break;
                }
            }
            return launchFlags;
        }

        /**
         * NEW_TASK is added when there is no source, when the source is singleInstance, or when
         * the target is singleTask or singleInstance. Otherwise the caller's flags stay as they
         * are.
         */
        private void applyNewTaskFlag() {
            if (sourceRecord == null) {
                if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                    launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                }

            } else {
                if (sourceRecord.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                    launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;

                } else if (launchSingleInstance || launchSingleTask) {
                    launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                }
            }
        }

        /**
         * Must run after applyNewTaskFlag. A source that is no longer alive is dropped and
         * NEW_TASK is forced, so later steps never add the record to that source's task.
         */
        private void resolveReuseTask() {
            if (sourceRecord != null) {
                if (outer.runningData.isRecordAlive(sourceRecord, RunningData.MATCH_ALIVE)) {
                    targetTask = sourceRecord.task;

                } else {
                    // The source activity is no longer running, so start in a new task without it.
                    if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                        // Force new task.
                        launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                    }

                    sourceRecord = null;
                    targetTask = null;
                }

            } else {
                targetTask = null;
            }
        }

        /**
         * Returns the record whose task the start may reuse, or null. Existing tasks are
         * considered for NEW_TASK without MULTIPLE_TASK, or for singleTask and singleInstance.
         * Example: NEW_TASK | MULTIPLE_TASK with standard mode gives false.
         */
        private ActivityRecordG findReusableRecord() {
            boolean putIntoExistingTask = ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 &&
                    (launchFlags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0)
                    || launchSingleInstance || launchSingleTask;

            LogUtils.verbose(getTag(), "mLaunchFlags: %s", DebugUtils.intentFlagsToString(launchFlags));
            LogUtils.verbose(getTag(), "putIntoExistingTask_1=%s", putIntoExistingTask);
            // A start that expects a result is never put into an existing task by this search.
            putIntoExistingTask &= startRecord.resultRecord == null;
            LogUtils.verbose(getTag(), "putIntoExistingTask_2=%s", putIntoExistingTask);

            ActivityRecordG top = null;
            // An explicit launch task id >= 0 in the options takes precedence over the task
            // search. It returns that task's top alive record, or null for an unknown task, even
            // when putIntoExistingTask is false.
            if (options != null) {
                final int taskId = ActivityOptionsMirror.Accessor.getLaunchTaskId(options);
                if (taskId >= 0) {
                    LogUtils.verbose(getTag(), "using ActivityOptions.launchTaskId=%d", taskId);
                    final TaskRecord task = outer.runningData.findTask(taskId);
                    if (task != null) {
                        top = outer.runningData.getTopActivity(task, RunningData.MATCH_ALIVE);
                    }
                    LogUtils.info(getTag(), "using topActivity of Task(%d): ", taskId, top);

                    return top;
                }
            }

            // singleInstance searches with false as the last argument, LAUNCH_ADJACENT passes
            // !launchSingleTask, and every other case looks for a record matching the start
            // record.
            if (putIntoExistingTask) {
                if (launchSingleInstance) {
                    top = outer.runningData.findSingleInstanceRecord(intent, info, false);
                    LogUtils.info(getTag(), "find SingleInstanceRecord with component: %s", top);

                } else if ((launchFlags & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0) {
                    top = outer.runningData.findSingleInstanceRecord(intent, info, !launchSingleTask);
                    LogUtils.info(getTag(), "find SingleInstanceRecord with %s: %s", launchSingleTask ? "intentFilters" : "component", top);

                } else {
                    top = outer.runningData.findMatchedActivityRecord(startRecord);
                    LogUtils.info(getTag(), "find MatchedActivityRecord: %s", top);
                }
            }

            return top;
        }

    }

}
