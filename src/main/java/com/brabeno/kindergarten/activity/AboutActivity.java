/*
 * Shows the about screen inside the shared title-bar frame, with the app name and a version label
 * taken from application helpers once the frame exists.
 */
package com.brabeno.kindergarten.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.brabeno.kindergarten.manager.MyApplication;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("关于我们");
		setView(R.layout.activity_about);
		((TextView) findViewById(R.id.tv_app_name)).setText(MyApplication.getAppName(this));
		((TextView) findViewById(R.id.tv_version)).setText("版本号：" + MyApplication.getVersionName(this));
	}
}
