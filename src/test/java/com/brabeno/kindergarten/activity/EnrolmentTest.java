/*
 * Walks the enrolment screens OnlineNextTwo, OnlineNextThree and OnlineNextFour under Robolectric,
 * building each one directly with the extras the screen before it would pass. Tests then check
 * toasts, the next started intent and the order, card and account records left in the backend
 * fixture. The payment paths cover reserving without paying, Alipay and WeChat results that leave
 * the order unpaid, and prepaid card payment with a wrong card, a used card and a resumed order.
 * Dialog steps poll for the newest dialog to show the wanted view before typing or clicking, since
 * dialogs may appear only after a reply.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.activity.wxapi.WXPayEntryActivity;
import com.brabeno.kindergarten.entity.PriceListInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Issue 8, jobs 1, 2, 3 and 5: online enrolment from class to payment, and the WeChat pay result. */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {
	/**
	 * Backend fixture for the current test; orders, cards and accounts are read from it after each
	 * step.
	 */
	private Backend b;

	@Before
	public void setUp() throws Exception {
		// A fresh backend gives each test an empty order list, which onlyOrder and ordersOf count
		// on.
		b = TestSupport.backend();
	}

	private static Intent started(Activity a) {
		// Waits until the activity has started something, then consumes that intent so later peeks
		// see only newer ones.
		TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** OnlineNextFour as OnlineNextThree starts it. */
	private static OnlineNextFour four(String classId, String total, String priceId) {
		// The extras are class_id, total and price_id, in the format OnlineNextThree sends them.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OnlineNextFour.class);
		i.putExtra("class_id", classId);
		i.putExtra("total", total);
		i.putExtra("price_id", priceId);
		return Robolectric.buildActivity(OnlineNextFour.class, i).setup().get();
	}

	private static void toastAfter(View v, String toast) {
		// The latest toast must equal the text exactly.
		TestSupport.click(v);
		TestSupport.waitUntil(() -> toast.equals(TestSupport.toast()));
	}

	private JsonObject onlyOrder() {
		// Exactly one order must exist, so a duplicate submission fails the test.
		assertEquals(1, b.list("orders").size());
		return b.list("orders").get(0).getAsJsonObject();
	}

	private int ordersOf(String phone, boolean paid) {
		int n = 0;
		// Counts one phone's orders with the given paid flag; a record without phone or paid
		// throws here.
		for (JsonElement e : b.list("orders")) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("phone").getAsString().equals(phone) && o.get("paid").getAsBoolean() == paid) {
				n++;
			}
		}
		return n;
	}

	/** A view of the dialog shown last, once one with that view shows. */
	private static View dialogView(int id) {
		// The newest dialog must be showing and contain the view, so a closed or unrelated dialog
		// is skipped.
		TestSupport.waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(id) != null;
		});
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private static void card(String no, String code) {
		// Fills in the card number and then the code in the card dialog.
		TestSupport.type((EditText) dialogView(R.id.edittext_1), no);
		TestSupport.type((EditText) dialogView(R.id.edittext_2), code);
	}

	@Test
	public void pickClass() {
		TestSupport.signIn("13800000001");
		OnlineNextTwo two = Robolectric.buildActivity(OnlineNextTwo.class).setup().get();
		ListView list = (ListView) two.findViewById(R.id.listview);
		// This account's school lists two classes.
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
		// Submitting with no class picked shows the choose-class toast and starts nothing.
		toastAfter(two.findViewById(R.id.btn_submit), "请选择班级");
		assertNull(shadowOf(two).peekNextStartedActivity());

		View row = list.getAdapter().getView(1, null, list);
		// Picks the second row, whose class id 2 and name travel as extras to OnlineNextThree.
		TestSupport.click(row.findViewById(R.id.rlyt_item));
		TestSupport.click(two.findViewById(R.id.btn_submit));
		Intent next = started(two);
		assertEquals(OnlineNextThree.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("class_id"));
		assertEquals("中一班", next.getStringExtra("class_name"));
	}

	@Test
	public void feesOfTheClass() {
		TestSupport.signIn("13800000001");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OnlineNextThree.class);
		i.putExtra("class_id", "1");
		i.putExtra("class_name", "小一班");
		OnlineNextThree three = Robolectric.buildActivity(OnlineNextThree.class, i).setup().get();
		ListView list = (ListView) three.findViewById(R.id.listview);
		ListAdapter adapter = list.getAdapter();
		// Four rows: three fee items and a total row at index 3.
		TestSupport.waitUntil(() -> adapter.getCount() == 4);
		PriceListInfo first = (PriceListInfo) adapter.getItem(0);
		assertEquals("保育费", first.getName());
		assertEquals("一学期", first.getDetail());
		// Fees show with a yuan sign and two decimals.
		assertEquals("￥1800.00", ((TextView) adapter.getView(0, null, list).findViewById(R.id.tv_price)).getText().toString());
		assertEquals("总价：￥3000.00", ((TextView) adapter.getView(3, null, list).findViewById(R.id.tv_price)).getText().toString());

		TestSupport.click(three.findViewById(R.id.btn_submit));
		Intent next = started(three);
		assertEquals(OnlineNextFour.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("class_id"));
		assertEquals("3000.00", next.getStringExtra("total"));
		// The next screen gets the total without the sign and the fee ids joined by commas.
		assertEquals("1,2,3", next.getStringExtra("price_id"));
	}

	@Test
	public void enrolReservesWithoutPaying() {
		TestSupport.signIn("13800000001");
		OnlineNextFour four = four("1", "3000.00", "1,2,3");
		// Without a student name the submit is refused before any order is made.
		toastAfter(four.findViewById(R.id.btn_submit), "请输入学生真实姓名");
		assertEquals(0, b.list("orders").size());

		TestSupport.type((EditText) four.findViewById(R.id.et_name), "小明");
		// With a name, the default option reserves the place and closes the screen.
		toastAfter(four.findViewById(R.id.btn_submit), "报名成功");
		assertTrue(four.isFinishing());
		JsonObject o = onlyOrder();
		assertEquals("enrol", o.get("kind").getAsString());
		assertEquals("小明", o.get("student_name").getAsString());
		assertEquals("3000.00", o.get("price").getAsString());
		// One enrol order is stored with the name and the passed total, still unpaid.
		assertEquals(false, o.get("paid").getAsBoolean());
	}

	@Test
	public void enrolAndPayNowByAlipayStaysUnpaid() {
		TestSupport.signIn("13800000001");
		OnlineNextFour four = four("1", "3000.00", "1,2,3");
		// rb2 is the pay-now option; it shows the payment block with the total.
		TestSupport.click(four.findViewById(R.id.rb2));
		assertEquals(View.VISIBLE, four.findViewById(R.id.llyt_pay).getVisibility());
		assertEquals("￥3000.00", ((TextView) four.findViewById(R.id.tv_total)).getText().toString());
		TestSupport.type((EditText) four.findViewById(R.id.et_name), "小明");
		TestSupport.click(four.findViewById(R.id.btn_submit));
		// The order is created but the Alipay result leaves it unpaid; the toast only has to
		// contain the unpaid wording.
		TestSupport.waitUntil(() -> TestSupport.toast() != null && TestSupport.toast().contains("未支付"));
		assertEquals(false, onlyOrder().get("paid").getAsBoolean());
		// The screen stays open after the unpaid result.
		assertTrue(!four.isFinishing());
	}

	@Test
	public void wechatPayResultSaysUnpaidAndCloses() {
		TestSupport.signIn("13800000001");
		OnlineNextFour four = four("1", "3000.00", "1,2,3");
		TestSupport.click(four.findViewById(R.id.rb2));
		// rlyt_pay_2 picks WeChat pay, so submitting starts WXPayEntryActivity.
		TestSupport.click(four.findViewById(R.id.rlyt_pay_2));
		TestSupport.type((EditText) four.findViewById(R.id.et_name), "小明");
		TestSupport.click(four.findViewById(R.id.btn_submit));
		Intent result = started(four);
		assertEquals(WXPayEntryActivity.class.getName(), result.getComponent().getClassName());

		// Building the pay result screen from that intent delivers the result it carries.
		WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();
		// The result counts as cancelled: the toast shows, the screen finishes, and the order
		// stays unpaid.
		assertEquals("支付已取消，订单未支付", TestSupport.toast());
		assertTrue(wx.isFinishing());
		assertEquals(false, onlyOrder().get("paid").getAsBoolean());
	}

	@Test
	public void enrolAndPayByCard() {
		UserInfo user = TestSupport.signIn("13800000004");
		// This account starts with no paid-school state.
		assertEquals("", user.getCurrentSchoolState());
		// The card is worth 1000.00 against a 1500.00 total; the later confirmation dialog's title
		// is checked for the mismatch wording.
		b.list("cards").add(Backend.obj("card_no", "K100", "code", "6666", "value", "1000.00"));
		OnlineNextFour four = four("3", "1500.00", "6");
		TestSupport.click(four.findViewById(R.id.rb2));
		// Card pay without a name is refused, and the log shows no addorder request went out.
		toastAfter(four.findViewById(R.id.rlyt_pay_3), "请输入学生真实姓名");
		assertTrue(b.logLines.stream().noneMatch(l -> l.startsWith("POST addorder")));
		TestSupport.type((EditText) four.findViewById(R.id.et_name), "小丽");
		// With a name the order is created before the card dialog opens.
		TestSupport.click(four.findViewById(R.id.rlyt_pay_3));

		card("K999", "0000");
		toastAfter(dialogView(R.id.tv_ok), "卡号或密码错误");
		// A wrong card is refused, but the unpaid order from the first try remains, and only that
		// one.
		assertEquals(1, ordersOf("13800000004", false));

		// Retrying reuses the existing order; the right card opens a confirmation before paying.
		TestSupport.click(four.findViewById(R.id.rlyt_pay_3));
		card("K100", "6666");
		TestSupport.click(dialogView(R.id.tv_ok));
		View confirm = dialogView(R.id.tv_confirm);
		assertTrue(((TextView) dialogView(R.id.tv_title)).getText().toString().contains("不符"));
		toastAfter(confirm, "支付成功");
		assertTrue(four.isFinishing());
		// The order turns paid and the school state becomes pay.
		assertEquals(1, ordersOf("13800000004", true));
		assertEquals("pay", user.getCurrentSchoolState());
		// School 2 is recorded among the account's paid schools.
		assertTrue(b.find("accounts", "phone", "13800000004").get("paid_schools").toString().contains("\"2\""));
		// The success also broadcasts close_weixin_dialog.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(x -> "close_weixin_dialog".equals(x.getAction())));
	}

	@Test
	public void resumedOrderRefusesAUsedCard() {
		TestSupport.signIn("13800000004");
		// Seeds a card already marked used and an unpaid enrol order E1 for this account.
		b.list("cards").add(Backend.obj("card_no", "K100", "code", "6666", "value", "1500.00", "used", true));
		b.list("orders").add(Backend.obj("id", "E1", "pay_id", "E1", "kind", "enrol", "phone", "13800000004", "school_id", "2",
				"student_name", "小丽", "price", "1500.00", "paid", false, "create_time", "1700000000"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OnlineNextFour.class);
		i.putExtra("student_name", "小丽");
		i.putExtra("pay_id", "E1");
		i.putExtra("total", "1500.00");
		// Opening with pay_id and student_name instead of class and price ids resumes order E1.
		OnlineNextFour four = Robolectric.buildActivity(OnlineNextFour.class, i).setup().get();
		assertEquals("￥1500.00", ((TextView) four.findViewById(R.id.tv_total)).getText().toString());
		// The resumed order's total shows and the name field is locked.
		assertTrue(!four.findViewById(R.id.et_name).isEnabled());

		TestSupport.click(four.findViewById(R.id.rlyt_pay_3));
		card("K100", "6666");
		// The used card is refused; no order is added and the screen stays open.
		toastAfter(dialogView(R.id.tv_ok), "该卡已使用");
		assertEquals(1, ordersOf("13800000004", false));
		assertTrue(!four.isFinishing());
	}
}
