/*
 * Covers the photo albums built from folders under kankan in external storage and the story list
 * with playback. Album files are created with PostMessageTest.file, and screens started by a tap
 * are followed with CampusFeedTest.open. For stories, ShadowMediaPlayer is given a duration for
 * each story URL, and a create listener collects every player so the test can check the most
 * recent one.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.adapter.TellStoryAdapter;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Issue 5: the photo albums of the live view's snapshots and recordings, and the stories. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsAndStoriesTest {
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	/**
	 * Rows are built with getView and matched by the album name field; a missing album fails with
	 * its name.
	 */
	private static View albumRow(AdapterView<?> gv, String name) {
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			View row = gv.getAdapter().getView(i, null, gv);
			if (name.equals(TestSupport.text(row, R.id.et_cover_name))) {
				return row;
			}
		}
		throw new AssertionError("no album " + name);
	}

	@Test
	public void photoAlbumsOpenRenameAndShareTheirFiles() throws Exception {
		String pic = PostMessageTest.file("kankan/春游/IMG_20240501_100000.jpg");
		String video = PostMessageTest.file("kankan/春游/Video_20240501_101010.mp4");
		PostMessageTest.file("KANKAN_TEMP/Video_20240501_101010.jpg");
		PostMessageTest.file("kankan/运动会/IMG_20240601_090000.jpg");
		Activity albums = Robolectric.buildActivity(MyPhotoAlbumActivity.class).setup().get();
		AdapterView<?> gv = (AdapterView<?>) albums.findViewById(R.id.gv_info);
		// The two folders 春游 and 运动会 give two albums.
		assertEquals(2, gv.getAdapter().getCount());
		View spring = albumRow(gv, "春游");
		ImageView cover = (ImageView) spring.findViewById(R.id.img_cover);
		TestSupport.waitUntil(() -> cover.getDrawable() != null);

		TestSupport.click(cover);
		Activity detail = CampusFeedTest.open(albums, PhotoDetailActivity.class);
		assertEquals("春游", TestSupport.text(detail.getWindow().getDecorView(), R.id.tv_base_title));
		AdapterView<?> items = (AdapterView<?>) detail.findViewById(R.id.gv_info);
		assertEquals(2, items.getAdapter().getCount());
		// The order of the two items is not fixed, so the video's index is found first and the
		// other index holds the picture.
		int v = video.equals(items.getAdapter().getItem(0)) ? 0 : 1;
		View videoCell = items.getAdapter().getView(v, null, items);
		assertEquals(View.VISIBLE, videoCell.findViewById(R.id.img_video_play).getVisibility());

		TestSupport.click(items.getAdapter().getView(1 - v, null, items).findViewById(R.id.img_info));
		Activity pager = CampusFeedTest.open(detail, ImagePagerActivity.class);
		TestSupport.click(pager.findViewById(R.id.tv_add));
		// The share button starts a chooser; its EXTRA_INTENT is an ACTION_SEND carrying the
		// picture file's Uri as its stream.
		Intent send = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(pic)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		View sports = albumRow(gv, "运动会");
		TestSupport.click(sports.findViewById(R.id.et_cover_name));
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = (EditText) rename.findViewById(R.id.et_title);
		assertEquals("运动会", name.getText().toString());
		TestSupport.type(name, "运动会2024");
		// Confirming the dialog renames the folder on disk, which the existence check after it
		// proves.
		TestSupport.click(rename.findViewById(R.id.tv_confirm));
		File root = new File(Environment.getExternalStorageDirectory(), "kankan");
		assertTrue(new File(root, "运动会2024/IMG_20240601_090000.jpg").exists());
		// The row bound before the rename still opens the album, now holding one file.
		TestSupport.click(sports.findViewById(R.id.img_cover));
		AdapterView<?> renamed = (AdapterView<?>) CampusFeedTest.open(albums, PhotoDetailActivity.class).findViewById(R.id.gv_info);
		assertEquals(1, renamed.getAdapter().getCount());
		// the row bound again, as after scrolling it away and back
		TestSupport.click(albumRow(gv, "运动会2024").findViewById(R.id.img_cover));
		assertEquals("运动会2024", CampusFeedTest.open(albums, PhotoDetailActivity.class).getIntent().getStringExtra("name"));

		// a plain file in the albums folder is listed too; opening it shows an empty album
		PostMessageTest.file("kankan/readme.txt");
		Activity again = Robolectric.buildActivity(MyPhotoAlbumActivity.class).setup().get();
		TestSupport.click(albumRow((AdapterView<?>) again.findViewById(R.id.gv_info), "readme.txt").findViewById(R.id.img_cover));
		AdapterView<?> stray = (AdapterView<?>) CampusFeedTest.open(again, PhotoDetailActivity.class).findViewById(R.id.gv_info);
		assertEquals(0, stray.getAdapter().getCount());
	}

	@Test
	public void storiesListAndPlayTheTappedStoryWithItsSeekBar() {
		TestSupport.signIn("13800000001");
		// Each story URL gets a 65000 ms duration so the player can prepare it; that duration is
		// what shows as 01:05 below.
		for (String f : new String[] { "/files/story1.wav", "/files/story2.wav" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b.url(f)), new ShadowMediaPlayer.MediaInfo(65000, 0));
		}
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		Activity ts = Robolectric.buildActivity(TellStoryActivity.class).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) ((ViewGroup) ts.findViewById(R.id.ll_parent)).getChildAt(0);
		ListView lv = ptr.getRefreshableView();
		TellStoryAdapter a = (TellStoryAdapter) lv.getAdapter();
		// The first page holds 10 stories; a pull-up loads 2 more, for 12.
		TestSupport.waitUntil(() -> a.getCount() == 10);
		assertEquals("小红帽", a.list.get(0).getName());
		ImageView cover = (ImageView) lv.getChildAt(0).findViewById(R.id.item_img);
		TestSupport.waitUntil(() -> cover.getDrawable() != null);
		ListGestures.pullUp(ptr);
		TestSupport.waitUntil(() -> a.getCount() == 12);

		// a row below the first screen: the tapped story plays in its own row
		lv.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		// After setSelection(3) the list's children start at the first visible position, so story
		// 5 is child 5 minus that position.
		View row = lv.getChildAt(5 - lv.getFirstVisiblePosition());
		TestSupport.click(row.findViewById(R.id.item_voice_btn));
		ShadowMediaPlayer player = players.get(players.size() - 1);
		TestSupport.waitUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(a.list.get(5).getVoice_url()), player.getDataSource());
		// The row is fetched again because the tap may have rebound the list's rows.
		View playing = lv.getChildAt(5 - lv.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, playing.findViewById(R.id.llyt_voice_item).getVisibility());
		// Three seconds of looper time let the seek bar and current time advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(((SeekBar) playing.findViewById(R.id.progress)).getProgress() > 0);
		assertTrue(!"00:00".equals(TestSupport.text(playing, R.id.item_current_time)));
		assertEquals("01:05", TestSupport.text(playing, R.id.item_time_end));

		// Tapping the playing story again takes the player to END and hides that row's voice
		// panel.
		TestSupport.click(playing.findViewById(R.id.item_voice_btn));
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertEquals(View.GONE, lv.getChildAt(5 - lv.getFirstVisiblePosition()).findViewById(R.id.llyt_voice_item).getVisibility());

	}
}
