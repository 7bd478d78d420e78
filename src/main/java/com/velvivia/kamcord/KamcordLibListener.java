/*
 * Receives Kamcord events, and every callback is empty except KamcordViewDidDisappear, which
 * forwards to the native library through VelviviaLib.listenerKamcordCallback, so the view closing
 * is the only event passed on.
 */
package com.velvivia.kamcord;

import com.kamcord.android.KamcordListener;
import com.velvivia.cLib.VelviviaLib;

public class KamcordLibListener implements KamcordListener
{

	@Override
	public void KamcordIsEnabledChanged(boolean isEnabled)
	{
	}

	/**
	 * Upload and share results are dropped here, so nothing records whether they succeeded.
	 */
	@Override
	public void KamcordVideoFinishedUploading(String shareID, boolean success)
	{
	}

	@Override
	public void KamcordVideoSharedTo(String shareID, String service, boolean success)
	{
	}

	@Override
	public void KamcordVideoSharedToFacebook(String shareID, boolean success)
	{
	}

	@Override
	public void KamcordVideoSharedToTwitter(String shareID, boolean success)
	{
	}

	@Override
	public void KamcordVideoSharedToYoutube(String shareID, boolean success)
	{
	}

	@Override
	public void KamcordVideoThumbnailReadyAtFilePath(String filePath)
	{
	}

	@Override
	public void KamcordVideoUploadProgressed(String shareID, float progress)
	{
	}

	@Override
	public void KamcordVideoWillBeginUploading(String shareID, String filePath)
	{
	}

	@Override
	public void KamcordViewDidAppear()
	{
	}

	@Override
	public void KamcordViewDidDisappear()
	{
		// The call takes no arguments, so the native side learns only that the view disappeared,
		// not why.
		VelviviaLib.listenerKamcordCallback();
	}

	@Override//view didn't appear
	public void KamcordViewDidNotAppear()
	{
	}

}
