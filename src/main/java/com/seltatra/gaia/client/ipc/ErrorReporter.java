/*
 * Writes an unexpected throwable to the error log under the tag Gaia.ErrorReporter.
 */
package com.seltatra.gaia.client.ipc;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.LogUtils;

/**
 * Reports the engine's unexpected errors to its log.
 */
public class ErrorReporter {
    private static final String TAG = LogTags.forClass(ErrorReporter.class);
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter get() {
        return INSTANCE;
    }

    public void report(Throwable throwable, String where, String extra) {
        // E.g. where "install" and extra "disk full" give the message "install: disk full", logged
        // with the stack trace.
        LogUtils.errorWithThrowable(TAG, where + ": " + extra, throwable);
    }
}
