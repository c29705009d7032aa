/*
 * Checks Utilities as the game activity sets it up. Message boxes must report the pressed button's
 * index and then the dismissal, the email and shop helpers must start their intents, and the game
 * JSON, MD5 digest and network check must return the expected values. The shadow turns the two
 * native callbacks into entries in a static list, which setUp clears before it builds a
 * GameActivity; Utilities is then taken from that activity's FeaturePack instance.
 */
package com.dravaren.featurepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.dravaren.sparkpromo.kernel.AlertDialogWebHostTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UtilitiesTest.ShadowUtilities.class)
public class UtilitiesTest {

	@Implements(Utilities.class)
	public static class ShadowUtilities {
		/**
		 * Static because the shadow is a static nested class; setUp and each loop pass clear it.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected void notifyMessageBoxButtonPressed(Object runnable, int index) {
			calls.add("button " + index);
		}

		@Implementation
		protected void notifyDismiss(Object runnable) {
			calls.add("dismiss");
		}
	}

	private Activity m_Activity;
	private Utilities m_Utilities;

	@Before
	public void setUp() {
		ShadowUtilities.calls.clear();
		// the game activity sets up Utilities, and its dialogs take the activity's theme; no Play Store here
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		m_Activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		m_Utilities = FeaturePack.getInstance().getUtilities();
	}

	/**
	 * Looks through the three standard dialog button ids and returns the visible button with the
	 * given label; only visible buttons count. If none matches, it throws, and the test fails
	 * naming the missing label.
	 */
	private Button buttonLabelled(AlertDialog dialog, String label) {
		for (int id : new int[] { android.R.id.button1, android.R.id.button2, android.R.id.button3 }) {
			Button button = dialog.findViewById(id);
			if (button.getVisibility() == Button.VISIBLE && label.contentEquals(button.getText()))
				return button;
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void messageBoxReportsTheIndexOfEachButtonAndTheDismiss() {
		String[] labels = { "Yes", "No", "Later" };
		// Covers every box size from one to three buttons and every button in each, so the
		// reported index is checked at every position; with count 2, the labels Yes and No must
		// give "button 0" and "button 1".
		for (int count = 1; count <= 3; ++count) {
			for (int index = 0; index < count; ++index) {
				ShadowUtilities.calls.clear();
				// copyOf keeps the first count labels; calls was cleared just before, so each
				// pass's assertion sees only its own box.
				m_Utilities.showMessageBox(m_Utilities.createMessageBox("Title", "Message", Arrays.copyOf(labels, count)));
				ShadowLooper.idleMainLooper();

				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				assertEquals("Message", shadowOf(dialog).getMessage().toString());
				buttonLabelled(dialog, labels[index]).performClick();
				ShadowLooper.idleMainLooper();

				// A click must report its index and then the dismissal, in that order, and nothing
				// else.
				assertEquals(Arrays.asList("button " + index, "dismiss"), ShadowUtilities.calls);
			}
		}

		m_Utilities.showMessageBox(m_Utilities.createMessageBox("Title", "Message", labels));
		ShadowLooper.idleMainLooper();
		// With all three labels, the text that AlertDialogWebHostTest.onScreen reads from the
		// dialog must be the labels in order.
		assertEquals("YesNoLater", AlertDialogWebHostTest.onScreen((AlertDialog) ShadowAlertDialog.getLatestDialog()));
	}

	@Test
	public void emailAndNookShopOpenTheirIntents() {
		assertTrue(m_Utilities.sendEmail("player@example.com", "Hi", "Body", "Send with"));
		// sendEmail wraps the email intent in a chooser, so the email intent itself is found in
		// the chooser's EXTRA_INTENT extra.
		Intent chooser = shadowOf(m_Activity).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("mailto:player@example.com", email.getDataString());
		assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));

		// The product number must come back unchanged in the product_details_ean extra.
		m_Utilities.launchNookShopIntent("2940000000001");
		Intent shop = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", shop.getAction());
		assertEquals("2940000000001", shop.getStringExtra("product_details_ean"));
	}

	@Test
	public void gameJsonDigestAndNetwork() {
		assertEquals(1, m_Utilities.getGameJson().optInt("obb_main_version"));
		// The standard MD5 digest of "abc", as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", m_Utilities.MD5("abc"));

		assertTrue(m_Utilities.isNetworkConnected());
		// With no active network info, the check must report no connection.
		shadowOf((ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(m_Utilities.isNetworkConnected());
	}
}
