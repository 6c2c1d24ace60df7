package com.seltatra.gaia.client.stub;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * The stub for guest activities with a floating (dialog) theme; declared with a dialog theme.
 */
public class GuestDialogStub extends GuestActivityStub {

    /**
     * Whether the activity's theme, read from the guest's resources, has windowIsFloating.
     */
    public static boolean isDialogStyle(ActivityInfo info, Resources resources) {
        int themeId = info.getThemeResource();
        if (themeId == 0) {
            return false;
        }
        Resources.Theme theme = resources.newTheme();
        theme.applyStyle(themeId, true);
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
        boolean floating = array.getBoolean(0, false);
        array.recycle();
        return floating;
    }

    public static class P0 extends GuestDialogStub {
    }

    public static class P1 extends GuestDialogStub {
    }
}
