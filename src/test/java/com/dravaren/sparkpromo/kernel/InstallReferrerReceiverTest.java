/*
 * Checks that the stored install referrer reads as empty before any broadcast, and that after an
 * INSTALL_REFERRER broadcast to this package its referrer extra is stored and read back unchanged.
 */
package com.dravaren.sparkpromo.kernel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest
{
    @Test
    public void storesTheReferrerThatPlayBroadcastsAtInstall()
    {
        Context l_Context = RuntimeEnvironment.getApplication();
        assertEquals("", InstallReferrerReceiver.getReferrerUrl(l_Context));

        Intent l_Intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(l_Context.getPackageName());
        l_Context.sendBroadcast(l_Intent.putExtra("referrer", "utm_source=promo&utm_campaign=spring"));
        // The receiver runs only when the main looper is idled.
        ShadowLooper.idleMainLooper();

        assertEquals("utm_source=promo&utm_campaign=spring", InstallReferrerReceiver.getReferrerUrl(l_Context));
    }
}
