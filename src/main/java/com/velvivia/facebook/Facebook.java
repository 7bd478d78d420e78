package com.velvivia.facebook;

import android.content.Intent;
import android.os.Bundle;

/**
 * The game's Facebook side, as far as the activity's lifecycle reaches it. Nothing in the game
 * starts a login or the friend picker, so there is no session to keep, restore or hand results
 * to, and these calls have nothing to do.
 */
public class Facebook
{
	/**
	 * Set while the game has left for a Facebook screen, so the store's restore is held on the
	 * next resume.
	 */
	public static boolean stopRestoreAsyncInProgress = false;

	/**
	 * Both arguments are ignored, and no session is opened, whatever startSession asks.
	 */
	public void initialise(Bundle savedInstanceState, boolean startSession)
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	/**
	 * Takes no result and returns nothing, so requestCode and data are dropped here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onActivityResultForFreindsPicker()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}
}
