/*
 * Plays a YouTube video in a web view through the IFrame player API. onCreate takes the id from
 * the intent URI, sets up a black web view with no scroll bars and YoutubeWebviewClient, and adds
 * the link button if AddLinkButton supplied one. The page itself is built in a layout listener
 * once the view has a nonzero size, so the player can be sized in density-independent pixels. When
 * playback ends the page navigates to callback:closing, which the client turns into finish().
 * Pausing the activity pauses the player through JavaScript.
 */
package com.velvivia.youtube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.velvivia.trueskate.R;

public class YoutubeWebviewActivity extends Activity implements View.OnClickListener
{

	private WebView	webView;
	
	private String youtubeHtml;
	private String videoId;
	private boolean hasLoadedVideo;
	private Button linkButton;
	
	/**
	 * These are shared by every instance and never cleared here, so once set, every later video
	 * shows the same button.
	 */
	private static String linkText = null, linkAddress = null;
	
	public static void AddLinkButton(String text, String url)
	{
		linkText = text;
		linkAddress = url;
	}
	
	@Override
	public void onClick(View v)
	{
		// Hands the stored address to whatever app handles ACTION_VIEW for it.
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(linkAddress)));
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		hasLoadedVideo = false;

		videoId = this.getIntent().getData().getEncodedSchemeSpecificPart();
		// Ids shorter than three characters skip all setup, leaving webView null for onPause and
		// onDestroy.
		if (videoId!=null && videoId.length()>=3)
		{
			if (videoId.startsWith("//"))
				videoId = videoId.substring(2);

			setContentView(R.layout.youtube_webview);

			webView = findViewById(R.id.youtubewebview);

			webView.getSettings().setJavaScriptEnabled(true);

			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);

			webView.setBackgroundColor(Color.BLACK);
			
			YoutubeWebviewClient cl = new YoutubeWebviewClient(this);
			webView.setWebViewClient(cl);
			
			if (linkText!=null && linkAddress!=null)
			{
				linkButton = new Button(this);
				linkButton.setText(linkText);
				linkButton.setTextColor(Color.WHITE);
				linkButton.setBackgroundColor(0xFFAAAAAA);
				// The button starts invisible and fades in over three seconds.
				linkButton.setAlpha(0.0f);
				linkButton.animate().alpha(1.0f).setDuration(3000);
				linkButton.setOnClickListener(this);
				webView.addView(linkButton);
			}
			
			// The player is sized from the view, so load it once the first real layout is known
			webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {				
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					// Layout changes keep calling this listener, so the flag makes the page load
					// only once.
					if (!hasLoadedVideo)
					{
						if (right-left>0 && bottom-top>0)
						{
							hasLoadedVideo = true;
							
							DisplayMetrics displayMetrics = new DisplayMetrics();
							v.getDisplay().getMetrics(displayMetrics);
							
							// Dividing by density gives dp. For example, a 1080-pixel-wide view at
							// density 3.0 becomes the string "360.0".
							String videoWidth = ""+(v.getWidth()/displayMetrics.density);
							String videoHeight = ""+(v.getHeight()/displayMetrics.density);
							
							youtubeHtml = "<!DOCTYPE html><html><head><style>{-webkit-tap-highlight-color: rgba(0,0,0,0);}"
				    				+ ":focus{outline: 0;border:none;color: rgba(0, 0, 0, 0);}"
				    				+ "body{margin:0px 0px 0px 0px;}"
				    				+ "</style></head> "
				    				+ "<body style='margin: 0; padding: 0'> "
				    				+ "<div id=\"player\"></div> "
				    				+ "<script> "
				    				+ "var tag = document.createElement('script'); "
				    				+ "tag.src = \"https://www.youtube.com/iframe_api\"; "
				    				+ "var firstScriptTag = document.getElementsByTagName('script')[0]; "
				    				+ "firstScriptTag.parentNode.insertBefore(tag, firstScriptTag); "
				    				+ "var player; "
				    				+ "function onYouTubePlayerAPIReady() { "
				    				+ "player = new YT.Player('player', { "
				    				+ "width:'"+videoWidth+"', height:'"+videoHeight+"', videoId:'"+videoId+"', "
				    				+ "playerVars: { 'playsinline': 1, 'rel': 0, 'fs': 0, 'theme': 'dark', controls:0 }, "
				    				+ "events: { 'onReady': onPlayerReady, "
				    				+ "'onStateChange': onPlayerStateChange } }); } "
				    				+ "function onPlayerReady(event) { "
				    				+ "/*event.target.playVideo();*/ "
				    				+ "} "
				    				+ "function onPlayerStateChange(event) { "
				    				+ "if (event.data == YT.PlayerState.ENDED) { "
				    				+ "event.target.destroy(); "
				    				+ "window.location = 'callback:closing'; "
				    				+ "} "
				    				+ "} "
				    				+ "function pausePlayer(){player.pauseVideo();} "
				    				+ "function resumePlayer(){player.playVideo();}"
				    	    		+ "</script> </body> </html>";

							// The generated page loads the IFrame API script, creates the player
							// with controls, related videos and fullscreen off, and defines
							// pausePlayer and resumePlayer for the activity to call.
							webView.loadData(youtubeHtml, "text/html", "UTF-8");
							
							if (linkButton!=null)
							{
								// Anchors the button 10 pixels in from the web view's bottom-right
								// corner.
								linkButton.setX(webView.getWidth()-10-linkButton.getWidth());
								linkButton.setY(webView.getHeight()-10-linkButton.getHeight());
							}
						}
					}
				}
			});			
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The web view only exists when a usable video id was supplied
		if (webView != null)
		{
			webView.destroy();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (webView != null)
		{
			// Runs the page's pausePlayer function so the video stops while the activity is not in
			// front.
			webView.loadUrl("javascript:pausePlayer()");
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
