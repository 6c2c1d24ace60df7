package com.seltatra.hide.bean;

import android.graphics.drawable.Drawable;

/**
 * An app being installed in the engine.
 */
public class TempAppItem extends AppItem {
    public TempAppItem(String packageName, String name, Drawable icon) {
        super(packageName, name, icon);
    }
}
