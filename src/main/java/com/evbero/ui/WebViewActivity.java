/*
 * Inflates the webview layout and hands the "url" string extra straight to its WebView in
 * onCreate; the page then loads under the WebView's default settings.
 */
package com.evbero.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.evbero.wifi.R;

/**
 * Shows the page named by the "url" extra, such as the bundled file:///android_asset pages.
 */
public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		WebView webView = (WebView) findViewById(R.id.wv1);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
