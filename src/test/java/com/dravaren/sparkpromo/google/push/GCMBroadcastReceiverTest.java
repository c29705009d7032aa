/*
 * Sends a message broadcast addressed to this app and idles the main looper so the receiver runs.
 * It then checks that the receiver started GCMIntentService while holding a wake lock, and that
 * handling the started intent releases that lock.
 */
package com.dravaren.sparkpromo.google.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest {

    @Test
    public void messageBroadcastReachesTheServiceUnderAWakeLock() {
        Application application = RuntimeEnvironment.getApplication();
        // Category and package are both the app's own, so the broadcast is delivered to this app's
        // receiver.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(application.getPackageName())
                .setPackage(application.getPackageName())
                .putExtra("collapse_key", "promo");
        application.sendBroadcast(message);
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // The service is driven directly on the test thread with the intent it was started with;
        // the latest wake lock must be released by the time handling returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(wakeLock.isHeld());
    }
}
