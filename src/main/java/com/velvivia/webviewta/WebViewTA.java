/*
 * Opens a URL in WebViewActivityTA by sending an explicit ACTION_VIEW intent from the context that
 * Interface returns, after setting the static stopRestoreAsyncInProgress flag to true.
 */
package com.velvivia.webviewta;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velvivia.game.Interface;

public class WebViewTA
{
	
	public static boolean stopRestoreAsyncInProgress = false;
	
	public void OpenUrl(String url)
	{
		stopRestoreAsyncInProgress = true;
		
		Context context = Interface.getContext();
		Uri urlParse = Uri.parse(url);
		
		context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, urlParse, context, WebViewActivityTA.class));
	}
	
}
