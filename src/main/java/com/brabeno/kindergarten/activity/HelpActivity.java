/*
 * Opens the help page in the title-bar web view through the base activity's showWebPage flow.
 */
package com.brabeno.kindergarten.activity;

import android.os.Bundle;

/**
 * 帮助
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWebPage("帮助", "http://www.kindergarten-site.example/files/help.html");
	}
}
