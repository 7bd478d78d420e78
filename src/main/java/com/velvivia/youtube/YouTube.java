package com.velvivia.youtube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.velvivia.game.Interface;

public class YouTube
{
	
	public static boolean stopRestoreAsyncInProgress = false;
	
	public void PlayYouTubeVideo(String videoId)
	{
		stopRestoreAsyncInProgress = true;
		
	    // KitKat and older use YouTubePlayer. Newer versions use the iframe player inside a web
	    // view.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
		{
			Context context = Interface.getContext();

	    	// The id travels as intent data. YoutubeWebviewActivity reads "//id" back and strips
	    	// the slashes.
	    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("ytv://" + videoId), context, YouTubePlayer.class);
	    	
	    	context.startActivity(intent);
		}
		else
		{
			Context context = Interface.getContext();
			
	    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("ytv://" + videoId), context, YoutubeWebviewActivity.class);
	    	
	    	context.startActivity(intent);
		}

	}
	
}
