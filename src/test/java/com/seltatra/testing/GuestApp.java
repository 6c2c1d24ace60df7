/*
 * Helpers that put the guest package, read from a built APK, on Robolectric's package manager,
 * take it off again, and install it through InstallClient. installOnDevice registers the package,
 * then its activities one by one, then a launcher filter on PACKAGE.MainActivity; removeFromDevice
 * clears that filter and the package. installInEngine pumps the main looper until the install
 * callback sets a flag.
 */
package com.seltatra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.seltatra.gaia.gclient.InstallClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The stand-in device app (stubs/guest, built into target/stubs/guest.apk) on Robolectric's device.
 */
public final class GuestApp {
    public static final String PACKAGE = "com.example.guest";

    public static String apkPath() {
        // The relative path is resolved against the working directory, so the APK must already
        // exist under target/stubs there.
        return new File("target/stubs/guest.apk").getAbsolutePath();
    }

    public static void installOnDevice() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_ACTIVITIES fills info.activities; getPackageArchiveInfo returns null for an archive
        // it cannot parse, and the next line then throws.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath(), PackageManager.GET_ACTIVITIES);
        ActivityInfo[] activities = info.activities;
        info.activities = null;
        // Points the installed application info at the APK file, so code that reads the package's
        // source directory can open it.
        info.applicationInfo.publicSourceDir = apkPath();
        ShadowPackageManager device = shadowOf(pm);
        device.installPackage(info);
        for (ActivityInfo activity : activities) {
            device.addOrUpdateActivity(activity);
        }
        // A MAIN plus LAUNCHER filter makes the guest's MainActivity appear in queries for
        // launcher activities.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        device.addIntentFilterForActivity(new ComponentName(PACKAGE, PACKAGE + ".MainActivity"), filter);
    }

    public static void removeFromDevice() {
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.clearIntentFilterForActivity(new ComponentName(PACKAGE, PACKAGE + ".MainActivity"));
        device.removePackage(PACKAGE);
    }

    /**
     * Installs the device app in the engine as the grid does, and waits until the install ends.
     */
    public static void installInEngine() {
        // An AtomicBoolean lets the callback set the flag from any thread while this loop reads
        // it.
        AtomicBoolean done = new AtomicBoolean();
        InstallClient.get().install(PACKAGE, () -> done.set(true));
        // At most 500 rounds of 10 ms shadow time plus 10 ms sleep, about 5 s of each, ending
        // early once the callback has run.
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked because the method declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
        // Fails the calling test when the callback has not run within the 500 rounds.
        if (!done.get()) {
            throw new AssertionError("install did not end");
        }
    }
}
