package com.keyes.youtube;

import android.app.Activity;

/**
 * Stand-in for the outside YouTube player activity that YouTubePlayer extends. The real one
 * streams and plays the video named by its intent; a video player is not rebuilt here, so this is
 * a plain Activity.
 */
public class OpenYouTubePlayerActivity extends Activity
{
}
