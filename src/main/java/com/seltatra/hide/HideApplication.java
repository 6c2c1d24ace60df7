package com.seltatra.hide;

import android.app.Application;

import com.seltatra.gaia.client.ClientCore;

/**
 * Starts the engine with the app's context.
 */
public class HideApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ClientCore.get().init(this);
    }
}
