/*
 * Shows the stored profile: head image through the image loader, nickname, the stored user name in
 * the phone field, and the current school name.
 */
package com.brabeno.kindergarten.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.CircleImageView;

/**
 * 个人资料
 */
public class PersonalDataActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("个人资料");
		setView(R.layout.activity_personal_data);
		// Values are read once at creation, so changes stored elsewhere appear only when this
		// screen is opened again.
		UserInfo mUserInfo = UserInfo.getDefaultInstant(this);
		ImageLoader.getInstance().displayImage(mUserInfo.getHeadUrl(), (CircleImageView) findViewById(R.id.img_head));
		((TextView) findViewById(R.id.tv_nickname)).setText(mUserInfo.getNickName());
		((TextView) findViewById(R.id.tv_phone)).setText(mUserInfo.getUserName());
		((TextView) findViewById(R.id.tv_school)).setText(mUserInfo.getCurrentSchoolName());
	}
}
