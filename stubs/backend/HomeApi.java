package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Home and schools: the home menu and banner, binding a student, choosing and switching schools,
 * messages, and an account's questions. Questions live in db.problems:
 * {id, account_id, school_id, content, image_path (comma-separated), create_time, answers: [{account_id, content, image_path, create_time}]}.
 */
final class HomeApi {
	private static final String[] MENU = { "recipe", "schedule", "interest", "kids", "education", "story", "score", "result" };

	static void install(Backend b) {
		b.on("mainList", r -> {
			JsonObject menu = b.find("menus", "school_id", r.p("school_id"));
			JsonObject list = new JsonObject();
			for (String k : MENU) {
				list.addProperty(k, menu == null ? "0" : str(menu, k));
			}
			JsonArray banner = new JsonArray();
			for (JsonObject o : b.where("banners", "school_id", r.p("school_id"))) {
				banner.add(Backend.obj("intro", str(o, "intro"), "path", url(b, str(o, "path")), "url", str(o, "url")));
			}
			return Backend.ok("", Backend.obj("list", list, "banner", banner));
		});
		b.on("BindIdentity", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			String school = r.p("school_id");
			if ("1".equals(r.p("action"))) {
				JsonArray out = new JsonArray();
				for (JsonObject c : b.where("classes", "school_id", school)) {
					out.add(Backend.obj("id", str(c, "id"), "name", str(c, "name")));
				}
				return Backend.ok("", out);
			}
			if (!"2".equals(r.p("action"))) {
				return Backend.fail(0, "参数错误");
			}
			JsonObject student = null;
			for (JsonObject s : b.where("students", "school_id", school)) {
				String name = r.p("student_name");
				if (str(s, "class_id").equals(r.p("class_id")) && (str(s, "name").equals(name) || str(s, "id").equals(name))) {
					student = s;
				}
			}
			if (student == null) {
				return Backend.fail(0, "该班级没有这个学生");
			}
			addOnce(a, "student_ids", str(student, "id"));
			addOnce(a, "school_ids", school);
			if (a.get("identity").getAsInt() <= 1) {
				a.addProperty("identity", 1);
			}
			return Backend.ok("绑定成功", Backend.obj("school_state", state(a, school)));
		});
		b.on("get_student", r -> {
			if (r.account() == null) {
				return Backend.fail(0, "请先登录");
			}
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject s : b.where("students", "school_id", r.p("school_id"))) {
				if (str(s, "name").contains(r.p("name")) && (r.p("class_id").isEmpty() || str(s, "class_id").equals(r.p("class_id")))) {
					JsonObject c = b.find("classes", "id", str(s, "class_id"));
					found.add(Backend.obj("id", str(s, "id"), "name", str(s, "name"), "class_id", str(s, "class_id"),
							"class_name", c == null ? "" : str(c, "name")));
				}
			}
			return Backend.ok("", b.page(found, r));
		});
		b.on("schedule", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			// action 2 (a class's timetable) is InfoApi's
			if ("2".equals(r.p("action"))) return InfoApi.schedule(b, r);
			if (!"1".equals(r.p("action"))) {
				return Backend.fail(0, "参数错误");
			}
			JsonArray out = new JsonArray();
			for (JsonElement id : a.getAsJsonArray("student_ids")) {
				JsonObject s = b.find("students", "id", id.getAsString());
				if (s != null && str(s, "school_id").equals(r.p("school_id"))) {
					out.add(Backend.obj("id", str(s, "id"), "name", str(s, "name"), "class_id", str(s, "class_id")));
				}
			}
			return Backend.ok("", out);
		});
		b.on("addSchool", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			switch (r.p("action")) {
			case "1":
				JsonArray cities = new JsonArray();
				for (JsonElement e : b.list("cities")) {
					cities.add(Backend.obj("city_id", str(e.getAsJsonObject(), "city_id"), "name", str(e.getAsJsonObject(), "name")));
				}
				return Backend.ok("", cities);
			case "2":
				JsonArray areas = new JsonArray();
				for (JsonObject area : b.where("areas", "city_id", r.p("city_id"))) {
					JsonArray schools = new JsonArray();
					for (JsonObject s : b.where("schools", "area_id", str(area, "area_id"))) {
						schools.add(Backend.obj("school_id", str(s, "id"), "name", str(s, "name")));
					}
					areas.add(Backend.obj("area_id", str(area, "area_id"), "name", str(area, "name"), "school", schools));
				}
				return Backend.ok("", areas);
			case "3":
				String id = r.p("school_id");
				if (b.find("schools", "id", id) == null) {
					return Backend.fail(0, "学校不存在");
				}
				if (has(a, "school_ids", id)) {
					return Backend.fail(0, "您已添加过该学校");
				}
				addOnce(a, "school_ids", id);
				if (str(a, "school_id").isEmpty()) {
					a.addProperty("school_id", id);
				}
				return Backend.ok("添加成功", null);
			default:
				return Backend.fail(0, "参数错误");
			}
		});
		b.on("searchSchool", r -> {
			List<JsonObject> found = new ArrayList<>();
			for (JsonElement e : b.list("schools")) {
				JsonObject s = e.getAsJsonObject();
				if (str(s, "name").contains(r.p("keyword"))) {
					found.add(Backend.obj("id", str(s, "id"), "name", str(s, "name")));
				}
			}
			return Backend.ok("", b.page(found, r));
		});
		b.on("directSchool", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			String id = r.p("school_id");
			if ("3".equals(r.p("action"))) {
				if (!has(a, "school_ids", id)) {
					return Backend.fail(0, "您还没有添加该学校");
				}
				a.addProperty("school_id", id);
				return Backend.ok("切换成功", null);
			}
			if (!"1".equals(r.p("action"))) {
				return Backend.fail(0, "参数错误");
			}
			List<JsonObject> mine = new ArrayList<>();
			for (JsonElement e : a.getAsJsonArray("school_ids")) {
				JsonObject s = b.find("schools", "id", e.getAsString());
				mine.add(Backend.obj("school_id", str(s, "id"), "name", str(s, "name"), "state", state(a, str(s, "id")),
						"selected", str(s, "id").equals(str(a, "school_id")) ? "1" : "0"));
			}
			JsonArray page = b.page(mine, r);
			return page.size() == 0 && r.i("start") > 0 ? Backend.fail(0, "没有更多数据") : Backend.ok("", page);
		});
		b.on("message", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			boolean detail = "2".equals(r.p("action"));
			List<JsonObject> out = new ArrayList<>();
			for (JsonElement e : b.list("messages")) {
				JsonObject m = e.getAsJsonObject();
				boolean forMe = str(m, "class_id").isEmpty() || str(m, "class_id").equals(str(a, "class_id"));
				boolean match = detail ? str(m, "author_id").equals(r.p("author_id")) && str(m, "identity").equals(r.p("identity"))
						&& str(m, "school_id").equals(str(a, "school_id")) : str(m, "school_id").equals(r.p("school_id"));
				if (forMe && match) {
					JsonObject o = Backend.obj("id", str(m, "id"), "create_time", str(m, "create_time"), "content", str(m, "content"),
							"title", str(m, "title"), "url", str(m, "url"), "type", str(m, "type"));
					if (!detail) {
						o.addProperty("name", str(m, "name"));
						o.addProperty("path", url(b, str(m, "path")));
						o.addProperty("author_id", str(m, "author_id"));
						o.addProperty("identity", str(m, "identity"));
					}
					out.add(o);
				}
			}
			Collections.reverse(out);
			return Backend.ok("", b.page(out, r));
		});
		b.on("userProblem", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			// action 1 (asking) is InfoApi's
			if ("1".equals(r.p("action"))) return InfoApi.askProblem(b, r);
			if (!"2".equals(r.p("action"))) {
				return Backend.fail(0, "参数错误");
			}
			// with school_id: that school's questions; without: this account's own
			List<JsonObject> out = new ArrayList<>();
			for (JsonElement e : b.list("problems")) {
				JsonObject q = e.getAsJsonObject();
				if (r.p("school_id").isEmpty() ? str(q, "account_id").equals(str(a, "id")) : str(q, "school_id").equals(r.p("school_id"))) {
					out.add(problem(b, q));
				}
			}
			Collections.reverse(out);
			return Backend.ok("", b.page(out, r));
		});
	}

	/** A question as the app lists it, with its answers. */
	private static JsonObject problem(Backend b, JsonObject q) {
		JsonObject asker = b.find("accounts", "id", str(q, "account_id"));
		JsonObject school = b.find("schools", "id", str(q, "school_id"));
		JsonArray answers = new JsonArray();
		for (JsonElement e : q.getAsJsonArray("answers")) {
			JsonObject ans = e.getAsJsonObject();
			JsonObject by = b.find("accounts", "id", str(ans, "account_id"));
			answers.add(Backend.obj("username", str(by, "nickname"), "user_path", url(b, str(by, "path")), "content", str(ans, "content"),
					"image_path", urls(b, str(ans, "image_path")), "create_time", str(ans, "create_time")));
		}
		return Backend.obj("id", str(q, "id"), "school_name", str(school, "name"), "username", str(asker, "nickname"),
				"user_path", url(b, str(asker, "path")), "content", str(q, "content"), "create_time", str(q, "create_time"),
				"image_path", urls(b, str(q, "image_path")), "state", "pay".equals(state(asker, str(q, "school_id"))) ? "1" : "0",
				"answer_no", String.valueOf(answers.size()), "answer", answers);
	}

	/** "pay" when the account is a paying member of that school. */
	private static String state(JsonObject a, String school) {
		return a != null && has(a, "paid_schools", school) ? "pay" : "";
	}

	private static boolean has(JsonObject a, String key, String value) {
		for (JsonElement e : a.getAsJsonArray(key)) {
			if (e.getAsString().equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static void addOnce(JsonObject a, String key, String value) {
		if (!has(a, key, value)) {
			a.getAsJsonArray(key).add(value);
		}
	}

	private static String url(Backend b, String path) {
		return path.startsWith("/") ? b.url(path) : path;
	}

	private static String urls(Backend b, String paths) {
		StringBuilder sb = new StringBuilder();
		for (String p : paths.split(",")) {
			if (!p.isEmpty()) {
				sb.append(sb.length() > 0 ? "," : "").append(url(b, p));
			}
		}
		return sb.toString();
	}

	private static String str(JsonObject o, String field) {
		return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}
}
