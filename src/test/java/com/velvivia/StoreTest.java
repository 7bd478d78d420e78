/*
 * Drives GoogleIAP against the in-memory billing Stub and reads the results from the engine calls
 * that ShadowVelviviaLib records. Before each test the store is bound and given one product,
 * "board". openStore then starts the game, adds the SKUs, initialises the store and waits until
 * VerifyCompleted has been recorded. ShadowVelviviaLib.clear is called between steps so that only
 * the calls of the step under test are counted. The tests cover the store's start, a missing Play
 * Store, failed purchases, restore, DLC restore, consume, and calls made after storeFinalise.
 */
package com.velvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.velvivia.engine.ShadowVelviviaLib;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The store's jobs, as the engine runs them: GoogleIAP's calls, the message handler, and the
 * purchase screen's result through the activity.
 */
public class StoreTest extends GameHarness
{
	/**
	 * A purchase record for "board" with purchaseState 0 and token t1. The Stub's consumePurchase
	 * finds an owned item by this token.
	 */
	private static final String OWNED = "{\"productId\":\"board\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";

	/**
	 * storeActive, mHelper and the in-progress flags are static in GoogleIAP, so every GoogleIAP
	 * instance shares them.
	 */
	private final GoogleIAP iap = new GoogleIAP();
	private TrueskateActivity game;
	private IInAppBillingService.Stub store;

	@Before
	public void storeSellsABoard() throws Exception
	{
		store = bindStore();
		store.addProduct("board", "Board", "A new deck", "$0.99");
	}

	private void openStore(String... skus) throws Exception
	{
		game = startGame();
		for (String sku : skus)
			iap.addSku(sku);
		iap.storeInitialise();
		waitFor(() -> !ShadowVelviviaLib.calls("VerifyCompleted").isEmpty());
	}

	@Test
	public void storeStartListsEachProductOnce() throws Exception
	{
		// "board" is added twice, yet populateStore and VerifyCompleted each arrive once, so a
		// repeated SKU counts as one product.
		openStore("board", "board");

		assertEquals(Arrays.asList(true), args("initStore"));
		// populateStore receives the id, title, description and price as four separate strings.
		assertEquals(Arrays.asList("board", "Board", "A new deck", "$0.99"), args("populateStore"));
		assertEquals(1, ShadowVelviviaLib.calls("VerifyCompleted").size());
	}

	@Test
	public void withoutThePlayStoreTheStoreIsUnavailable() throws Exception
	{
		// With no service given for the bind, the billing service never connects, so initStore
		// gets false.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
		game = startGame();
		iap.storeInitialise();
		idleMainLooper();

		assertEquals(Arrays.asList(false), args("initStore"));
		assertFalse(GoogleIAP.storeActive);
	}

	@Test
	public void purchaseFailsWhenCancelledOrWhenTheSignatureDoesNotMatchTheKey() throws Exception
	{
		openStore("board");

		iap.onPurchase("board");
		idleMainLooper();
		// The purchase screen is launched through the activity with RC_REQUEST, and the test feeds
		// back its result by hand.
		assertEquals(GoogleIAP.RC_REQUEST, shadowOf(game).getLastIntentSenderRequest().requestCode);
		shadowOf(game).callOnActivityResult(GoogleIAP.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
		// A cancelled screen is reported as purchaseFail("board", -1005).
		assertEquals(Arrays.asList("board", -1005), args("purchaseFail"));

		ShadowVelviviaLib.clear();
		iap.onPurchase("board");
		idleMainLooper();
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
		shadowOf(game).callOnActivityResult(GoogleIAP.RC_REQUEST, Activity.RESULT_OK, paid);
		// The answer is OK, but its signature does not verify against the game's key, so it is
		// reported as -1003 and never as purchaseSuccess.
		assertEquals(Arrays.asList("board", -1003), args("purchaseFail"));
		assertTrue(ShadowVelviviaLib.calls("purchaseSuccess").isEmpty());
	}

	@Test
	public void restoreReportsEveryItemNotOwnedAndAForgedPurchaseIsNotOwned() throws Exception
	{
		// The store already holds "board" with the same unverifiable signature.
		store.addOwned("board", OWNED, "c2lnbmVk");
		openStore("board", "wheels");
		ShadowVelviviaLib.clear();

		iap.restorePurchases(1);
		waitFor(() -> !ShadowVelviviaLib.calls("VerifyCompleted").isEmpty());

		assertEquals(1, ShadowVelviviaLib.calls("ResetIAPMessages").size());
		List<ShadowVelviviaLib.Call> fails = ShadowVelviviaLib.calls("purchaseFail");
		// Both SKUs fail, in SKU order: "board" because its purchase is not accepted, and "wheels"
		// because it is not owned.
		assertEquals(2, fails.size());
		assertEquals("board", fails.get(0).args[0]);
		assertEquals("wheels", fails.get(1).args[0]);
		assertTrue(ShadowVelviviaLib.calls("purchaseSuccess").isEmpty());
	}

	@Test
	public void dlcRestoreRunsThroughItsOwnListenerAndFreesTheStore() throws Exception
	{
		store.addProduct("dlc1", "Park", "A new park", "$1.99");
		openStore("board");
		ShadowVelviviaLib.clear();

		iap.restoreDLC("dlc1");
		idleMainLooper();
		// The DLC restore reports neither populateStore nor VerifyCompleted. The test waits for
		// inventoryAsyncInProgress to drop before it checks this.
		waitFor(() -> !GoogleIAP.inventoryAsyncInProgress);
		assertTrue(ShadowVelviviaLib.calls("populateStore").isEmpty());
		assertTrue(ShadowVelviviaLib.calls("VerifyCompleted").isEmpty());

		// This later restore still runs to VerifyCompleted, which shows that the DLC restore left
		// the store free.
		iap.restorePurchases(0);
		waitFor(() -> !ShadowVelviviaLib.calls("VerifyCompleted").isEmpty());
		assertEquals(1, ShadowVelviviaLib.calls("VerifyCompleted").size());
	}

	@Test
	public void consumeQueriesAndConsumesNothingWhenNothingIsOwned() throws Exception
	{
		store.addOwned("board", OWNED, "c2lnbmVk");
		openStore("board");

		iap.consumePurchase();
		awaitReport();

		// The consume has run but has not cleared stopRestoreAsyncInProgress.
		assertTrue(GoogleIAP.stopRestoreAsyncInProgress);
		// still owned in the store: the game consumed nothing
		assertEquals(0, store.consumePurchase(3, "", "t1"));
	}

	@Test
	public void afterFinaliseStoreCallsDoNothing() throws Exception
	{
		openStore("board");

		iap.storeFinalise();
		idleMainLooper();
		// mHelper is null only after the main looper has run.
		assertNull(GoogleIAP.mHelper);
		ShadowVelviviaLib.clear();

		iap.onPurchase("board");
		iap.restorePurchases(1);
		iap.restoreDLC("board");
		iap.consumePurchase();
		idleMainLooper();
		// After finalise no purchase screen is launched, and neither restore nor consume reports
		// anything to the engine.
		assertNull(shadowOf(game).getLastIntentSenderRequest());
		assertTrue(ShadowVelviviaLib.calls("VerifyCompleted").isEmpty());
		assertTrue(ShadowVelviviaLib.calls("purchaseFail").isEmpty());
	}
}
