/*
 * Tests GooglePlayStore against a fake in-app billing service bound from the Play Store package.
 * It checks what the store reports to the engine for purchase, consume, restore, and the purchase
 * and product detail queries. The shadow turns every native notify callback into an array of the
 * event name and arguments, kept in a static list that names, last and assertRefused read.
 * Background work is queued in m_Tasks instead of running, so a test can act while a call is still
 * in progress and then run the queue with runTasks. connect builds a store and idles so the
 * service connection arrives and the store reports ready.
 */
package com.dravaren.sparkpromo.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayStoreTest.ShadowGooglePlayStore.class)
public class GooglePlayStoreTest
{
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Product type values passed to setProductType, and the request code the purchase screen is
	 * started with and answered on.
	 */
	static final int CONSUMABLE = 1, SUBSCRIPTION = 2, REQUEST = 4201;
	/**
	 * Response codes in reported failures, named after how the tests use them: a general error, a
	 * product the service does not offer, and a purchase not owned.
	 */
	static final int ERROR = 6, ITEM_UNAVAILABLE = 4, NOT_OWNED = 8;
	/**
	 * Reason given by every call made before the service is connected or after it is lost.
	 */
	static final String NOT_READY = "Billing service is not ready.";

	/** The engine's part: records what the store reports through its native callbacks. */
	@Implements(GooglePlayStore.class)
	public static class ShadowGooglePlayStore
	{
		static final List<Object[]> EVENTS = new ArrayList<Object[]>();

		/**
		 * The varargs array is stored as passed, so index 0 is the event name and the rest follow
		 * the callback's parameter order.
		 */
		static void on(Object... event) { EVENTS.add(event); }

		@Implementation protected void notifyServiceReady() { on("ready"); }
		@Implementation protected void notifyServiceNotReady() { on("notReady"); }
		@Implementation protected void notifyServiceNotSupported(int code, String reason) { on("notSupported", code, reason); }
		@Implementation protected void notifyPurchaseSucceeded(Object token, String id, String data, String signature) { on("purchased", token, id, data, signature); }
		@Implementation protected void notifyPurchaseRestored(Object token, String id) { on("purchaseRestored", token, id); }
		@Implementation protected void notifyPurchaseCancelled(Object token, String id) { on("purchaseCancelled", token, id); }
		@Implementation protected void notifyPurchaseFailed(Object token, String id, int code, String reason) { on("purchaseFailed", token, id, code, reason); }
		@Implementation protected void notifyConsumeSucceeded(Object token, String id) { on("consumed", token, id); }
		@Implementation protected void notifyConsumeFailed(Object token, String id, int code, String reason) { on("consumeFailed", token, id, code, reason); }
		@Implementation protected void notifyRestoreProduct(Object token, String id) { on("restoredProduct", token, id); }
		@Implementation protected void notifyRestoreSucceeded(Object token) { on("restored", token); }
		@Implementation protected void notifyRestoreFailed(Object token, int code, String reason) { on("restoreFailed", token, code, reason); }
		@Implementation protected void notifyPurchaseDetailsSucceeded(Object token, String id, String data, String signature) { on("details", token, id, data, signature); }
		@Implementation protected void notifyPurchaseDetailsFailed(Object token, String id, int code, String reason) { on("detailsFailed", token, id, code, reason); }
		@Implementation protected void notifyQuerySucceeded(Object token, String[] details) { on("queried", token, details); }
		@Implementation protected void notifyQueryFailed(Object token, int code, String reason) { on("queryFailed", token, code, reason); }
	}

	/**
	 * Tasks handed to the overridden executor, held until runTasks runs them in submission order.
	 */
	private final List<Runnable> m_Tasks = new ArrayList<Runnable>();
	private Activity m_Activity;
	private InAppBillingService m_Billing;

	@Before
	public void setUp()
	{
		ShadowGooglePlayStore.EVENTS.clear();
		ShadowPausedAsyncTask.overrideExecutor(m_Tasks::add); // background work runs when the test says
		m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host's part: the Play Store serves the billing service for the store's bind intent.
		m_Billing = new InAppBillingService(m_Activity);
		// The fake offers gems as an in-app product and vip as a subscription; coins is added only
		// by tests that need it.
		m_Billing.addProduct("inapp", "gems");
		m_Billing.addProduct("subs", "vip");
		Intent bind = new Intent(BIND).setPackage("com.android.vending");
		shadowOf(m_Activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			bind, new ComponentName("com.android.vending", "InAppBillingService"), m_Billing);
	}

