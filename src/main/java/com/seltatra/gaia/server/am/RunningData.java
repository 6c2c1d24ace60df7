package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The engine's running activities, tasks and processes.
 */
public class RunningData {
    private static final String TAG = LogTags.forClass(RunningData.class);

    /**
     * A record is alive while CREATING or CREATED and its process is alive.
     */
    public static final int MATCH_ALIVE = 0;
    /**
     * Also requires the record's stub to be created (it has a token), so that a new intent can be
     * delivered to it and it can start activities.
     */
    public static final int MATCH_CREATED_STUB = 2;

    private static RunningData instance;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Map<String, ActivityRecordG> records = new LinkedHashMap<>();
    private final List<TaskRecord> tasks = new ArrayList<>();
    /**
     * Live processes, least recently resumed first.
     */
    private final LinkedList<ProcessRecordG> processes = new LinkedList<>();

    public static synchronized RunningData getInstance() {
        if (instance == null) {
            instance = new RunningData();
        }
        return instance;
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public void addActivityRecord(ActivityRecordG record) {
        records.put(record.uuid, record);
    }

    public ActivityRecordG findActivityRecordByUuid(String uuid) {
        return records.get(uuid);
    }

    /**
     * The record of the token, unless destroyed.
     */
    public ActivityRecordG findActivityRecord(IBinder token) {
        ActivityRecordG record = peekActivityRecord(token);
        return record != null && record.status != ActivityRecordG.Status.DESTROYED ? record : null;
    }

    public ActivityRecordG peekActivityRecord(IBinder token) {
        if (token == null) {
            return null;
        }
        for (ActivityRecordG record : records.values()) {
            if (token.equals(record.token)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Removes the record and drops it from its task.
     */
    public void removeActivityRecord(ActivityRecordG record, String reason) {
        LogUtils.info(TAG, "removeActivityRecord: %s, reason=%s", record, reason);
        records.remove(record.uuid);
        if (record.task != null) {
            record.task.activities.remove(record);
        }
    }

    public List<ActivityRecordG> getActivityRecords() {
        return new ArrayList<>(records.values());
    }

    public void addTask(TaskRecord task) {
        tasks.add(task);
    }

    public TaskRecord findTask(int taskId) {
        for (TaskRecord task : tasks) {
            if (task.taskId == taskId) {
                return task;
            }
        }
        return null;
    }

    public void addProcessRecord(ProcessRecordG process) {
        processes.addLast(process);
    }

    /**
     * The live processes, least recently resumed first; callers may reorder or remove.
     */
    public LinkedList<ProcessRecordG> getProcessRecords() {
        return processes;
    }

    public ProcessRecordG findProcessRecord(String processName, int uid) {
        for (ProcessRecordG process : processes) {
            if (process.isAlive() && process.processName.equals(processName) && process.uid == uid) {
                return process;
            }
        }
        return null;
    }

    /**
     * Drops the records of dead processes, destroyed records and the tasks left empty.
     */
    public void cleanupDeadRecords() {
        for (ActivityRecordG record : getActivityRecords()) {
            if ((record.process != null && !record.process.isAlive()) || record.status == ActivityRecordG.Status.DESTROYED) {
                removeActivityRecord(record, "dead");
            }
        }
        for (Iterator<TaskRecord> it = tasks.iterator(); it.hasNext(); ) {
            if (it.next().activities.isEmpty()) {
                it.remove();
            }
        }
    }

    public boolean isRecordAlive(ActivityRecordG record, int flags) {
        return (record.status == ActivityRecordG.Status.CREATING || record.status == ActivityRecordG.Status.CREATED)
                && record.process != null && record.process.isAlive()
                && ((flags & MATCH_CREATED_STUB) == 0 || record.token != null);
    }

    public boolean isTaskAlive(TaskRecord task, int flags) {
        return getTopActivity(task, flags) != null;
    }

    public ActivityRecordG getTopActivity(TaskRecord task, int flags) {
        return findTopRecordInTask(task, null, flags);
    }

    /**
     * The top alive record of the task other than notTop.
     */
    public ActivityRecordG findTopRecordInTask(TaskRecord task, ActivityRecordG notTop, int flags) {
        for (Iterator<ActivityRecordG> it = task.activities.descendingIterator(); it.hasNext(); ) {
            ActivityRecordG record = it.next();
            if (record != notTop && isRecordAlive(record, flags)) {
                return record;
            }
        }
        return null;
    }

    /**
     * A live record in a task of the activity's component, or, when compareIntentFilters is true,
     * whose intent is filter-equal to the given one.
     */
    public ActivityRecordG findSingleInstanceRecord(Intent intent, ActivityInfo info, boolean compareIntentFilters) {
        ComponentName component = ComponentUtils.toComponentName(info);
        for (ActivityRecordG record : records.values()) {
            if (record.task != null && isRecordAlive(record, MATCH_ALIVE)
                    && (compareIntentFilters ? record.intent.filterEquals(intent) : record.component.equals(component))) {
                return record;
            }
        }
        return null;
    }

    /**
     * The top live record of a task of the start's user whose root has the start's component or
     * task affinity.
     */
    public ActivityRecordG findMatchedActivityRecord(ActivityRecordG start) {
        for (TaskRecord task : tasks) {
            ActivityRecordG root = task.rootActivity;
            if (root.userId == start.userId && (root.component.equals(start.component)
                    || (start.info.taskAffinity != null && Objects.equals(root.info.taskAffinity, start.info.taskAffinity)))) {
                ActivityRecordG top = getTopActivity(task, MATCH_ALIVE);
                if (top != null) {
                    return top;
                }
            }
        }
        return null;
    }
}
