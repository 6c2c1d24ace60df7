/*
 * Drives the engine's activity starts under Robolectric and checks where each guest start lands.
 * It checks which stub class and host flags the host is asked to start, which host task a record
 * joins, and which running stubs finish under clear-top, single-top, single-task, single-instance,
 * clear-task and reorder-to-front. Most tests first launch the guest through launch(). Each
 * started stub is then built with the base class's stub(taskId), which reports the given host task
 * to the engine, so the engine's records can be compared with the host starts Robolectric
 * recorded. The tests also cover record status changes, token queries on known and unknown tokens,
 * the exclude-from-recents mode kept in shared preferences, and the eviction when every process
 * slot is live.
 */
package com.seltatra.gaia.server.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.hider.master.lite.R;
import com.seltatra.gaia.client.core.GaiaCore;
import com.seltatra.gaia.client.stub.GuestActivityStub;
import com.seltatra.gaia.client.stub.GuestDialogStub;
import com.seltatra.gaia.helper.compat.StartResult;
import com.seltatra.gaia.remote.ActivityTargetInfo;
import com.seltatra.hide.ui.acitivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launching a hidden app, the lifecycle reports and queries, starts from a live guest
 * activity and the process slots.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityStarterTest extends EngineTestBase {
    private static final ComponentName MAIN = new ComponentName(GUEST, GUEST + ".MainActivity");
    private static final ComponentName DIALOG = new ComponentName(GUEST, GUEST + ".DialogActivity");

    /** Launches the guest's launcher into host task 3. */
    private Activity launch() throws Exception {
        // The launch result is ignored here; stub(3) takes the intent the host was last asked to
        // start and reports it in host task 3, the task the tests below treat as the launcher's.
        GaiaCore.get().launchApp(GUEST, 0);
        return stub(3);
    }

    /** Starts the guest activity from the source stub, with the given flags. */
    private int start(Activity source, String name, int flags) throws Exception {
        // Request code -1 asks for no result; the returned int is the engine's start result, which
        // the tests expect to be 0 for a resolved guest start.
        return engine.startActivity(0, guest(name).addFlags(flags), token(source), null, -1, null);
    }

    private static ComponentName target(Activity stub) {
        // A stub is created from a stub intent, so this equals a guest component only after the
        // running stub was handed a guest intent; the tests use it to tell delivery to an existing
        // stub from a fresh start.
        return stub.getIntent().getComponent();
    }

    @Test
    public void gridClickLaunchesTheSlotStubInANewTask() {
        MainActivity grid = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = grid.findViewById(R.id.app_list);
        // Measuring and laying out at a fixed 480 by 800 binds the first rows, so position 0 has a
        // view holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 0 is the guest app, which the base setup installs in the engine before each
        // test.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent stubIntent = started();
        assertEquals(GuestActivityStub.P0.class.getName(), stubIntent.getComponent().getClassName());
        int taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // Masking checks just these two bits, so any other flags the engine adds do not affect the
        // assertion.
        assertEquals(taskFlags, stubIntent.getFlags() & taskFlags);
        // readFrom recovers, from the stub intent, the guest component and the guest intent the
        // engine resolved.
        ActivityTargetInfo target = ActivityTargetInfo.readFrom(stubIntent);
        assertEquals(MAIN, target.component);
        assertEquals(MAIN, target.intent.getComponent());
        // A package the engine does not hold gives START_INTENT_NOT_RESOLVED and no start.
        assertEquals(StartResult.START_INTENT_NOT_RESOLVED, GaiaCore.get().launchApp("com.example.missing", 0));
    }

    @Test
    public void reportsMoveTheRecordAndQueriesAnswerByToken() throws Exception {
        Activity main = launch();
        ActivityRecordG record = data().findActivityRecord(token(main));
        // After the creation report made in stub(3), the record reads CREATED even though the stub
        // was also resumed.
        assertEquals(ActivityRecordG.Status.CREATED, record.status);
        assertEquals(3, engine.getTaskIdForActivity(token(main)));
        assertEquals(MAIN, engine.getComponentForActivity(token(main)));
        assertEquals(GUEST, engine.getPackageNameForActivity(token(main)));
        // This gives null for the launcher, which no one started for a result. It gives the guest
        // package for the dialog, which main started with request code 1; getRealComponent
        // likewise gives the dialog's result target, MAIN.
        assertNull(engine.getPackageForActivity(token(main)));

        engine.startActivity(0, guest(".DialogActivity"), token(main), null, 1, null);
        Activity dialog = stub(3);
        assertEquals(MAIN, engine.getRealComponent(token(dialog)));
        assertEquals(GUEST, engine.getPackageForActivity(token(dialog)));
        // The dialog joins the launcher's task record, the very same object.
        assertSame(record.task, data().findActivityRecord(token(dialog)).task);

        dialog.finish();
        ActivityRecordG dialogRecord = data().findActivityRecord(token(dialog));
        // finish() alone moves the record to FINISHED; destroying the stub then moves it to
        // DESTROYED and removes it from the task, leaving only the launcher.
        assertEquals(ActivityRecordG.Status.FINISHED, dialogRecord.status);
        // The token is kept before destruction so that it can be queried below as a stale token.
        IBinder dialogToken = token(dialog);
        destroy(dialog);
        assertEquals(ActivityRecordG.Status.DESTROYED, dialogRecord.status);
        assertEquals(1, record.task.activities.size());

        // A destroyed activity's token and a fresh Binder must get identical answers: -1 for the
        // task id, and null from every other query, onActivityResumed included.
        for (IBinder unknown : new IBinder[]{dialogToken, new Binder()}) {
            assertEquals(-1, engine.getTaskIdForActivity(unknown));
            assertNull(engine.getComponentForActivity(unknown));
            assertNull(engine.getPackageNameForActivity(unknown));
            assertNull(engine.getPackageForActivity(unknown));
            assertNull(engine.getRealComponent(unknown));
            assertNull(engine.onActivityResumed(unknown));
        }
        // A creation report carrying a uuid the engine never issued yields null.
        assertNull(engine.onActivityCreating("unknown", new Binder(), 3, guest(".MainActivity")));
    }

    @Test
    public void standardStartJoinsTheSourceTaskAndNewTaskOpensOne() throws Exception {
        Activity main = launch();
        assertEquals(0, start(main, ".MainActivity", 0));
        // A plain start from a guest activity goes through the source stub's
        // startActivityForResult without NEW_TASK, so the new stub lands in task 3, which then
        // holds two records.
        Intent stubIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(0, stubIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity second = stub(stubIntent, 3);
        assertEquals(2, data().findTask(3).activities.size());

        start(second, ".MainActivity", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // With NEW_TASK the host start is made on the application rather than the source stub, and
        // task 3 keeps only its two records.
        assertTrue((started().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(2, data().findTask(3).activities.size());
    }

    @Test
    public void clearTopFinishesThoseAboveAndAStandardTargetUnlessSingleTop() throws Exception {
        Activity main = launch();
        start(main, ".DialogActivity", 0);
        // peek leaves the intent queued so that stub(3) can still take it; DialogActivity is
        // expected to map to the dialog stub class.
        assertEquals(GuestDialogStub.P0.class.getName(), shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        Activity dialog = stub(3);
        start(dialog, ".TopActivity", 0);
        Activity top = stub(3);

        start(top, ".DialogActivity", Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With CLEAR_TOP and SINGLE_TOP, only the activity above the dialog finishes; the dialog
        // receives the guest intent and no new host start is made.
        assertTrue(top.isFinishing());
        assertFalse(dialog.isFinishing());
        assertEquals(DIALOG, target(dialog));
        assertNull(started());

        start(dialog, ".MainActivity", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP without SINGLE_TOP finishes everything above main and main itself, then starts
        // a fresh main stub.
        assertTrue(dialog.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(MAIN, ActivityTargetInfo.readFrom(started()).component);
    }

    @Test
    public void singleTopTargetOnTopGetsANewIntent() throws Exception {
        Activity main = launch();
        start(main, ".MainActivity", Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP onto the activity already on top hands it the intent instead of starting
        // another stub.
        assertEquals(MAIN, target(main));
        start(main, ".TopActivity", 0);
        Activity top = stub(3);
        start(top, ".TopActivity", 0);
        // A plain start of TopActivity onto a TopActivity on top also reuses it, so the test
        // treats TopActivity as a single-top target.
        assertEquals(GUEST + ".TopActivity", target(top).getClassName());
        assertNull(started());
    }

    @Test
    public void singleTaskAndSingleInstanceReuseTheirRunningInstance() throws Exception {
        Activity main = launch();
        start(main, ".TaskActivity", 0);
        Activity task = stub(3);
        start(task, ".MainActivity", 0);
        Activity above = stub(3);
        start(above, ".TaskActivity", 0);
        // Starting the single-task TaskActivity again finishes the activity above it and hands the
        // intent to the running instance.
        assertTrue(above.isFinishing());
        assertEquals(GUEST + ".TaskActivity", target(task).getClassName());

        start(task, ".InstanceActivity", 0);
        // InstanceActivity opens a new host task, reported here as 4.
        Activity instance = stub(4);
        start(main, ".InstanceActivity", 0);
        assertEquals(GUEST + ".InstanceActivity", target(instance).getClassName());
        // A second start, made from main in task 3, reuses the instance in task 4 without any host
        // start.
        assertNull(started());
        assertEquals(4, engine.getTaskIdForActivity(token(instance)));
    }

    @Test
    public void clearTaskFinishesTheTaskAndReorderToFrontFinishesTheOldInstance() throws Exception {
        Activity main = launch();
        start(main, ".DialogActivity", 0);
        Activity dialog = stub(3);
        start(dialog, ".MainActivity", Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // REORDER_TO_FRONT finishes the old main stub and starts a new one on top, while the
        // dialog stays.
        assertTrue(main.isFinishing());
        assertFalse(dialog.isFinishing());
        Activity front = stub(3);

        start(front, ".MainActivity", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // NEW_TASK with CLEAR_TASK finishes every activity of task 3, the source included, and
        // starts a fresh main.
        assertTrue(dialog.isFinishing());
        assertTrue(front.isFinishing());
        assertEquals(MAIN, ActivityTargetInfo.readFrom(started()).component);
    }

    @Test
    public void resultStartsCarryTheResultTarget() throws Exception {
        Activity main = launch();
        engine.startActivity(0, guest(".DialogActivity"), token(main), "who", 5, null);
        // Request code 5 reaches the host start as its request code, and main becomes the dialog's
        // result target.
        assertEquals(5, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Activity dialog = stub(3);
        assertEquals(MAIN, engine.getRealComponent(token(dialog)));

        start(dialog, ".TopActivity", Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        Intent stubIntent = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertTrue((stubIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        Activity top = stub(stubIntent, 3);
        assertEquals(MAIN, engine.getRealComponent(token(top)));
        // With FORWARD_RESULT the new record takes over main as its result target and the dialog
        // drops it, so only one record owes main a result.
        assertNull(data().findActivityRecord(token(dialog)).resultRecord);
    }

    @Test
    public void excludeFromRecentsModeStripsForcesOrKeepsTheFlag() {
        int exclude = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Mode 0 strips the caller's flag, mode 1 adds it even when the caller did not set it, and
        // mode 2 keeps the caller's choice.
        assertEquals(0, excludeFlag(0, exclude));
        assertEquals(exclude, excludeFlag(1, 0));
        // excludeFlag only peeks, so started() reads the same stub intent and shows that in mode 1
        // the host intent carries the flag too.
        assertEquals(exclude, started().getFlags() & exclude);
        assertEquals(exclude, excludeFlag(2, exclude));
        assertEquals(0, excludeFlag(2, 0));
    }

    /** In the given mode, starts the guest with the given flags; returns its exclude flag. */
    private int excludeFlag(int mode, int flags) {
        // commit writes synchronously, so the engine already sees the new mode at the next start.
        RuntimeEnvironment.getApplication().getSharedPreferences("gaia_running_config", Context.MODE_PRIVATE)
                .edit().putInt("exclude_from_recents_mode", mode).commit();
        // With no source token the host start is made on the application, which is why the
        // application's shadow is peeked.
        engine.startActivity(0, guest(".MainActivity").addFlags(flags), null, null, -1, null);
        Intent stubIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return ActivityTargetInfo.readFrom(stubIntent).intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
    }

    @Test
    public void aProcessThatFindsEverySlotLiveKillsTheLeastRecentlyResumed() throws Exception {
        Activity main = launch();
        start(main, ".RemoteActivity", 0);
        Activity remote = stub(3);
        assertEquals(GuestActivityStub.P1.class, remote.getClass());
        // Resuming main leaves remote as the least recently resumed record.
        engine.onActivityResumed(token(main));

        start(main, ".OtherActivity", 0);
        // OtherActivity needs a slot while every slot is live, so the least recently resumed
        // remote stub finishes and its record is dropped, while main survives.
        assertTrue(remote.isFinishing());
        assertFalse(main.isFinishing());
        assertNull(data().findActivityRecord(token(remote)));
        // The freed slot's stub class is started again for the new activity.
        assertEquals(GuestActivityStub.P1.class.getName(), started().getComponent().getClassName());
    }
}
