package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.AccountApi.str;

/**
 * Cameras and video access: the camera list, one camera's play parameters (only while the account's access
 * to that school is paid and unexpired), watch records, video and add-on orders, and card payment of any order.
 * Paid-until dates and the add-on state are computed from the account's paid orders.
 */
final class VideoApi {

	static void install(Backend b) {
		b.on("Monitor", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			String school = r.p("school_id");
			if ("1".equals(r.p("action"))) {
				List<JsonObject> cams = b.where("cameras", "school_id", school);
				JsonArray list = new JsonArray();
				for (JsonElement e : b.page(cams, r)) {
					JsonObject c = e.getAsJsonObject();
					list.add(Backend.obj("id", str(c, "id"), "cameraname", str(c, "cameraname"), "picurl", b.url(str(c, "pic"))));
				}
				String open = addonOpen(b, a, school) ? "1" : "0";
				return Backend.ok("", Backend.obj("end_time", "" + accessEnd(b, a, school), "flag", open, "is_open", open, "list", list));
			}
			if ("2".equals(r.p("action"))) {
				JsonObject c = b.find("cameras", "id", r.p("id"));
				if (c == null || !school.equals(str(c, "school_id"))) {
					return Backend.fail(0, "摄像头不存在");
				}
				if (accessEnd(b, a, school) <= now()) {
					return Backend.fail(0, "您的视频授权未开通或已过期，请先购买");
				}
				return Backend.ok("", Backend.obj("deviceserial", str(c, "deviceserial"), "camerano", str(c, "camerano"),
						"accessToken", "at-" + str(a, "token"), "appKey", b.db.get("ezviz_app_key").getAsString(), "cameraid", str(c, "cameraid")));
			}
			return Backend.fail(0, "参数错误");
		});
		b.on("record_watch", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			b.list("watch_records").add(Backend.obj("phone", str(a, "phone"), "id", r.p("id"), "start_time", r.p("start_time"), "end_time", r.p("end_time")));
			return Backend.ok("记录成功", null);
		});
		b.on("buyMonitor", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			String school = r.p("school_id");
			JsonObject price = b.find("video_prices", "school_id", school);
			if (price == null) {
				return Backend.fail(0, "该园暂未开通视频服务");
			}
			long start = Math.max(now(), accessEnd(b, a, school));
			long end = start + price.get("days").getAsLong() * 86400;
			String offered = str(price, "is_open");
			if ("1".equals(r.p("action"))) {
				return Backend.ok("", Backend.obj("is_open", offered, "price", str(price, "price"), "open_price", str(price, "open_price"),
						"start_time", "" + start, "end_time", "" + end));
			}
			if ("2".equals(r.p("action"))) {
				String open = "1".equals(offered) && "1".equals(r.p("open")) ? "1" : "0";
				return order(b, a, school, "video", "1".equals(open) ? str(price, "open_price") : str(price, "price"), str(price, "price"), open, offered, start, end);
			}
			return Backend.fail(0, "参数错误");
		});
		b.on("onlyBuy", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			String school = r.p("school_id");
			JsonObject price = b.find("video_prices", "school_id", school);
			if (price == null || !"1".equals(str(price, "is_open"))) {
				return Backend.fail(0, "本园暂未开通拍照和录像");
			}
			long end = accessEnd(b, a, school);
			if (end <= now()) {
				return Backend.fail(0, "请先购买视频服务");
			}
			if ("1".equals(r.p("action"))) {
				return Backend.ok("", Backend.obj("price", str(price, "addon_price")));
			}
			if ("2".equals(r.p("action"))) {
				return order(b, a, school, "camera", str(price, "addon_price"), str(price, "addon_price"), "1", "1", now(), end);
			}
			return Backend.fail(0, "参数错误");
		});
		b.on("card_pay", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			JsonObject order = b.find("orders", "pay_id", r.p("pay_id"));
			if (order == null || !str(order, "phone").equals(str(a, "phone"))) {
				return Backend.fail(0, "订单不存在");
			}
			if (isPaid(order)) {
				return Backend.fail(0, "该订单已支付");
			}
			JsonObject card = b.find("cards", "card_no", r.p("card_no"));
			if (card == null || !str(card, "code").equals(r.p("code"))) {
				return Backend.fail(0, "卡号或密码错误");
			}
			if (card.has("used") && card.get("used").getAsBoolean()) {
				return Backend.fail(0, "该卡已使用");
			}
			if (Double.parseDouble(str(card, "value")) != Double.parseDouble(str(order, "price")) && !"1".equals(r.p("type"))) {
				return Backend.fail(2, "充值卡面值￥" + str(card, "value") + "与订单金额￥" + str(order, "price") + "不符，是否确认支付？");
			}
			card.addProperty("used", true);
			card.addProperty("pay_id", str(order, "pay_id"));
			order.addProperty("paid", true);
			order.addProperty("pay_time", "" + now());
			JsonArray paid = a.getAsJsonArray("paid_schools");
			String school = str(order, "school_id");
			if (!paid.toString().contains("\"" + school + "\"")) {
				paid.add(school);
			}
			return Backend.ok("支付成功", null);
		});
	}

	/** A new unpaid order of this account; answers its pay_id. */
	private static JsonObject order(Backend b, JsonObject a, String school, String kind, String price, String unitPrice,
			String open, String offered, long start, long end) {
		String payId = "V" + b.nextId();
		b.list("orders").add(Backend.obj("id", payId, "pay_id", payId, "kind", kind, "phone", str(a, "phone"), "school_id", school,
				"price", price, "unit_price", unitPrice, "open", open, "is_open", offered, "start_time", "" + start, "end_time", "" + end, "create_time", "" + now(), "paid", false));
		return Backend.ok("下单成功", Backend.obj("pay_id", payId));
	}

	/** The account's paid orders of this school. */
	private static List<JsonObject> paid(Backend b, JsonObject a, String school) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : b.where("orders", "phone", str(a, "phone"))) {
			if (school.equals(str(o, "school_id")) && isPaid(o)) {
				out.add(o);
			}
		}
		return out;
	}

	/** Epoch seconds until which the account may watch this school's cameras (0: never paid). */
	private static long accessEnd(Backend b, JsonObject a, String school) {
		long end = 0;
		for (JsonObject o : paid(b, a, school)) {
			if ("video".equals(str(o, "kind"))) {
				end = Math.max(end, Long.parseLong(str(o, "end_time")));
			}
		}
		return end;
	}

	/** Whether a paid add-on (bought alone or with the video access) covers now. */
	private static boolean addonOpen(Backend b, JsonObject a, String school) {
		for (JsonObject o : paid(b, a, school)) {
			if ("1".equals(str(o, "open")) && Long.parseLong(str(o, "end_time")) > now()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPaid(JsonObject o) {
		return o.has("paid") && o.get("paid").getAsBoolean();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
