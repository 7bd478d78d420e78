/*
 * Wraps the store's billing service for one context. startSetup binds it and must succeed before
 * any purchase, query or consume, since each of those checks mSetupDone. launchPurchaseFlow and
 * handleActivityResult are paired through mRequestCode and mPurchaseListener, which carry the
 * request across the purchase screen. queryInventoryAsync and consumeAsync each run on a new
 * thread and post their listener back through mHandler. mAsyncInProgress lets one of these three
 * run at a time; it is guarded by synchronized methods because worker threads clear it. dispose
 * ends everything, and mDisposed then stops late service connections and queued reports from
 * reaching listeners.
 */
package com.velvivia.googleIAP;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) for one activity: binds the
 * service, lists products and owned purchases, starts the purchase screen, takes back its result
 * and consumes purchases. Only one asynchronous operation runs at a time: starting another throws
 * IllegalStateException until flagEndAsync. Queries and consumption run off the main thread and
 * report on it. Every purchase's signature is checked against the key the helper was given; a
 * purchase that fails the check is not owned.
 */
public class IabHelper
{
	/**
	 * Codes the store sends; only 0 is success, here and in IabResult.isSuccess.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own failures are negative, so they never equal the store's 0 or 3 above, yet
	 * they reach listeners through the same IabResult.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/**
	 * Sent with every service call; setup fails unless the store reports support for this version.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	/**
	 * Called on the main thread when the service connects, or straight from startSetup on the
	 * caller's thread when binding fails.
	 */
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * info is set on success and on failed verification, so the caller still sees the SKU, and it
	 * is null in every other case; failures before the purchase screen opens are reported from
	 * inside launchPurchaseFlow.
	 */
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * inv is null unless the result is a success, so partial results never reach the listener.
	 */
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * results holds one entry per purchase, in the same order as purchases.
	 */
	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * The application context is kept rather than the one passed in, so an activity handed to the
	 * constructor is not held; dispose sets it to null.
	 */
	private Context mContext;
	private final String mSignatureBase64;
	/**
	 * Every listener report from a worker thread goes through this main-thread handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	/**
	 * Null until the service connects, and null again after it disconnects or dispose runs.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only after the store answered 0 to isBillingSupported; checkSetupDone throws while it
	 * is false.
	 */
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	/**
	 * Read and written only inside the synchronized flag methods; the operation name is used only
	 * in the exception message.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	/**
	 * The pending purchase: a non-null listener marks a purchase screen as open, and only a result
	 * with this request code closes it.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param base64PublicKey the game's key, which every purchase's signature is checked against
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and reports, on the main thread, whether it supports in-app
	 * purchases; without the service, billing is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// A disposed helper can't be set up again, and a second setup throws instead of binding
		// twice.
		checkNotDisposed();
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");

		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				// Drops the service; the binding itself stays until dispose unbinds it.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// A connection that arrives after dispose reports nothing and leaves the helper
				// disposed.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable, so a null binder reports code 3 without making any call.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only an answer of 0 completes setup; 3, -1001 or any other code leaves every
				// later operation throwing in checkSetupDone.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
			}
		};

		// setPackage makes the intent explicit for the store's package, as bindService requires of
		// service intents on newer Android versions.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			// Cleared so dispose won't unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the service; the helper can't be used after this, and pending results are dropped.
	 */
	public void dispose()
	{
		// The service is unbound before mContext is cleared, because unbinding needs the context.
		mSetupDone = false;
		if (mServiceConn != null && mContext != null)
			mContext.unbindService(mServiceConn);
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
		// A purchase result that arrives after this finds no listener, so handleActivityResult
		// returns false.
		mPurchaseListener = null;
	}

