/*
 * Gives each subclass a title bar with a back control, an optional right text or image button, and
 * a content frame. onCreate installs the frame and looks up the bar views. Subclasses must
 * therefore call super.onCreate before setTitle, setView or the right-button setters, because
 * those use the fields it sets. Back, by tap or by key, finishes with a zoom transition, and
 * analytics sessions are tracked in onResume and onPause.
 */
package com.brabeno.kindergarten.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 带标题栏的界面：返回、标题、右侧文字或图片按钮
 */
public class BaseActivity extends Activity implements View.OnClickListener {
	private TextView tv_base_title;
	private TextView tv_add;
	private ImageButton iv_add;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs the shared frame itself; subclass layouts go into its base_content through
		// setView instead of replacing it.
		super.setContentView(R.layout.activity_base);
		tv_base_title = (TextView) findViewById(R.id.tv_base_title);
		tv_add = (TextView) findViewById(R.id.tv_add);
		iv_add = (ImageButton) findViewById(R.id.iv_add);
		findViewById(R.id.tv_back).setOnClickListener(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes into the bar's own text view; calling this before onCreate has looked up the
		// views throws a NullPointerException.
		tv_base_title.setText(title);
	}

	public void setView(int layoutResID) {
		FrameLayout content = (FrameLayout) findViewById(R.id.base_content);
		// attachToRoot true adds the inflated views straight into the frame, so repeated calls
		// stack layouts on top of each other rather than replacing them.
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	public void setRigthText(String text) {
		tv_add.setText(text);
		tv_add.setVisibility(View.VISIBLE);
		// Registers this activity as the listener, so a subclass handles the tap by overriding
		// onClick, calling super for the back control and then checking R.id.tv_add.
		tv_add.setOnClickListener(this);
	}

	public void setRightTextGone() {
		tv_add.setVisibility(View.GONE);
	}

	public void setRigthImg(int resId) {
		iv_add.setImageResource(resId);
		iv_add.setVisibility(View.VISIBLE);
		iv_add.setOnClickListener(this);
	}

	/** 标题栏下用网页显示网址 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void showWebPage(String title, String url) {
		setTitle(title);
		setView(R.layout.activity_web);
		WebView webView_info = (WebView) findViewById(R.id.webView_info);
		final ProgressBar loadingbar = (ProgressBar) findViewById(R.id.loadingbar);
		webView_info.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView_info.setWebViewClient(new WebViewClient());
		webView_info.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				loadingbar.setProgress(newProgress);
				// The bar hides once progress reaches 100 and shows again for any later load that
				// reports less.
				loadingbar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		webView_info.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			finish();
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so leaving uses the same zoom transition as the title-bar back
		// control.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause below for session analytics; subclasses that override either must
		// call super to keep the pair intact.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
