/*
 * Plays one video, whose address comes from the launching intent's "url" extra, on a SurfaceView
 * with a pause button, a seek bar and elapsed/total time labels. The player is created and given
 * its source in onCreate, but preparation only starts once the surface exists. play() then
 * installs the listener that actually starts playback, and the prepared flag lets either event
 * (preparation or the play request) come first. While playing, a background thread polls the
 * position every 500 ms and posts it through the handler to the time label. Losing the surface
 * stops the player and remembers the position so the next surface resumes there, and stop()
 * releases the player for good.
 */
package com.brabeno.kindergarten.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.sharedPreferences.SettingInfo;
import com.brabeno.kindergarten.util.DateUtil;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.NetHelper;

/**
 * Implements the video-size listener to orient and fit the surface, and the handler callback to
 * receive position updates from the polling thread.
 */
@SuppressLint("HandlerLeak")
public class VideoPlay extends Activity implements MediaPlayer.OnVideoSizeChangedListener, Handler.Callback {
    private SeekBar seekBar;
    private SurfaceView sv;
    private MediaPlayer mediaPlayer;
    /**
     * Keeps the polling thread's loop running; set true when playback starts and cleared by
     * stop(), replay() and the error listener.
     */
    private boolean isPlaying;
    /**
     * Position in milliseconds saved when the surface is destroyed during playback; surfaceCreated
     * resumes from it and resets it to 0, so 0 means there is nothing to resume.
     */
    private int currentPosition = 0;
    private Button btn_pause;
    private TextView tv_all_sec, tv_current_sec;
    private Handler handler;
    private LinearLayout loading;
    private static final String TAG = "VideoPlay";
    private SettingInfo mSettingInfo;
    /**
     * Screen size in pixels, captured in onVideoSizeChanged and used to compute the surface
     * margins.
     */
    private int mSurfaceViewWidth;
    private int mSurfaceViewHeight;
    /**
     * Holds the intent's "flag" extra; "native_video" makes onCreate start playback without the
     * network checks. getStringExtra can return null, which the constant-first equals tolerates.
     */
    private String flag = "";
    private boolean prepared;//播放器已准备好，停止前不能再准备

    @Override
    public boolean handleMessage(Message msg) {
        // what 0 is the only message the polling thread sends, with obj holding the formatted
        // position; hiding the loading view here also clears it once the first update arrives.
        if (msg.what == 0) {
            loading.setVisibility(View.GONE);
            tv_current_sec.setText(msg.obj.toString());
        }
        // Returning false lets the Handler fall through to its own handleMessage, which is not
        // overridden here.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Order matters: initPlay needs the surface view found by initWidget, and the branch below
        // reads flag and the settings loaded by initData.
        initData();
        initWidget();
        initPlay();
        // Local videos autoplay; anything else autoplays only when the network-status setting is
        // "1" and Wi-Fi is connected, otherwise the button shows "播放" and waits for a tap handled
        // by pause().
        if ("native_video".equals(flag)) {
            loading.setVisibility(View.VISIBLE);
            btn_pause.setText("暂停");
            btn_pause.setBackgroundResource(R.drawable.ic_pause_circle_normal);
            // Only arms playback; it actually begins when preparation, started in surfaceCreated,
            // completes.
            play(0);
        } else {
            if (mSettingInfo.getNetworkStatus().equals("1") && NetHelper.isWiFiConnectOk(this)) {
                loading.setVisibility(View.VISIBLE);
                btn_pause.setText("暂停");
                btn_pause.setBackgroundResource(R.drawable.ic_pause_circle_normal);
                play(0);
            } else {
                loading.setVisibility(View.GONE);
                btn_pause.setText("播放");
            }
        }
    }

    public void initData() {
        mSettingInfo = SettingInfo.getDefaultInstant(this);
        // Handler built on the UI thread with this class as its callback, so messages from the
        // polling thread are handled on the UI thread.
        handler = new Handler(this);
        flag = getIntent().getStringExtra("flag");
    }

    public void initWidget() {
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        sv = (SurfaceView) findViewById(R.id.sv);
        btn_pause = (Button) findViewById(R.id.btn_pause);
        btn_pause.setOnClickListener(click);
        seekBar.setOnSeekBarChangeListener(change);
        loading = (LinearLayout) findViewById(R.id.loading);
        findViewById(R.id.rlyt_del).setOnClickListener(click);
        findViewById(R.id.rlyt_bg).setOnClickListener(click);
        tv_all_sec = (TextView) findViewById(R.id.tv_all_sec);
        tv_current_sec = (TextView) findViewById(R.id.tv_current_sec);
    }