	/**
	 * Asks the store for a buy intent for the SKU and starts its purchase screen for a result
	 * under requestCode, which handleActivityResult takes back.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		checkSetupDone("launchPurchaseFlow");
		// Throws if a query or consume is running. Every failure path below calls flagEndAsync,
		// while success leaves the operation running until handleActivityResult ends it.
		flagStartAsync("launchPurchaseFlow");
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// getInt reads 0 when the key is absent, so a bundle without a code counts as OK.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				// The operation ends before the listener runs, so the listener may start another.
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both are stored before the screen starts, so the result can be matched whenever it
			// arrives.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			flagEndAsync();
			// Cleared because the screen never opened, so no later result under requestCode is
			// taken as this purchase's.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			// Only getBuyIntent throws this, and it does so before the listener was stored, so
			// nothing needs clearing.
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Takes back the purchase screen's result: returns false for any other request, else reports
	 * the purchase, or why it failed, to the purchase listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For any other request code, or when no purchase is pending, the result is left to the
		// caller.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// Cleared before reporting, so a second result under the same code returns false.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		if (data == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra defaults to 0; for example, RESULT_OK with no code is
		// treated as a completed purchase and goes on to the data checks.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
		{
			Purchase purchase = null;
			try
			{
				// If either string is missing, or the JSON fails to parse, purchase stays null and
				// -1002 is reported.
				if (purchaseData != null && dataSignature != null)
					purchase = new Purchase(purchaseData, dataSignature);
			}
			catch (JSONException e)
			{
			}
			if (purchase == null)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Missing or unreadable purchase data."), null);
				return true;
			}
			// The JSON is parsed before it is verified, so the failure message can name its SKU.
			if (!verifyPurchase(purchaseData, dataSignature))
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			// For example, RESULT_OK with a store code of 1 reports code 1 and no purchase.
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		else
		{
			// Any result code that is neither RESULT_OK nor RESULT_CANCELED lands here.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Lists the owned purchases and, when querySkuDetails is set, the details of those and of
	 * moreSkus, off the main thread; the listener gets the inventory on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// Each query gets a new thread, which keeps the blocking service calls off the main
		// thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				Inventory inv = new Inventory();
				int response;
				try
				{
					response = queryPurchases(inv);
					// Details are asked for only when the purchase list came back OK; otherwise
					// that failure is the result.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inv, moreSkus);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				catch (JSONException e)
				{
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				// On failure the partly filled inventory is dropped, and the listener gets null.
				final Inventory found = result.isSuccess() ? inv : null;
				// Ended on the worker thread before the report is posted, so the listener can
				// start another operation at once.
				flagEndAsync();
				post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, found);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes each purchase off the main thread, so it can be bought again; the listener, if
	 * any, gets a result per purchase on the main thread.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
	{
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable()
		{
			public void run()
			{
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed in order, and one failure doesn't stop the rest;
				// results[i] belongs to purchases[i].
				for (Purchase purchase : purchases)
				{
					results.add(consume(purchase));
				}
				// Ended whether or not a listener was given.
				flagEndAsync();
				if (listener != null)
				{
					post(new Runnable()
					{
						public void run()
						{
							listener.onConsumeMultiFinished(purchases, results);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Ends the running asynchronous operation, so another can start.
	 */
	public synchronized void flagEndAsync()
	{
		// Synchronized like flagStartAsync, because worker threads end operations that the main
		// thread started.
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private synchronized void flagStartAsync(String operation)
	{
		// For example, a query started while a consume runs throws a message naming both "refresh
		// inventory" and "consume".
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void checkNotDisposed()
	{
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void checkSetupDone(String operation)
	{
		checkNotDisposed();
		if (!mSetupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/**
	 * Runs a listener on the main thread, unless the helper has been disposed of by then.
	 */
	private void post(final Runnable report)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Checked when the report runs, not when it was posted, so a dispose in between
				// drops it.
				if (!mDisposed)
					report.run();
			}
		});
	}

	private int queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		// Null asks for the first page; each reply may carry a token for the next page.
		String continueToken = null;
		do
		{
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			// A failing page returns its code at once; purchases from earlier pages stay in inv,
			// which the caller discards on failure.
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null)
				return IABHELPER_BAD_RESPONSE;
			// The two lists are read side by side, with entry i of each making up one purchase.
			for (int i = 0; i < purchaseDataList.size(); i++)
			{
				// Only purchases whose signature checks out go into the inventory; the others are
				// logged and skipped, not reported as errors.
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
				{
					Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
					// Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
				else
				{
					logDebug("Purchase signature verification failed; the purchase is not owned.");
				}
			}
			// An absent or empty token ends the loop; a reply carrying one token, followed by a
			// reply with none, makes two service calls.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException
	{
		// Starts from the owned SKUs and adds each entry of moreSkus not already listed; with
		// owned a and moreSkus a and b, the store is asked for a and b once each.
		ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (!skuList.contains(sku))
					skuList.add(sku);
			}
		}
		// With nothing to ask about, there is no service call and the result is success.
		if (skuList.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		// A missing list means failure: the store's code if it gave a non-zero one, and -1002
		// otherwise.
		if (detailsList == null)
		{
			int response = skuDetails.getInt("RESPONSE_CODE");
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : detailsList)
		{
			// An entry whose JSON lacks productId throws JSONException, which the caller turns
			// into -1002 for the whole query.
			SkuDetails details = new SkuDetails(json);
			inv.mSkuMap.put(details.getSku(), details);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private IabResult consume(Purchase purchase)
	{
		// Purchase.getToken is empty when the JSON had no token, so such a purchase is reported
		// without calling the service.
		if (TextUtils.isEmpty(purchase.getToken()))
			return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku " + purchase.getSku());
		try
		{
			// Non-zero store codes pass through unchanged as the result's code.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
		}
	}

	/**
	 * True when signature is a SHA1withRSA signature of signedData by the game's key.
	 */
	private boolean verifyPurchase(String signedData, String signature)
	{
		// Empty data, an empty signature or an empty key fails the check before any crypto runs.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
			return false;
		try
		{
			// The key is decoded and parsed again on every call; bad Base64 or a bad key throws
			// and lands in the catch below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// Uses the platform's default charset, which must produce the bytes the store signed
			// for the check to pass.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any exception counts as a failed check, so nothing thrown here reaches the caller.
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String message)
	{
		if (mDebugLog)
			Log.d(TAG, message);
	}
}
