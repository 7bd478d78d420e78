/*
 * Receives Everyplay events and forwards four of them to native code: ready for recording,
 * recording started, recording stopped, and hidden. Being shown only sets a static flag. The
 * face-cam, thumbnail, upload, account and permission events are ignored.
 */
package com.velvivia.everyplay;

import com.everyplay.Everyplay.IEveryplayListener;
import com.velvivia.cLib.VelviviaLib;

public class EveryplayLibListener implements IEveryplayListener 
{
	/**
	 * Public and static, so all listener instances share it. It is set to true on each show and is
	 * never cleared in this class.
	 */
	public static boolean stopRestoreAsyncInProgress = false;

	public EveryplayLibListener()
	{
	}
	
	@Override
	public void onEveryplayReadyForRecording(int ready) 
	{
		VelviviaLib.EveryplayReadyForRecording(ready);
	}
	
	@Override
	public void onEveryplayRecordingStarted() 
	{
		VelviviaLib.EveryplayStartRecordingCallback();
	}
	
	@Override
	public void onEveryplayRecordingStopped() 
	{
		VelviviaLib.EveryplayFinishedRecordingCallback();
	}
	
	@Override
	public void onEveryplayFaceCamSessionStarted() 
	{

	}
	
	@Override
	public void onEveryplayFaceCamSessionStopped() 
	{

	}

	@Override
	public void onEveryplayShown() 
	{
		stopRestoreAsyncInProgress = true;
	}
	
	@Override
	public void onEveryplayHidden() 
	{
		VelviviaLib.EveryplayHiddenCallback();
	}
	
	@Override
	public void onEveryplayThumbnailReadyAtTextureId(int textureId,
			int portrait) {

		
		
	}
	
	@Override
	public void onEveryplayUploadDidStart(int videoId) {
		
	}
	
	@Override
	public void onEveryplayUploadDidProgress(int videoId, double progress) {
		
	}
	
	@Override
	public void onEveryplayUploadDidComplete(int videoId) {
		
	}
	
	@Override
	public void onEveryplayAccountDidChange() {
		
	}

	@Override
	public void onEveryplayFaceCamRecordingPermission(int permission) {
		
	}

	
}
