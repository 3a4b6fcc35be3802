/*
 * Drives the main screen's feed and picture tabs under Robolectric against a backend fixture,
 * checking paging, likes, the picture pager, video playback and sharing. Each test signs an
 * account in, builds MainActivity, clicks a tab, then uses the static helpers to find the tab's
 * fragment by tag and reach its pull list and adapter. Loads that finish later are awaited by
 * polling a condition, and ListGestures pulls stand in for the user's pull up and pull down. Edits
 * to backend records made before a load shape what the app receives, and records read afterwards
 * show what the app sent.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.activity.sina.MyShareNullActivity;
import com.brabeno.kindergarten.adapter.FengCaiAdapter;
import com.brabeno.kindergarten.entity.FengCaiInfo;
import com.brabeno.kindergarten.img.MyAdapter;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.AccessTokenKeeper;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.Backend;

/** Issue 5: the campus feed tab (list, like, pictures, video, share) and the picture tab. */
@RunWith(RobolectricTestRunner.class)
public class CampusFeedTest {
	/**
	 * Backend fixture for the current test; tests edit its records and handlers and read them back
	 * to check requests the app made.
	 */
	private Backend b;

	@Before
	public void setUp() throws Exception {
		// Rebuilding the backend before each test keeps one test's likes, tokens and records from
		// reaching the next.
		b = TestSupport.backend();
	}

	static MainActivity tab(String phone, int tabId) {
		// The account is signed in before the activity is built, so MainActivity starts with that
		// session; the tab click then shows the chosen page.
		TestSupport.signIn(phone);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.click(main.findViewById(tabId));
		return main;
	}

	static PullToRefreshListView pullList(MainActivity main, String tag) {
		// The tag must name an added fragment, since a null lookup throws here; the first child of
		// its ll_parent container is taken as the pull list.
		View root = main.getSupportFragmentManager().findFragmentByTag(tag).getView();
		return (PullToRefreshListView) ((ViewGroup) root.findViewById(R.id.ll_parent)).getChildAt(0);
	}

	static FengCaiAdapter feed(MainActivity main) {
		// The feed page is tagged page1, and its adapter sits on the inner refreshable list view,
		// not on the pull wrapper.
		return (FengCaiAdapter) pullList(main, "page1").getRefreshableView().getAdapter();
	}

	/** The feed tab of this account, once its first page is in. */
	static MainActivity feedTab(String phone) {
		MainActivity main = tab(phone, R.id.tab_feed);
		// Ten rows is one full first page, so reaching that count means the first load has been
		// applied.
		TestSupport.waitUntil(() -> feed(main).getCount() == 10);
		return main;
	}