	/**
	 * Constructing the store starts the bind, and idling delivers the connection, which the store
	 * reports as ready.
	 */
	private GooglePlayStore connect()
	{
		GooglePlayStore store = new GooglePlayStore(m_Activity);
		shadowOf(Looper.getMainLooper()).idle();
		return store;
	}

	/**
	 * Removing from the front until empty also runs tasks queued by earlier tasks; the final idle
	 * delivers callbacks those tasks posted to the main thread.
	 */
	private void runTasks()
	{
		while(!m_Tasks.isEmpty())
		{
			m_Tasks.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names()
	{
		List<String> names = new ArrayList<String>();
		for(Object[] event : ShadowGooglePlayStore.EVENTS)
		{
			names.add((String) event[0]);
		}
		return names;
	}

	/**
	 * Throws on an empty list, so it is only used after at least one event.
	 */
	private static Object[] last()
	{
		return ShadowGooglePlayStore.EVENTS.get(ShadowGooglePlayStore.EVENTS.size() - 1);
	}

	@Test
	public void purchaseAndConsumeThroughTheBillingService()
	{
		GooglePlayStore store = connect();
		assertEquals(Arrays.asList("ready"), names());

		// purchase returns the token that later events carry, which here equals the product id.
		assertEquals("gems", store.purchase("gems"));
		runTasks();
		// The buy intent is fetched in a background task, so the purchase screen is only started
		// once runTasks has run.
		ShadowActivity.IntentSenderRequest screen = shadowOf(m_Activity).getLastIntentSenderRequest();
		assertEquals(REQUEST, screen.requestCode);

		// setPurchase makes the fake own the product and returns the result intent with purchase
		// data and signature, which the purchased event must carry unchanged.
		Intent result = m_Billing.setPurchase("gems");
		store.onActivityResult(REQUEST, Activity.RESULT_OK, result);
		assertArrayEquals(new Object[] { "purchased", "gems", "gems", result.getStringExtra("INAPP_PURCHASE_DATA"),
			result.getStringExtra("INAPP_DATA_SIGNATURE") }, last());

		assertEquals("gems", store.consume("gems"));
		runTasks();
		assertArrayEquals(new Object[] { "consumed", "gems", "gems" }, last());
	}

	private static String token(Intent purchase) throws Exception
	{
		return new JSONObject(purchase.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
	}

	/**
	 * Checks the name and token, then the last two entries, error code 6 and the reason; those two
	 * sit at the end whatever the event carries in between.
	 */
	private static void assertRefused(String event, Object token, String reason)
	{
		Object[] last = last();
		assertEquals(event, last[0]);
		assertEquals(token, last[1]);
		assertEquals(ERROR, last[last.length - 2]);
		assertEquals(reason, last[last.length - 1]);
	}

	@Test
	public void unbindableServiceIsNotSupportedAndALostServiceIsNotReady()
	{
		GooglePlayStore store = connect();
		// Calling onServiceDisconnected on the store's recorded connection simulates losing the
		// service: the store reports notReady and refuses later calls with the not-ready reason.
		shadowOf(m_Activity.getApplication()).getBoundServiceConnections().get(0)
			.onServiceDisconnected(new ComponentName("com.android.vending", "InAppBillingService"));
		assertEquals(Arrays.asList("ready", "notReady"), names());
		store.purchase("gems");
		assertRefused("purchaseFailed", "gems", NOT_READY);

		// Declaring the bind action unbindable makes the next bind fail, and the new store reports
		// notSupported with code 3 instead of ready.
		shadowOf(m_Activity.getApplication()).declareActionUnbindable(BIND);
		connect();
		assertArrayEquals(new Object[] { "notSupported", 3, "Failed to bind to IAP service." }, last());
	}

	@Test
	public void purchaseOutcomesOtherThanSuccess()
	{
		GooglePlayStore store = connect();
		store.purchase("gems");
		runTasks();
		store.onActivityResult(REQUEST, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] { "purchaseCancelled", "gems", "gems" }, last());

		store.purchase("gems");
		runTasks();
		// The result is for vip while gems was requested, so it is refused as a mismatch.
		store.onActivityResult(REQUEST, Activity.RESULT_OK, m_Billing.setPurchase("vip"));
		assertRefused("purchaseFailed", "gems", "Store response does not match to the request made.");

		// Because the fake already owns gems, this purchase reports purchaseRestored once the
		// tasks run.
		m_Billing.setPurchase("gems");
		store.purchase("gems");
		runTasks();
		assertArrayEquals(new Object[] { "purchaseRestored", "gems", "gems" }, last());

		// coins is not offered yet, so no buy intent is returned and code 4 is reported.
		store.purchase("coins");
		runTasks();
		assertArrayEquals(new Object[] { "purchaseFailed", "coins", "coins", ITEM_UNAVAILABLE, "Failed to get buy intent." }, last());

		m_Billing.addProduct("inapp", "coins");
		// Starting the intent sender throws, and the store reports a failure with the general
		// error code; the reason text is not checked.
		shadowOf(m_Activity).setThrowIntentSenderException(true);
		store.purchase("coins");
		runTasks();
		assertEquals(Arrays.asList("purchaseFailed", "coins", "coins", ERROR), Arrays.asList(last()).subList(0, 4));
	}

	@Test
	public void subscriptionsAreBoughtAsSubscriptionsOnlyOnceTyped()
	{
		GooglePlayStore store = connect();
		store.purchase("gems"); // an earlier purchase screen, left
		runTasks();
		store.onActivityResult(REQUEST, Activity.RESULT_CANCELED, null);
		ShadowActivity.IntentSenderRequest gems = shadowOf(m_Activity).getLastIntentSenderRequest();
		store.purchase("vip");
		runTasks();
		// Without a type, vip is requested as an in-app product, which the fake does not offer, so
		// no new screen starts and the last request is still the gems one.
		assertArrayEquals(new Object[] { "purchaseFailed", "vip", "vip", ITEM_UNAVAILABLE, "Failed to get buy intent." }, last());
		assertSame(gems, shadowOf(m_Activity).getLastIntentSenderRequest());

		store.setProductType("vip", SUBSCRIPTION);
		store.purchase("vip");
		runTasks();
		ShadowActivity.IntentSenderRequest screen = shadowOf(m_Activity).getLastIntentSenderRequest();
		assertEquals(REQUEST, screen.requestCode);
		// The intent saved behind the pending intent shows which product and type were asked of
		// the fake.
		Intent shown = shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent();
		assertEquals("vip subs", shown.getStringExtra("productId") + " " + shown.getStringExtra("type"));
	}

	@Test
	public void productDetailsAreAskedByTypeAndCarryOwnedPurchases() throws Exception
	{
		GooglePlayStore store = connect();
		store.setProductType("gems", CONSUMABLE);
		Intent purchase = m_Billing.setPurchase("gems");
		// gems is typed consumable and vip has no type. Two entries come back: vip as subs, and
		// gems as inapp. coins, unknown to the fake, is dropped. Only owned gems carries purchase
		// data and signature.
		Object token = store.getProductDetails(new String[] { "gems", "vip", "coins" });
		runTasks();
		assertEquals("queried", last()[0]);
		assertEquals(token, last()[1]);
		String[] details = (String[]) last()[2];
		assertEquals(2, details.length);
		for(String item : details)
		{
			JSONObject json = new JSONObject(item);
			boolean gems = json.getString("productId").equals("gems");
			assertEquals(gems ? "inapp" : "subs", json.getString("type"));
			assertEquals(gems ? purchase.getStringExtra("INAPP_PURCHASE_DATA") : null, json.optString("purchaseData", null));
			assertEquals(gems ? purchase.getStringExtra("INAPP_DATA_SIGNATURE") : null, json.optString("purchaseSignature", null));
		}
	}

	@Test
	public void consumeRetriesWithTheNewTokenOnlyWhenBoughtAgain() throws Exception
	{
		GooglePlayStore store = connect();
		Intent first = m_Billing.setPurchase("gems");
		store.restoreProducts(); // the store keeps the first purchase token
		runTasks();
		m_Billing.consumePurchase(3, "", token(first)); // consumed elsewhere ...
		m_Billing.setPurchase("gems"); // ... and bought again
		// The kept first token is stale, yet consume succeeds, because gems was bought again and a
		// current token exists.
		store.consume("gems");
		runTasks();
		assertArrayEquals(new Object[] { "consumed", "gems", "gems" }, last());

		Intent again = m_Billing.setPurchase("gems");
		store.restoreProducts();
		runTasks();
		m_Billing.consumePurchase(3, "", token(again)); // consumed elsewhere, not bought again
		store.consume("gems");
		runTasks();
		// Without a new purchase no current token exists, so the failure uses code 8, not owned.
		assertArrayEquals(new Object[] { "consumeFailed", "gems", "gems", NOT_OWNED,
			"Product was not purchased therefore cannot be consumed." }, last());

		// After that failure no product information for gems is left, so the next consume is
		// refused with the general error.
		store.consume("gems");
		runTasks();
		assertRefused("consumeFailed", "gems", "Product information is not available.");
	}

	@Test
	public void restoreReportsOwnedProductsOfBothTypes()
	{
		GooglePlayStore store = connect();
		m_Billing.setPurchase("gems");
		m_Billing.setPurchase("vip");
		Object token = store.restoreProducts();
		runTasks();
		List<Object[]> events = ShadowGooglePlayStore.EVENTS;
		// Four events in order: ready, one restoredProduct for gems, one for vip, then restored,
		// all carrying the returned token.
		assertEquals(4, events.size());
		assertArrayEquals(new Object[] { "restoredProduct", token, "gems" }, events.get(1));
		assertArrayEquals(new Object[] { "restoredProduct", token, "vip" }, events.get(2));
		assertArrayEquals(new Object[] { "restored", token }, events.get(3));
	}

	@Test
	public void purchaseDetailsOfOwnedProductsOnly() throws Exception
	{
		GooglePlayStore store = connect();
		Intent purchase = m_Billing.setPurchase("gems");
		Object token = store.getPurchaseDetails("gems");
		runTasks();
		assertArrayEquals(new Object[] { "details", token, "gems", purchase.getStringExtra("INAPP_PURCHASE_DATA"),
			purchase.getStringExtra("INAPP_DATA_SIGNATURE") }, last());

		m_Billing.consumePurchase(3, "", token(purchase)); // consumed elsewhere: the kept details go
		token = store.getPurchaseDetails("gems");
		runTasks();
		// Only the name, token and id are checked; the code and reason are left open.
		assertEquals(Arrays.asList("detailsFailed", token, "gems"), Arrays.asList(last()).subList(0, 3));
	}

	@Test
	public void everyCallIsRefusedBeforeTheServiceIsReady()
	{
		GooglePlayStore store = new GooglePlayStore(m_Activity); // the connection is not delivered yet
		store.purchase("gems");
		// Each refusal is reported at once, without running tasks; calls that return a token
		// report the same token in their failure.
		assertRefused("purchaseFailed", "gems", NOT_READY);
		store.consume("gems");
		assertRefused("consumeFailed", "gems", NOT_READY);
		Object token = store.restoreProducts();
		assertRefused("restoreFailed", token, NOT_READY);
		token = store.getPurchaseDetails("gems");
		assertRefused("detailsFailed", token, NOT_READY);
		token = store.getProductDetails(new String[] { "gems" });
		assertRefused("queryFailed", token, NOT_READY);
	}

	@Test
	public void callsInProgressRefuseTheirLikes()
	{
		GooglePlayStore store = connect();
		m_Billing.addProduct("inapp", "coins");
		store.purchase("coins");
		runTasks(); // the purchase screen is open
		// Consuming the product being bought and starting a second purchase are both refused while
		// the purchase screen is open.
		store.consume("coins");
		assertRefused("consumeFailed", "coins", "Purchase of this product is already in progress.");
		store.purchase("gems");
		assertRefused("purchaseFailed", "gems", "Purchase already in progress.");
		Intent paid = m_Billing.setPurchase("coins"); // the refusals leave the running purchase alone
		store.onActivityResult(REQUEST, Activity.RESULT_OK, paid);
		// A purchase result still completes normally after the refusals.
		assertEquals(Arrays.asList("purchased", "coins", "coins"), Arrays.asList(last()).subList(0, 3));

		store.consume("gems"); // running until the tasks run
		int events = ShadowGooglePlayStore.EVENTS.size();
		store.setProductType("vip", SUBSCRIPTION);
		store.purchase("vip"); // another product may be bought meanwhile
		// No new event means the vip purchase was accepted rather than refused, even though the
		// gems consume is still queued.
		assertEquals(events, ShadowGooglePlayStore.EVENTS.size());
		// Cancelling the vip screen ends that purchase, so the next gems purchase is refused only
		// because gems is being consumed.
		store.onActivityResult(REQUEST, Activity.RESULT_CANCELED, null);
		store.purchase("gems");
		assertRefused("purchaseFailed", "gems", "Consumption of this product is already in progress.");
		// Any consume is refused while another consume is running.
		store.consume("vip");
		assertRefused("consumeFailed", "vip", "Consumption already in progress.");

		store.restoreProducts();
		// A second restore, or a second call of either detail query, is refused while the first is
		// still queued; both detail queries give the same reason.
		assertRefused("restoreFailed", store.restoreProducts(), "Restore already in progress.");
		store.getPurchaseDetails("gems");
		assertRefused("detailsFailed", store.getPurchaseDetails("gems"), "Query already in progress.");
		store.getProductDetails(new String[] { "gems" });
		assertRefused("queryFailed", store.getProductDetails(new String[] { "gems" }), "Query already in progress.");
	}
}
