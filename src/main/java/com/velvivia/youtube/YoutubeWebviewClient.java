/*
 * Routes navigation for the YouTube web view. A callback:closing URL, which the player page issues
 * when the video ends, finishes the activity passed in. Other callback: commands are ignored, and
 * any other URL is loaded in the same web view.
 */
package com.velvivia.youtube;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class YoutubeWebviewClient extends WebViewClient
{
	
	Activity m_activity = null;

	public YoutubeWebviewClient(Activity activity)
	{
		m_activity = activity;
	}
	
    @Override
    public void onScaleChanged(WebView webview, float oldScale, float newScale)
    {

    
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
    	if (url.startsWith("callback:"))
    	{
    		String command = url.substring(9);
    		if (command!=null)
    		{
    			if (command.equals("closing"))
    			{
    				if (m_activity!=null)
    				{
    					m_activity.finish();
    				}
    			}
    		}
    		
    	}
    	else
      webview.loadUrl(url);
      // Returning true in every case keeps each link within this client's handling.
      return true;
    }
	
}