	static int imageRes(View v, int id) {
		// Reads the resource id the ImageView's drawable was created from, so tests compare
		// against R.drawable ids instead of bitmaps.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static Activity open(Activity from, Class<? extends Activity> cls) {
		// Consumes the next started intent, so a later call sees only newer ones.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Building from the same intent gives the new screen exactly the extras the app passed.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static void tapCell(AdapterView<?> grid, int pos) {
		// A fresh cell view is built for the position, and the position doubles as the item id.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		// Idling the main looper runs whatever the click posted before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void feedListsTheSchoolsPostsTenAPage() {
		// a video whose address has no extension
		b.find("miens", "video", "/files/feed_video1.mp4").addProperty("video", "/files/feed_video1");
		// The feed's second post is the video record edited just above, whose video address lacks
		// the .mp4 extension.
		MainActivity main = feedTab("13800000001");
		FengCaiAdapter a = feed(main);
		assertEquals(View.GONE, main.findViewById(R.id.tv_send).getVisibility());
		// Rows are built fresh with no parent, so they show the adapter's current item data.
		View row = a.getView(0, null, null);
		assertEquals("王老师", text(row, R.id.tv_name));
		assertEquals("今天小朋友们在操场上做游戏，玩得很开心！", text(row, R.id.tv_content));
		assertEquals("阳光幼儿园", text(row, R.id.tv_address));
		assertEquals("3", text(row, R.id.tv_love_num));
		// The first post carries three pictures, one grid cell each.
		assertEquals(3, ((AdapterView<?>) row.findViewById(R.id.gv_url)).getAdapter().getCount());
		// The video block shows for the edited post even though its address has no extension.
		assertEquals(View.VISIBLE, a.getView(1, null, null).findViewById(R.id.rlyt_video).getVisibility());

		// a second page refused once is asked for again by the next pull
		UserInfo u = UserInfo.getDefaultInstant(main);
		String token = u.getToken();
		// A blank token makes the next page request be refused; the real token is kept so it can
		// be restored.
		u.setToken("");
		ListGestures.pullUp(pullList(main, "page1"));
		// The test takes the list's third child collapsing to zero height as the sign that the
		// refused load has ended.
		TestSupport.waitUntil(() -> pullList(main, "page1").getChildAt(2).getLayoutParams().height == 0);
		u.setToken(token);
		ListGestures.pullUp(pullList(main, "page1"));
		// With the token back, the same second page is asked for again and adds two rows: 10 + 2 =
		// 12.
		TestSupport.waitUntil(() -> a.getCount() == 12);
		ListGestures.pullDown(pullList(main, "page1"));
		// Pulling down reloads from the first page, replacing the rows, so the count drops back to
		// 10.
		TestSupport.waitUntil(() -> a.getCount() == 10);

		// Signing in another account on the same open activity and refreshing shows that account's
		// school, which has no posts.
		TestSupport.signIn("13800000003");
		ListGestures.pullDown(pullList(main, "page1"));
		TestSupport.waitUntil(() -> a.getCount() == 0);
		View page = main.getSupportFragmentManager().findFragmentByTag("page1").getView();
		// With zero rows the page shows its empty placeholder.
		assertEquals(View.VISIBLE, page.findViewById(R.id.rlyt_no_list).getVisibility());
	}

	@Test
	public void likeAddsOneAndStaysAfterReload() {
		MainActivity main = feedTab("13800000001");
		FengCaiAdapter a = feed(main);
		View row = a.getView(0, null, null);
		// Tapping the like area sends the like; the item's count goes from 3 to 4 once the answer
		// arrives.
		TestSupport.click(row.findViewById(R.id.linear_love));
		TestSupport.waitUntil(() -> "4".equals(((FengCaiInfo) a.getItem(0)).getLove()));
		assertEquals(R.drawable.icon_love_pressed, imageRes(row, R.id.img_love));
		// The backend record's praise count moves to 4 as well, so the like reached the server.
		assertEquals(4, b.find("miens", "id", "1").get("praise").getAsInt());

		TestSupport.click(row.findViewById(R.id.linear_love));
		// A second tap on the already-liked row shows the already-liked toast at once, with no
		// wait.
		assertEquals("已赞过", TestSupport.toast());
		ListGestures.pullDown(pullList(main, "page1"));
		// The wait also needs a non-null first item before a view is built from it.
		TestSupport.waitUntil(() -> a.getCount() == 10 && a.getItem(0) != null);
		View reloaded = a.getView(0, null, null);
		// After the reload both the count and the pressed heart still show, so the liked state
		// comes back with the server data.
		assertEquals("4", text(reloaded, R.id.tv_love_num));
		assertEquals(R.drawable.icon_love_pressed, imageRes(reloaded, R.id.img_love));

		// a like this account gave on another phone: the backend refuses it
		b.find("miens", "id", "2").getAsJsonArray("likers").add("1");
		// The loaded item does not yet know about the like just added to the backend's likers, so
		// the app sends it and the backend refuses it.
		TestSupport.click(a.getView(1, null, null).findViewById(R.id.linear_love));
		TestSupport.waitUntil(() -> "您已经赞过了".equals(TestSupport.toast()));
		// The refused like leaves the local count at its loaded value.
		assertEquals("5", ((FengCaiInfo) a.getItem(1)).getLove());
	}

