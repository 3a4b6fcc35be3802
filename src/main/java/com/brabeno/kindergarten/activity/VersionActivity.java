/*
 * Shows the text passed in the "info" intent extra and closes the screen, with no transition
 * animation, when the confirm view is tapped or Back is pressed.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class VersionActivity  extends Activity{
	private TextView tv_confirm;
    private TextView tv_content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		// initView must come first, because getIntentInfo writes into tv_content.
		initView();
		getIntentInfo();
	}
	
	private void getIntentInfo(){
		String info = getIntent().getStringExtra("info");
		tv_content.setText(info);
	}
	
	private void initView(){
		tv_confirm = (TextView)findViewById(R.id.tv_confirm);
		tv_content = (TextView)findViewById(R.id.tv_content);
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish, so leaving the screen plays no animation.
				overridePendingTransition(0,0);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0,0);
			// Returning true consumes Back, so the default handling does not run and finish again
			// with the normal animation.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
