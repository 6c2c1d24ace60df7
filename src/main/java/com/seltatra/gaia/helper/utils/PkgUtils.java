/*
 * Tells whether an app is part of the system image, including a system app that has since been
 * updated.
 */
package com.seltatra.gaia.helper.utils;

import android.content.pm.ApplicationInfo;

/**
 * Facts about device packages.
 */
public class PkgUtils {

    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