    public void initPlay() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Any failure here, such as a missing url extra, is only printed; the surface callback
            // below is then never registered and the player is never prepared.
            mediaPlayer.setDataSource(getIntent().getStringExtra("url"));
            // Placeholder listener that only records readiness; play() replaces it with the one
            // that starts playback.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;//未点播放时画面已准备好，点播放时再开始
                }
            });
            SurfaceHolder holder = sv.getHolder();
            // Preparation waits for surfaceCreated so the display is attached before the player
            // prepares.
            holder.addCallback(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // stop() releases the player before finish(); the stop() in onDestroy then sees null
            // and does nothing.
            stop();
            finish();
            // Zero animations close the screen without a transition.
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        // Only a playing player is stopped and its position saved; a paused one keeps its state
        // and prepared stays true, so surfaceCreated neither prepares it again nor seeks.
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    currentPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.stop();
                    // A stopped player must be prepared again before it can start, so the flag is
                    // cleared for surfaceCreated.
                    prepared = false;
                }
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            mediaPlayer.setDisplay(sv.getHolder());
            if (!prepared) {//暂停中的播放器仍已准备好
                mediaPlayer.prepareAsync();
            }
            // Resumes after the surface is rebuilt: stopped at 42000 ms, play(42000) waits for the
            // new preparation and then seeks there.
            if (currentPosition > 0) {
                play(currentPosition);
                currentPosition = 0;
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    /**
     * Arms playback at msec milliseconds by installing the prepared, completion and error
     * listeners, and starts at once if the player is already prepared. Requires a live
     * mediaPlayer, so it cannot follow stop().
     */
    protected void play(final int msec) {
        loading.setVisibility(View.VISIBLE);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        System.out.println(getIntent().getStringExtra("url") + "-------------------");
        MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                loading.setVisibility(View.GONE);
                // start comes before seekTo, so playback begins at the current point and then
                // jumps to msec.
                mediaPlayer.start();
                mediaPlayer.seekTo(msec);
                //获取视频的时长
                seekBar.setMax(mediaPlayer.getDuration());
                tv_all_sec.setText(DateUtil.longToStringNoYear_(mediaPlayer.getDuration()));
                // Each pass through onPrepared starts a new polling thread; its loop runs until
                // isPlaying is cleared, and any exception inside it ends the thread.
                new Thread() {
                    public void run() {
                        try {
                            isPlaying = true;
                            while (isPlaying) {
                                int current = mediaPlayer.getCurrentPosition();
                                // The bar's max is the duration in ms, so the raw position maps
                                // directly onto its progress.
                                seekBar.setProgress(current);
                                Message msg = handler.obtainMessage();
                                msg.obj = DateUtil.longToStringNoYear_(mediaPlayer.getCurrentPosition());
                                msg.what = 0;
                                handler.sendMessage(msg);
                                // 500 ms between updates sets the refresh rate of the bar and the
                                // label.
                                sleep(500);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                }.start();
            }
        };
        mediaPlayer.setOnPreparedListener(onPrepared);
        // Reaching the end closes the screen; onDestroy then releases the player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                finish();
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Clearing prepared and calling play(0) arms the listeners for a later
                // preparation; returning false makes MediaPlayer also call the completion
                // listener, which finishes the activity.
                prepared = false;
                play(0);
                isPlaying = false;
                return false;
            }
        });
        if (prepared) {//已先准备好，监听设置晚了，现在开始
            onPrepared.onPrepared(mediaPlayer);
        }
    }

    private SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek is applied only while the player runs; during a pause the drag is ignored
            // and the still-running polling thread moves the thumb back to the real position.
            int progress = seekBar.getProgress();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(progress);
                    System.out.println(progress + "==================");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * Uses the button's label as its state: "播放" starts from 0 (asking first when not on Wi-Fi),
     * "继续" resumes, and any other label pauses a running player and switches the label to "继续".
     */
    protected void pause() {
        if (btn_pause.getText().toString().trim().equals("播放")) {
            // Off Wi-Fi the tip dialog decides; its confirm button repeats the steps of this
            // branch.
            if (NetHelper.isWiFiConnectOk(this)) {
                btn_pause.setText("暂停");
                btn_pause.setBackgroundResource(R.drawable.ic_pause_circle_normal);
                loading.setVisibility(View.VISIBLE);
                play(0);
            } else {
                showTip(this);
            }
        } else if (btn_pause.getText().toString().trim().equals("继续")) {
            btn_pause.setText("暂停");
            btn_pause.setBackgroundResource(R.drawable.ic_pause_circle_normal);
            // Resumes the prepared player in place; the polling thread, still looping, picks up
            // the new position.
            mediaPlayer.start();
        } else {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btn_pause.setText("继续");
                btn_pause.setBackgroundResource(R.drawable.ic_play_circle_normal);
            }
        }
    }

    /**
     * If playing, rewinds in place; otherwise ends the old polling loop and arms a fresh start
     * from 0.
     */
    protected void replay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(0);
            return;
        }
        isPlaying = false;
        play(0);
    }

    protected void stop() {
        // The null check lets stop() run more than once (back key, close button, onDestroy)
        // without error; clearing isPlaying ends the polling loop.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }
    }

    private View.OnClickListener click = new View.OnClickListener()
    {
        public void onClick(View v) {
            int id = v.getId();
            // rlyt_bg also uses this listener but matches no branch, so a tap on it only consumes
            // the click.
            if (id == R.id.btn_pause) {
                pause();
            } else if (id == R.id.rlyt_del) {
                stop();
                finish();
                overridePendingTransition(0, 0);
            }
        }
    };

    @Override
    protected void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen's resume and pause to the analytics agent.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Width and height are divisors below, so a report with either at zero is skipped.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        Log.e(TAG, "onVideoSizeChanged width:" + width + " height:" + height);
        // Video wider than tall requests landscape, otherwise portrait; the request is skipped
        // when that orientation is already set.
        if (mediaPlayer.getVideoWidth() > mediaPlayer.getVideoHeight()) { // Horizontal
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mSurfaceViewWidth = metrics.widthPixels;
        mSurfaceViewHeight = metrics.heightPixels;
        // Fits the video by trimming the surface with equal margins on the long axis.
        if (width > height) {
            // for landscape video, we consider the height of the mSurfaceView as the standard,
            // and calculate its width
            int margin = (mSurfaceViewWidth - (mSurfaceViewHeight * width / height)) / 2;
            // Example: on a 1920x1080 screen with 640x480 video, the scaled width is 1080*640/480
            // = 1440 and the margin is (1920-1440)/2 = 240 per side. A video wider than the
            // screen's ratio gives a negative margin.
            Log.e(TAG, "margin:" + margin);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(margin, 0, margin, 0);
            sv.setLayoutParams(layoutParams);
        } else {
            // for portrait video, we consider the width of the mSurfaceView as the standard,
            // and calculate its height
            int margin = (mSurfaceViewHeight - (mSurfaceViewWidth * height / width)) / 2;
            // Example: on a 1080x1920 screen with 480x640 video, the scaled height is 1080*640/480
            // = 1440 and the margin is (1920-1440)/2 = 240 at top and bottom.
            Log.e(TAG, "margin:" + margin);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, margin, 0, margin);
            sv.setLayoutParams(layoutParams);
        }
    }

    /**
     * Asks whether to play over a non-Wi-Fi connection. Cancel only dismisses; confirm switches
     * the button to "暂停" and starts from 0. The dialog is returned whether or not it was shown.
     */
    public Dialog showTip(Context context) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText("非wifi下播放会消耗流量，是否继续播放？");

        view.findViewById(R.id.tv_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        view.findViewById(R.id.tv_confirm).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        btn_pause.setText("暂停");
                        btn_pause.setBackgroundResource(R.drawable.ic_pause_circle_normal);
                        loading.setVisibility(View.VISIBLE);
                        play(0);
                    }
                });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        Display defaultDisplay = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // Dialog width is the screen width less 80 dp, converted to pixels for the current
        // density.
        attributes.width = defaultDisplay.getWidth() - DensityUtil.dip2px(context, 80.0F);
        dialog.getWindow().setAttributes(attributes);
        // Shown only while the activity is not finishing and the dialog is not already up.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
        return dialog;
    }
}
