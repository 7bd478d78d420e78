package com.velvivia.util;

import android.app.Activity;
import android.view.View;

import com.velvivia.game.Interface;

/**
 * Screen sizes shared by the activity, the engine and the keyboards.
 */
public class Util
{
	/**
	 * Screen size in pixels, set by the activity.
	 */
	public static int mWidth = 0;
	public static int mHeight = 0;

	/**
	 * The engine's UI size, which the keyboards map to screen pixels; the activity starts it at
	 * the screen size.
	 */
	public static int mWidthScale = 0;
	public static int mHeightScale = 0;

	/**
	 * Puts the window back in immersive full screen, so the system bars that the keyboard brought
	 * up hide again.
	 */
	public static void resumeSoftkeys()
	{
		// Interface.getContext must be an Activity, or this cast throws. The flags are set on the
		// UI thread, wherever this is called from.
		final Activity activity = (Activity) Interface.getContext();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// IMMERSIVE_STICKY makes bars that a swipe brings in hide again on their own.
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		});
	}
}
