/*
 * Once the screen is created, hands a title and the forecast page's address to the inherited
 * showWebPage.
 */
package com.brabeno.kindergarten.activity;

import android.os.Bundle;

/**
 * 天气预报
 */
public class WeatherForecastActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWebPage("天气预报", "http://www.kindergarten-site.example/files/weather.html");
	}
}
