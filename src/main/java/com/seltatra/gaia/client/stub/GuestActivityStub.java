/*
 * A stand-in for the guest's activities: the guest app's code is not loaded, so the stub runs in
 * the place of the guest activity named in its intent, shows nothing of it, and only reports its
 * lifecycle to the engine.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.remote.ActivityTargetInfo;
import com.seltatra.gaia.server.am.ActivityStackSupervisor;

import java.lang.reflect.Field;

/**
 * The host activity that stands for a guest activity; one subclass per process slot.
 */
public class GuestActivityStub extends Activity {
    private IBinder token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            token = (IBinder) Activity.class.getMethod("getActivityToken").invoke(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ClientCore.get().addActivity(token, this);

        ActivityTargetInfo targetInfo = ActivityTargetInfo.readFrom(getIntent());
        ActivityStackSupervisor.get().onActivityCreating(targetInfo.uuid, token, getTaskId(), targetInfo.intent);
        ActivityStackSupervisor.get().onActivityCreated(token);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStackSupervisor.get().onActivityResumed(token);
    }

    /**
     * The guest activity gets the new intent as its intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void finish() {
        ActivityStackSupervisor.get().onActivityFinishing(token);
        super.finish();
        ActivityStackSupervisor.get().onActivityFinished(token, getResultCode());
    }

    @Override
    protected void onDestroy() {
        ActivityStackSupervisor.get().onActivityDestroying(token);
        super.onDestroy();
        ActivityStackSupervisor.get().onActivityDestroyed(token);
        ClientCore.get().removeActivity(token);
    }

    /**
     * The result code set by setResult, which Activity keeps to itself.
     */
    private int getResultCode() {
        try {
            Field field = Activity.class.getDeclaredField("mResultCode");
            field.setAccessible(true);
            return field.getInt(this);
        } catch (ReflectiveOperationException e) {
            return RESULT_CANCELED;
        }
    }

    public static class P0 extends GuestActivityStub {
    }

    public static class P1 extends GuestActivityStub {
    }
}
