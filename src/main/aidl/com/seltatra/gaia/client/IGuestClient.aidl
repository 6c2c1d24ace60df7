package com.seltatra.gaia.client;

import android.content.Intent;
import android.os.Bundle;

/**
 * What the engine asks of a guest process's client.
 */
interface IGuestClient {
    void performNewIntent(String creator, IBinder token, in Intent intent);

    void finishActivity(IBinder token);

    int startActivity(in Intent intent, IBinder resultTo, String resultWho, int requestCode, in Bundle options);

    int startActivities(in Intent[] intents, in String[] resolvedTypes, IBinder resultTo, in Bundle options);
}
