/*
 * An in-memory Stub answers from two SKU-keyed maps filled by addProduct and addOwned.
 * getBuyIntent answers 7 for an owned SKU and 4 for an unknown one, and consumePurchase removes
 * the owned item whose token matches.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, which the game binds with the action
 * "com.android.vending.billing.InAppBillingService.BIND". Stub is the store itself, in memory: it
 * answers unpaid, holding no product and no purchase until its owner adds a product (addProduct)
 * or an owned item with the signature it came with (addOwned); it signs nothing. A buy intent
 * opens a purchase screen whose result the caller delivers; the stand-in takes no payment.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		private static final int OK = 0;
		private static final int ITEM_UNAVAILABLE = 4;
		private static final int ITEM_ALREADY_OWNED = 7;
		private static final int ITEM_NOT_OWNED = 8;

		private final Context context;
		private final Map<String, String> products = new LinkedHashMap<String, String>();
		private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

		public Stub(Context context)
		{
			this.context = context;
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder)
		{
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		public IBinder asBinder()
		{
			return this;
		}

		public synchronized void addProduct(String sku, String title, String description, String price) throws JSONException
		{
			JSONObject details = new JSONObject();
			details.put("productId", sku).put("type", "inapp").put("title", title).put("description", description).put("price", price);
			products.put(sku, details.toString());
		}

		public synchronized void addOwned(String sku, String purchaseJson, String signature) throws JSONException
		{
			owned.put(sku, new String[] { purchaseJson, signature, new JSONObject(purchaseJson).optString("purchaseToken") });
		}

		/**
		 * Always OK, whatever the API version or type, unlike the Play Store, which answers
		 * non-zero for unsupported versions.
		 */
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return OK;
		}

		public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus != null)
			{
				for (String sku : skus)
				{
					if (products.containsKey(sku))
						details.add(products.get(sku));
				}
			}
			Bundle answer = response(OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			if (owned.containsKey(sku))
				return response(ITEM_ALREADY_OWNED);
			if (!products.containsKey(sku))
				return response(ITEM_UNAVAILABLE);
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
			Bundle answer = response(OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		/**
		 * Ignores type and continuationToken and returns every owned item in one answer, without
		 * the item list or continuation token that the Play Store includes.
		 */
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (String[] item : owned.values())
			{
				data.add(item[0]);
				signatures.add(item[1]);
			}
			Bundle answer = response(OK);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			for (Map.Entry<String, String[]> item : owned.entrySet())
			{
				if (item.getValue()[2].equals(purchaseToken))
				{
					owned.remove(item.getKey());
					return OK;
				}
			}
			return ITEM_NOT_OWNED;
		}

		private static Bundle response(int code)
		{
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", code);
			return answer;
		}
	}
}
