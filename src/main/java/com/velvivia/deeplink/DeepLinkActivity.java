/*
 * Receives an intent carrying a URI, passes the URI as a string to native code, and closes at
 * once. First, if Interface has no context yet or the device is older than Android 5.0, it
 * launches the main activity named in the string resources.
 */
package com.velvivia.deeplink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.trueskate.R;

public class DeepLinkActivity extends Activity
{
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (Interface.getContext() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			String appPackage = getResources().getString(R.string.app_package);
			String mainActivity = getResources().getString(R.string.app_main_activity);
			intent.setComponent(new ComponentName(appPackage, mainActivity));
			startActivity(intent);
		}

		Uri uri = getIntent().getData();
		if (uri != null)
			VelviviaLib.OnDeepLinkAndroid(uri.toString());

		// Reached on every path, so this activity never stays on screen, whether or not a URI was
		// present.
		finish();
	}
}
