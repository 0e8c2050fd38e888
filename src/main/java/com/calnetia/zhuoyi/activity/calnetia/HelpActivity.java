/*
 * Shows a help page bundled in the app's assets in a WebView with JavaScript enabled, and exposes
 * one native method to the page under the name nativeop. Page script can call openUsim to launch
 * the com.android.stk package, while any navigation the page starts is intercepted and only
 * logged. The back key steps through WebView history before leaving the screen.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;

public class HelpActivity extends BaseActivity {

	private WebView helpWebView;
	private static final String TAG = "HelpActivity";

	private void init(){
		helpWebView = (WebView) findViewById(R.id.help_webview);
		initWebView();
	}

	@SuppressLint("JavascriptInterface")
	private void initWebView(){
		WebSettings settings = helpWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		helpWebView.loadUrl("file:///android_asset/calnetia-help/index.html");
        // Page script calls this as nativeop.openUsim(). When the package has no launch intent
        // nothing happens, and a failed start shows a long toast.
        helpWebView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void openUsim(){
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.stk");
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(HelpActivity.this, R.string.unable_to_open_stk, Toast.LENGTH_LONG).show();
                    }
                }
            }
		}, "nativeop");
		helpWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
			}

		});
		helpWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOver:"+url);
				// Returning true cancels every navigation the page starts, so the WebView stays on
				// the loaded page and only logs the URL.
				return true;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calnetia_help);
		init();
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first pops WebView history; when there is none, the default key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && helpWebView.canGoBack()) {
        	helpWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	public void onBackButtonClicked(View view) {
        finish();
    }

}
