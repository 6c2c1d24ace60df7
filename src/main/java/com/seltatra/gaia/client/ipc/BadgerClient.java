/*
 * Keeps a process-wide list of badge listeners and sends each badge change to every one as a
 * one-item list. The copy-on-write list lets listeners be added or removed during a send, which
 * walks the list as it stood when the loop began.
 */
package com.seltatra.gaia.client.ipc;

import android.os.RemoteException;

import com.seltatra.gaia.client.IBadgerChangeListener;
import com.seltatra.gaia.helper.utils.GaiaLog;
import com.seltatra.gaia.remote.BadgerInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends the badge counts of guest apps to the listeners.
 */
public class BadgerClient {
    private static final String TAG = "BadgerClient";
    private static final BadgerClient INSTANCE = new BadgerClient();

    private final List<IBadgerChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static BadgerClient get() {
        return INSTANCE;
    }

    public void addBadgerListener(IBadgerChangeListener listener) {
        listeners.add(listener);
    }

    public void removeBadgerListener(IBadgerChangeListener listener) {
        listeners.remove(listener);
    }

    public void updateBadger(BadgerInfo info) {
        for (IBadgerChangeListener listener : listeners) {
            try {
                listener.onBadgerChanged(Collections.singletonList(info));
            } catch (RemoteException e) {
                // A failing listener is only logged and stays registered; the rest still get the
                // update.
                GaiaLog.i(TAG, "onBadgerChanged failed: %s", e);
            }
        }
    }
}
