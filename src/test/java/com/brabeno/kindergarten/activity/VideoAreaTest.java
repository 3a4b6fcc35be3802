/*
 * Covers the video area: the camera grid with paging and refresh, buying video access in the
 * capture screen, the add-on bought in the open camera screen, paying by prepaid card, starting
 * live view and posting its watch record, plus the video detail and local player screens. Every
 * test signs in and keeps the user so access state can be set and read, and keeps the backend
 * handle so cards, orders and watch records can be seeded or inspected and handlers swapped.
 * openList, grid and pullList reach the grid through its pull to refresh wrapper; payByCard fills
 * whichever card dialog is open.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static com.brabeno.kindergarten.TestSupport.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.activity.wxapi.WXPayEntryActivity;
import com.brabeno.kindergarten.entity.VideoInfo;
import com.brabeno.kindergarten.ezvideo.util.SimpleRealPlayActivity;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.DateUtil;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;

/** Issue 7, area D2: camera list, buying video access and the add-on, card payment, video detail and player. */
@RunWith(RobolectricTestRunner.class)
public class VideoAreaTest {
	/**
	 * Stub backend; tests add cards, read orders and watch records, and replace the Monitor
	 * handler.
	 */
	private Backend b;
	/**
	 * Signed-in user whose current school state records whether video access has been paid.
	 */
	private UserInfo user;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
		user = TestSupport.signIn("13800000001");
	}

	/**
	 * Waits until at least one camera has loaded, so callers can read the grid straight away.
	 */
	private static VideoAreaActivity openList() {
		VideoAreaActivity va = Robolectric.buildActivity(VideoAreaActivity.class).setup().get();
		TestSupport.waitUntil(() -> grid(va).getAdapter().getCount() > 0);
		return va;
	}

	private static PullToRefreshBase<GridView> pullList(VideoAreaActivity va) {
		return ListGestures.pullList(va.findViewById(R.id.llyt));
	}

	private static GridView grid(VideoAreaActivity va) {
		return pullList(va).getRefreshableView();
	}

	/** The dialog on top once it shows the view with this id. */

	private JsonObject lastOrder() {
		// The newest order is the last entry of the backend's orders list; an empty list fails
		// here.
		return b.list("orders").get(b.list("orders").size() - 1).getAsJsonObject();
	}

	private void addCard(String no, String code, String value) {
		// Cards start unused; value is the face value the payment screens compare with the order
		// total.
		b.list("cards").add(Backend.obj("card_no", no, "code", code, "value", value, "used", false));
	}

	/** Enters the card in the open card dialog and sends it. */
	private static void payByCard(String no, String code) {
		// Finds the dialog holding the card number field, types number and code, and taps OK.
		Dialog card = dialogWith(R.id.edittext_1);
		TestSupport.type((EditText) card.findViewById(R.id.edittext_1), no);
		TestSupport.type((EditText) card.findViewById(R.id.edittext_2), code);
		TestSupport.click(card.findViewById(R.id.tv_ok));
	}

	@Test
	public void cameraListPagesAndOffersBuying() {
		VideoAreaActivity va = openList();
		GridView grid = grid(va);
		assertEquals(10, grid.getAdapter().getCount());
		// Without paid access the date label is built from the time value 0.
		assertEquals("视频授权有效期至" + DateUtil.longToStringNoTime("0"), text(va, R.id.tv_date));
		View first = grid.getChildAt(0);
		assertEquals("小一班", ((TextView) first.findViewById(R.id.tv_name_1)).getText().toString());
		assertEquals("(教室)", ((TextView) first.findViewById(R.id.tv_name_2)).getText().toString());

		ListGestures.pullUp(pullList(va));
		// Twelve cameras exist: page one holds ten and a pull up adds the last two.
		TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 12);
		ListGestures.pullDown(pullList(va));
		TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 10);
		ListGestures.pullUp(pullList(va));
		TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 12);
		// A broadcast with flag refresh reloads from the first page just as a pull down does.
		va.sendBroadcast(new Intent("close_weixin_dialog").putExtra("flag", "refresh"));
		TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 10);
		assertEquals("1", ((VideoInfo) grid.getAdapter().getItem(0)).getId());

		// Without paid access the buy button is shown and opens the capture screen.
		TextView buy = (TextView) va.findViewById(R.id.tv_add);
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertEquals("购买", buy.getText().toString());
		TestSupport.click(buy);
		assertEquals(VideoCaptureActivity.class.getName(), shadowOf(va).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedLoadsKeepThePageAndEndTheRefresh() {
		VideoAreaActivity va = openList();
		List<String> starts = new ArrayList<>();
		// Every Monitor request now fails, and the handler records the start offset each request
		// sends.
		b.on("Monitor", r -> {
			starts.add(r.p("start"));
			throw new Exception("down");
		});
		ShadowToast.reset();
		ListGestures.pullUp(pullList(va));
		// Each failure shows one toast; the second pull up still asks for start 10, so the failed
		// page did not advance the offset.
		TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 1);
		ListGestures.pullUp(pullList(va));
		TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("10", starts.get(1));

		// A status 1 reply without a result list; each pull down must still send a request, which
		// proves the previous refresh and its loading dialog ended.
		b.on("Monitor", r -> {
			starts.add(r.p("start"));
			return Backend.obj("status", 1, "msg", "");
		});
		ListGestures.pullDown(pullList(va));
		TestSupport.waitUntil(() -> starts.size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		ListGestures.pullDown(pullList(va));
		TestSupport.waitUntil(() -> starts.size() == 4);
	}

	@Test
	public void onlinePaymentLeavesOrderUnpaidAndLiveViewRefused() {
		VideoCaptureActivity vc = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
		// The capture screen loads its prices; the base price is 100 and, with the add-on included
		// by default, the total is 150.
		TestSupport.waitUntil(() -> "￥100".equals(text(vc, R.id.tv_spinner)));
		assertEquals("￥150", text(vc, R.id.tv_total));
		assertEquals(View.VISIBLE, vc.findViewById(R.id.rlyt_type).getVisibility());
		// The add-on row toggles: off drops the total to 100, on again restores 150.
		TestSupport.click(vc.findViewById(R.id.rlyt_type));
		assertEquals("￥100", text(vc, R.id.tv_total));
		TestSupport.click(vc.findViewById(R.id.rlyt_type));
		assertEquals("￥150", text(vc, R.id.tv_total));

		// Submitting with the default online payment creates an unpaid order priced 150 and sets
		// the online type flag.
		TestSupport.click(vc.findViewById(R.id.btn_submit));
		TestSupport.waitUntil(() -> "支付未完成，订单未支付".equals(TestSupport.toast()));
		JsonObject order = lastOrder();
		assertEquals("150", order.get("price").getAsString());
		assertFalse(order.get("paid").getAsBoolean());
		assertTrue(WXPayEntryActivity.IS_ONLINE_TYPE);

		// resume mode, as the order list opens it, paid through WeChat
		Intent resume = new Intent().putExtra("school_name", "阳光幼儿园").putExtra("pay_id", order.get("pay_id").getAsString())
				.putExtra("price", order.get("unit_price").getAsString()).putExtra("open_price", order.get("price").getAsString())
				.putExtra("start_time", order.get("start_time").getAsString()).putExtra("end_time", order.get("end_time").getAsString())
				.putExtra("is_open", order.get("is_open").getAsString());
		// Resume mode rebuilds the screen from the order's fields, heading it with the school
		// name.
		VideoCaptureActivity again = Robolectric.buildActivity(VideoCaptureActivity.class, resume).setup().get();
		assertEquals("阳光幼儿园视频缴费", text(again, R.id.tv_school_name));
		assertEquals("￥150", text(again, R.id.tv_total));
		// Pay row 2 picks WeChat, so submitting starts the WeChat payment entry screen.
		TestSupport.click(again.findViewById(R.id.rlyt_pay_2));
		TestSupport.click(again.findViewById(R.id.btn_submit));
		Intent wx = shadowOf(again).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
		// Running that entry screen here ends in a cancel toast; the order stays unpaid and the
		// capture screen stays open.
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		assertEquals("支付已取消，订单未支付", TestSupport.toast());
		assertFalse(lastOrder().get("paid").getAsBoolean());
		assertFalse(again.isFinishing());

		VideoAreaActivity va = openList();
		// Without paid access the info icon refuses live view with a toast and starts no screen.
		TestSupport.click(grid(va).getChildAt(0).findViewById(R.id.iv_info));
		TestSupport.waitUntil(() -> "您的视频授权未开通或已过期，请先购买".equals(TestSupport.toast()));
		assertNull(shadowOf(va).getNextStartedActivity());
	}

	@Test
	public void cardPaysOnceMovesAccessDateAndOpensLiveView() {
		addCard("C1001", "8888", "100");
		// An empty school state makes the list treat access as not bought, so the buy button leads
		// to the capture screen.
		user.setCurrentSchoolState("");
		VideoAreaActivity va = openList();
		TestSupport.click(va.findViewById(R.id.tv_add));
		VideoCaptureActivity vc = Robolectric.buildActivity(VideoCaptureActivity.class, shadowOf(va).getNextStartedActivity()).setup().get();
		TestSupport.waitUntil(() -> "￥150".equals(text(vc, R.id.tv_total)));
		// Pay row 3 is card payment; an empty number and then an empty code are each rejected with
		// a toast.
		TestSupport.click(vc.findViewById(R.id.rlyt_pay_3));
		Dialog card = dialogWith(R.id.edittext_1);
		TestSupport.click(card.findViewById(R.id.tv_ok));
		assertEquals("请输入充值卡卡号", TestSupport.toast());
		TestSupport.type((EditText) card.findViewById(R.id.edittext_1), "C1001");
		TestSupport.click(card.findViewById(R.id.tv_ok));
		assertEquals("请输入充值卡密码", TestSupport.toast());
		payByCard("C1001", "8888");
		Dialog ask = dialogWith(R.id.tv_confirm);
		// The card's face value of 100 differs from the 150 total, so a second dialog asks to
		// confirm before paying.
		assertEquals("充值卡面值￥100与订单金额￥150不符，是否确认支付？", ((TextView) ask.findViewById(R.id.tv_title)).getText().toString());
		TestSupport.click(ask.findViewById(R.id.tv_confirm));
		TestSupport.waitUntil(() -> "支付成功".equals(TestSupport.toast()));
		assertTrue(lastOrder().get("paid").getAsBoolean());
		// A card payment marks the order paid, sets the school state to pay and closes the capture
		// screen; the list then shows the order's end date and hides the buy button.
		assertEquals("pay", user.getCurrentSchoolState());
		assertTrue(vc.isFinishing());
		String until = "视频授权有效期至" + DateUtil.longToStringNoTime(lastOrder().get("end_time").getAsString());
		TestSupport.waitUntil(() -> until.equals(text(va, R.id.tv_date)));
		assertEquals(View.GONE, va.findViewById(R.id.tv_add).getVisibility());

		shadowOf(va).clearNextStartedActivities();
		// With access paid, the info icon starts live view for result with request code 300,
		// passing the camera's serial, the open flag and the ids of all ten loaded cameras.
		TestSupport.click(grid(va).getChildAt(0).findViewById(R.id.iv_info));
		TestSupport.waitUntil(() -> shadowOf(va).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult live = shadowOf(va).getNextStartedActivityForResult();
		assertEquals(300, live.requestCode);
		assertEquals(SimpleRealPlayActivity.class.getName(), live.intent.getComponent().getClassName());
		assertEquals("D10001", live.intent.getStringExtra("deviceserial"));
		assertEquals("1", live.intent.getStringExtra("is_open"));
		assertEquals(10, ((List<?>) live.intent.getSerializableExtra("id_list")).size());
		// Returning result 400 with the video id and watch span makes the list post exactly one
		// watch record.
		shadowOf(va).receiveResult(live.intent, 400, new Intent().putExtra("video_id", "1")
				.putExtra("start_time", live.intent.getStringExtra("start_time")).putExtra("end_time", "" + DateUtil.getCurrentTime()));
		TestSupport.waitUntil(() -> b.list("watch_records").size() == 1);

		// A new order paid with the same card is refused as used, so the newest order stays
		// unpaid.
		VideoCaptureActivity next = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
		TestSupport.waitUntil(() -> "￥150".equals(text(next, R.id.tv_total)));
		TestSupport.click(next.findViewById(R.id.rlyt_pay_3));
		payByCard("C1001", "8888");
		TestSupport.waitUntil(() -> "该卡已使用".equals(TestSupport.toast()));
		assertFalse(lastOrder().get("paid").getAsBoolean());
	}

	@Test
	public void addOnBoughtByCardReturnsToList() {
		// Two cards: one worth 100 for base access and one worth 50 for the add-on.
		addCard("C2001", "6666", "100");
		addCard("C2002", "7777", "50");
		VideoCaptureActivity vc = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
		TestSupport.waitUntil(() -> "￥150".equals(text(vc, R.id.tv_total)));
		// The add-on is switched off, so the 100 order matches card C2001 and no mismatch dialog
		// appears.
		TestSupport.click(vc.findViewById(R.id.rlyt_type));
		TestSupport.click(vc.findViewById(R.id.rlyt_pay_3));
		payByCard("C2001", "6666");
		TestSupport.waitUntil(() -> "支付成功".equals(TestSupport.toast()));

		VideoAreaActivity va = openList();
		// With access bought but no add-on, the buy button opens the add-on screen for result with
		// request code 100, priced 50.
		TestSupport.click(va.findViewById(R.id.tv_add));
		ShadowActivity.IntentForResult open = shadowOf(va).getNextStartedActivityForResult();
		assertEquals(100, open.requestCode);
		OpenCameraActivity oc = Robolectric.buildActivity(OpenCameraActivity.class, open.intent).setup().get();
		TestSupport.waitUntil(() -> "￥50".equals(text(oc, R.id.tv_total)));
		// Online submit leaves the add-on order unpaid; paying the matching 50 by card then
		// finishes the screen with result 200.
		TestSupport.click(oc.findViewById(R.id.btn_submit));
		TestSupport.waitUntil(() -> "支付未完成，订单未支付".equals(TestSupport.toast()));
		TestSupport.click(oc.findViewById(R.id.rlyt_pay_3));
		payByCard("C2002", "7777");
		TestSupport.waitUntil(oc::isFinishing);
		assertEquals(200, shadowOf(oc).getResultCode());
		// Delivering result 200 back to the list hides the buy button once the add-on is owned.
		shadowOf(va).receiveResult(open.intent, 200, null);
		TestSupport.waitUntil(() -> va.findViewById(R.id.tv_add).getVisibility() == View.GONE);
	}

	@Test
	public void videoDetailShowsTitleAndSurface() {
		// The camera info extra is a plain string; the screen shows the name as title and keeps
		// its surface visible.
		Intent i = new Intent().putExtra("name", "大门").putExtra("com.videogo.EXTRA_CAMERA_INFO", "D10010-1");
		VideoDetailActivity vd = Robolectric.buildActivity(VideoDetailActivity.class, i).setup().get();
		assertEquals("大门", text(vd, R.id.tv_base_title));
		assertEquals(View.VISIBLE, vd.findViewById(R.id.realplay_wnd_sv).getVisibility());
	}

	@Test
	public void videoPlayerPlaysLocalVideo() {
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kankan/clip.mp4").getPath();
		// Registers a 65000 ms clip with the shadow media player so preparing the path succeeds;
		// that length shows as 01:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(65000, 0));
		Intent i = new Intent().putExtra("url", path).putExtra("flag", "native_video");
		VideoPlay vp = Robolectric.buildActivity(VideoPlay.class, i).setup().get();
		SurfaceHolder holder = ((SurfaceView) vp.findViewById(R.id.sv)).getHolder();
		// The fake surface holder creates no surface on its own, so each registered callback is
		// told by hand that it was created, letting playback start.
		for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			c.surfaceCreated(holder);
		}
		TestSupport.waitUntil(() -> "01:05".equals(text(vp, R.id.tv_all_sec)));
		assertEquals(View.GONE, vp.findViewById(R.id.loading).getVisibility());
		// The pause button toggles its label between 继续 and 暂停, and the delete row closes the
		// player.
		TestSupport.click(vp.findViewById(R.id.btn_pause));
		assertEquals("继续", text(vp, R.id.btn_pause));
		TestSupport.click(vp.findViewById(R.id.btn_pause));
		assertEquals("暂停", text(vp, R.id.btn_pause));
		TestSupport.click(vp.findViewById(R.id.rlyt_del));
		assertTrue(vp.isFinishing());
	}
}
