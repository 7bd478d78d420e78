package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: the push token of this install. The token is made once per
 * install and kept in the app's preferences; there is no token until the push service has
 * started.
 */
public class FirebaseInstanceId
{
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	/**
	 * Set by FirebaseInstanceIdService when it starts.
	 */
	static Context appContext = null;

	public static FirebaseInstanceId getInstance()
	{
		return instance;
	}

	public synchronized String getToken()
	{
		if (appContext == null)
			return null;
		SharedPreferences prefs = appContext.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null)
		{
			// Made locally; Firebase's tokens come from its servers.
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}
}
