/*
 * Opens the mall page in the base activity's title-bar web view through showWebPage.
 */
package com.brabeno.kindergarten.activity;

import android.os.Bundle;

/**
 * 商城
 */
public class LookMallActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWebPage("商城", "http://www.kindergarten-site.example/files/mall.html");
	}
}
