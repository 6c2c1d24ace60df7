/*
 * Builds and recognises host intents that stand for a guest PendingIntent. The built intent is
 * aimed at the host package and carries the uuid as an extra.
 */
package proxy;

import android.content.Intent;

import com.seltatra.gaia.client.ClientCore;

/**
 * Proxy intents: host intents that stand for a guest PendingIntent recorded by the engine.
 */
public class ProxyIntents {
    public static final String ACTION_PENDING_INTENT_PROXY = "com.seltatra.gaia.action.PENDING_INTENT_PROXY";
    public static final String EXTRA_UUID = "com.seltatra.gaia.extra.UUID";

    public static Intent newPendingIntentProxy(String uuid) {
        return new Intent(ACTION_PENDING_INTENT_PROXY)
                .setPackage(ClientCore.get().getHostPackageName())
                .putExtra(EXTRA_UUID, uuid);
    }

    public static boolean isPendingIntentProxy(Intent intent) {
        // Compares only the action, so the package and the uuid extra are not checked; a null
        // action gives false because equals is called on the constant.
        return ACTION_PENDING_INTENT_PROXY.equals(intent.getAction());
    }
}
