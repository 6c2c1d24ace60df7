package com.seltatra.gaia.server.am;

import android.content.pm.ActivityInfo;

import java.util.LinkedList;

/**
 * A host task of guest activities.
 */
public class TaskRecord {
    /**
     * The host task id.
     */
    public final int taskId;
    public final ActivityRecordG rootActivity;
    /**
     * The task's activities, bottom to top.
     */
    public final LinkedList<ActivityRecordG> activities = new LinkedList<>();

    /**
     * The root is not added to the activities; the caller adds it.
     */
    public TaskRecord(int taskId, ActivityRecordG root) {
        this.taskId = taskId;
        this.rootActivity = root;
    }

    public ActivityRecordG getTopActivity() {
        return activities.peekLast();
    }

    /**
     * A single-instance root keeps its task to itself.
     */
    public boolean canAddActivity(ActivityRecordG record) {
        return rootActivity.launchMode != ActivityInfo.LAUNCH_SINGLE_INSTANCE;
    }

    @Override
    public String toString() {
        return "TaskRecord{" + taskId + ", " + activities + "}";
    }
}
