package com.seltatra.hide.bean;

import android.graphics.drawable.Drawable;

/**
 * An entry of the grid: a name and an icon.
 */
public abstract class ListItem {
    private final String name;
    private final Drawable icon;

    protected ListItem(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Whether the item takes part in the saved grid order.
     */
    public boolean isSortable() {
        return true;
    }
}
