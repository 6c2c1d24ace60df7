/*
 * Maps a process slot number to the class name of its stub activity, plain or dialog, and tells
 * whether a package name is the host's own. SLOT_COUNT comes from the plain array alone, so both
 * arrays need the same length.
 */
package com.seltatra.gaia;

import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.client.stub.GuestActivityStub;
import com.seltatra.gaia.client.stub.GuestDialogStub;

/**
 * The stub activities of the host: one of each kind per process slot.
 */
public class StubConfig {
    private static final Class<?>[] STUB_ACTIVITIES = {GuestActivityStub.P0.class, GuestActivityStub.P1.class};
    private static final Class<?>[] DIALOG_STUB_ACTIVITIES = {GuestDialogStub.P0.class, GuestDialogStub.P1.class};

    /**
     * The number of process slots.
     */
    public static final int SLOT_COUNT = STUB_ACTIVITIES.length;

    public static boolean isHostPackage(String packageName) {
        return ClientCore.get().getHostPackageName().equals(packageName);
    }

    public static String getStubActivity(int vpid) {
        // vpid must lie in 0 to SLOT_COUNT − 1; any other value throws
        // ArrayIndexOutOfBoundsException.
        return STUB_ACTIVITIES[vpid].getName();
    }

    public static String getDialogStubActivity(int vpid) {
        return DIALOG_STUB_ACTIVITIES[vpid].getName();
    }
}
