package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Campus feed (posts, likes, picture and video uploads) and stories. */
final class FeedApi {
	static void install(Backend b) {
		b.on("schoolMien", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			if (!r.p("mien_id").isEmpty()) {
				JsonObject post = b.find("miens", "id", r.p("mien_id"));
				if (post == null) {
					return Backend.fail(0, "该风采已删除");
				}
				JsonArray likers = post.getAsJsonArray("likers");
				for (JsonElement e : likers) {
					if (e.getAsString().equals(a.get("id").getAsString())) {
						return Backend.fail(0, "您已经赞过了");
					}
				}
				likers.add(a.get("id").getAsString());
				post.addProperty("praise", post.get("praise").getAsInt() + 1);
				return Backend.ok("点赞成功", null);
			}
			List<JsonObject> posts = b.where("miens", "school_id", r.p("school_id"));
			posts.sort((x, y) -> Long.compare(y.get("create_time").getAsLong(), x.get("create_time").getAsLong()));
			JsonArray out = new JsonArray();
			for (JsonElement e : b.page(posts, r)) {
				out.add(item(b, e.getAsJsonObject()));
			}
			return Backend.ok("", out);
		});
		b.on("upload_picture", r -> {
			if (r.account() == null) {
				return Backend.fail(0, "请先登录");
			}
			Map<Integer, File> parts = new TreeMap<>();
			for (Map.Entry<String, File> e : r.files.entrySet()) {
				if (e.getKey().matches("image\\[\\d+\\]")) {
					parts.put(Integer.valueOf(e.getKey().replaceAll("\\D", "")), e.getValue());
				}
			}
			List<String> paths = new ArrayList<>();
			for (File f : parts.values()) {
				paths.add(b.store(f.getName(), Files.readAllBytes(f.toPath())));
			}
			return Backend.ok("上传成功", Backend.obj("images", String.join(",", paths)));
		});
		b.on("upload_file", r -> {
			File f = r.file("file");
			if (r.account() == null) {
				return Backend.fail(0, "请先登录");
			}
			if (f == null || f.length() == 0) {
				return Backend.fail(0, "上传失败");
			}
			String path = b.store(f.getName(), Files.readAllBytes(f.toPath()));
			return Backend.ok("上传成功", Backend.obj("file", path, "path", b.url(path)));
		});
		b.on("publish_mien", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			if (r.p("intro").trim().isEmpty()) {
				return Backend.fail(0, "发送内容不能为空");
			}
			JsonArray images = new JsonArray();
			for (String p : r.p("images").split(",")) {
				if (!p.isEmpty()) {
					images.add(p);
				}
			}
			String school = r.p("school_id").isEmpty() ? a.get("school_id").getAsString() : r.p("school_id");
			b.list("miens").add(Backend.obj("id", String.valueOf(b.nextId()), "user_id", a.get("id").getAsString(),
					"school_id", school, "intro", r.p("intro"), "images", images, "video", r.p("video"),
					"create_time", System.currentTimeMillis() / 1000, "praise", 0, "likers", new JsonArray()));
			return Backend.ok("发布成功", null);
		});
		b.on("story", r -> {
			if (r.account() == null) {
				return Backend.fail(0, "请先登录");
			}
			JsonArray out = new JsonArray();
			for (JsonElement e : b.page(b.where("stories", "school_id", r.p("school_id")), r)) {
				JsonObject s = e.getAsJsonObject();
				out.add(Backend.obj("title", s.get("title").getAsString(), "image_path", b.url(s.get("image").getAsString()),
						"path", b.url(s.get("audio").getAsString())));
			}
			return Backend.ok("", out);
		});
	}

	/** A post as the feed list answers it. */
	private static JsonObject item(Backend b, JsonObject post) {
		JsonObject author = b.find("accounts", "id", post.get("user_id").getAsString());
		JsonObject school = b.find("schools", "id", post.get("school_id").getAsString());
		List<String> urls = new ArrayList<>();
		for (JsonElement e : post.getAsJsonArray("images")) {
			urls.add(b.url(e.getAsString()));
		}
		String video = post.get("video").getAsString();
		String id = post.get("id").getAsString();
		String path = author.get("path").getAsString();
		return Backend.obj("id", id, "user_path", path.isEmpty() ? "" : b.url(path),
				"username", author.get("nickname").getAsString(), "create_time", post.get("create_time").getAsString(),
				"praise", post.get("praise").getAsString(), "school_name", school == null ? "" : school.get("name").getAsString(),
				"school_id", post.get("school_id").getAsString(), "identity", author.get("identity").getAsString(),
				"url", b.url("/files/mien.html?id=" + id), "intro", post.get("intro").getAsString(),
				"video", video.isEmpty() ? "0" : "1", "video_path", video.isEmpty() ? "" : b.url(video),
				"images", String.valueOf(urls.size()), "image_path", String.join(",", urls));
	}
}
