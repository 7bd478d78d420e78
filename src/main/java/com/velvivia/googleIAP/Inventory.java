package com.velvivia.googleIAP;

import java.util.HashMap;
import java.util.Map;

/**
 * What a store query found: the details of the products asked for, and the purchases owned, each
 * by SKU.
 */
public class Inventory
{
	/**
	 * Package-private so IabHelper fills both maps directly; each holds one entry per SKU, and the
	 * last put wins.
	 */
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku)
	{
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
}
