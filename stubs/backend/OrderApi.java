package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Online enrolment (addorder 1, 2, 4) and the account's orders (order, delorder) over the shared db.orders. */
final class OrderApi {
	static void install(Backend b) {
		b.on("addorder", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			switch (r.p("action")) {
			case "1": {
				JsonArray classes = new JsonArray();
				for (JsonObject c : b.where("classes", "school_id", r.p("school_id"))) {
					classes.add(Backend.obj("id", c.get("id").getAsString(), "name", c.get("name").getAsString()));
				}
				return Backend.ok("", classes);
			}
			case "2": {
				JsonArray list = new JsonArray();
				BigDecimal total = BigDecimal.ZERO;
				for (JsonObject f : b.where("fees", "class_id", r.p("class_id"))) {
					list.add(f);
					total = total.add(new BigDecimal(f.get("price").getAsString()));
				}
				return Backend.ok("", Backend.obj("total_prices", total.setScale(2).toPlainString(), "list", list));
			}
			case "4": {
				if (r.p("student_name").trim().isEmpty()) {
					return Backend.fail(0, "请输入学生真实姓名");
				}
				BigDecimal total = BigDecimal.ZERO;
				List<String> ids = Arrays.asList(r.p("price_id").split(","));
				for (JsonObject f : b.where("fees", "class_id", r.p("class_id"))) {
					if (ids.contains(f.get("id").getAsString())) {
						total = total.add(new BigDecimal(f.get("price").getAsString()));
					}
				}
				if (total.signum() == 0) {
					return Backend.fail(0, "请选择收费项目");
				}
				int id = b.nextId();
				String payId = "E" + id;
				b.list("orders").add(Backend.obj("id", String.valueOf(id), "pay_id", payId, "kind", "enrol",
						"phone", a.get("phone").getAsString(), "school_id", r.p("school_id"), "class_id", r.p("class_id"),
						"student_name", r.p("student_name"), "price", total.setScale(2).toPlainString(), "paid", false,
						"create_time", String.valueOf(System.currentTimeMillis() / 1000)));
				return Backend.ok("报名成功", Backend.obj("pay_id", payId));
			}
			default:
				return Backend.fail(0, "参数错误");
			}
		});

		b.on("order", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			List<JsonObject> mine = b.where("orders", "phone", a.get("phone").getAsString());
			List<JsonObject> rows = new ArrayList<>();
			for (int i = mine.size() - 1; i >= 0; i--) {
				rows.add(row(b, mine.get(i)));
			}
			return Backend.ok("", b.page(rows, r));
		});

		b.on("delorder", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			JsonArray orders = b.list("orders");
			for (int i = 0; i < orders.size(); i++) {
				JsonObject o = orders.get(i).getAsJsonObject();
				if (str(o, "id").equals(r.p("order_id")) && str(o, "phone").equals(str(a, "phone"))) {
					orders.remove(i);
					return Backend.ok("删除成功", null);
				}
			}
			return Backend.fail(0, "订单不存在");
		});
	}

	/** An order as the order list shows it: type 1 enrolment, 2 video; state unpay or pay. */
	private static JsonObject row(Backend b, JsonObject o) {
		boolean enrol = "enrol".equals(str(o, "kind"));
		JsonObject school = b.find("schools", "id", str(o, "school_id"));
		return Backend.obj("id", str(o, "id"), "student_name", str(o, "student_name"), "pay_id", str(o, "pay_id"),
				"create_time", str(o, "create_time"), "price", str(o, "price"),
				"state", o.has("paid") && o.get("paid").getAsBoolean() ? "pay" : "unpay", "type", enrol ? "1" : "2",
				"unit_price", o.has("unit_price") ? str(o, "unit_price") : str(o, "price"),
				"school_name", school == null ? "" : str(school, "name"),
				"school_start_time", o.has("start_time") ? str(o, "start_time") : "0",
				"school_end_time", o.has("end_time") ? str(o, "end_time") : "0",
				"is_open", o.has("is_open") ? str(o, "is_open") : "0",
				"watch_school_type", "camera".equals(str(o, "kind")) ? "2" : "1");
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}
}
