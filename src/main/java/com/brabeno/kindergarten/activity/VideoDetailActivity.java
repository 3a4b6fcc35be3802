/*
 * Live video screen that reads a camera id and a title from the launching intent. It uses a
 * SurfaceView that is visible only between onResume and onStop, and it builds a non-cancelable
 * WaitDialog up front.
 */
package com.brabeno.kindergarten.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.ui.WaitDialog;

/**
 * @desc 视频直播
 */
public class VideoDetailActivity extends BaseActivity{

    //摄像机ID
    private String cameraid="";
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    public void init(){
        initData();
        initView();
    }

    public void initData(){

        context=this;
        // The camera id comes from the "com.videogo.EXTRA_CAMERA_INFO" intent extra and may be
        // null if the extra is absent.
        cameraid=getIntent().getStringExtra("com.videogo.EXTRA_CAMERA_INFO");

    }

    // surface that shows the video, and its holder
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;

    private RelativeLayout mControlArea = null;

    private int mOrientation = Configuration.ORIENTATION_PORTRAIT; // 横竖屏状态

    private boolean mIsPlaying = false;

    private WaitDialog mWaitDialog = null;

    private void initView(){
        setTitle(getIntent().getStringExtra("name"));
        setView(R.layout.activity_video_detail);

        mSurfaceView = (SurfaceView)findViewById(R.id.realplay_wnd_sv);
        // Kept invisible until onResume shows it, and hidden again in onStop.
        mSurfaceView.setVisibility(View.INVISIBLE);

        mWaitDialog = new WaitDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Not cancelable, so a back press can't dismiss the wait dialog once it is shown.
        mWaitDialog.setCancelable(false);

    }



    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
        mSurfaceView.setVisibility(View.VISIBLE);

        if(cameraid!=null&&"".equals(cameraid)){

        }


    }

    @Override
    protected void onStop() {

        super.onStop();
        mSurfaceView.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
