/*
 * Streams audio from a URL with MediaPlayer and mirrors progress on a SeekBar. playUrl resets the
 * player and prepares it asynchronously. onPrepared starts playback and a once-a-second task that
 * maps the position onto the bar's scale. Buffering updates set the secondary progress. stop ends
 * the task and releases the player, after which playUrl does nothing.
 */
package com.brabeno.kindergarten.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.SeekBar;

/**
 * 在线播放音频，进度显示在SeekBar上
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

	public MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	private Handler handler = new Handler();

	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				int duration = mediaPlayer.getDuration();
				if (duration > 0) {
					// Scaled in long arithmetic: 30000 ms of 120000 ms on a max of 100 gives 25; a
					// duration of 0 or less skips the update.
					long pos = (long) mediaPlayer.getCurrentPosition() * seekBar.getMax() / duration;
					seekBar.setProgress((int) pos);
				}
			}
			// The task reposts itself while a player exists, paused or not, and stops once stop
			// has nulled mediaPlayer.
			if (mediaPlayer != null) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public Player(SeekBar seekBar) {
		this.seekBar = seekBar;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
	}

	public void playUrl(String url) {
		if (mediaPlayer == null) {
			return;
		}
		try {
			// reset lets the same player take a new source after an earlier one.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("Player", "playUrl:" + e);
		}
	}

	public void stop() {
		handler.removeCallbacks(updateTask);
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		seekBar.setProgress(0);
		// Removing first keeps a second prepare from running two update loops at once.
		handler.removeCallbacks(updateTask);
		handler.post(updateTask);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent 40 on a max of 100 gives secondary progress 40.
		seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
	}
}
