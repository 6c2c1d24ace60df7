package proxy;

import android.content.Intent;

/**
 * Proxy intents: host intents that stand for a guest PendingIntent recorded by the engine.
 */
public class ProxyIntents {
    public static final String ACTION_PENDING_INTENT_PROXY = "com.seltatra.gaia.action.PENDING_INTENT_PROXY";
    public static final String EXTRA_UUID = "com.seltatra.gaia.extra.UUID";

    public static boolean isPendingIntentProxy(Intent intent) {
        return ACTION_PENDING_INTENT_PROXY.equals(intent.getAction());
    }
}
