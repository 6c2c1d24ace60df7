package com.seltatra.gaia;

import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Readable forms of values for logs.
 */
public class DebugUtils {

    /**
     * The names of the FLAG_ACTIVITY_* flags set in the given intent flags.
     */
    public static String intentFlagsToString(int flags) {
        StringBuilder builder = new StringBuilder();
        for (Field field : Intent.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("FLAG_ACTIVITY_")
                        && (flags & field.getInt(null)) != 0) {
                    builder.append(builder.length() == 0 ? "" : "|").append(field.getName());
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return builder.toString();
    }
}
