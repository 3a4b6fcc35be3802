package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Diet, timetable, questions asked, contacts, articles, interest classes, scores and homework. */
final class InfoApi {
	static void install(Backend b) {
		b.on("recipe", r -> {
			if (r.account() == null) {
				return Backend.fail(0, "请先登录");
			}
			for (JsonObject o : b.where("recipes", "school_id", r.p("school_id"))) {
				if (s(o, "week").equals(r.p("week"))) {
					return Backend.ok("", Backend.obj("url", s(o, "url")));
				}
			}
			return Backend.fail(0, "暂无食谱");
		});
		b.on("contacts", r -> {
			if (r.account() == null) {
				return Backend.fail(0, "请先登录");
			}
			JsonObject o = b.find("contacts", "school_id", r.p("school_id"));
			return o == null ? Backend.fail(0, "暂无通讯录") : Backend.ok("", Backend.obj("url", s(o, "url")));
		});
		b.on("interest", r -> {
			if (r.account() == null) {
				return Backend.fail(0, "请先登录");
			}
			return Backend.ok("", b.page(b.where("interest", "school_id", r.p("school_id")), r));
		});
		b.on("score", r -> {
			if (r.account() == null) {
				return Backend.fail(0, "请先登录");
			}
			return Backend.ok("", b.page(b.where("scores", "student_id", r.p("student_id")), r));
		});
		b.on("result", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			return "1".equals(r.p("action")) ? sendHomework(b, a, r) : homework(b, r);
		});
	}

	/** kids / education action 1: the school's articles, a page. */
	static JsonObject articles(Backend b, String kind, Backend.Req r) {
		if (r.account() == null) {
			return Backend.fail(0, "请先登录");
		}
		JsonArray out = new JsonArray();
		for (JsonElement e : b.page(b.where(kind, "school_id", r.p("school_id")), r)) {
			JsonObject o = e.getAsJsonObject();
			out.add(Backend.obj("id", s(o, "id"), "title", s(o, "title"), "create_time", s(o, "create_time"), "image_path", s(o, "image_path")));
		}
		return Backend.ok("", out);
	}

	/** schedule action 2 (HomeApi's schedule hands it on): the class's lessons of a weekday. */
	static JsonObject schedule(Backend b, Backend.Req r) {
		JsonArray out = new JsonArray();
		for (JsonObject o : b.where("schedules", "class_id", r.p("class_id"))) {
			if (s(o, "school_id").equals(r.p("school_id")) && s(o, "week").equals(r.p("week"))) {
				out.add(o);
			}
		}
		return Backend.ok("", out);
	}

	/** userProblem action 1 (HomeApi's userProblem hands it on): a question to the school, with its pictures image[0..8]. */
	static JsonObject askProblem(Backend b, Backend.Req r) throws Exception {
		if (r.p("content").trim().isEmpty()) {
			return Backend.fail(0, "问题内容不能为空");
		}
		List<String> images = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			File f = r.file("image[" + i + "]");
			if (f != null) {
				images.add(b.store(f.getName(), Files.readAllBytes(f.toPath())));
			}
		}
		b.list("problems").add(Backend.obj("id", String.valueOf(b.nextId()), "account_id", s(r.account(), "id"), "school_id", r.p("school_id"),
				"content", r.p("content").trim(), "image_path", String.join(",", images),
				"create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "answers", new JsonArray()));
		return Backend.ok("提问成功", null);
	}

	/** result action 2: the homework of the student's class, with the student's score and comment. */
	private static JsonObject homework(Backend b, Backend.Req r) {
		JsonObject student = b.find("students", "id", r.p("student_id"));
		if (student == null) {
			return Backend.fail(0, "学生不存在");
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject h : b.where("homework", "class_id", s(student, "class_id"))) {
			JsonObject mark = h.getAsJsonObject("marks").getAsJsonObject(s(student, "id"));
			rows.add(Backend.obj("homework_name", s(h, "homework_name"), "homework_content", s(h, "homework_content"),
					"student_name", s(student, "name"), "create_time", s(h, "create_time"),
					"score", mark == null ? "--" : s(mark, "score"), "comment", mark == null ? "未批改" : s(mark, "comment")));
		}
		rows.sort((x, y) -> Long.compare(Long.parseLong(s(y, "create_time")), Long.parseLong(s(x, "create_time"))));
		return Backend.ok("", b.page(rows, r));
	}

	/** result action 1: a teacher sets homework for the class. */
	private static JsonObject sendHomework(Backend b, JsonObject a, Backend.Req r) {
		if (a.get("identity").getAsInt() != 2 || s(a, "class_id").isEmpty()) {
			return Backend.fail(0, "只有老师可以布置作业");
		}
		if (r.p("homework_name").trim().isEmpty() || r.p("homework_content").trim().isEmpty()) {
			return Backend.fail(0, "作业名称和内容不能为空");
		}
		b.list("homework").add(Backend.obj("id", String.valueOf(b.nextId()), "school_id", s(a, "school_id"), "class_id", s(a, "class_id"),
				"homework_name", r.p("homework_name").trim(), "homework_content", r.p("homework_content").trim(),
				"create_time", String.valueOf(System.currentTimeMillis() / 1000), "marks", new JsonObject()));
		return Backend.ok("作业已布置", null);
	}

	private static String s(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}
}
