/*
 * Plays a live camera stream from EZOpenSDK's EZPlayer on a SurfaceView, with snapshots, local
 * recording, video level switching, a sound toggle, pinch zoom and stepping to the previous or
 * next camera in a list passed through the intent. initData reads the intent and registers a
 * screen-off receiver. onResume posts handler message 2, which stops and restarts playback.
 * startRealPlay builds the player on a worker thread, and the player reports back through mHandler
 * into handleMessage on the main thread, which drives the loading percentage, success (starting a
 * 10-minute viewing limit) and failure dialogs. mStatus, mEZPlayer, mCameraInfo and currentLevel
 * are written both by worker threads and by the main thread. Each exit path returns result code
 * 400 with video_id, start_time and end_time.
 */
package com.brabeno.kindergarten.ezvideo.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ezviz.stream.SystemTransform;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.videogo.exception.BaseException;
import com.videogo.exception.InnerException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalInfo;
import com.videogo.util.LogUtil;
import com.videogo.util.SDCardUtil;
import com.videogo.util.Utils;
import com.videogo.widget.CustomRect;
import com.videogo.widget.CustomTouchListener;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionNo;
import com.yanzhenjie.permission.PermissionYes;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;
import com.brabeno.kindergarten.activity.OpenCameraActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.manager.MyApplication;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.WaitDialog;
import com.brabeno.kindergarten.util.DateUtil;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener, surface callback and Handler.Callback. mHandler is built with
 * this callback on the main thread, so player messages are handled in handleMessage(Message)
 * there, apart from the anonymous handler field used for timers and restarts.
 */
