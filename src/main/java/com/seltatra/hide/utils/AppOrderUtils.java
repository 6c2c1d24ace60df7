/*
 * Stores the grid order as one comma-joined string of package names under "order" in the
 * "app_order" preferences, and splits it back on load.
 */
package com.seltatra.hide.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.seltatra.gaia.client.ClientCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The grid order, as package names, kept in the app's SharedPreferences.
 */
public class AppOrderUtils {
    private static final String KEY_ORDER = "order";

    public static void saveOrder(List<String> packages) {
        prefs().edit().putString(KEY_ORDER, TextUtils.join(",", packages)).apply();
    }

    public static List<String> loadOrder() {
        String order = prefs().getString(KEY_ORDER, "");
        // A missing key or a saved empty list both give the empty string, and this returns a new
        // modifiable empty list.
        if (order.isEmpty()) {
            return new ArrayList<>();
        }
        // Unlike the empty case, this list is a fixed-size view of the split array, so callers
        // cannot add to or remove from it.
        return Arrays.asList(order.split(","));
    }

    private static SharedPreferences prefs() {
        return ClientCore.get().getContext().getSharedPreferences("app_order", Context.MODE_PRIVATE);
    }
}
