/*
 * Shows one web page in a WebView with JavaScript and file access enabled. The page comes from the
 * "adUrl" extra, or from a fixed default address when that extra is absent. Link taps inside the
 * page do not navigate anywhere.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;

public class WebAdActivity extends BaseActivity
{

    private String adUrl;
    private WebView adWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_web_ad);

        adWebView = (WebView) findViewById(R.id.web_ad_webview);
        WebSettings webSettings = adWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        adUrl = getIntent().getStringExtra("adUrl");
        // Only null falls back to the default; an extra that is present but empty is not null and
        // is passed to loadUrl as is.
        if (adUrl != null)
        {
            adWebView.loadUrl(adUrl);
        }
        else
        {
            adWebView.loadUrl("http://www.travelsim.example");
        }
        adWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                // Delegates to the default handling, so alerts behave as if there were no
                // override.
                return super.onJsAlert(view, url, message, result);
            }
        });
        adWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true tells the WebView the host has handled the URL. Nothing here
                // loads it, so clicked links that come through this path are dropped and the page
                // stays where it is.
                return true;
            }
        });
    }

    public void onBackButtonClicked(View view) {
        finish();
    }
}
