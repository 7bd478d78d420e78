/*
 * Checks IabHelper against a billing service, bound through the harness, that offers one product,
 * "board". Each test starts from a helper whose setup has already reported success. A purchase is
 * launched with request code 10001 and answered through handleActivityResult, as the game's
 * activity would pass the result on. The listeners append to one shared results list, which the
 * tests drain with remove(0) so that each report is checked exactly once.
 */
package com.velvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.velvivia.game.Interface;
import com.velvivia.googleIAP.IabHelper;
import com.velvivia.googleIAP.IabResult;
import com.velvivia.googleIAP.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the store's jobs rest on: which results the helper takes, how failures are
 * reported, and one operation at a time.
 */
public class IabHelperTest extends GameHarness
{
	/**
	 * Filled by both the setup listener and the purchase listener, in the order the reports
	 * arrive; an entry left behind would shift every later remove(0) check.
	 */
	private final List<IabResult> results = new ArrayList<IabResult>();
	private final IabHelper.OnIabPurchaseFinishedListener purchases = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info)
		{
			results.add(result);
		}
	};
	private Activity game;
	private IabHelper helper;

	@Before
	public void setUpHelper() throws Exception
	{
		game = startGame();
		IInAppBillingService.Stub store = bindStore();
		store.addProduct("board", "Board", "A new deck", "$0.99");
		helper = new IabHelper(RuntimeEnvironment.getApplication(), Interface.base64EncodedPublicKey);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				results.add(result);
			}
		});
		// Setup reports through the main looper, so this must run before the success check;
		// without it the list would still be empty and remove(0) would throw.
		idleMainLooper();
		assertTrue(results.remove(0).isSuccess());
	}

	/**
	 * Launches a purchase of "board" and answers it at once, so each call leaves no purchase
	 * pending and the next call can launch again; returns the response code the listener received.
	 */
	private int purchaseEndingIn(int resultCode, Intent data)
	{
		helper.launchPurchaseFlow(game, "board", 10001, purchases, "");
		assertTrue(helper.handleActivityResult(10001, resultCode, data));
		return results.remove(0).getResponse();
	}

	@Test
	public void takesBackOnlyTheResultOfItsOwnLaunch()
	{
		// With no launch pending, the helper claims no result, even for its own request code.
		assertFalse(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));
		helper.launchPurchaseFlow(game, "board", 10001, purchases, "");
		// A different request code is left for the activity's other handlers and reports nothing.
		assertFalse(helper.handleActivityResult(1, Activity.RESULT_CANCELED, null));
		assertTrue(results.isEmpty());
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));
		// Once handled, the pending launch is gone, so a repeated result is refused.
		assertFalse(helper.handleActivityResult(10001, Activity.RESULT_CANCELED, null));
	}

	@Test
	public void eachFailedPurchaseIsReportedWithItsCause()
	{
		assertEquals(IabHelper.IABHELPER_USER_CANCELLED, purchaseEndingIn(Activity.RESULT_CANCELED, new Intent()));
		// An OK result whose intent carries RESPONSE_CODE 1 reports that code unchanged; with no
		// extras or no intent it is a bad response, and a code that is neither OK nor cancelled,
		// 7, is unknown.
		assertEquals(1, purchaseEndingIn(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1)));
		assertEquals(IabHelper.IABHELPER_BAD_RESPONSE, purchaseEndingIn(Activity.RESULT_OK, new Intent()));
		assertEquals(IabHelper.IABHELPER_BAD_RESPONSE, purchaseEndingIn(Activity.RESULT_OK, null));
		assertEquals(IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE, purchaseEndingIn(7, new Intent()));

		// The store offers no "wheels", so the launch fails before anything starts, reporting 4
		// straight away and leaving nothing for the next result to match.
		helper.launchPurchaseFlow(game, "wheels", 10001, purchases, "");
		assertEquals(4, results.remove(0).getResponse());
		assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
	}

	@Test
	public void runsOneOperationAtATime() throws Exception
	{
		// The launch counts as a running operation until its result is handled, so the inventory
		// query must be refused.
		helper.launchPurchaseFlow(game, "board", 10001, purchases, "");
		try
		{
			helper.queryInventoryAsync(null);
			fail("a second operation started");
		}
		catch (IllegalStateException expected)
		{
		}
		// Ends the running operation by hand, which is what lets the query below start.
		helper.flagEndAsync();
		final List<Object> inventories = new ArrayList<Object>();
		// The query runs on another thread and posts its report to the main thread, which
		// awaitReport waits for and then runs.
		helper.queryInventoryAsync(true, null, (result, inventory) -> inventories.add(inventory));
		awaitReport();
		assertEquals(1, inventories.size());
	}

	@Test
	public void aDisposedHelperReportsNothingMore() throws Exception
	{
		helper.queryInventoryAsync((result, inventory) -> results.add(result));
		// Disposing at once, while the query may still be running, must stop it from reporting;
		// the sleep and idle give any late report time to arrive.
		helper.dispose();
		Thread.sleep(200);
		idleMainLooper();
		assertTrue(results.isEmpty());
		try
		{
			helper.launchPurchaseFlow(game, "board", 10001, purchases, "");
			fail("a disposed helper started a purchase");
		}
		catch (IllegalStateException expected)
		{
		}
	}
}
