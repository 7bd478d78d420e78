/*
 * Configures Kamcord recording for the game: initialise passes the game context, cast to Activity,
 * to the native library and installs the game's audio source, while addListener and removeListener
 * share one static listener.
 */
package com.velvivia.kamcord;

import android.app.Activity;

import com.kamcord.android.Kamcord;
import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;

public class KamcordLib
{
	private static KamcordLibListener kamcordLibListener = null;
	public static boolean stopRestoreAsyncInProgress = false;
	
	public void addListener()
	{
		kamcordLibListener = new KamcordLibListener();
		Kamcord.addListener(kamcordLibListener);
	}
	
	public void initialise()
	{
		VelviviaLib.initKamcord((Activity)Interface.getContext());
		Kamcord.setAudioSource(new KamcordLibAudioSource());
		Kamcord.setDelayAllocation(true);
	}
	
	public void removeListener()
	{
		// Removes the instance that addListener stored, so addListener must have run first.
		Kamcord.removeListener(kamcordLibListener);
		kamcordLibListener = null;
	}
	
	public void stopRestore()
	{
		stopRestoreAsyncInProgress = true;
	}
}
