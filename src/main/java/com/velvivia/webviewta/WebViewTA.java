package com.velvivia.webviewta;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velvivia.game.Interface;

public class WebViewTA
{
	
	public static boolean stopRestoreAsyncInProgress = false;
	
	public void OpenUrl(String url)
	{
		stopRestoreAsyncInProgress = true;
		
		Activity context = (Activity) Interface.getContext();
		Uri urlParse = Uri.parse(url);
		
		context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, urlParse, context, WebViewActivityTA.class));
	}
	
}
