/*
 * Drives the feed's post screen end to end: picking pictures from the album picker, taking them
 * with the camera, viewing and deleting one, attaching a recorded or chosen video, and publishing.
 * Each upload goes to the fake backend. The test plays the device's part: file writes small images
 * or byte stubs to external storage, mediaStore registers a content provider that answers from a
 * static table, and camera and picker results arrive through receiveResult. Bimp's static lists
 * hold the chosen pictures across screens, so returnFrom waits on them and assertions read them
 * directly. Uploads and posts are checked through the backend's log lines and its "miens" list.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.adapter.FengCaiAdapter;
import com.brabeno.kindergarten.entity.FengCaiInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.tellme.Bimp;
import com.brabeno.kindergarten.tellme.PhotoActivity;
import com.brabeno.kindergarten.tellme.TestPicActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;

/** Issue 5: posting to the feed with pictures or a video, and choosing a video of the device. */
@RunWith(RobolectricTestRunner.class)
public class PostMessageTest {
	/**
	 * A fresh fake backend for each test, with handlers overridden per test.
	 */
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
		// Marks external storage mounted so Environment reports it available to the screens under
		// test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A small picture (or, for .mp4, a few bytes) on the device's storage. */
	static String file(String rel) throws Exception {
		// The path is relative to external storage. Parent folders are created, so nested names
		// such as DCIM/Camera work.
		File f = new File(Environment.getExternalStorageDirectory(), rel);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (rel.endsWith(".mp4")) {
				// .mp4 files get a few fixed bytes, with no picture encoded.
				out.write(new byte[] { 0, 0, 0, 8, 'f', 'r', 'e', 'e' });
			} else {
				// Any other name gets a 40x30 solid-colour JPEG at quality 90, so it decodes as a
				// real picture.
				Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
				bm.eraseColor(Color.rgb(200, 80, 40));
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		return f.getPath();
	}

	/**
	 * Static, so it outlives each test. A URI is answered with whatever table was last put for it.
	 */
	private static final Map<Uri, Object[][]> MEDIA = new HashMap<>();

	/** The device's media store answers this query with these rows (columns first). */
	static void mediaStore(Uri uri, String[] columns, Object[][] rows) {
		// Row 0 of the table holds the column names and the data rows follow; three rows give four
		// entries.
		Object[][] table = new Object[rows.length + 1][];
		table[0] = columns;
		System.arraycopy(rows, 0, table, 1, rows.length);
		MEDIA.put(uri, table);
		// Registers a provider for the "media" authority on each call. query ignores projection,
		// selection and sort, and answers only URIs that were put into MEDIA.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public Cursor query(Uri u, String[] p, String sel, String[] args, String sort) {
				Object[][] t = MEDIA.get(u);
				MatrixCursor c = new MatrixCursor((String[]) t[0]);
				for (int i = 1; i < t.length; i++) {
					c.addRow(t[i]);
				}
				return c;
			}

			// Only query is used; the other operations do nothing.
			public boolean onCreate() { return true; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String w, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
		});
	}

	/**
	 * Signs in as the second account on the feed tab, taps send and returns the post screen that
	 * opened.
	 */
	private static Activity post() {
		MainActivity main = CampusFeedTest.feedTab("13800000002");
		TestSupport.click(main.findViewById(R.id.tv_send));
		return CampusFeedTest.open(main, PostMessageActivity.class);
	}

	private static void tapCell(Activity pm, int pos) {
		CampusFeedTest.tapCell((AdapterView<?>) pm.findViewById(R.id.noScrollgridview), pos);
	}

	private static void sheetButton(int id) {
		// The latest dialog is the action sheet shown by the previous tap.
		Dialog sheet = ShadowDialog.getLatestDialog();
		TestSupport.click(sheet.findViewById(id));
	}

	/** Hands back the result the started screen gives, once the picture loader has decoded all of Bimp.drr. */
	private static void returnFrom(Activity pm, Intent started, int code, Intent data) {
		shadowOf(pm).receiveResult(started, code, data);
		// The wait gives up silently after 10 s, leaving the following assertions to fail.
		long end = System.currentTimeMillis() + 10000;
		while (Bimp.max != Bimp.drr.size() && System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	/** Takes a picture with the camera (the test plays the camera app). */
	private static void camera(Activity pm, String rel) throws Exception {
		// The cell at index bmp.size() is the one after the current pictures. Tapping it opens the
		// add sheet, not a picture viewer.
		tapCell(pm, Bimp.bmp.size());
		sheetButton(R.id.item_popupwindows_camera);
		Intent capture = shadowOf(pm).getNextStartedActivityForResult().intent;
		// The screen names the output file in EXTRA_OUTPUT. The test moves a fresh JPEG there, as
		// a camera app would write it.
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		new File(file(rel)).renameTo(out);
		returnFrom(pm, capture, Activity.RESULT_OK, null);
	}

	private void uploaded(int times) {
		// Ready when exactly times upload requests were logged, the success toast shows, and no
		// dialog is still open.
		TestSupport.waitUntil(() -> b.logLines.stream().filter(l -> l.startsWith("POST upload_picture")).count() == times
				&& "图片上传成功".equals(TestSupport.toast()) && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	private JsonObject newestPost() {
		// The newest post is the last element, since new posts are appended.
		return b.list("miens").get(b.list("miens").size() - 1).getAsJsonObject();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs: decoding the picked pictures must work there
	public void postWithPicturesFromAlbumsAndCamera() throws Exception {
		// p1 and p2 decode. p3 is three bytes, so it cannot.
		String p1 = file("DCIM/Camera/IMG_001.jpg"), p2 = file("DCIM/Camera/IMG_002.jpg");
		String p3 = new File(new File(p1).getParent(), "IMG_003.jpg").getPath(); // a picture that cannot be decoded
		Files.write(Paths.get(p3), new byte[] { 1, 2, 3 });
		// All three pictures sit in one bucket, so the picker shows a single album.
		mediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data", "bucket_display_name" },
				new Object[][] { { "1", p1, "Camera" }, { "2", p2, "Camera" }, { "3", p3, "Camera" } });
		MainActivity main = CampusFeedTest.feedTab("13800000002");
		FengCaiAdapter feed = CampusFeedTest.feed(main);
		// Loads the feed's second page first. The final check then sees it fall back to 10,
		// proving it reloaded from the start.
		ListGestures.pullUp(CampusFeedTest.pullList(main, "page1"));
		TestSupport.waitUntil(() -> feed.getCount() == 12);
		TestSupport.click(main.findViewById(R.id.tv_send));
		Activity pm = CampusFeedTest.open(main, PostMessageActivity.class);

		TestSupport.click(pm.findViewById(R.id.activity_selectimg_send));
		// Sending with no text and no pictures only shows a toast.
		assertEquals("发送内容不能为空", TestSupport.toast());

		tapCell(pm, 0);
		sheetButton(R.id.item_popupwindows_Photo);
		Intent pick = shadowOf(pm).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(TestPicActivity.class, pick).setup().get();
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.gv_pic);
		// One album in the picker's grid, from the single bucket above.
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 2, 2);
		TestSupport.click(picker.findViewById(R.id.tv_add));
		// After these clicks and tv_add, drr holds all three paths in order.
		assertEquals(Arrays.asList(p1, p2, p3), Bimp.drr);
		returnFrom(pm, pick, shadowOf(picker).getResultCode(), null);
		uploaded(1);
		// Once decoding is done, the undecodable p3 is gone from drr and only one upload happened.
		assertEquals(Arrays.asList(p1, p2), Bimp.drr);

		// The camera shot becomes the third picture, after p1 and p2.
		camera(pm, "DCIM/Camera/shot.jpg");
		uploaded(2);

		// Cell 0 now holds a picture, so the tap opens the viewer directly, with no sheet.
		tapCell(pm, 0);
		Intent view = shadowOf(pm).getNextStartedActivityForResult().intent;
		Activity photo = Robolectric.buildActivity(PhotoActivity.class, view).setup().get();
		TestSupport.click(photo.findViewById(R.id.tv_add));
		// tv_add in the viewer removes the shown picture: p1 goes and p2 comes first.
		assertEquals(Arrays.asList(p2), Bimp.drr.subList(0, 1));
		returnFrom(pm, view, shadowOf(photo).getResultCode(), null);
		uploaded(3);

		TestSupport.type((EditText) pm.findViewById(R.id.et_info), "亲子运动会照片");
		TestSupport.click(pm.findViewById(R.id.activity_selectimg_send));
		TestSupport.waitUntil(() -> "发布成功".equals(TestSupport.toast()));
		JsonObject post = newestPost();
		assertEquals("亲子运动会照片", post.get("intro").getAsString());
		// Two images: p2 and the camera shot.
		assertEquals(2, post.getAsJsonArray("images").size());
		// Publishing empties the shared picture list.
		assertEquals(0, Bimp.drr.size());

		// the feed reloads from its first post
		TestSupport.waitUntil(() -> feed.getCount() == 10 && "亲子运动会照片".equals(((FengCaiInfo) feed.getItem(0)).getContent()));
	}

	@Test
	public void aPictureUploadThatFailsIsDropped_evenOnALaterVisit() throws Exception {
		Activity first = post();
		camera(first, "DCIM/Camera/a.jpg");
		uploaded(1);
		// Leaves the first visit through its back button after one successful upload.
		TestSupport.click(first.findViewById(R.id.tv_back));

		// Built with no intent, as a later visit.
		Activity pm = Robolectric.buildActivity(PostMessageActivity.class).setup().get();
		b.on("upload_picture", r -> Backend.fail(0, "上传失败"));
		camera(pm, "DCIM/Camera/b.jpg");
		// One picture rather than two shows that the first visit's picture did not carry over. The
		// new one is present until its upload fails.
		assertEquals(1, Bimp.bmp.size());
		TestSupport.waitUntil(() -> "图片上传失败".equals(TestSupport.toast()));
		assertEquals(0, Bimp.bmp.size());
		assertEquals(0, Bimp.drr.size());
	}

	@Test
	public void malformedRepliesDoNotBlockPosting() throws Exception {
		Activity pm = post();
		// Status 1 with no msg, and images given as a string.
		b.on("upload_picture", r -> Backend.obj("status", 1, "result", Backend.obj("images", "/upload/a.jpg")));
		camera(pm, "DCIM/Camera/a.jpg");
		answered(pm, "upload_picture");

		// A success status with no result.
		b.on("upload_file", r -> Backend.obj("status", 1, "msg", "上传成功"));
		TestSupport.click(pm.findViewById(R.id.img_add_video));
		sheetButton(R.id.item_popupwindows_Photo);
		Intent grid = shadowOf(pm).getNextStartedActivityForResult().intent;
		// Code 200 with a path extra, the same result the video grid returns in the last test.
		shadowOf(pm).receiveResult(grid, 200, new Intent().putExtra("path", file("kankan/春游/Video_1.mp4")));
		answered(pm, "upload_file");

		// Only a status 0, with no message.
		b.on("publish_mien", r -> Backend.obj("status", 0));
		TestSupport.type((EditText) pm.findViewById(R.id.et_info), "周末");
		TestSupport.click(pm.findViewById(R.id.activity_selectimg_send));
		answered(pm, "publish_mien");
	}

	/** Waits until the endpoint was asked and the screen shows no wait any longer. */
	private void answered(Activity pm, String endpoint) {
		// The trailing space in the prefix stops one endpoint name from matching a longer name
		// that begins with it.
		TestSupport.waitUntil(() -> b.logLines.stream().anyMatch(l -> l.startsWith("POST " + endpoint + " "))
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing) && pm.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	@Test
	public void postWithARecordedOrChosenVideo() throws Exception {
		Activity pm = post();
		String recorded = file("DCIM/Camera/VID_0001.mp4");
		// The recording comes back as a content URI. The media store maps it to the file, and the
		// retriever gets a 90x90 frame for that file.
		Uri uri = Uri.parse("content://media/external/video/media/7");
		mediaStore(uri, new String[] { "_data" }, new Object[][] { { recorded } });
		ShadowMediaMetadataRetriever.addFrame(recorded, 0, Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
		TestSupport.click(pm.findViewById(R.id.img_add_video));
		// The video sheet's camera button carries its own label, not the picture sheet's.
		assertEquals("录像", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.item_popupwindows_camera)).getText().toString());
		sheetButton(R.id.item_popupwindows_camera);
		Intent record = shadowOf(pm).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
		shadowOf(pm).receiveResult(record, Activity.RESULT_OK, new Intent().setData(uri));
		TestSupport.waitUntil(() -> "视频上传成功".equals(TestSupport.toast()));
		TestSupport.click(pm.findViewById(R.id.img_video_play));
		Intent play = shadowOf(pm).getNextStartedActivity();
		assertEquals(VideoPlay.class.getName(), play.getComponent().getClassName());
		assertEquals("native_video", play.getStringExtra("flag"));
		// A long press on the play button, then confirm, removes the video, so the next post's
		// video field is empty.
		pm.findViewById(R.id.img_video_play).performLongClick();
		TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
		TestSupport.type((EditText) pm.findViewById(R.id.et_info), "不带视频");
		TestSupport.click(pm.findViewById(R.id.activity_selectimg_send));
		TestSupport.waitUntil(() -> "发布成功".equals(TestSupport.toast()));
		assertEquals("", newestPost().get("video").getAsString());

		String chosen = file("kankan/春游/Video_20240501_101010.mp4");
		TestSupport.click(pm.findViewById(R.id.img_add_video));
		sheetButton(R.id.item_popupwindows_Photo);
		Intent grid = shadowOf(pm).getNextStartedActivityForResult().intent;
		shadowOf(pm).receiveResult(grid, 200, new Intent().putExtra("path", chosen));
		// A second upload_file request, after the recorded one, and the progress bar hidden.
		TestSupport.waitUntil(() -> b.logLines.stream().filter(l -> l.startsWith("POST upload_file")).count() == 2
				&& pm.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		TestSupport.click(pm.findViewById(R.id.img_video_play));
		Intent preview = shadowOf(pm).getNextStartedActivity();
		// The preview receives the local chosen path through the image pager's extra key.
		assertArrayEquals(new String[] { chosen }, preview.getStringArrayExtra("com.nostra13.example.universalimageloader.IMAGES"));

		TestSupport.type((EditText) pm.findViewById(R.id.et_info), "春游视频");
		TestSupport.click(pm.findViewById(R.id.activity_selectimg_send));
		TestSupport.waitUntil(() -> "发布成功".equals(TestSupport.toast()));
		String video = newestPost().get("video").getAsString();
		assertTrue(video.endsWith("Video_20240501_101010.mp4"));
		// The saved list pairs the uploaded file's full URL with the local path, as "url,path;".
		assertTrue(UserInfo.getDefaultInstant(pm).getSaveNativeVideo().contains(b.url(video) + "," + chosen + ";"));
	}

	@Test
	public void chosenVideosListTheDevicesVideosToPreviewOrChoose() throws Exception {
		// Three videos are in the media store, but the grid shows two: Movies/other.mp4 is left
		// out, as the preview's path array confirms.
		String v1 = file("kankan/春游/Video_20240501_101010.mp4"), v2 = file("DCIM/Camera/VID_0002.mp4");
		mediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" },
				new Object[][] { { v1 }, { v2 }, { file("Movies/other.mp4") } });
		TestSupport.signIn("13800000002");
		Activity grid = Robolectric.buildActivity(SendVideoGridActivity.class).setup().get();
		AdapterView<?> gv = (AdapterView<?>) grid.findViewById(R.id.gv_info);
		assertEquals(2, gv.getAdapter().getCount());
		TestSupport.click(grid.findViewById(R.id.tv_add));
		// Adding with nothing selected only shows a toast.
		assertEquals("请选择视频", TestSupport.toast());

		TestSupport.click(gv.getAdapter().getView(0, null, gv).findViewById(R.id.img_info));
		// The look button opens the pager with every listed path, not only the tapped one.
		sheetButton(R.id.item_look);
		Intent look = shadowOf(grid).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), look.getComponent().getClassName());
		assertArrayEquals(new String[] { v1, v2 }, look.getStringArrayExtra("com.nostra13.example.universalimageloader.IMAGES"));

		TestSupport.click(gv.getAdapter().getView(1, null, gv).findViewById(R.id.img_info));
		// The ok button marks the second video as selected.
		sheetButton(R.id.item_ok);
		assertEquals(View.VISIBLE, gv.getAdapter().getView(1, null, gv).findViewById(R.id.isselected).getVisibility());
		TestSupport.click(grid.findViewById(R.id.tv_add));
		// Result code 200 with the chosen path, the result the post screen reads when a video is
		// chosen.
		assertEquals(200, shadowOf(grid).getResultCode());
		assertEquals(v2, shadowOf(grid).getResultIntent().getStringExtra("path"));
	}
}
