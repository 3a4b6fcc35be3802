/*
 * Shows one homework score, filling four text views from the intent extras time, student_name,
 * score and comment.
 */
package com.brabeno.kindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.util.DateUtil;

public class AssignmentAcitvity extends BaseActivity {
  	
 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	public void init(){
		initView();
	}

	
	private void initView(){
		setView(R.layout.activity_assignment);
		setTitle("作业得分");
		// The time extra is formatted by DateUtil.longToStringNoTime_ and then gets the homework
		// suffix; the score gets a points suffix.
		Intent intent=getIntent();
		( (TextView) findViewById(R.id.tv_time)).setText(DateUtil.longToStringNoTime_(intent.getStringExtra("time"))+"作业");
		( (TextView) findViewById(R.id.tv_name)).setText(intent.getStringExtra("student_name"));
		( (TextView) findViewById(R.id.tv_score)).setText(intent.getStringExtra("score")+"分");
		( (TextView) findViewById(R.id.tv_comment)).setText(intent.getStringExtra("comment"));
	 
	}
	
	
	/**
	 * Reports resume and pause to the analytics agent.
	 */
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
