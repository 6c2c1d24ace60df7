package com.seltatra.gaia.naked.compat.android.app;

import android.app.ActivityOptions;
import android.os.Bundle;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.LogUtils;

/**
 * The hidden members of {@link ActivityOptions}, reached by reflection.
 */
public class ActivityOptionsMirror {
    private static final String TAG = LogTags.forClass(ActivityOptionsMirror.class);

    public static class Accessor {

        /**
         * The options that the bundle holds, or null for a null bundle or when the member is
         * missing.
         */
        public static Object fromBundle(Bundle bundle) {
            try {
                return ActivityOptions.class.getMethod("fromBundle", Bundle.class).invoke(null, bundle);
            } catch (ReflectiveOperationException e) {
                LogUtils.logThrowable(TAG, e);
                return null;
            }
        }

        public static boolean getLaunchTaskBehind(Object options) {
            if (options == null) {
                return false;
            }
            try {
                return (Boolean) ActivityOptions.class.getMethod("getLaunchTaskBehind").invoke(options);
            } catch (ReflectiveOperationException e) {
                LogUtils.logThrowable(TAG, e);
                return false;
            }
        }

        /**
         * The task to launch into, or -1 for none.
         */
        public static int getLaunchTaskId(Object options) {
            try {
                return (Integer) ActivityOptions.class.getMethod("getLaunchTaskId").invoke(options);
            } catch (ReflectiveOperationException e) {
                LogUtils.logThrowable(TAG, e);
                return -1;
            }
        }
    }
}
