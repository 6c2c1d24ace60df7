package com.seltatra.gaia.client.ipc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.seltatra.gaia.client.ClientCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The apps installed in the engine. Each one is a copy of its APK in the app's private files,
 * registered with its launcher activity in the engine's SharedPreferences.
 */
public class PackageClient {
    private static final PackageClient INSTANCE = new PackageClient();

    public static PackageClient get() {
        return INSTANCE;
    }

    public boolean isPackageInstalled(String pkg) {
        return packages().contains(pkg);
    }

    /**
     * Each installed app's PackageInfo, parsed from its APK copy.
     */
    public List<PackageInfo> getInstalledPackages() {
        List<PackageInfo> list = new ArrayList<>();
        PackageManager pm = ClientCore.get().getPackageManager();
        for (String pkg : packages().getAll().keySet()) {
            String path = getApkFile(pkg).getPath();
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (info == null) {
                continue;
            }
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
            list.add(info);
        }
        return list;
    }

    public File getApkFile(String pkg) {
        return new File(ClientCore.get().getContext().getFilesDir(), "gaia/app/" + pkg + "/base.apk");
    }

    public String getLauncherActivity(String pkg) {
        return packages().getString(pkg, null);
    }

    /**
     * Registers an app whose APK copy is in place.
     */
    public void addPackage(String pkg, String launcherActivity) {
        packages().edit().putString(pkg, launcherActivity).commit();
    }

    private SharedPreferences packages() {
        return ClientCore.get().getContext().getSharedPreferences("gaia_packages", Context.MODE_PRIVATE);
    }
}
