/*
 * Checks forward starts, batches of several starts, and sends of recorded guest PendingIntents.
 * Before each test the guest is launched into host task 3, and main starts the dialog with request
 * code 5, so the dialog owes main a result. Assertions read the stub intents the host was asked to
 * start, unwrap the guest intent with ActivityTargetInfo, and compare the engine's records,
 * chiefly their result targets and request codes. The send helper records a PendingIntent through
 * getPendingIntent, recovers its uuid with PendingIntentProxy, and sends it, so fill-in, flag
 * masking and result hand-over are traced end to end.
 */
package com.seltatra.gaia.server.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.seltatra.gaia.client.core.GaiaCore;
import com.seltatra.gaia.helper.compat.StartResult;
import com.seltatra.gaia.remote.ActivityTargetInfo;
import com.seltatra.gaia.remote.PendingIntentProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Forward starts, starting several activities and guest PendingIntents, from the guest's
 * launcher in host task 3 that started its dialog activity for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardAndPendingStartTest extends EngineTestBase {
    private static final ComponentName MAIN = new ComponentName(GUEST, GUEST + ".MainActivity");
    private static final ComponentName DIALOG = new ComponentName(GUEST, GUEST + ".DialogActivity");
    private static final ComponentName TOP = new ComponentName(GUEST, GUEST + ".TopActivity");
    private static final Uri DATA = Uri.parse("content://guest/1");
    private static final int FORWARD = Intent.FLAG_ACTIVITY_FORWARD_RESULT;

    /**
     * Rebuilt before each test; dialog is main's result debtor.
     */
    private Activity main;
    private Activity dialog;

    @Before
    public void startDialogForResult() throws Exception {
        GaiaCore.get().launchApp(GUEST, 0);
        main = stub(3);
        // Request code 5 is read back later from forwarded records, which inherit it.
        engine.startActivity(0, guest(".DialogActivity"), token(main), null, 5, null);
        dialog = stub(3);
    }

    @Test
    public void forwardStartTakesTheSourceAsResultRecordAndStartsFromTheDestination() throws Exception {
        Intent intent = guest(".TopActivity");
        // The start goes through main's stub while the new record's result target is the dialog;
        // the caller's intent keeps no flags, yet the stub intent carries FORWARD_RESULT.
        assertEquals(0, engine.forwardStartActivity(0, intent, token(main), token(dialog), null));
        assertEquals(0, intent.getFlags());
        Intent stubIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FORWARD, stubIntent.getFlags() & FORWARD);
        assertEquals(DIALOG, engine.getRealComponent(token(stub(stubIntent, 3))));

        Intent system = new Intent("com.example.SYSTEM");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.applicationInfo = new ApplicationInfo();
        // The resolving app is marked FLAG_SYSTEM, so the host starts the intent as is, found by
        // its action and not wrapped in a stub, still with FORWARD_RESULT added.
        resolveInfo.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(system, resolveInfo);
        engine.forwardStartActivity(0, system, token(main), token(dialog), null);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.example.SYSTEM", started.getAction());
        assertEquals(FORWARD, started.getFlags() & FORWARD);

        // A guest name the engine cannot resolve gives START_INTENT_NOT_RESOLVED.
        assertEquals(StartResult.START_INTENT_NOT_RESOLVED, engine.forwardStartActivity(0, guest(".Missing"), token(main), token(dialog), null));
    }

    @Test
    public void severalActivitiesChainTheirSourcesAndDropUnresolvedIntents() throws Exception {
        Intent[] intents = {guest(".TopActivity"), null, guest(".Missing"), guest(".MainActivity")};
        // The null entry and the unresolved one become null in the caller's array, and the
        // resolved last entry gets an explicit component.
        assertEquals(0, engine.startActivities(0, intents, new String[4], token(dialog), null));
        assertNull(intents[1]);
        assertNull(intents[2]);
        assertEquals(MAIN, intents[3].getComponent());
        Activity last = stub(3);
        // The first stub taken belongs to the newest start, MainActivity; each record's real
        // component is the previous activity in the chain, the dialog for the first start.
        Activity first = stub(3);
        assertEquals(TOP, engine.getRealComponent(token(last)));
        assertEquals(DIALOG, engine.getRealComponent(token(first)));
        // Exactly these two host starts were made, so nothing is left queued.
        assertNull(started());

        assertThrows(NullPointerException.class, () -> engine.startActivities(0, null, new String[0], null, null));
        assertThrows(NullPointerException.class, () -> engine.startActivities(0, new Intent[1], null, null, null));
        // Null intents or null types throw NullPointerException, and a types array whose length
        // differs from the intents throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> engine.startActivities(0, new Intent[1], new String[2], null, null));
    }

    /** A send that fills in data of type text/plain and sets NO_USER_ACTION and the second low bit. */
    private static PendingIntentRecord.Send fillIn() {
        PendingIntentRecord.Send send = new PendingIntentRecord.Send();
        send.fillInIntent = new Intent().setData(DATA);
        send.resolvedType = "text/plain";
        // The mask covers NO_USER_ACTION and both low bits, while the values clear the lowest bit.
        send.flagsMask = Intent.FLAG_ACTIVITY_NO_USER_ACTION | 0x3;
        send.flagsValues = Intent.FLAG_ACTIVITY_NO_USER_ACTION | 0x2;
        // -1 asks for no result.
        send.requestCode = -1;
        return send;
    }

    /** Records a PendingIntent of the intents (the last of type image/png), sends it and returns the last guest intent started. */
    private Intent send(int flags, PendingIntentRecord.Send send, Intent... intents) {
        String[] types = new String[intents.length];
        // Only the last intent gets a resolved type; the others' types stay null.
        types[intents.length - 1] = "image/png";
        Intent proxy = engine.getPendingIntent(0, intents, types, flags);
        // The uuid is read back out of the proxy intent that getPendingIntent returned.
        engine.sendPendingIntent(new PendingIntentProxy(proxy).uuid, send);
        // Only the newest host start is read; any earlier ones stay queued for the caller.
        return ActivityTargetInfo.readFrom(started()).intent;
    }

    @Test
    public void aSendFillsInAMutableRecordOnlyAndTakesTheHighMaskBits() {
        Intent mutable = send(0, fillIn(), guest(".TopActivity").addFlags(0x1));
        assertEquals(DATA, mutable.getData());
        assertEquals("text/plain", mutable.getType());
        // Trace: the recorded flags hold 0x1; the send's mask is NO_USER_ACTION or 0x3, with
        // values NO_USER_ACTION or 0x2. The result is NO_USER_ACTION or 0x1: the high bit is taken
        // from the values, while the low bits keep the recorded 0x1 even though they lie in the
        // mask.
        assertEquals(Intent.FLAG_ACTIVITY_NO_USER_ACTION | 0x1, mutable.getFlags() & (Intent.FLAG_ACTIVITY_NO_USER_ACTION | 0x3));

        Intent immutable = send(PendingIntent.FLAG_IMMUTABLE, fillIn(), guest(".TopActivity").addFlags(0x1));
        // An immutable record ignores the fill-in entirely: no data, the recorded image/png type,
        // and the recorded flags.
        assertNull(immutable.getData());
        assertEquals("image/png", immutable.getType());
        assertEquals(0x1, immutable.getFlags() & (Intent.FLAG_ACTIVITY_NO_USER_ACTION | 0x3));
    }

    @Test
    public void aRecordOfSeveralIntentsStartsThemAllWithTheLastFilledIn() {
        Intent last = send(0, fillIn(), guest(".MainActivity"), guest(".TopActivity"));
        // Both intents are started, and only the last one, the newest host start, gets the fill-in
        // data.
        assertEquals(TOP, last.getComponent());
        assertEquals(DATA, last.getData());
        Intent first = ActivityTargetInfo.readFrom(started()).intent;
        assertEquals(MAIN, first.getComponent());
        assertNull(first.getData());
    }

    @Test
    public void aForwardResultSendTakesOverTheSendersResultTarget() throws Exception {
        PendingIntentRecord.Send send = new PendingIntentRecord.Send();
        send.resultTo = token(dialog);
        send.requestCode = -1;
        // The send's resultTo is the dialog, and the recorded intent asks for FORWARD_RESULT, so
        // the start is made through the dialog's stub.
        send(0, send, guest(".TopActivity").addFlags(FORWARD));
        Intent stubIntent = shadowOf(dialog).getNextStartedActivityForResult().intent;
        ActivityRecordG forwarded = data().findActivityRecord(token(stub(stubIntent, 3)));
        assertEquals(MAIN, forwarded.resultRecord.component);
        // The new record inherits the dialog's result target main together with main's request
        // code 5, and the dialog no longer holds it.
        assertEquals(5, forwarded.requestCode);
        assertNull(data().findActivityRecord(token(dialog)).resultRecord);

        // An unknown uuid returns 0 and starts nothing.
        assertEquals(0, engine.sendPendingIntent("unknown", new PendingIntentRecord.Send()));
        assertNull(started());
    }

    @Test
    public void aSendForAResultReturnsItToTheSender() throws Exception {
        PendingIntentRecord.Send send = new PendingIntentRecord.Send();
        send.resultTo = token(dialog);
        send.requestCode = 7;
        send(0, send, guest(".TopActivity"));
        Intent stubIntent = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(0, stubIntent.getFlags() & FORWARD);
        ActivityRecordG top = data().findActivityRecord(token(stub(stubIntent, 3)));
        // With request code 7 and no FORWARD_RESULT, the dialog itself becomes the result target,
        // and it keeps its own target, main.
        assertEquals(DIALOG, top.resultRecord.component);
        assertEquals(7, top.requestCode);
        assertEquals(MAIN, data().findActivityRecord(token(dialog)).resultRecord.component);
    }
}