	@Test
	public void aPictureOpensThePagerAtItAndSwipes() {
		MainActivity main = feedTab("13800000001");
		FengCaiAdapter a = feed(main);
		// Tapping picture position 1 of the first post should open the pager at that same index.
		tapCell((AdapterView<?>) a.getView(0, null, null).findViewById(R.id.gv_url), 1);
		Activity pager = open(main, ImagePagerActivity.class);
		ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(1, vp.getCurrentItem());
		// The title reads index plus one over the count: index 1 of 3 shows 2/3.
		assertEquals("2/3", text(pager.getWindow().getDecorView(), R.id.tv_base_title));
		ImageView shown = (ImageView) vp.getChildAt(1).findViewById(R.id.image);
		// The picture loads asynchronously, so the test waits for a drawable.
		TestSupport.waitUntil(() -> shown.getDrawable() != null);
		// Setting the item directly acts as a swipe; index 2 of 3 shows 3/3.
		vp.setCurrentItem(2);
		assertEquals("3/3", text(pager.getWindow().getDecorView(), R.id.tv_base_title));
	}

	@Test
	public void aPostsVideoPlaysPausesSeeksAndCloses() {
		MainActivity main = feedTab("13800000001");
		FengCaiAdapter a = feed(main);
		String url = b.url("/files/feed_video1.mp4");
		// Registers the video URL as 20000 ms long so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each created player is recorded; EMULATE makes calls made in the wrong state behave like
		// those of a real MediaPlayer instead of passing silently.
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(s);
		});
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active mobile, non-wifi connection makes the play button first ask about data use.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

		TestSupport.click(a.getView(1, null, null).findViewById(R.id.img_video));
		Activity play = open(main, VideoPlay.class);
		TextView btn = (TextView) play.findViewById(R.id.btn_pause);
		assertEquals("播放", btn.getText().toString());
		TestSupport.click(btn);
		// The prompt is the newest dialog; confirming it lets playback go on.
		Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals("非wifi下播放会消耗流量，是否继续播放？", text(tip.getWindow().getDecorView(), R.id.tv_title));
		TestSupport.click(tip.findViewById(R.id.tv_confirm));
		SurfaceView sv = (SurfaceView) play.findViewById(R.id.sv);
		// Robolectric does not create the surface by itself, so each registered callback gets
		// surfaceCreated by hand.
		for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(sv.getHolder());
		}
		// The most recently created player belongs to this screen.
		ShadowMediaPlayer player = players.get(players.size() - 1);
		TestSupport.waitUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		// The 20000 ms length formats as 00:20.
		assertEquals("00:20", text(play.getWindow().getDecorView(), R.id.tv_all_sec));

		// The second tap pauses, changing the label and the player state.
		TestSupport.click(btn);
		assertEquals("继续", btn.getText().toString());
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		// leaving the app while paused and coming back makes the surface anew
		for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			// Destroying and recreating the surface acts out leaving and returning; the paused
			// player must survive it.
			c.surfaceDestroyed(sv.getHolder());
			c.surfaceCreated(sv.getHolder());
		}
		TestSupport.click(btn);
		// Resuming after the new surface starts the same player again.
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		SeekBar seek = (SeekBar) play.findViewById(R.id.seekBar);
		TestSupport.waitUntil(() -> {
			// the player's progress thread may set the bar back before the touch ends: set and release again until it seeks
			seek.setProgress(12000);
			// Releasing the touch is what seeks; only setting progress does not.
			shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
			return player.getCurrentPositionRaw() >= 12000;
		});

		TestSupport.click(play.findViewById(R.id.rlyt_del));
		// Closing finishes the screen and releases the player, leaving it in END.
		assertTrue(play.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, player.getState());

		// as on a phone, the surface comes before the user taps play
		TestSupport.click(a.getView(1, null, null).findViewById(R.id.img_video));
		// A second VideoPlay gets its own player, and here the surface exists before play is
		// tapped, the reverse of the first run.
		Activity again = open(main, VideoPlay.class);
		SurfaceView sv2 = (SurfaceView) again.findViewById(R.id.sv);
		for (SurfaceHolder.Callback c : shadowOf(sv2).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(sv2.getHolder());
		}
		ShadowMediaPlayer second = players.get(players.size() - 1);
		TestSupport.click(again.findViewById(R.id.btn_pause));
		// The mobile-data prompt shows again on the new screen.
		TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
		TestSupport.waitUntil(() -> second.getState() == ShadowMediaPlayer.State.STARTED);
		TestSupport.click(again.findViewById(R.id.rlyt_del));
	}

	@Test
	public void sharingGoesToWeChatWeiboAndQq() {
		MainActivity main = feedTab("13800000001");
		FengCaiAdapter a = feed(main);
		// Expected share link of post id 1, made from the fixture's base URL.
		String link = b.url("/files/mien.html?id=1");
		// Cells 0 to 4 of the share sheet are tried in turn, each pass opening a fresh sheet from
		// the first post.
		for (int cell = 0; cell < 5; cell++) {
			// The last WeChat request is kept so the wait can tell by reference that a new one was
			// sent.
			BaseReq before = WXAPIFactory.lastRequest();
			TestSupport.click(a.getView(0, null, null).findViewById(R.id.linear_share));
			Dialog sheet = ShadowDialog.getLatestDialog();
			tapCell((AdapterView<?>) sheet.findViewById(R.id.gridView_share), cell);
			// Picking any cell dismisses the sheet.
			assertTrue(!sheet.isShowing());
			if (cell < 2) {
				TestSupport.waitUntil(() -> WXAPIFactory.lastRequest() != before);
				SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastRequest();
				// Cell 0 goes to a WeChat chat titled with the poster's name, cell 1 to the
				// timeline titled with the post text; both carry a thumbnail.
				assertEquals(cell == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
				assertEquals(cell == 0 ? "王老师" : "今天小朋友们在操场上做游戏，玩得很开心！", req.message.title);
				assertNotNull(req.message.thumbData);
			} else if (cell == 3) {
				// Cell 3 shares to Weibo through MyShareNullActivity, which finishes after the
				// success toast and leaves a valid access token stored.
				Activity weibo = open(main, MyShareNullActivity.class);
				TestSupport.waitUntil(() -> "分享成功".equals(TestSupport.toast()));
				assertTrue(weibo.isFinishing());
				assertEquals(link, WeiboShareSDK.lastRequest().multiMessage.mediaObject.actionUrl);
				assertNotNull(WeiboShareSDK.lastRequest().multiMessage.imageObject.image);
				assertTrue(AccessTokenKeeper.readAccessToken(weibo).isSessionValid());
			} else {
				// Cells 2 and 4 open a QQ chooser, titled for friends or for the space, wrapping a
				// send intent whose text holds the post link.
				Intent chooser = shadowOf(main).getNextStartedActivity();
				assertEquals(cell == 2 ? "分享到QQ好友" : "分享到QQ空间", chooser.getStringExtra(Intent.EXTRA_TITLE));
				Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
			}
		}
	}

	@Test
	public void pictureTabListsItsPicturesAndPullsMore() throws Exception {
		MainActivity main = tab("13800000001", R.id.tab_pictures);
		PullToRefreshListView list = pullList(main, "page2");
		MyAdapter a = (MyAdapter) list.getRefreshableView().getAdapter();
		// The picture page is tagged page2 and already has 20 items when the tab opens, with no
		// wait.
		assertEquals(20, a.getCount());
		ListGestures.pullUp(list);
		// Pulling up adds 10 more.
		TestSupport.waitUntil(() -> a.getCount() == 30);
		ListGestures.pullDown(list);
		// Pulling down also adds 10 rather than resetting, so the count goes from 30 to 40.
		TestSupport.waitUntil(() -> a.getCount() == 40);

		// leaving the app during a refresh's wait
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of crashing elsewhere; the old
		// handler comes back in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
			TestSupport.click(left.get().findViewById(R.id.tab_pictures));
			ListGestures.pullDown(pullList(left.get(), "page2"));
			// The second activity starts a refresh and is destroyed at once, and the 1500 ms sleep
			// lets the pending refresh work run after it is gone.
			left.pause().stop().destroy();
			Thread.sleep(1500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// An empty list means nothing threw after the activity was destroyed.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}
}
