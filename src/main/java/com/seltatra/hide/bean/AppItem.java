/*
 * Adds a package name to ListItem's name and icon; subclasses pass all three to the protected
 * constructor, and none can change afterwards.
 */
package com.seltatra.hide.bean;

import android.graphics.drawable.Drawable;

/**
 * An entry that stands for an app.
 */
public abstract class AppItem extends ListItem {
    private final String packageName;

    protected AppItem(String packageName, String name, Drawable icon) {
        super(name, icon);
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
