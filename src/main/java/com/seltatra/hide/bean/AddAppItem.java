package com.seltatra.hide.bean;

import android.graphics.drawable.Drawable;

/**
 * The button that adds an app to the grid.
 */
public class AddAppItem extends ListItem {
    public AddAppItem(String name, Drawable icon) {
        super(name, icon);
    }

    @Override
    public boolean isSortable() {
        return false;
    }
}
