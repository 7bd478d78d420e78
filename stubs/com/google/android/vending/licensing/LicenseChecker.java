package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play licensing library's checker and the licence server behind it. The server
 * always refuses: each check answers dontAllow(Policy.NOT_LICENSED) on the main thread, as no
 * licence can be had here. After onDestroy, checks are dropped.
 */
public class LicenseChecker
{
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Key ignored; the library decodes and checks it.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback)
	{
		if (handler == null)
			return;
		handler.post(new Runnable()
		{
			public void run()
			{
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	public synchronized void onDestroy()
	{
		handler = null;
	}
}
