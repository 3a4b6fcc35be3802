/*
 * Stand-in for the app's backend server (the /app/UserApi/<name> endpoints and the files it serves).
 * It runs on this machine on the JDK's HTTP server, keeps its state in memory, seeded from seed*.json
 * beside it, and is reached through the JVM's http.proxyHost / http.proxyPort setting, whatever host
 * name the app asks for.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {
	public interface Endpoint {
		JsonObject answer(Req r) throws Exception;
	}

	/** One POST: its form or multipart fields and files. */
	public class Req {
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, File> files = new HashMap<>();

		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public int i(String name) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public File file(String name) {
			return files.get(name);
		}

		public JsonObject account() {
			String token = p("token");
			return token.isEmpty() ? null : find("accounts", "token", token);
		}
	}

	public final JsonObject db = new JsonObject();
	public final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final File uploads;
	private final HttpServer server;
	private int ids = 1000;

	public Backend() throws IOException {
		for (String name : new String[] { "seed", "seed-account", "seed-home", "seed-feed", "seed-info", "seed-video", "seed-order" }) {
			InputStream in = Backend.class.getResourceAsStream(name + ".json");
			if (in != null) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
					db.add(e.getKey(), e.getValue());
				}
			}
		}
		uploads = Files.createTempDirectory("backend-upload").toFile();
		AccountApi.install(this);
		HomeApi.install(this);
		FeedApi.install(this);
		InfoApi.install(this);
		VideoApi.install(this);
		OrderApi.install(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a backend with fresh state and points the app's HTTP (the proxy setting) at it. */
	public static Backend start() throws IOException {
		Backend b = new Backend();
		b.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(b.port()));
		return b;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void on(String name, Endpoint e) {
		endpoints.put(name, e);
	}

	public void log(String line) {
		logLines.add(line);
		System.out.println("[backend] " + line);
	}

	public synchronized int nextId() {
		return ++ids;
	}

	/** Saves an upload; answers the path it is served under. */
	public String store(String name, byte[] data) throws IOException {
		String stored = nextId() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		Files.write(new File(uploads, stored).toPath(), data);
		return "/upload/" + stored;
	}

	/** The full URL of a path this backend serves. */
	public String url(String path) {
		return "http://img.kindergarten.example" + path;
	}

	public JsonArray list(String key) {
		if (!db.has(key)) {
			db.add(key, new JsonArray());
		}
		return db.getAsJsonArray(key);
	}

	/** The first object of db[key] whose field equals value, or null. */
	public JsonObject find(String key, String field, String value) {
		for (JsonElement e : list(key)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && o.get(field).getAsString().equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** The objects of db[key] whose field equals value. */
	public List<JsonObject> where(String key, String field, String value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : list(key)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && o.get(field).getAsString().equals(value)) {
				out.add(o);
			}
		}
		return out;
	}

	/** The page of items that the app asks for with start and number. */
	public JsonArray page(List<JsonObject> items, Req r) {
		int start = Math.max(0, r.i("start"));
		int number = r.p("number").isEmpty() ? items.size() : r.i("number");
		JsonArray out = new JsonArray();
		for (int i = start; i < items.size() && i < start + number; i++) {
			out.add(items.get(i));
		}
		return out;
	}

	/** A seeded account's login result, as userLogin answers it (lets a test start behind the login). */
	public JsonObject session(String phone) {
		return AccountApi.loginResult(this, find("accounts", "phone", phone));
	}

	public static JsonObject ok(String msg, JsonElement result) {
		JsonObject o = obj("status", 1, "msg", msg);
		if (result != null) {
			o.add("result", result);
		}
		return o;
	}

	public static JsonObject fail(int status, String msg) {
		return obj("status", status, "msg", msg);
	}

	public static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) kv[i], (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty((String) kv[i], (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty((String) kv[i], (Boolean) v);
			} else {
				o.addProperty((String) kv[i], v == null ? "" : v.toString());
			}
		}
		return o;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		int code = 200;
		String type = "application/json; charset=utf-8";
		try {
			if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/app/UserApi/")) {
				String name = path.substring("/app/UserApi/".length());
				Req r = parse(ex);
				Endpoint e = endpoints.get(name);
				log("POST " + name + " " + r.params);
				JsonObject answer;
				synchronized (this) {
					answer = e == null ? fail(0, "接口不存在") : e.answer(r);
				}
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				out = file(path);
				if (out == null) {
					code = 404;
					out = new byte[0];
				}
				type = contentType(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private byte[] file(String path) throws IOException {
		if (path.startsWith("/upload/")) {
			File f = new File(uploads, path.substring("/upload/".length()));
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		try (InputStream in = Backend.class.getResourceAsStream(path.substring(1))) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".html")) return "text/html; charset=utf-8";
		if (path.endsWith(".png")) return "image/png";
		if (path.endsWith(".jpg")) return "image/jpeg";
		if (path.endsWith(".mp4")) return "video/mp4";
		if (path.endsWith(".wav")) return "audio/wav";
		if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (ct.startsWith("multipart/form-data")) {
			byte[] boundary = ("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, boundary, 0);
			while (pos >= 0) {
				int headStart = pos + boundary.length + 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
				int next = indexOf(body, boundary, headStart);
				if (headEnd < 0 || next < 0) {
					break;
				}
				String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
				byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
				String name = between(head, "name=\"");
				String filename = head.contains("filename=\"") ? between(head, "filename=\"") : null;
				if (filename != null) {
					File f = new File(uploads, "in_" + nextId() + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_"));
					Files.write(f.toPath(), data);
					r.files.put(name, f);
				} else {
					r.params.put(name, new String(data, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					r.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return r;
	}

	private static String between(String s, String start) {
		int i = s.indexOf(start) + start.length();
		return s.substring(i, s.indexOf('"', i));
	}

	private static int indexOf(byte[] data, byte[] needle, int from) {
		outer:
		for (int i = from; i <= data.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (data[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
