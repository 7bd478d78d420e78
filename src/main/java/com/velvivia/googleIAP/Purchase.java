package com.velvivia.googleIAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: parsed from the store's JSON, which is kept as it came with
 * its signature, so the engine can send both on for verification.
 */
public class Purchase
{
	private final String mSku;
	private final int mPurchaseState;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// Only productId is required; without it this throws JSONException. A missing state
		// becomes 0 and a missing token the empty string.
		mSku = o.getString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
		// Kept character for character, because the signature was made over exactly this text.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