public class SimpleRealPlayActivity extends Activity implements
        View.OnClickListener, SurfaceHolder.Callback, Handler.Callback{

    private static final String TAG = "EzvizRealPlayActivity";


    /**
     * Hidden in landscape and shown again in portrait by onOrientation.
     */
    private RelativeLayout mTitleArea = null;

    private ImageButton mBackBtn = null;


    private TextView mTitleTv = null;

    /**
     * Its background is switched between black in landscape and application_bg in portrait by
     * onOrientation.
     */
    private RelativeLayout mDisplayView = null;


    // 0 init, 1 starting, 2 stopped, 3 playing, 4 paused by screen off
    private int mStatus = 0;


    private SurfaceView mSurfaceView = null;


    /**
     * Null until surfaceCreated runs and null again after surfaceDestroyed. startRealPlay hands
     * the player whatever it holds when the player is created, and the surface callbacks push
     * later holders to the current player.
     */
    private SurfaceHolder mSurfaceHolder = null;



    /**
     * Its canZoom and canDrag only allow gestures while mStatus is 3, and setRealPlaySvLayout
     * resets its scale bounds to the current view size.
     */
    private CustomTouchListener mRealPlayTouchListener = null;


    /**
     * Starts as portrait and is replaced by onConfigurationChanged. setRealPlaySvLayout,
     * onOrientation and setPlayScaleUI read it to choose sizes and margins.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;


    /**
     * True only between setPlayStartUI and setPlayStopUI. onResume restarts playback only while it
     * is false, and onOrientation locks portrait while it is false.
     */
    private boolean mIsPlaying = false;


    /**
     * Given to each player through setHandler, so the player's status codes reach
     * handleMessage(Message) rather than the anonymous handler below.
     */
    private Handler mHandler = null;


    private LocalInfo mLocalInfo = null;

    /**
     * Registered in initData and unregistered in closeEZ during onDestroy.
     */
    private ScreenBroadcastReceiver mScreenBroadcastReceiver = null;


    /**
     * Held so showPlayFailDialog can dismiss the previous failure dialog before building a new
     * one, which keeps at most one on screen.
     */
    private android.app.AlertDialog mPlayFailDialog = null;


    /**
     * Not cancelable, so the user waits through a level change or the neighbor-camera request
     * until the code dismisses it.
     */
    private WaitDialog mWaitDialog = null;

    /**
     * Replaced each time startRealPlay's worker thread or the refresh button creates a player, and
     * read on the main thread afterwards.
     */
    private EZPlayer mEZPlayer = null;
    private EZOpenSDK mEZOpenSDK = null;
    /**
     * Filled on startRealPlay's worker thread from the device info; setQualityMode, refresh and
     * handlePlayFail need it to be non-null to act.
     */
    private EZCameraInfo mCameraInfo = null;
    /**
     * Starts at HD, is overwritten by the camera's own level after device info loads, and is set
     * by the level dialog and by setQualityMode's worker thread. handlePlaySuccess turns it into
     * the level label.
     */
    private EZConstants.EZVideoLevel currentLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;
    private EZDeviceInfo mDeviceInfo = null;
    /**
     * Taken from the intent; "0" shows llyt_type and disables snapshot and record, and "1" hides
     * it and enables them. It is passed on unchanged when moving to a neighbor camera.
     */
    private String is_open="0";
    /**
     * onResume and handleRecordSuccess do nothing while this is null.
     */
    private String mCameraId;

    /**
     * Non-null means a local recording is running; onRecordBtnClick starts or stops on this test,
     * and stopRealPlayRecord clears it.
     */
    private String mRecordFilePath = null;
    /**
     * Path of the full-size frame saved when a recording starts; it becomes the thumbnail copied
     * by dialogCreateFile.
     */
    private String mRecordPicPath = null;
    private Timer mUpdateTimer = null;
    private TimerTask mUpdateTimerTask = null;

    /**
     * Kept across restarts, so the next successful start opens sound and voice talk only when the
     * user left them on.
     */
    private boolean isOnVoice = true;

    /**
     * Zero means no zoom gesture is in progress; startZoom and stopZoom are the only writers.
     */
    private float mZoomScale = 0;
    /**
     * The scale last applied by setPlayScaleUI; 1.0 means the full picture is shown and the ratio
     * label is hidden.
     */
    private float mPlayScale = 1.0f;
    private TextView mRealPlayRatioTv = null;
    /**
     * Its visibility doubles as the "still loading" flag that the level, snapshot, record,
     * refresh, open and neighbor buttons check before acting.
     */
    private LoadingTextView mRealPlayPlayLoading;


    private TextView tv_video_level,tv_record_time,img_btn_luxiang;

    private LinearLayout rlyt_refresh_bar,llyt_record_area;

    private ImageButton mSoundBtn;

    private TextView tv_last,tv_next;

    private RelativeLayout realplay_area;

    /**
     * Sounds for recording start and stop and for a snapshot; both are created once in initData.
     */
    private MediaPlayer videoSoundPlayer,cameraSoundPlayer;

    /**
     * Recording target; dialogCreateFile copies it into the chosen folder afterwards.
     */
    private String temp_record_path="/sdcard/videogo.mp4";
    /**
     * Opened lazily by mLocalRecordCb on its first chunk of data.
     */
    FileOutputStream mOs;

    private FileUtil fileUtil;

    private static final int REQUEST_CODE_SETTING = 300;
    private static final int REQUEST_CODE_PERMISSION_SD = 101;

    /**
     * Parallel lists indexed by the intent's "pos" extra; lastView and nextView read the same
     * index from both.
     */
    private ArrayList<String> id_list=new ArrayList<>();
    private ArrayList<String> name_list=new ArrayList<>();


    /**
     * Drives the viewing limit; stopPlayingTime cancels it, and handlePlaySuccess starts it only
     * when no timer runs yet.
     */
    private TimerTask mRecordPlayingTimerTask = null;
    private Timer mRecordPlayingTimer;




    /**
     * Seconds of viewing counted by handler message 0; at 600 the screen closes.
     */
    private int playingTime = 0;

    /**
     * Seconds of the current recording counted by handler message 1 and shown in tv_record_time.
     */
    private int current_time =0;

    /**
     * Resets the count and posts message 1 every 1000 ms with no initial delay, because the Timer
     * thread may not touch views. The first tick lands right away, so the label reads 1 second at
     * start, 2 after one second, and so on.
     */
    public void startTime(){
        current_time=0;
        mUpdateTimer = new Timer();
        mUpdateTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };
        mUpdateTimer.schedule(mUpdateTimerTask, 0, 1000);
    }

    /**
     * Same pattern as startTime for message 0; once playingTime reaches 600 the task stops
     * posting, and the handler cancels the timer at that point.
     */
    public void startPlayingTime(){
        playingTime=0;
        mRecordPlayingTimer = new Timer();
        mRecordPlayingTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The check runs on the Timer thread against a count written on the main thread,
                // so it only limits extra messages; the handler's own check at 600 decides when to
                // finish.
                if(playingTime<600)
                handler.sendEmptyMessage(0);
            }
        };
        mRecordPlayingTimer.schedule(mRecordPlayingTimerTask, 0, 1000);
    }


    /**
     * Cancels both the Timer and its task and nulls them, so it can be called when nothing is
     * running, as onDestroy and stopRealPlayRecord do.
     */
    public void stopTime(){
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
        if (mUpdateTimerTask != null) {
            mUpdateTimerTask.cancel();
            mUpdateTimerTask = null;
        }
    }

    public void stopPlayingTime(){
        if (mRecordPlayingTimer != null) {
            mRecordPlayingTimer.cancel();
            mRecordPlayingTimer = null;
        }
        if (mRecordPlayingTimerTask != null) {
            mRecordPlayingTimerTask.cancel();
            mRecordPlayingTimerTask = null;
        }
    }


    /**
     * Created as a field during construction on the main thread, so all three codes run there: 0
     * for a viewing tick, 1 for a recording tick and 2 for a full restart.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what==0){
                //预览计时
                playingTime++;
                Log.e("record_playing_time",playingTime+"----------------");
                // At 600 one-second ticks, about 10 minutes, the screen ends itself with the same
                // result as the back button: code 400 plus video_id, start_time and an end_time of
                // now.
                if(playingTime >= 600){
                    stopPlayingTime();
                    Toast.makeText(SimpleRealPlayActivity.this,"观看超过10分钟，请重新连接。。。",Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent();
                    intent.putExtra("video_id",getIntent().getStringExtra("video_id"));
                    intent.putExtra("start_time",getIntent().getStringExtra("start_time"));
                    intent.putExtra("end_time",""+DateUtil.getCurrentTime());
                    setResult(400, intent);
                    finish();
                    overridePendingTransition(R.anim.zoom, R.anim.zoomout);
                }
            }else if(msg.what==1) {
                //录像计时
                current_time++;
                tv_record_time.setText("录像时间：" + DateUtil.longToStringNoYear(current_time));
            }else if(msg.what==2) {
                // Stopping first ends any recording and the old stream before startRealPlay
                // creates a new player; onResume, the level dialog results and a level change all
                // restart through this code.
                stopRealPlay(false);
                startRealPlay();
            }
        }
    };

    /**
     * Height-to-width ratio handed to Utils.getPlayViewLp. handlePlaySuccess resets it to 9/16,
     * and the default height for a 1080-pixel-wide screen comes out as (int)(1080*9/16) = 607.
     */
    private float mRealRatio = 9.0f/16;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.realplayer_page);
        // initData must run before initViews, because initViews reads is_open and its touch setup
        // calls setRealPlaySvLayout, which needs the screen size stored in LocalInfo.
        initData();
        initViews();

    }

    private void initData() {

        mEZOpenSDK = MyApplication.getOpenSDK();
        Intent intent = getIntent();
        Log.d("getVersion", EZOpenSDK.getVersion());
        if (intent != null) {
            // The access token from the intent is set on the SDK singleton before any player or
            // device query is made in startRealPlay.
            EZOpenSDK.getInstance().setAccessToken(intent.getStringExtra("token"
            ));
            mCameraId = intent
                    .getStringExtra("com.videogo.EXTRA_CAMERA_INFO");
            is_open=intent.getStringExtra("is_open");
            id_list= (ArrayList<String>) intent.getExtras().getSerializable("id_list");
            name_list= (ArrayList<String>) intent.getExtras().getSerializable("name_list");

        }
        mLocalInfo = LocalInfo.getInstance();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Stored screen size is what setRealPlaySvLayout later uses, so it reflects the
        // orientation at creation time.
        mLocalInfo.setScreenWidthHeight(dm.widthPixels, dm.heightPixels);

        float density = getResources().getDisplayMetrics().density;

        // Reserves 25dp in pixels, rounded up; at density 2.75 that is ceil(68.75) = 69 pixels,
        // subtracted from the height in portrait.
        mLocalInfo.setNavigationBarHeight((int)Math.ceil(25 * density));


        videoSoundPlayer = MediaPlayer.create(this, R.raw.record);
        cameraSoundPlayer = MediaPlayer.create(this, R.raw.paizhao);

            // Bound to this activity's handleMessage(Message), so player messages are processed on
            // the main thread.
            mHandler = new Handler(this);

        // The receiver only reacts to ACTION_SCREEN_OFF; it stops playback and marks mStatus 4.
        mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenBroadcastReceiver, screenIntentFilter);


        fileUtil=new FileUtil();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Making the surface visible lets surfaceCreated deliver a holder before the delayed
        // restart below creates a player.
        mSurfaceView.setVisibility(View.VISIBLE);

        // Without a camera id from the intent, nothing is started.
        if (null == mCameraId) {
            return;
        }

        if (!mIsPlaying) {

            // The restart is posted 500 ms later as message 2 rather than run now, so it happens
            // after this callback returns and after the surface shown above has had time to be
            // created. After onStop, mIsPlaying is false, so returning to the screen restarts the
            // stream.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            },500);

        }
    }

    private void initViews() {
        // Keeps the display awake while this window is showing, since a screen-off broadcast would
        // stop playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(mOrientation);


        mDisplayView = (RelativeLayout) this.findViewById(R.id.realplay_display_view);

        mTitleArea = (RelativeLayout) this.findViewById(R.id.activity_base_title_rl);
        mBackBtn = (ImageButton) this.findViewById(R.id.iv_back);
        mBackBtn.setOnClickListener(this);

        mTitleTv = (TextView) this.findViewById(R.id.tv_title);
        mTitleTv.setText(getIntent().getStringExtra("name"));

        mRealPlayRatioTv = (TextView) this.findViewById(R.id.realplay_ratio_tv);

        realplay_area=(RelativeLayout) this.findViewById(R.id.realplay_area);

        mSurfaceView = (SurfaceView) this.findViewById(R.id.realplay_wnd_sv);
        mSurfaceView.getHolder().addCallback(this);
        // Stays hidden until onResume so no empty surface shows before playback.
        mSurfaceView.setVisibility(View.INVISIBLE);

        rlyt_refresh_bar=(LinearLayout) findViewById(R.id.rlyt_refresh_bar);
        llyt_record_area=(LinearLayout) findViewById(R.id.llyt_record_area);

        mWaitDialog = new WaitDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mWaitDialog.setCancelable(false);

        mSoundBtn= (ImageButton) findViewById(R.id.imageButton1);
        mSoundBtn.setOnClickListener(this);


        findViewById(R.id.tv_ref).setOnClickListener(this);

        tv_video_level=(TextView) findViewById(R.id.tv_video_level);
        tv_video_level.setOnClickListener(this);

        TextView img_btn_paizhao= (TextView) findViewById(R.id.img_btn_paizhao);
        img_btn_paizhao.setOnClickListener(this);

        tv_record_time= (TextView) findViewById(R.id.tv_record_time);

        img_btn_luxiang= (TextView) findViewById(R.id.img_btn_luxiang);
        img_btn_luxiang.setOnClickListener(this);

        LinearLayout llyt_type= (LinearLayout) findViewById(R.id.llyt_type);
        // setOnClickListener above makes the buttons clickable, so setClickable(false) has to come
        // after it to take effect. Any is_open value other than "0" or "1" leaves the layout
        // defaults.
        if("0".equals(is_open)){
            llyt_type.setVisibility(View.VISIBLE);

            img_btn_paizhao.setClickable(false);

            img_btn_luxiang.setClickable(false);
        }else if("1".equals(is_open)){
            llyt_type.setVisibility(View.GONE);

            img_btn_paizhao.setClickable(true);

            img_btn_luxiang.setClickable(true);
        }

        tv_last= (TextView) findViewById(R.id.tv_last);
        tv_last.setOnClickListener(this);
        tv_last.setClickable(true);

        tv_next= (TextView) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);
        tv_next.setClickable(true);

        mRealPlayPlayLoading = (LoadingTextView) findViewById(R.id.realplay_loading);

        initCostomTouch();
        findViewById(R.id.tv_open_camera).setOnClickListener(this);
    }



    /**
     * Installs the pinch and drag handling on the surface and sizes the surface; initViews calls
     * it after every view it touches has been looked up.
     */
    public void initCostomTouch(){
        mRealPlayTouchListener = new CustomTouchListener() {

            @Override
            public boolean canZoom(float scale) {
                // Zoom is refused unless mStatus is 3 (playing).
                if (3 != mStatus){
                    Log.e("canZoom:::","false");
                    return false;
                }else{
                    Log.e("canZoom:::","true");
                }
                return true;
            }

            @Override
            public boolean canDrag(int direction) {
                // Outside status 3 drags are refused; while playing, each branch below ends with
                // true.
                if (3 != mStatus){
                    Log.e("canDrag:::","no STATUS_PLAY");
                    return false;
                }
                if (mEZPlayer != null && mDeviceInfo != null) {
                    if (0 == direction || 1 == direction) {
                        mDeviceInfo.isSupportPTZ();
                    } else if ((2 == direction || 3 == direction) && mDeviceInfo.isSupportPTZ()) {
                        return true;
                    }
                }
                return true;
            }

            @Override
            public void onZoom(float zoom) {

                LogUtil.debugLog(TAG, "onZoom:" + zoom);
                // Devices reporting isSupportZoom go through startZoom; others fall through to
                // onZoomChange's region scaling.
                if (mEZPlayer != null && mDeviceInfo != null && mDeviceInfo.isSupportZoom()) {//表明设备可进行数码放大

                    startZoom(zoom);
                }
            }

            @Override
            public void onDrag(int direction, float xspeed, float yspeed) {

                LogUtil.debugLog(TAG, "onDrag:" + direction);
                if (mEZPlayer != null) {
                    startDrag(direction, xspeed, yspeed);
                }

            }

            @Override
            public void onEnd(int end) {
                // A finished gesture ends any drag and, on zoom-capable devices, resets the zoom
                // session through stopZoom.
                LogUtil.debugLog(TAG, "onEnd:" + end);
                if (mEZPlayer != null) {
                    stopDrag(false);

                }
                if (mEZPlayer != null && mDeviceInfo != null && mDeviceInfo.isSupportZoom()) {
                    stopZoom();
                }
            }

            @Override
            public void onZoomChange(float ratio, CustomRect oRect,
                                     CustomRect curRect) {

                LogUtil.debugLog(TAG, "onZoomChange:" + ratio);
                // Region scaling is skipped for zoom-capable devices, since onZoom handles them.
                if (mEZPlayer != null && mDeviceInfo != null && mDeviceInfo.isSupportZoom()) {
                    return;
                }
                if (3 == mStatus) {
                    // Ratios just above 1 are raised to 1.1, so for example 1.05 becomes 1.1; the
                    // label then reads "1.1X" and a tiny pinch is not taken for the unzoomed 1.0
                    // case.
                    if (ratio > 1.0f && ratio < 1.1f) {
                        ratio = 1.1f;
                    }
                    setPlayScaleUI(ratio, oRect, curRect);
                }
            }

            @Override
            public void onDoubleClick(MotionEvent e) {
            }

            @Override
            public void onSingleClick() {

            }
        };
        mSurfaceView.setOnTouchListener(mRealPlayTouchListener);
        // Sets the touch listener's scale bounds to the surface's new size and resets the scale to
        // 1.
        setRealPlaySvLayout();
    }


    /**
     * The loading view's visibility is what the button handlers test, so these helpers also open
     * and close the "busy" state; the stop, fail and success variants all just hide it.
     */
    private void setStartloading(){
        mRealPlayPlayLoading.setVisibility(View.VISIBLE);
    }
    public void setStopLoading(){
        mRealPlayPlayLoading.setVisibility(View.GONE);
    }
    public void setLoadingFail(){
        mRealPlayPlayLoading.setVisibility(View.GONE);
    }

    private void setLoadingSuccess(){
        mRealPlayPlayLoading.setVisibility(View.GONE);
    }


    /**
     * Stopping here also ends any running recording through stopRealPlay; onResume starts playback
     * again when the screen returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopRealPlay(false);
        mSurfaceView.setVisibility(View.INVISIBLE);
    }

    private void setPlayLoadingUI() {
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears mIsPlaying, hides the surface and resets the layout and scale, so a later start
     * begins unzoomed.
     */
    private void setPlayStopUI() {
        mIsPlaying = false;
        setStopLoading();
        mSurfaceView.setVisibility(View.INVISIBLE);
        setRealPlaySvLayout();
    }

    /**
     * Sets mIsPlaying, which onResume and onOrientation read, then shows the surface.
     */
    private void setPlayStartUI() {
        mIsPlaying = true;
        setLoadingSuccess();
        mSurfaceView.setVisibility(View.VISIBLE);
    }


    /**
     * Sets mStatus to 2 first, so the screen-off receiver and gesture checks see the stop at once.
     * With a player present, it ends any recording (which opens the save dialog) before stopping
     * the stream.
     */
    private void stopRealPlay(boolean changeOrientation) {
        LogUtil.debugLog(TAG, "stopRealPlay");
        mStatus = 2;
        if (mEZPlayer != null) {
            stopRealPlayRecord();
            mEZPlayer.stopRealPlay();

        }
        setPlayStopUI();
        // With false, portrait is always requested; with true, only when the stored orientation is
        // portrait. handlePlaySuccess unlocks rotation again on the next start.
        if (changeOrientation) {
            if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Releases the receiver and player, then cancels both timers so no tick reaches a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeEZ();
        stopTime();
        stopPlayingTime();
    }

    /**
     * Unregisters the screen receiver and closes sound, voice talk and the stream of the current
     * player.
     */
    public void closeEZ(){
        if (mScreenBroadcastReceiver != null) {
            unregisterReceiver(mScreenBroadcastReceiver);
        }
        if (mEZPlayer != null) {
            mEZPlayer.closeSound();
            mEZPlayer.stopVoiceTalk();
            mEZPlayer.stopRealPlay();
        }

    }


    /**
     * Stops a running or starting stream when the screen turns off, and records state 4 instead of
     * 2.
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (2 != mStatus) {
                    stopRealPlay(false);
                    // Must follow stopRealPlay, which itself sets mStatus to 2.
                    mStatus = 4;
                }
            }
        }
    }


    /**
     * Runs the network check, marks the start and shows loading on the main thread, then fetches
     * device info and creates and starts the player on a worker thread, because those SDK calls
     * block. Progress and the outcome come back as player messages to handleMessage(Message).
     */
    private void startRealPlay() {

        LogUtil.debugLog(TAG, "startRealPlay:::"+mCameraId);
        // Without a network, the failure dialog is shown and mStatus is not changed.
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            showPlayFailDialog(getString(R.string.realplay_play_fail_becauseof_network));
            setPlayStopUI();
            return;
        }
        // Status 1 means starting; gesture checks refuse input until handlePlaySuccess sets 3.
        mStatus = 1;
        setPlayLoadingUI();



        Log.d("getVersion", EZOpenSDK.getVersion());
        (new Thread() {
            @Override
            public void run() {
                try {
                    Intent intent = getIntent();
                    Integer cameraNum = Integer.parseInt(intent
                            .getStringExtra("camerano"));
                    mDeviceInfo = mEZOpenSDK.getDeviceInfo(getIntent().getStringExtra("deviceserial"));
                    // With no device info, mCameraInfo and currentLevel keep their earlier values. A
                    // camera missing from the device's list leaves mCameraInfo null; the player then
                    // reports the failure.
                    if (mDeviceInfo != null) {
                        mCameraInfo = EZUtils.getCameraInfoFromDevice(mDeviceInfo, cameraNum);
                        if (mCameraInfo != null)
                            currentLevel=mCameraInfo.getVideoLevel();
                    }
                    // The new player replaces mEZPlayer; an SDK error leaves the thread without
                    // starting playback, and the loading view stays shown.
                    mEZPlayer = mEZOpenSDK.createPlayer(getIntent().getStringExtra("deviceserial"), cameraNum);
                } catch (BaseException e) {
                    e.printStackTrace();
                    return;
                }

                // It is given the handler before the stream starts, so no status message is lost.
                if (mEZPlayer == null) {
                    return;
                }
                mEZPlayer.setHandler(mHandler);
                mEZPlayer.setSurfaceHold(mSurfaceHolder);

                mEZPlayer.startRealPlay();
            }
        }).start();

        // Loading is shown and set to 0% right after the worker thread starts, without waiting for
        // it.
        setStartloading();

        updateLoadingProgress(0);
    }



    /**
     * Stores the stage in the view's tag and shows it at once; 500 ms later, if no newer stage has
     * replaced the tag, it adds a random 0 to 19.
     */
    private void updateLoadingProgress(final int progress) {
        mRealPlayPlayLoading.setTag(progress);
        mRealPlayPlayLoading.setText(progress + "%");
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (mRealPlayPlayLoading != null) {
                    Integer curProgress = (Integer) mRealPlayPlayLoading.getTag();
                    // The tag check keeps an old callback from overwriting a newer stage: if 20 is
                    // shown and 40 arrives within 500 ms, the callback for 20 finds 40 and does
                    // nothing.
                    if (curProgress != null && curProgress == progress) {
                        Random random = new Random();
                        // The int addition happens before the string join, so 20 plus a draw of 7
                        // shows "27%".
                        mRealPlayPlayLoading.setText(progress + random.nextInt(20) + "%");
                    }
                }
            }
        }, 500);
    }


    // message codes sent by the EZPlayer, plus the video level result
    @Override
    public boolean handleMessage(Message msg) {

        // Codes 100, 125, 126 and 127 step the loading view through 20, 40, 60 and 80 percent; 102
        // is a successful start and 103 a failure whose code is in arg1.
        switch (msg.what) {
            case 100:
                updateLoadingProgress(20);
                break;
            case 102:
                // Sound and voice talk are opened on a successful start unless the user turned them off.
                if (isOnVoice) {
                    mEZPlayer.openSound();
                    mEZPlayer.startVoiceTalk();
                }
                handlePlaySuccess(msg);
                break;
            case 103:

                handlePlayFail(msg.arg1);
                break;
            // After a level change succeeds, the wait dialog is closed and playback is restarted
            // through handler code 2 so the new level takes effect. A failed change does the same
            // at the camera's current level.
            case MSG_SET_VEDIOMODE_SUCCESS:
                handleSetVedioModeSuccess();
                break;
            case MSG_SET_VEDIOMODE_FAIL:
                mWaitDialog.dismiss();
                Toast.makeText(this, "切换清晰度失败", Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessage(2);
                break;
            // Code 107 brings the path of a started recording in msg.obj.
            case 107:

                handleRecordSuccess((String) msg.obj);
                Log.e(MSG_START_RECORD_SUCCESS,((String) msg.obj)+"-------------");
                break;

            // Code 108 brings the recording error code in arg1.
            case 108:
                handleRecordFail(msg.arg1);
                break;
            // The first password handler runs only when a camera id was passed in.
            case 111:
                if (!TextUtils.isEmpty(mCameraId)) {
                    handlePasswordError(R.string.realplay_password_error_title, R.string.realplay_password_error_message3, R.string.realplay_password_error_message1, false);
                }
                break;
            case 112:
                handlePasswordError(R.string.realplay_encrypt_password_error_title, R.string.realplay_encrypt_password_error_message, 0, true);
                break;
            case 125:

                updateLoadingProgress(40);
                break;
            case 126:

                updateLoadingProgress(60);
                break;
            case 127:

                updateLoadingProgress(80);
                break;
            default:
                break;
        }
        // Returning false lets Handler go on to its own handleMessage, which does nothing for a
        // plain Handler.
        return false;
    }

    /**
     * Used only as a log tag for the record-success message.
     */
    private static final  String MSG_START_RECORD_SUCCESS="START_RECORD_SUCCESS";

    /**
     * Sent by setQualityMode's worker thread to mHandler once the level call finishes.
     */
    public static final int MSG_SET_VEDIOMODE_SUCCESS = 105;
    public static final int MSG_SET_VEDIOMODE_FAIL = 106;

    private void handleSetVedioModeSuccess() {



            // The dismissal is wrapped so an exception from the dialog cannot skip the restart
            // below.
            try {

                mWaitDialog.setWaitText(null);
                mWaitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(2);

    }

    /**
     * Marks the stream as playing, sets the level label and layout, and unlocks rotation.
     */
    private void handlePlaySuccess(Message msg) {
        // The viewing timer starts only when none is running or the count is still zero. Restarts
        // from refresh or a level change therefore keep counting toward the 10-minute limit.
        if(mRecordPlayingTimer==null||mRecordPlayingTimerTask==null||playingTime<=0)
            startPlayingTime();
        mStatus = 3;
        mRealRatio = 9.0f/16;
        // Only the three known levels set a label; any other value leaves the previous text.
        if(currentLevel.getVideoLevel()==EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET.getVideoLevel())
            tv_video_level.setText("流畅");
        else if(currentLevel.getVideoLevel()==EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED.getVideoLevel())
            tv_video_level.setText("标清");
        else if(currentLevel.getVideoLevel()==EZConstants.EZVideoLevel.VIDEO_LEVEL_HD.getVideoLevel())
            tv_video_level.setText("高清");

        setRealPlaySvLayout();
        setPlayStartUI();

        // Rotation follows the sensor only once playback succeeds; every stop requests portrait
        // again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    /**
     * Sizes the surface from the stored screen size. In portrait the navigation reserve is
     * subtracted, for example 1920 - 75 = 1845 pixels on a 1080x1920 screen at density 3.
     */
    private void setRealPlaySvLayout() {
        int realWidth = mLocalInfo.getScreenWidth();
        int realHeight;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT){
            realHeight = mLocalInfo.getScreenHeight() - mLocalInfo.getNavigationBarHeight();
        }else {
            realHeight = mLocalInfo.getScreenHeight();
        }
        // Utils.getPlayViewLp gets the ratio, the orientation, the screen width, a default height
        // of width*9/16 and the available area, and returns the surface's size.
        RelativeLayout.LayoutParams realPlaySvLp = Utils.getPlayViewLp(mRealRatio, mOrientation, mLocalInfo.getScreenWidth(), (int) (mLocalInfo.getScreenWidth()*9.0f/16), realWidth, realHeight);
        // The gesture bounds follow the new surface size, with 4.0f passed as the first argument
        // of setSacaleRect.
        mRealPlayTouchListener.setSacaleRect(4.0f, 0, 0, realPlaySvLp.width, realPlaySvLp.height);
        // Resets zoom; setPlayScaleUI returns at once when the scale is already 1.
        setPlayScaleUI(1.0f,null,null);
    }

    /**
     * Stops playback and hides loading, then picks a message for the error code; codes 400902,
     * 101011 and 120005 return before any dialog.
     */
    private void handlePlayFail(int errorCode) {
        LogUtil.debugLog(TAG,"handlePlayFail:"+errorCode);
        stopRealPlay(false);
        setLoadingFail();
        String errorMsg = null;

        // 380045, 400034 and 400901 map to string resources, and 400903 to a fixed text. 400035
        // and 400036 leave the message null; any other code goes through Utils.getErrorTip with
        // the code.
        switch (errorCode) {
            case 380045:
                errorMsg = getString(R.string.remoteplayback_over_link);
                break;
            case 400034:
                errorMsg = getString(R.string.realplay_fail_connect_device);
                break;
            case 400035:
                break;
            case 400036:
                break;
            // Besides the message, a known camera is marked as not shared.
            case 400901:
                if (mCameraInfo != null) {

                    mCameraInfo.setIsShared(0);
                }
                errorMsg = getString(R.string.realplay_fail_device_not_exist);
                break;
            case 400902:

                return;
            case 400903:
                errorMsg = "请在萤石客户端关闭终端绑定 Please close the terminal binding on the fluorite client";
                break;
            case 101011:

                return;
            case 120005:
                return;
            default:
                errorMsg = Utils.getErrorTip(this,
                        R.string.realplay_play_fail, errorCode);
                break;
        }
        // A null or empty message shows no dialog.
        if (!TextUtils.isEmpty(errorMsg)) {
            showPlayFailDialog(errorMsg);
        }

    }


    /**
     * Stops playback; then, with a network, marks mStatus as starting, restarts the loading
     * display at 0% and shows a dialog with the title string. Without a network it shows the
     * network failure message instead.
     */
    private void handlePasswordError(int titleId, int messageId, int firstMsgId, boolean isTerminalBindFailed) {


        stopRealPlay(false);
        setPlayStopUI();

            LogUtil.debugLog(TAG, "startRealPlay");
            if (!ConnectionDetector.isNetworkAvailable(this)) {
                showPlayFailDialog(getString(R.string.realplay_play_fail_becauseof_network));
                return;
            }
            mStatus = 1;
            setPlayLoadingUI();

            updateLoadingProgress(0);
            showPlayFailDialog(getString(titleId));

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The orientation field is updated before onOrientation, which reads it to choose the
        // layout.
        mOrientation = newConfig.orientation;
        onOrientation();
        super.onConfigurationChanged(newConfig);

    }


    /**
     * Switches between a full-screen landscape layout with the controls hidden and a portrait
     * layout with a fixed-height video area; the surface is resized afterwards in both cases.
     */
    private void onOrientation() {

        // Landscape sets full screen, a black background and a video area filling the parent, and
        // hides the title, refresh and record bars.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mDisplayView.setBackgroundColor(getResources().getColor(R.color.black));
            RelativeLayout.LayoutParams fullplay_area_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            realplay_area.setLayoutParams(fullplay_area_params);

            mTitleArea.setVisibility(View.GONE);
            rlyt_refresh_bar.setVisibility(View.GONE);
            llyt_record_area.setVisibility(View.GONE);
        }else{

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDisplayView.setBackgroundColor(getResources().getColor(R.color.application_bg));
            mTitleArea.setVisibility(View.VISIBLE);
            rlyt_refresh_bar.setVisibility(View.VISIBLE);
            llyt_record_area.setVisibility(View.VISIBLE);

            // Portrait uses a 250dp-high area below a 42dp top margin; at density 3 that is 750
            // and 126 pixels.
            RelativeLayout.LayoutParams fullplay_area_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(SimpleRealPlayActivity.this,250));
            fullplay_area_params.setMargins(0, DensityUtil.dip2px(SimpleRealPlayActivity.this,42), 0, 0);
            realplay_area.setLayoutParams(fullplay_area_params);
            // When no stream is playing, portrait is locked again.
            if (!mIsPlaying){

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        setRealPlaySvLayout();
    }


    /**
     * Most actions are refused with a toast while the loading view shows, so a restart or level
     * change cannot overlap a start in progress.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaves with result 400 and the viewing times, as the hardware back key and the
            // 10-minute limit do.
            case R.id.iv_back:


                stopPlayingTime();
                Intent intent=new Intent();
                intent.putExtra("video_id",getIntent().getStringExtra("video_id"));
                intent.putExtra("start_time",getIntent().getStringExtra("start_time"));
                intent.putExtra("end_time",""+DateUtil.getCurrentTime());
                setResult(400, intent);
                finish();
                overridePendingTransition(R.anim.zoom, R.anim.zoomout);
                break;

            // Flips sound and voice talk together on the current player, if any, and keeps the
            // choice in isOnVoice for the next successful start.
            case R.id.imageButton1:

                if (isOnVoice) {
                    if (mEZPlayer != null) {
                        mEZPlayer.closeSound();
                        mEZPlayer.stopVoiceTalk();
                    }
                    isOnVoice = false;
                    mSoundBtn.setImageResource(R.drawable.icon_video_off);

                } else {
                    if (mEZPlayer != null) {
                        mEZPlayer.openSound();
                        mEZPlayer.startVoiceTalk();
                    }
                    isOnVoice = true;
                    mSoundBtn.setImageResource(R.drawable.icon_video_on);


                }
                break;
            // Shows the bottom level chooser only when nothing is loading.
            case R.id.tv_video_level:

                if(mRealPlayPlayLoading.isShown()){
                    Toast.makeText(SimpleRealPlayActivity.this, "视频预览加载中...", Toast.LENGTH_SHORT).show();
                    break;
                }
                setVideoLevel(SimpleRealPlayActivity.this,R.style.CustomDialogOld);
                break;
            case R.id.img_btn_paizhao:
                if(mRealPlayPlayLoading.isShown()){
                    Toast.makeText(this, "视频预览加载中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // actionType is set before the permission request because the grant callback reads
                // it to choose a snapshot or a recording.
                actionType="photo";

                AndPermission.with(this)
                        .requestCode(REQUEST_CODE_PERMISSION_SD)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        .rationale(rationaleListener)
                        .send();
                break;
            case R.id.img_btn_luxiang:
                if(mRealPlayPlayLoading.isShown()){
                    Toast.makeText(this, "视频预览加载中...", Toast.LENGTH_SHORT).show();
                    return;
                }

                actionType="camera";

                AndPermission.with(this)
                        .requestCode(REQUEST_CODE_PERMISSION_SD)
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        .rationale(rationaleListener)
                        .send();

                break;
            case R.id.tv_last:
                lastView();

                break;
            case R.id.tv_next:
                nextView();
                break;
            case R.id.tv_ref:

                if(mRealPlayPlayLoading.isShown()){
                    Toast.makeText(SimpleRealPlayActivity.this, "视频预览加载中...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This needs mCameraInfo from an earlier start; without it only the restart below
                // runs. The player made here is replaced again by the one startRealPlay creates on
                // its worker thread. The level call goes over the network, so it runs on a worker
                // thread.
                if (mEZPlayer != null) {
                    mEZPlayer.stopRealPlay();
                }

                if (mCameraInfo != null) {
                    mEZPlayer = mEZOpenSDK.createPlayer(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo());
                    mEZPlayer.setSurfaceHold(mSurfaceHolder);
                    mEZPlayer.setHandler(mHandler);
                    final EZCameraInfo cameraInfo = mCameraInfo;
                    final int level = currentLevel.getVideoLevel();
                    (new Thread() {
                        @Override
                        public void run() {
                            try {
                                mEZOpenSDK.setVideoLevel(cameraInfo.getDeviceSerial(), cameraInfo.getCameraNo(),
                                        level);
                            } catch (BaseException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                // The restart runs whether or not camera info was known.
                stopRealPlay(false);
                startRealPlay();
                break;
            // Offers to open snapshot and record features through OpenCameraActivity.
            case R.id.tv_open_camera:
                if(mRealPlayPlayLoading.isShown()){
                    Toast.makeText(this, "视频预览加载中...", Toast.LENGTH_SHORT).show();
                    return;
                }
                openCamera(SimpleRealPlayActivity.this);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a dialog with HD, balanced and fluent options plus cancel, shown along the bottom at
     * full display width. It is shown only when the activity is not finishing, and is returned
     * either way.
     */
    public Dialog setVideoLevel(Context context, int theme) {
        final Dialog dialog = new Dialog(context, theme);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_video_level, null);


        // Each level option stops playback, hides the surface, sets currentLevel and hands it to
        // setQualityMode; the restart then comes from the success or fail message.
        view.findViewById(R.id.tv_hd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopRealPlay(false);
                mSurfaceView.setVisibility(View.INVISIBLE);
                currentLevel=EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;
                setQualityMode(currentLevel);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_qx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopRealPlay(false);
                mSurfaceView.setVisibility(View.INVISIBLE);
                currentLevel=EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED;
                setQualityMode(currentLevel);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_lc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopRealPlay(false);
                mSurfaceView.setVisibility(View.INVISIBLE);
                currentLevel=EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET;
                setQualityMode(currentLevel);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });


        // BOTTOM gravity with y = -1000 and a 10000-pixel minimum width is how the dialog is
        // placed along the bottom edge; the width is then capped to the display width below.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();//获取Window的LayoutParam对象
        lp.x = 0;//设置x坐标
        lp.y = -1000;//设置y坐标
        lp.gravity = Gravity.BOTTOM;//设置重力

        view.setMinimumWidth(10000);//设置宽度


        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog
        dialog.setCancelable(true);//默认可用返回键基本，设置false为禁止
        dialog.setContentView(view);


        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        //获取属性
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = display.getWidth();
        dialog.getWindow().setAttributes(params);
        // A finishing activity cannot show a dialog, so the show is skipped then.
        if (context instanceof Activity && (!activity.isFinishing())) {
            dialog.show();
        }

        return dialog;

    }

    public void startDrag(int direction, float xspeed, float yspeed) {
        ;
    }

    public void stopDrag(boolean odd) {
        ;
    }


    /**
     * The caller has already stopped playback, so with no network, no player or no camera info
     * nothing is restarted here. The level call runs on a worker thread because it goes over the
     * network.
     */
    private void setQualityMode(final EZConstants.EZVideoLevel mode) {
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            Utils.showToast(this, R.string.realplay_set_fail_network);
            return;
        }
        if (mEZPlayer != null && mCameraInfo != null) {

            mWaitDialog.setWaitText(getString(R.string.setting_video_level));
            mWaitDialog.show();

            (new Thread() {
                @Override
                public void run() {
                    try {
                        // This call blocks on the network; currentLevel is set and the success
                        // message sent only after it returns.
                        mEZOpenSDK.setVideoLevel(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo(),
                                mode.getVideoLevel());
                        currentLevel = mode;
                        Message msg = Message.obtain();
                        msg.what = MSG_SET_VEDIOMODE_SUCCESS;
                        mHandler.sendMessage(msg);
                        LogUtil.i(TAG, "setQualityMode success");
                        // The camera info is updated after the message is posted, on this worker
                        // thread.
                        mCameraInfo.setVideoLevel(mode.getVideoLevel());
                    } catch (BaseException e) {
                        // After a failed call the level is set to fluent, so the label shown after
                        // the restart reads that level.
                        currentLevel = EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET;
                        e.printStackTrace();
                        Message msg = Message.obtain();
                        msg.what = MSG_SET_VEDIOMODE_FAIL;
                        mHandler.sendMessage(msg);
                        LogUtil.i(TAG, "setQualityMode fail");
                    }
                }
            }).start();
        }
    }

    /**
     * Moves to the camera at pos - 1 through video(); at pos 0 only a toast is shown. "pos" must
     * be a numeric string, since Integer.parseInt reads it.
     */
    public void lastView(){
        UserInfo userInfo=UserInfo.getDefaultInstant(this);
        String pos=getIntent().getStringExtra("pos");
        if(Integer.parseInt(pos)==0){
            Toast.makeText(this,"已是第一个",Toast.LENGTH_SHORT).show();
        }else {
            if(mRealPlayPlayLoading.isShown()){
                Toast.makeText(this, "视频预览加载中...", Toast.LENGTH_SHORT).show();
                return;
            }
            // The token and school id come from the stored user info, and the neighbor's id and
            // name from the same index of both lists.
            video(userInfo.getToken(),id_list.get(Integer.parseInt(pos)-1),userInfo.getCurrentSchoolId(),name_list.get(Integer.parseInt(pos)-1),Integer.parseInt(pos)-1);
        }


    }

    /**
     * Moves to pos + 1; with five cameras, pos "4" only shows a toast, while pos "2" requests
     * index 3.
     */
    public void nextView(){
        UserInfo userInfo=UserInfo.getDefaultInstant(this);

        String pos=getIntent().getStringExtra("pos");
        if(Integer.parseInt(pos)==(id_list.size()-1)){
            Toast.makeText(this,"已是最后一个",Toast.LENGTH_SHORT).show();
        }else{
            if(mRealPlayPlayLoading.isShown()){
                Toast.makeText(this, "视频预览加载中...", Toast.LENGTH_SHORT).show();
                return;
            }
            video(userInfo.getToken(),id_list.get(Integer.parseInt(pos)+1),userInfo.getCurrentSchoolId(),name_list.get(Integer.parseInt(pos)+1),Integer.parseInt(pos)+1);
        }

    }

    /**
     * Posts the token, camera id, school id and action "2" to the monitor endpoint. On status 1 it
     * replaces this screen with a new instance for the returned camera; any other answer shows the
     * server's msg text.
     */
    public void video(String token,String id,String school_id,final String name,final int pos){
        HttpUtils httpUtils=new HttpUtils();
        RequestParams params=new RequestParams();
        params.addBodyParameter("token",token);
        params.addBodyParameter("id",id);
        params.addBodyParameter("school_id",school_id);
        params.addBodyParameter("action","2");
        Log.i("GET_VIDEO_INFO","https://server.example/app/UserApi/Monitor?id="+id+"&school_id="+school_id);

        httpUtils.send(HttpRequest.HttpMethod.POST, "https://server.example/app/UserApi/Monitor", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(SimpleRealPlayActivity.this,"服务器连接失败",Toast.LENGTH_SHORT).show();
                mWaitDialog.dismiss();

            }

            @Override
            public void onStart() {


                // The wait dialog is shown once for the request and closed on every outcome below.
                if(!mWaitDialog.isShowing()) {

                    mWaitDialog.show();
                }
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    String jsonAll=responseInfo.result;
                    Log.i("GET_VIDEO_INFO:::",jsonAll+"---------");
                    JSONObject inJson=new JSONObject(jsonAll);
                    if(!inJson.isNull("status")){
                        // The status is compared as text, so an int 1 matches "1"; a non-numeric
                        // status throws JSONException, caught below.
                        if("1".equals(inJson.getInt("status")+"")){
                            // The viewing timer is cancelled and this screen finished before the
                            // new one opens, so only one instance stays on the back stack.
                            stopPlayingTime();
                            SimpleRealPlayActivity.this.finish();

                            JSONObject result=new JSONObject(inJson.getString("result"));

                            // The new instance gets the same lists and is_open, the new index as a
                            // string, and the device serial, camera number, token, app key and
                            // camera id from the result.
                            Intent intent=new Intent(SimpleRealPlayActivity.this,SimpleRealPlayActivity.class);
                            intent.putExtra("name",name);
                            intent.putExtra("is_open",is_open);
                            intent.putExtra("pos",""+pos);
                            intent.putExtra("id_list",id_list);
                            intent.putExtra("name_list",name_list);

                            intent.putExtra("deviceserial",result.getString("deviceserial"));
                            intent.putExtra("camerano",result.getString("camerano"));
                            intent.putExtra("token",result.getString("accessToken"));
                            intent.putExtra("appKey",result.getString("appKey"));
                            intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", result.getString("cameraid"));

                            startActivity(intent);
                            overridePendingTransition(R.anim.zoomin, R.anim.zoom);

                        }else{
                            Toast.makeText(SimpleRealPlayActivity.this,inJson.getString("msg"),Toast.LENGTH_SHORT).show();

                        }
                    }else {
                        Toast.makeText(SimpleRealPlayActivity.this,inJson.getString("msg"),Toast.LENGTH_SHORT).show();

                    }

                    mWaitDialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                    mWaitDialog.dismiss();
                }
            }
        });
    }

    /**
     * The snapshot goes to a fixed temporary file first. dialogCreateFile then copies it into the
     * chosen folder and deletes the temporary file. With no player yet, nothing is taken.
     */
    public void makePhoto(){
        if (mEZPlayer == null) {
            return;
        }
        photo_temp_path="/sdcard/video_snapshots.jpg";
            (new Thread() {
                @Override
                public void run() {
                    // Capture and encoding run off the main thread; the shutter sound plays
                    // whether or not a frame came back.
                    Bitmap bitmap = mEZPlayer.capturePicture();
                    cameraSoundPlayer.start();
                    if (bitmap != null) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(photo_temp_path);
                            // Written as JPEG at quality 100 to the fixed temporary path.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            bitmap.recycle();
                            // The save dialog is a view, so it is opened on the main thread.
                            SimpleRealPlayActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogCreateFile(SimpleRealPlayActivity.this,"pic","","");

                                }
                            });
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            if (bitmap != null) bitmap.recycle();
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }).start();
    }

    /**
     * Shown by AndPermission when a rationale is due; the positive button resumes the request and
     * the negative one cancels it.
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            AlertDialog.build(SimpleRealPlayActivity.this)
                    .setTitle(R.string.title_dialog)
                    .setMessage(R.string.message_permission_rationale)
                    .setPositiveButton(R.string.btn_dialog_yes_permission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            rationale.resume();
                        }
                    })
                    .setNegativeButton(R.string.btn_dialog_no_permission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();

                            rationale.cancel();
                        }
                    }).show();
        }
    };
    /**
     * "photo" or "camera", set by the click handler just before the storage permission request.
     */
    private String actionType = "photo";
    /**
     * Set by makePhoto and cleared by dialogCreateFile once the temporary snapshot is deleted.
     */
    private String photo_temp_path=null;

    // writes the local record stream into temp_record_path
    private SystemTransform.OutputDataCB mLocalRecordCb = new SystemTransform.OutputDataCB() {
        @Override
        public void onOutputData(byte[] data, int length, int dataType, int timeStamp) {
            // The stream is opened on the first chunk, replacing any file already at the path;
            // later chunks reuse mOs.
            if (mOs == null) {
                File file = new File(temp_record_path);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    mOs = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            try {
                mOs.write(data, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * AndPermission calls this through the annotation when request code 101 is granted; it then
     * takes the snapshot or toggles recording as actionType says.
     */
    @PermissionYes(REQUEST_CODE_PERMISSION_SD)
    private void getMultiYes(List<String> grantedPermissions) {
        Toast.makeText(this, R.string.message_post_succeed, Toast.LENGTH_SHORT).show();

        if(actionType.equals("photo"))
            makePhoto();
        else if(actionType.equals("camera"))
            onRecordBtnClick();
    }

    /**
     * Called on denial; when the denial is permanent, it offers the system settings screen under
     * request code 300.
     */
    @PermissionNo(REQUEST_CODE_PERMISSION_SD)
    private void getMultiNo(List<String> deniedPermissions) {
        Toast.makeText(this, R.string.message_post_failed, Toast.LENGTH_SHORT).show();

        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {

            AndPermission.defaultSettingDialog(this, REQUEST_CODE_SETTING)
                    .setTitle(R.string.title_dialog)
                    .setMessage(R.string.message_permission_failed)
                    .setPositiveButton(R.string.btn_dialog_yes_permission)
                    .setNegativeButton(R.string.btn_dialog_no_permission, null)
                    .show();
        }
    }



    /**
     * Forwarding the result to AndPermission is what triggers the annotated grant and denial
     * methods above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Toggles recording: with a path set it stops and saves, otherwise it checks storage, saves a
     * start frame and starts the player's local recording into the temporary file.
     */
    private void onRecordBtnClick() {


        if (null != mRecordFilePath) {
            stopRealPlayRecord();
        } else {
            if (!SDCardUtil.isSDCardUseable()) {
                Utils.showToast(this, R.string.remoteplayback_SDCard_disable_use);
                return;
            }
            // Needs at least 10 * 1024 * 1024 = 10485760 as reported by
            // SDCardUtil.getSDCardRemainSize before starting.
            if (SDCardUtil.getSDCardRemainSize() < 10 * 1024 * 1024) {
                Utils.showToast(this, R.string.remoteplayback_record_fail_for_memory);
                return;
            }

            if (mEZPlayer != null) {

                // The generated path is used only for the start frame and thumbnail; the video
                // itself goes to temp_record_path.
                String recordPath = EZUtils.generateCaptureFilePath(mLocalInfo.getFilePath(), getIntent().getStringExtra("com.videogo.EXTRA_CAMERA_INFO"), getIntent().getStringExtra("deviceserial"));
                String rThumnailPath = EZUtils.generateThumbnailFilePath(recordPath);

                mRecordPicPath = recordPath + ".jpg";
                (new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        // The start frame is captured on a worker thread and saved twice, as a
                        // thumbnail at the thumbnail path plus ".jpg" and as a full picture at
                        // mRecordPicPath.
                        Bitmap bitmap = mEZPlayer.capturePicture();
                        if (bitmap != null) {
                            try {
                                if (!TextUtils.isEmpty(recordPath) && !TextUtils.isEmpty(rThumnailPath)) {
                                    EZUtils.saveCapturePictrue(null, rThumnailPath + ".jpg", bitmap);
                                    EZUtils.saveCapturePictrue(recordPath + ".jpg", null, bitmap);

                                    Log.e("path::::",recordPath+"-------"+rThumnailPath);
                                } else {
                                    bitmap.recycle();
                                }
                            } catch (InnerException e) {
                                e.printStackTrace();
                            } finally {
                                bitmap.recycle();
                            }
                        }
                    }

                }).start();
                videoSoundPlayer.start();



                // mRecordFilePath is set only when the player reports that recording started; the
                // icon change and the timer below follow either way.
                if (mEZPlayer.startLocalRecordWithFile(temp_record_path)) {
                    mRecordFilePath = temp_record_path;
                }
                Drawable drawable = getResources().getDrawable(R.drawable.icon_video_ing);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                img_btn_luxiang.setCompoundDrawables(null, drawable, null, null);
               startTime();

            }

        }

    }
    /**
     * Only acts while a player exists and a recording is flagged. It plays the sound, stops the
     * recording, restores the icon, stops the timer and opens the save dialog.
     */
    private void stopRealPlayRecord() {

        if (mEZPlayer != null && null != mRecordFilePath) {
            videoSoundPlayer.start();
            mEZPlayer.stopLocalRecord();



            Drawable drawable = getResources().getDrawable(R.drawable.ic_videocam);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            img_btn_luxiang.setCompoundDrawables(null, drawable, null, null);
            stopTime();
            // The save dialog gets the paths before they are cleared below, so it keeps its own
            // copies.
            dialogCreateFile(this,"video",mRecordFilePath,mRecordPicPath);

            tv_record_time.setVisibility(View.GONE);

            // Clearing the paths lets the next record click start a new recording.
            mRecordFilePath=null;
            mRecordPicPath=null;
        }
    }

    /**
     * Asks for a folder, either typed or picked from the existing folders, then copies the
     * temporary snapshot or the recording and its start frame there under timestamped names.
     */
    public Dialog dialogCreateFile(final Context context, final String type, final String recordFilePath, final String recordPicPath) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_save_file, null);

        TextView okButton = (TextView) view.findViewById(R.id.tv_ok);
        final EditText edit_file_name = (EditText) view.findViewById(R.id.edit_file_name);
        final TextView tv_file_name = (TextView) view.findViewById(R.id.tv_file_name);
        final ListView listview_file = (ListView) view.findViewById(R.id.listview_file);


        view.findViewById(R.id.rlyt_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(listview_file.isShown()){
                    listview_file.setVisibility(View.GONE);
                }else {
                    listview_file.setVisibility(View.VISIBLE);
                    List<String> list=new ArrayList<String>();
                    // The picker lists every entry name under "kankan" on external storage, and is
                    // refreshed each time it opens.
                    File file = new File(Environment.getExternalStorageDirectory() + "/kankan");
                    if(file.exists()){
                        File[] files=file.listFiles();
                        for(int i=0;i<files.length;i++){
                            list.add(files[i].getName());
                        }
                    }

                    MyAdapter myAdapter=new MyAdapter(context,list,tv_file_name,listview_file);
                    listview_file.setAdapter(myAdapter);
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String file_name;
                // A typed name wins; otherwise tv_file_name must hold a picked folder and not its
                // placeholder text, or a toast asks for one.
                if(TextUtils.isEmpty(edit_file_name.getText())){
                    if("选择已有的文件夹名称".equals(tv_file_name.getText().toString())){
                        Toast.makeText(context,"请创建文件夹或者选择文件夹",Toast.LENGTH_SHORT).show();
                        return;

                    }else{
                        file_name=tv_file_name.getText().toString();

                    }
                }else{
                    file_name=edit_file_name.getText().toString();
                }

                if ("pic".equals(type)){

                    Date nowTime = new Date(System.currentTimeMillis());
                    // The quoted IMG is literal text, so names follow IMG_yyyyMMdd_HHmmss.jpg.
                    SimpleDateFormat sdFormatter = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");

                    String fileName = sdFormatter.format(nowTime)+".jpg";
                    // The snapshot is copied from the temporary file into the chosen folder, and
                    // the temporary file is then deleted.
                    fileUtil.copyFile(photo_temp_path,fileUtil.createKanKanFile(file_name,fileName));

                    File f=new File(photo_temp_path);
                    if(f.exists()){
                        f.delete();
                        photo_temp_path=null;
                    }


                    Toast.makeText(SimpleRealPlayActivity.this,"已保存至"+file_name+"相册",Toast.LENGTH_SHORT).show();


                    dialog.dismiss();

                }else{
                    // A single timestamp names both the .mp4 and the .jpg, so the video and its
                    // start frame share a base name.
                    Date nowTime = new Date(System.currentTimeMillis());
                    SimpleDateFormat sdFormatter = new SimpleDateFormat("'Video'_yyyyMMdd_HHmmss");
                    String fileName = sdFormatter.format(nowTime)+".mp4";
                    String fileNameIMG = sdFormatter.format(nowTime)+".jpg";
                    Log.e("mRecordFilePath:::::",recordFilePath+"---------");

                    // The start frame goes to createKanKanFileTEMP and the video into the chosen
                    // folder.
                    fileUtil.copyFile(recordPicPath,fileUtil.createKanKanFileTEMP(fileNameIMG));

                    fileUtil.copyFile(recordFilePath,fileUtil.createKanKanFile(file_name,fileName));



                    Toast.makeText(SimpleRealPlayActivity.this,"已保存至"+file_name+"相册",Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }

            }
        });

        dialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog
        dialog.setCancelable(true);//默认可用返回键基本，设置false为禁止
        dialog.setContentView(view);


        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        //获取属性
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is 80dp narrower than the display.
        params.width = display.getWidth()-DensityUtil.dip2px(context,80);
        dialog.getWindow().setAttributes(params);
        if (context instanceof Activity && (!activity.isFinishing())) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        return dialog;

    }

    /**
     * Lists folder names in the save dialog; tapping a row copies its name into tv and closes the
     * list.
     */
    public class MyAdapter extends BaseAdapter {

        private Context context;
        private List<String> list;
        private TextView tv;
        private ListView listview_file;

        public MyAdapter(Context context, List<String> list, TextView tv,ListView listview_file) {
            this.context = context;
            this.list = list;
            this.tv=tv;
            this.listview_file=listview_file;
        }

        @Override
        public int getCount() {
            // An empty or null list shows no rows.
            if (list != null && list.size() > 0) {
                return list.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_bind_detail, null);
                viewHolder = new ViewHolder();
                viewHolder.item_name = (TextView) convertView.findViewById(R.id.item_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.item_name.setText(list.get(position).toString());

            // The listener is set again on each bind, so a recycled row picks the name at its
            // current position.
            viewHolder.item_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv.setText(list.get(position).toString());
                    listview_file.setVisibility(View.GONE);

                }
            });



            return convertView;
        }

        class ViewHolder {
            TextView item_name;
        }

    }



    /**
     * The back key leaves with the same result as the back button; returning true consumes it so
     * the default handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){

            stopPlayingTime();
            Intent intent=new Intent();
            intent.putExtra("video_id",getIntent().getStringExtra("video_id"));
            intent.putExtra("start_time",getIntent().getStringExtra("start_time"));
            intent.putExtra("end_time",""+DateUtil.getCurrentTime());
            setResult(400, intent);
            finish();
            overridePendingTransition(R.anim.zoom, R.anim.zoomout);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses the previous failure dialog first and skips showing a new one while the activity
     * is finishing.
     */
    private void showPlayFailDialog(String error){

        dismissDialog(mPlayFailDialog);
        mPlayFailDialog = null;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(error);
        builder.setPositiveButton(R.string.confirm, null);
        if (!isFinishing()) {
            mPlayFailDialog = builder.show();
        }
    }


    /**
     * Both surface callbacks keep the field and the current player on the newest holder, so a
     * surface rebuilt after rotation or a return keeps receiving frames.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {

        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(holder);
        }
        mSurfaceHolder = holder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(holder);
        }
        mSurfaceHolder = holder;
        LogUtil.debugLog(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // The player is detached from a surface that is going away.
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(null);
        }
        mSurfaceHolder = null;


    }


    /**
     * Dismissal errors are swallowed so closing an old dialog cannot stop a new one from showing.
     */
    private void dismissDialog(android.app.AlertDialog dlg) {
        if (dlg != null && dlg.isShowing() && !isFinishing()) {
            try {
                dlg.dismiss();
            } catch (Exception e) {
                ;
            }
        }
    }


    /**
     * Called with the path the player sends when recording starts; it shows the timer label at
     * zero, while the count itself was started by onRecordBtnClick.
     */
    private void handleRecordSuccess(String filePath) {

        if (null == mCameraId) {

            return;
        }
        // A null or empty path falls back to the temporary recording file.
        if(filePath==null||"".equals(filePath))
            mRecordFilePath=temp_record_path;
        else
            mRecordFilePath = filePath;
        tv_record_time.setVisibility(View.VISIBLE);
        tv_record_time.setText("录像时间：00:00");

    }

    /**
     * Reports the error code; if a recording was flagged, it runs the normal stop, which also
     * opens the save dialog.
     */
    private void handleRecordFail(int errorCode) {
        Utils.showToast(this, R.string.remoteplayback_record_fail, errorCode);
        if(null != mRecordFilePath){
            stopRealPlayRecord();
        }
    }


    /**
     * Tracks one zoom session in mZoomScale and starts a new one when the gesture switches between
     * zooming in (above 1.01) and zooming out. Only the field and the log change here.
     */
    private void startZoom(float zoom) {
        if (mEZPlayer == null) {
            return;
        }

        boolean oldFlag = false;
        if (mZoomScale > 1.01){
            oldFlag = true;
        }else{
            oldFlag = false;
        }

        boolean curFlag = false;
        if (zoom > 1.01){
            curFlag = true;
        }else{
            curFlag = false;
        }


        // Crossing 1.01 ends the session; for example, going from 1.5 to 0.8 resets the scale to
        // 0.
        if (0 != mZoomScale && (oldFlag != curFlag)) {
            LogUtil.debugLog(TAG, "startZoom stop:" + mZoomScale);
            mZoomScale = 0;

        }

        // A new session records the incoming scale, so after that reset 0.8 is stored, while going
        // from 1.5 to 2.0 keeps 1.5.
        if (0 != zoom) {
            if ((0 == mZoomScale) || (oldFlag != curFlag)) {
                mZoomScale = zoom;
                LogUtil.debugLog(TAG, "startZoom start:" + mZoomScale);

            }
        }
    }

    /**
     * Ends the session when a gesture finishes, provided a player exists.
     */
    private void stopZoom() {
        if (mEZPlayer == null) {
            return;
        }

        if (0 != mZoomScale) {
            LogUtil.debugLog(TAG, "stopZoom stop:" + mZoomScale);
            mZoomScale = 0;

        }
    }


    /**
     * Applies a software zoom by giving the player a display region and shows the scale label,
     * remembering the scale in mPlayScale.
     */
    private void setPlayScaleUI(float curScale, CustomRect oRect, CustomRect curRect) {
        RelativeLayout.LayoutParams layoutParams = null;
        // At scale 1 the label is hidden and the region turned off, unless the scale was already
        // 1.
        if (curScale == 1.0f) {

            if (mPlayScale == curScale) {
                return;
            }


            mRealPlayRatioTv.setVisibility(View.GONE);
            try {
                if (mEZPlayer != null) {
                    mEZPlayer.setDisplayRegion(false, null, null);
                }
            } catch (BaseException e) {
                e.printStackTrace();
            }
        } else {

            // At an unchanged scale only the region is refreshed, which follows panning without
            // redrawing the label.
            if (mPlayScale == curScale) {
                try {
                    if (mEZPlayer != null) {
                        mEZPlayer.setDisplayRegion(true, oRect, curRect);
                    }
                } catch (BaseException e) {
                    e.printStackTrace();
                }
                return;
            }

            layoutParams = (RelativeLayout.LayoutParams) mRealPlayRatioTv
                    .getLayoutParams();
            // The label sits 10dp from the top-left in portrait, and 70dp across and 20dp down in
            // landscape.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.setMargins(Utils.dip2px(this, 10),
                        Utils.dip2px(this, 10), 0, 0);
            } else {
                layoutParams.setMargins(Utils.dip2px(this, 70),
                        Utils.dip2px(this, 20), 0, 0);
            }
            mRealPlayRatioTv.setLayoutParams(layoutParams);
            // The label keeps at most three characters, so 2.345 shows "2.3X" and 3.0 shows
            // "3.0X".
            String scaleText = String.valueOf(curScale);
            mRealPlayRatioTv.setText(scaleText.subSequence(0, Math.min(3, scaleText.length())) + "X");
            mRealPlayRatioTv.setVisibility(View.VISIBLE);
            try {
                if (mEZPlayer != null) {
                    mEZPlayer.setDisplayRegion(true, oRect, curRect);
                }
            } catch (BaseException e) {
                e.printStackTrace();
            }
        }
        mPlayScale = curScale;
    }

    /**
     * Pairs with MobclickAgent.onResume in onResume so the session is counted.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Confirms opening snapshot and record features; confirm starts OpenCameraActivity with
     * request code 100.
     */
    public Dialog openCamera(Context context) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);

        ((TextView)view.findViewById(R.id.tv_title)).setText("是否开通拍照和录像");

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                dialog.dismiss();
                Intent intent_open=new Intent(context, OpenCameraActivity.class);
                startActivityForResult(intent_open, 100);
                overridePendingTransition(R.anim.zoomin, R.anim.zoom);
            }
        });


        dialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog
        dialog.setCancelable(true);//默认可用返回键基本，设置false为禁止
        dialog.setContentView(view);


        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        //获取属性
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = display.getWidth()-DensityUtil.dip2px(context,80);
        dialog.getWindow().setAttributes(params);
        if (context instanceof Activity && (!activity.isFinishing())) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        return dialog;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {

            // Result 200 from that screen stops the viewing timer and closes this one.
            if(resultCode==200){

                stopPlayingTime();
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }


}
