/*
 * Receives Firebase instance ID token refreshes and keeps the newest token in the "RegT"
 * preferences along with a flag. Storing a new token resets regFlag to 0, and setRegFlagInPref
 * sets it to 1. The flag therefore reads 1 only after a set that follows the latest token. The
 * getters read the same file through Interface's context.
 */
package com.velvivia.pushMessaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velvivia.game.Interface;

public class CustomFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	private static final String TAG = "FirebaseIIDService";

	private void storeRegIdInPref(String refreshedToken)
	{
		try
		{
			Context context = Interface.getContext();
			final SharedPreferences prefs = context.getSharedPreferences("RegT", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit(); 
			// Two separate commits: the token is written first, then the flag is reset to 0.
			ed.putString("regId", refreshedToken).commit();
			ed.putLong("regFlag", 0).commit();
		}
		catch (Exception e)
		{
			// On any failure the error is only logged, and the earlier token stays stored.
			Log.d(TAG, e.getMessage());
		}
	}

	public int getRegFlagInPref()
	{
		Context context = Interface.getContext();
		final SharedPreferences prefs = context.getSharedPreferences("RegT", Context.MODE_PRIVATE);
		// Stored as a long and read back as an int; 0 when never written.
		return (int)prefs.getLong("regFlag", 0);
	}
	
	public String getRegIdInPref()
	{
		Context context = Interface.getContext();
		final SharedPreferences prefs = context.getSharedPreferences("RegT", Context.MODE_PRIVATE);
		return prefs.getString("regId", null);
	}

	@Override
	public void onTokenRefresh()
	{
		// getToken can return null while no token is available yet, which the check below handles.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token");

		if(refreshedToken != null)
		{
			storeRegIdInPref(refreshedToken);			
		}
	}
	
	public void setRegFlagInPref()
	{
		Context context = Interface.getContext();
		SharedPreferences.Editor ed = context.getSharedPreferences("RegT", Context.MODE_PRIVATE).edit(); 
		ed.putLong("regFlag", 1).commit();
	}
}
