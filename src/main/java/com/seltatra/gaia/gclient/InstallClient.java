/*
 * Copies a device app's APK into the engine's private files on a new thread, then registers the
 * copy with PackageClient. After every step it puts a fresh GInstallProgress for the package into
 * a concurrent map, so any thread can poll it. Copying moves overall progress from 0 toward 0.9 in
 * stage 0; registering is stage 1, given an expected duration instead of measured progress.
 * Finished and failed installs both leave their last snapshot with proceedEnd set, and entries are
 * never removed.
 */
package com.seltatra.gaia.gclient;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.seltatra.gaia.client.ClientCore;
import com.seltatra.gaia.client.ipc.PackageClient;
import com.seltatra.gaia.helper.utils.GaiaLog;
import com.seltatra.gaia.remote.GInstallProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs a device app in the engine: copies its APK (stage 0, measured) and registers the copy
 * (stage 1, not measured).
 */
public class InstallClient {
    private static final String TAG = "InstallClient";
    private static final InstallClient INSTANCE = new InstallClient();
    /**
     * Share of overall progress for the copy; registering covers the rest up to 1.
     */
    private static final float COPY_MAX_PROGRESS = 0.9f;
    private static final long REGISTER_TIME_MILLIS = 500;

    private final Map<String, GInstallProgress> progresses = new ConcurrentHashMap<>();

    public static InstallClient get() {
        return INSTANCE;
    }

    /**
     * Installs the device app on a worker thread, then runs onDone on the main thread.
     */
    public void install(final String pkg, final Runnable onDone) {
        final String sourceDir;
        // Null when the app has no launcher activity; the app is then registered with a null
        // launcher.
        final Intent launch = ClientCore.get().getPackageManager().getLaunchIntentForPackage(pkg);
        try {
            sourceDir = ClientCore.get().getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            GaiaLog.i(TAG, "install %s: not on the device", pkg);
            // An unknown package leaves no progress entry, and onDone is never run.
            return;
        }
        progresses.put(pkg, new GInstallProgress(pkg, 0, 0, COPY_MAX_PROGRESS, 0, false));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(pkg, new File(sourceDir), PackageClient.get().getApkFile(pkg));
                    progresses.put(pkg, new GInstallProgress(pkg, 1, COPY_MAX_PROGRESS, 1,
                            REGISTER_TIME_MILLIS, false));
                    PackageClient.get().addPackage(pkg,
                            launch == null ? null : launch.getComponent().getClassName());
                    progresses.put(pkg, new GInstallProgress(pkg, 1, 1, 1, 0, true));
                } catch (IOException e) {
                    GaiaLog.i(TAG, "install %s failed: %s", pkg, e);
                    // Failure ends at stage 0, progress 0, with proceedEnd true; success ends at
                    // stage 1, progress 1.
                    progresses.put(pkg, new GInstallProgress(pkg, 0, 0, COPY_MAX_PROGRESS, 0, true));
                }
                // Posted after success and failure alike.
                new Handler(Looper.getMainLooper()).post(onDone);
            }
        }).start();
    }

    /**
     * The current progress of the app's install, or null when none is known.
     */
    public GInstallProgress getInstallProgress(String pkg) {
        return progresses.get(pkg);
    }

    private void copy(String pkg, File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        long total = from.length();
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                // Example: an 8 MB APK after its first 64 KB chunk gives 0.9 × 65536 / 8388608 ≈
                // 0.007.
                progresses.put(pkg, new GInstallProgress(pkg, 0, COPY_MAX_PROGRESS * done / total,
                        COPY_MAX_PROGRESS, 0, false));
            }
        }
    }
}
