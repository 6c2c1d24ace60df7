package com.seltatra.hide.bean;

import android.graphics.drawable.Drawable;

/**
 * An app installed in the engine, for one virtual user.
 */
public class HiddenAppItem extends AppItem {
    private final int userId;

    public HiddenAppItem(String packageName, String name, Drawable icon, int userId) {
        super(packageName, name, icon);
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}
