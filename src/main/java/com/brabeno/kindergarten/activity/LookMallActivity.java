package com.brabeno.kindergarten.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 商城
 */
public class LookMallActivity extends BaseActivity {
	private WebView webView_info;
	private ProgressBar loadingbar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("商城");
		setView(R.layout.activity_web);
		webView_info = (WebView) findViewById(R.id.webView_info);
		loadingbar = (ProgressBar) findViewById(R.id.loadingbar);
		webView_info.getSettings().setJavaScriptEnabled(true);
		webView_info.setWebViewClient(new WebViewClient());
		webView_info.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				loadingbar.setProgress(newProgress);
				loadingbar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		webView_info.loadUrl("http://www.kindergarten-site.example/files/mall.html");
	}
}
