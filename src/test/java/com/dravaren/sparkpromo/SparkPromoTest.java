/*
 * Builds a SparkPromo over a plain activity, with the billing service bind intent answered by a
 * fake service. It then checks which modules the promo creates and runs the test class's dialog
 * round trip. The shadow replaces notifyTestFinished, so the text the test class reports is
 * collected in a static list instead. The test that reads the list clears it first.
 */
package com.dravaren.sparkpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.dravaren.sparkpromo.google.GoogleAppInvite;
import com.dravaren.sparkpromo.google.GooglePlayStore;
import com.dravaren.sparkpromo.google.push.Push;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SparkPromoTest.ShadowTestJavaClass.class)
public class SparkPromoTest {

	@Implements(SparkPromoTestJavaClass.class)
	public static class ShadowTestJavaClass {
		/**
		 * Static because the shadow instance is not reachable from the test; cleared by the test
		 * that reads it.
		 */
		static final List<String> finished = new ArrayList<>();

		@Implementation
		protected void notifyTestFinished(String myText) {
			finished.add(myText);
		}
	}

	private SparkPromo m_SparkPromo;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The Google Play store module binds with this intent, so the fake billing service is
		// registered for it before the promo is built.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(activity));
		m_SparkPromo = new SparkPromo(activity, null);
		// Idling delivers the service connection and any other posted start-up work before a test
		// runs.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void spawnsTheModulesOfThisBuildByClassName() {
		// The Google store, push and invite modules are expected for this build, while the Amazon
		// and Samsung accessors return null.
		assertTrue(m_SparkPromo.getGooglePlayStore() instanceof GooglePlayStore);
		assertTrue(m_SparkPromo.getPush() instanceof Push);
		assertTrue(m_SparkPromo.getAppInvite() instanceof GoogleAppInvite);
		assertNull(m_SparkPromo.getAmazonStore());
		assertNull(m_SparkPromo.getSamsungStore());
	}

	@Test
	public void testJavaClassShowsItsDialogAndReportsTheClick() {
		ShadowTestJavaClass.finished.clear();
		// The call returns true and posts its dialog, so the looper is idled before the dialog is
		// looked up.
		assertTrue(m_SparkPromo.getSparkPromoTestJavaObj().someTestMethod("Hello from the engine"));
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Hello from the engine", shadowOf(dialog).getMessage().toString());
		// Clicking the positive button dismisses the dialog and reports a fixed text through
		// notifyTestFinished, where the shadow collects it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(dialog.isShowing());
		assertEquals("[Wow, this is working!]", ShadowTestJavaClass.finished.toString());
	}
}
