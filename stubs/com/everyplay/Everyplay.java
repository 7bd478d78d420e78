package com.everyplay;

/**
 * Stand-in for the outside Everyplay recording SDK: only the listener interface through which it
 * reports its events, which EveryplayLibListener implements. Recording and sharing are not
 * rebuilt here.
 */
public class Everyplay
{
	public interface IEveryplayListener
	{
		void onEveryplayReadyForRecording(int ready);

		void onEveryplayRecordingStarted();

		void onEveryplayRecordingStopped();

		void onEveryplayFaceCamSessionStarted();

		void onEveryplayFaceCamSessionStopped();

		void onEveryplayShown();

		void onEveryplayHidden();

		void onEveryplayThumbnailReadyAtTextureId(int textureId, int portrait);

		void onEveryplayUploadDidStart(int videoId);

		void onEveryplayUploadDidProgress(int videoId, double progress);

		void onEveryplayUploadDidComplete(int videoId);

		void onEveryplayAccountDidChange();

		void onEveryplayFaceCamRecordingPermission(int permission);
	}
}
