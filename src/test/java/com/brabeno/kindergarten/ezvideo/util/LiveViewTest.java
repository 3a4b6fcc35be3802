/*
 * Drives the camera live view end to end under Robolectric against the in-memory backend. Each
 * test signs in, adds a paid video order for school 1, opens the camera list, taps its first
 * camera and starts SimpleRealPlayActivity with the intent the list launched. tapFirstCamera must
 * run before play because it fills area, the list that liveView later hands the watch result back
 * to. The tests cover the player controls and the ten-minute limit, saving snapshots and
 * recordings into a named album, starts that fail offline or on a bad channel, and the offer to
 * buy the add-on when the order lacks it.
 */
package com.brabeno.kindergarten.ezvideo.util;

import static com.brabeno.kindergarten.TestSupport.dialogWith;
import static com.brabeno.kindergarten.TestSupport.click;
import static com.brabeno.kindergarten.TestSupport.toast;
import static com.brabeno.kindergarten.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.activity.OpenCameraActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.VideoAreaActivity;
import com.brabeno.kindergarten.refresh.PullToRefreshGridView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import backend.Backend;

/** Issue 7, jobs 2 and 3: live view of a school camera, and its snapshot and recording add-on. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * The backend of the current test; tests add orders to it, swap endpoints on it and read the
	 * watch records it keeps.
	 */
	private Backend b;
	/**
	 * The camera list opened by tapFirstCamera; liveView feeds the player's result back into it,
	 * so it is null until tapFirstCamera has run.
	 */
	private VideoAreaActivity area;

	@Before
	public void setUp() throws Exception {
		// A fresh backend for each test, so orders and watch records from one test never reach the
		// next.
		b = TestSupport.backend();
		TestSupport.signIn("13800000001");
		// the phone: its sounds play, its SD card is in, storage access was allowed before
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** The account paid school 1's video access (with or without the add-on); then a tap on its first camera. */
	private Intent tapFirstCamera(boolean addOn) {
		// Seconds since the epoch, as the order stores its times; end_time is one day later, so
		// with now = 1000 the order runs from 1000 to 87400 and is open during the test.
		long now = System.currentTimeMillis() / 1000;
		// open is "1" when the snapshot and recording add-on was bought with the access, "0" when
		// not; addOnNotPaidLeadsToOpening depends on the "0" case.
		b.list("orders").add(Backend.obj("pay_id", "T1", "kind", "video", "phone", "13800000001", "school_id", "1",
				"price", "150", "open", addOn ? "1" : "0", "start_time", "" + now, "end_time", "" + (now + 86400), "paid", true));
		// setup() runs the list through create, start and resume, which starts its load from the
		// backend.
		area = Robolectric.buildActivity(VideoAreaActivity.class).setup().get();
		// The grid lives inside the pull-to-refresh wrapper that is the first child of llyt, so
		// the adapter is reached through getRefreshableView.
		GridView grid = ((PullToRefreshGridView) ((LinearLayout) area.findViewById(R.id.llyt)).getChildAt(0)).getRefreshableView();
		// The cameras arrive from the backend after the screen is up, so the adapter is empty
		// until this wait ends.
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		// getView builds the first row afresh and the tap goes to its iv_info child, which is how
		// the list opens a camera.
		click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_info));
		// The player starts only after work that ends after the click, so the test peeks until it
		// appears; the get that follows takes it off the queue.
		waitUntil(() -> shadowOf(area).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(area).getNextStartedActivityForResult();
		// 300 is the request code the list uses for the player; the player's answer later comes
		// back under it.
		assertEquals(300, started.requestCode);
		return started.intent;
	}

	/** Starts the live view with that intent and waits until the camera plays. */
	private static SimpleRealPlayActivity play(Intent intent) {
		// setup() starts the player at once with the list's intent, as the list would.
		SimpleRealPlayActivity a = Robolectric.buildActivity(SimpleRealPlayActivity.class, intent).setup().get();
		// Half a second of main-looper time: long enough for loading to show a percentage, not
		// long enough for it to have ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TextView loading = a.findViewById(R.id.realplay_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertTrue(loading.getText().toString().endsWith("%"));
		// The view counts as playing once the loading text is gone and the quality label has text.
		waitUntil(() -> loading.getVisibility() == View.GONE && ((TextView) a.findViewById(R.id.tv_video_level)).length() > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.realplay_wnd_sv).getVisibility());
		return a;
	}

	@Test
	public void liveView() throws Exception {
		Intent intent = tapFirstCamera(true);
		SimpleRealPlayActivity a = play(intent);
		// The title is the first camera's name from the seeded data, the one tapFirstCamera
		// tapped.
		assertEquals("小一班(教室)", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		TextView level = a.findViewById(R.id.tv_video_level);
		// A new view starts at standard quality; the dialog below switches it to high.
		assertEquals("标清", level.getText().toString());

		ImageButton sound = a.findViewById(R.id.imageButton1);
		click(sound);
		// The drawable's resource shows the muted state; the second click must bring back the
		// unmuted icon.
		assertEquals(R.drawable.icon_video_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
		click(sound);
		assertEquals(R.drawable.icon_video_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
		// muted, then refreshed: the new stream stays muted
		click(sound);
		click(a.findViewById(R.id.tv_ref));
		waitUntil(() -> !a.findViewById(R.id.realplay_loading).isShown());
		// Reads the private sound flag of the player object in mEZPlayer, which the refresh
		// replaced: the new player must have been started muted.
		assertFalse((Boolean) field(field(a, "mEZPlayer"), "sound"));
		// Unmutes again, so the steps after this one run with sound on.
		click(sound);

		click(level);
		click(dialogWith(R.id.tv_hd).findViewById(R.id.tv_hd));
		// A change of quality restarts the stream, so the wait needs both the new label and the
		// loading text gone.
		waitUntil(() -> "高清".equals(level.getText().toString()) && !a.findViewById(R.id.realplay_loading).isShown());

		click(a.findViewById(R.id.tv_last));
		// The first camera has no previous one; the toast is the only answer and the view stays
		// open.
		assertEquals("已是第一个", toast());

		// back: the watch time goes to the camera list, which records it on the backend
		click(a.findViewById(R.id.iv_back));
		assertTrue(a.isFinishing());
		// 400 is the result code that carries the watch time; the ten-minute end below gives the
		// same code.
		assertEquals(400, shadowOf(a).getResultCode());
		Intent watch = shadowOf(a).getResultIntent();
		assertEquals("1", watch.getStringExtra("video_id"));
		// Hands the result to the list under the same intent the list started, as Android would on
		// return; the list then posts the record.
		shadowOf(area).receiveResult(intent, 400, watch);
		// The record is written by the backend when the list's request arrives, so the test waits
		// for it.
		waitUntil(() -> b.list("watch_records").size() == 1);
		JsonObject record = b.list("watch_records").get(0).getAsJsonObject();
		assertEquals("1", record.get("id").getAsString());
		// start_time comes from the intent that opened the player, so the record starts when the
		// camera was opened.
		assertEquals(intent.getStringExtra("start_time"), record.get("start_time").getAsString());

		// the camera again, then the next one
		SimpleRealPlayActivity again = play(intent);
		click(again.findViewById(R.id.tv_next));
		waitUntil(again::isFinishing);
		Intent next = shadowOf(again).getNextStartedActivity();
		// pos "1" is the index of the second camera in the list; name and serial are its seeded
		// values.
		assertEquals("1", next.getStringExtra("pos"));
		assertEquals("小一班(午睡室)", next.getStringExtra("name"));
		assertEquals("D10002", next.getStringExtra("deviceserial"));
		SimpleRealPlayActivity second = play(next);

		// ten minutes of watching end the view: 599 s watched, the next tick reaches the limit
		Field watched = SimpleRealPlayActivity.class.getDeclaredField("playingTime");
		watched.setAccessible(true);
		// 599 seconds set through reflection; the player's own one-second tick raises it to 600,
		// which ends the view without more input.
		watched.setInt(second, 599);
		waitUntil(second::isFinishing);
		assertEquals("观看超过10分钟，请重新连接。。。", toast());
		assertEquals(400, shadowOf(second).getResultCode());
	}

	@Test
	public void snapshotAndRecording() {
		// The snapshot and record temp files are written to the literal /sdcard path on the
		// machine running the tests, so the test stops at once when that path cannot be written.
		File sdcard = new File("/sdcard");
		sdcard.mkdirs();
		assertTrue("the snapshot and record temp files go to /sdcard", sdcard.canWrite());
		SimpleRealPlayActivity a = play(tapFirstCamera(true));
		// With the add-on paid the bar offering it stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.llyt_type).getVisibility());
		// The album is a folder under kankan on external storage named after what the user types.
		File album = new File(Environment.getExternalStorageDirectory(), "kankan/春游");

		click(a.findViewById(R.id.img_btn_paizhao));
		Dialog save = dialogWith(R.id.tv_ok);
		click(save.findViewById(R.id.tv_ok));
		// OK with no folder named or chosen keeps the dialog open and asks for one, so the same
		// dialog takes the name next.
		assertEquals("请创建文件夹或者选择文件夹", toast());
		TestSupport.type((EditText) save.findViewById(R.id.edit_file_name), "春游");
		click(save.findViewById(R.id.tv_ok));
		assertEquals("已保存至春游相册", toast());
		File[] pictures = album.listFiles();
		assertEquals(1, pictures.length);
		// Names are IMG_, eight digits, an underscore, six digits, then .jpg.
		assertTrue(pictures[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertTrue(pictures[0].length() > 0);

		TextView record = a.findViewById(R.id.img_btn_luxiang);
		TextView clock = a.findViewById(R.id.tv_record_time);
		click(record);
		// Waits until the recording clock reads two seconds.
		waitUntil(() -> clock.isShown() && "录像时间：00:02".equals(clock.getText().toString()));
		click(record);
		assertFalse(clock.isShown());
		Dialog saveVideo = dialogWith(R.id.tv_ok);
		// Stopping a recording opens its own save dialog, not the snapshot one again.
		assertTrue(saveVideo != save);
		click(saveVideo.findViewById(R.id.rlyt_1));
		ListView folders = saveVideo.findViewById(R.id.listview_file);
		// The folder list starts with the album made by the snapshot step, so that step must come
		// first.
		assertEquals("春游", folders.getAdapter().getItem(0));
		click(folders.getAdapter().getView(0, null, folders).findViewById(R.id.item_name));
		assertEquals("春游", ((TextView) saveVideo.findViewById(R.id.tv_file_name)).getText().toString());
		click(saveVideo.findViewById(R.id.tv_ok));
		assertEquals("已保存至春游相册", toast());
		File video = null;
		// The album also holds the snapshot, so only the .mp4 file is taken.
		for (File f : album.listFiles()) {
			if (f.getName().endsWith(".mp4")) {
				video = f;
			}
		}
		assertNotNull(video);
		assertTrue(video.getName().matches("Video_\\d{8}_\\d{6}\\.mp4"));
		assertTrue(video.length() > 0);
		// A .jpg with the video's base name must exist under KANKAN_TEMP: for Video_X.mp4 that is
		// KANKAN_TEMP/Video_X.jpg.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "KANKAN_TEMP/" + video.getName().replace(".mp4", ".jpg")).length() > 0);
	}

	/**
	 * Looks only at fields declared on the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void failedStartsLeaveTheScreenUsable() throws Exception {
		Intent intent = tapFirstCamera(true);
		// Exceptions that reach no handler, on any thread, land in crash[0], so a background
		// thread that dies fails the asserts below.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			// the phone is offline when the camera starts: no player; sound, snapshot and refresh
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network: the player finds the phone offline.
			shadowOf(cm).setActiveNetworkInfo(null);
			SimpleRealPlayActivity a = Robolectric.buildActivity(SimpleRealPlayActivity.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The offline start shows an alert with this message instead of playing.
			assertEquals("网络不可用，无法播放", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ImageButton sound = a.findViewById(R.id.imageButton1);
			click(sound);
			// Without a player, sound still toggles its icon.
			assertEquals(R.drawable.icon_video_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
			click(a.findViewById(R.id.img_btn_paizhao));
			click(a.findViewById(R.id.tv_ref));
			// Gives threads started by the taps time to fail before crash[0] is checked.
			Thread.sleep(300);
			assertNull(crash[0]);

			// a malformed answer for the next camera closes the wait
			b.on("Monitor", r -> Backend.obj("status", 0));
			click(a.findViewById(R.id.tv_next));
			// The dialog shown while the next camera loads must close even though the answer was
			// unusable.
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

			// online, a camera on a channel its recorder lacks: the failure is shown
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// The same intent object is changed, so the camera it opens now asks for channel 5.
			intent.putExtra("camerano", "5");
			Robolectric.buildActivity(SimpleRealPlayActivity.class, intent).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The alert must carry the failure code the player reports.
			waitUntil(() -> "播放失败 (120001)".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			assertNull(crash[0]);
		} finally {
			// Puts back the handler that was there before, whether the test passed or failed.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void addOnNotPaidLeadsToOpening() {
		SimpleRealPlayActivity a = play(tapFirstCamera(false));
		// Without the add-on the bar offering it shows, and the snapshot and record buttons do not
		// take taps.
		assertEquals(View.VISIBLE, a.findViewById(R.id.llyt_type).getVisibility());
		assertFalse(a.findViewById(R.id.img_btn_paizhao).isClickable());
		assertFalse(a.findViewById(R.id.img_btn_luxiang).isClickable());
		click(a.findViewById(R.id.tv_open_camera));
		Dialog ask = dialogWith(R.id.tv_confirm);
		assertEquals("是否开通拍照和录像", ((TextView) ask.findViewById(R.id.tv_title)).getText().toString());
		click(ask.findViewById(R.id.tv_confirm));
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(OpenCameraActivity.class.getName(), open.intent.getComponent().getClassName());
		// The purchase screen opens for a result under request code 100.
		assertEquals(100, open.requestCode);
	}
}
