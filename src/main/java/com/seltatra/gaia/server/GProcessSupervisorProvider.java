package com.seltatra.gaia.server;

import android.content.pm.ActivityInfo;
import android.os.RemoteException;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.StubConfig;
import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.server.am.ActivityRecordG;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;

import java.util.LinkedList;

/**
 * Brings up guest processes in the host's stub slots. Callers hold the running data's write lock.
 */
public class GProcessSupervisorProvider {
    private static final String TAG = LogTags.forClass(GProcessSupervisorProvider.class);

    /**
     * The live process for the activity's process name and uid, else a new one in a free slot;
     * when every slot is taken, the least recently resumed process is killed first.
     */
    public static ProcessRecordG startProcessIfNeeded(ActivityInfo info) {
        RunningData runningData = RunningData.getInstance();
        ProcessRecordG app = runningData.findProcessRecord(info.processName, info.applicationInfo.uid);
        if (app != null) {
            return app;
        }

        LinkedList<ProcessRecordG> processes = runningData.getProcessRecords();
        int vpid;
        if (processes.size() < StubConfig.SLOT_COUNT) {
            vpid = 0;
            while (isSlotTaken(processes, vpid)) {
                vpid++;
            }
        } else {
            ProcessRecordG victim = processes.getFirst();
            killProcess(victim);
            vpid = victim.vpid;
        }

        app = new ProcessRecordG(ClientCore.get().getHostPackageName(), info.processName, info.applicationInfo, vpid);
        app.bind(ClientCore.get().getGuestClient());
        runningData.addProcessRecord(app);
        LogUtils.info(TAG, "startProcessIfNeeded: started %s", app);
        return app;
    }

    private static boolean isSlotTaken(LinkedList<ProcessRecordG> processes, int vpid) {
        for (ProcessRecordG process : processes) {
            if (process.vpid == vpid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes the process's stub activities through its client, marks it dead and drops its
     * records.
     */
    private static void killProcess(ProcessRecordG process) {
        LogUtils.warn(TAG, "killProcess: %s", process);
        RunningData runningData = RunningData.getInstance();
        for (ActivityRecordG record : runningData.getActivityRecords()) {
            if (record.process == process && record.token != null) {
                try {
                    process.getClient().finishActivity(record.token);
                } catch (RemoteException e) {
                    LogUtils.logThrowable(TAG, e);
                }
            }
        }
        process.markDead();
        runningData.getProcessRecords().remove(process);
        runningData.cleanupDeadRecords();
    }

    /**
     * Marks the process as the most recently resumed.
     */
    public static void notifyActivityResumed(ProcessRecordG process) {
        LinkedList<ProcessRecordG> processes = RunningData.getInstance().getProcessRecords();
        if (processes.remove(process)) {
            processes.addLast(process);
        }
    }
}
