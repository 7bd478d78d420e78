/*
 * Shows a web page full screen inside the app. onCreate reads the URL from the launching intent's
 * data. Only when that URL has at least three characters does it inflate the layout, set up the
 * web view (JavaScript on, white background, hidden scroll bars) and hand navigation to
 * WebViewClientTA before loading the URL. onDestroy releases the web view when one was created.
 */
package com.velvivia.webviewta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.velvivia.trueskate.R;

public class WebViewActivityTA extends Activity
{
    
    private WebView webView;
    
    private String urlToLoad;
    private boolean hasLoadedUrl = false;
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        hasLoadedUrl = false;
        
        urlToLoad = getIntent().getDataString();
        
        // A null or shorter URL, such as "ab", skips all setup, so no content view is set and
        // webView stays null.
        if (urlToLoad!=null && urlToLoad.length()>=3)
        {
            setContentView(R.layout.webview);
            
            webView = findViewById(R.id.webview_layout);
            
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            
            webView.setBackgroundColor(Color.WHITE);
    
            // The client gets this activity so that a callback:closing link can finish it.
            WebViewClientTA cl = new WebViewClientTA(this);
            webView.setWebViewClient(cl);
            
            webView.loadUrl(urlToLoad);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The web view only exists when a usable URL was supplied
        if (webView != null)
        {
            webView.destroy();
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
}
