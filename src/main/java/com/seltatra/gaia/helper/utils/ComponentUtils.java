package com.seltatra.gaia.helper.utils;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import java.util.Objects;

/**
 * Component names of activities.
 */
public class ComponentUtils {

    public static boolean isSameComponent(ComponentName first, ComponentName second) {
        return Objects.equals(first, second);
    }

    public static ComponentName toComponentName(ActivityInfo info) {
        return new ComponentName(info.packageName, info.name);
    }

    /**
     * The full class name of a manifest class name, which may start with '.' or have no package.
     */
    public static String fullClassName(String packageName, String className) {
        if (className.startsWith(".")) {
            return packageName + className;
        }
        return className.indexOf('.') < 0 ? packageName + "." + className : className;
    }
}
