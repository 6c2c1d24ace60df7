package com.seltatra.gaia.server.am;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.remote.ActivityTargetInfo;
import com.seltatra.testing.GuestApp;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared setup of the engine's tests: a fresh engine with the guest app installed in it, and stub
 * activities created from what the host was asked to start.
 */
public abstract class EngineTestBase {
    static final String GUEST = GuestApp.PACKAGE;

    ActivityStackSupervisor engine;
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Before
    public void setUpEngine() throws Exception {
        for (Class<?> singleton : new Class<?>[]{RunningData.class, ActivityStackSupervisor.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field activities = ClientCore.class.getDeclaredField("activities");
        activities.setAccessible(true);
        ((Map<?, ?>) activities.get(ClientCore.get())).clear();
        GuestApp.installOnDevice();
        GuestApp.installInEngine();
        engine = ActivityStackSupervisor.get();
    }

    static Intent guest(String name) {
        return new Intent().setClassName(GUEST, GUEST + name);
    }

    /**
     * The intent that the host was last asked to start.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static IBinder token(Activity activity) throws Exception {
        return (IBinder) Activity.class.getMethod("getActivityToken").invoke(activity);
    }

    /**
     * Creates and resumes the stub of the stub intent; a task id other than 0 is then reported as
     * its host task, as the host would.
     */
    @SuppressWarnings("unchecked")
    Activity stub(Intent stubIntent, int taskId) throws Exception {
        Class<? extends Activity> stubClass = (Class<? extends Activity>) Class.forName(stubIntent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(stubClass, stubIntent).create();
        if (taskId != 0) {
            ActivityTargetInfo target = ActivityTargetInfo.readFrom(stubIntent);
            engine.onActivityCreating(target.uuid, token(controller.get()), taskId, target.intent);
        }
        controllers.put(controller.get(), controller);
        return controller.start().resume().get();
    }

    void destroy(Activity stub) {
        controllers.get(stub).pause().stop().destroy();
    }

    Activity stub(int taskId) throws Exception {
        return stub(started(), taskId);
    }

    RunningData data() {
        return RunningData.getInstance();
    }
}
