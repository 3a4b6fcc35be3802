/*
 * Adds account endpoints to a Backend: each handler reads form fields through Req.p, changes
 * account objects in the backend's db in place, and answers through Backend.ok or fail. A code
 * sent for a phone is kept on the account, or on a pending entry before registration, and
 * userLogin, userForget and userRegistNew compare against it. The login and the password reset
 * clear the code after use. loginResult makes a token only when the account has none, so later
 * logins return the same token.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.sourceforge.simcpux.MD5Utils;

import java.util.Random;
import java.util.UUID;

/** Accounts: login, codes sent "by SMS" (written to the log), registering, passwords. */
final class AccountApi {
	private static final Random random = new Random();

	static void install(Backend b) {
		b.on("userLogin", r -> {
			JsonObject a = b.find("accounts", "phone", r.p("username"));
			if (a == null) {
				return Backend.fail(0, "该手机号未注册");
			}
			if (!a.get("password").getAsString().equals(r.p("password"))) {
				return Backend.fail(0, "密码错误");
			}
			String device = a.get("deviceid").getAsString();
			if (!device.isEmpty() && !device.equals(r.p("deviceid"))) {
				if (r.p("code").isEmpty() || !r.p("code").equals(str(a, "code"))) {
					return Backend.fail(2, "您的账号在其他设备登录过，请验证手机号");
				}
				a.addProperty("code", "");
			}
			a.addProperty("deviceid", r.p("deviceid"));
			return Backend.ok("登录成功", loginResult(b, a));
		});
		b.on("userForget", r -> {
			JsonObject a = b.find("accounts", "phone", r.p("username"));
			if ("1".equals(r.p("action"))) {
				if (a == null) {
					return Backend.fail(0, "该手机号未注册");
				}
				if (!MD5Utils.registerTicket(r.p("username")).equals(r.p("ticket"))) {
					return Backend.fail(0, "请求无效");
				}
				return sendCode(b, a);
			}
			if ("2".equals(r.p("action"))) {
				if (a == null) {
					return Backend.fail(0, "该手机号未注册");
				}
				JsonObject bad = checkCodeAndPassword(a, r.p("code"), r.p("password"), r.p("password2"));
				if (bad != null) {
					return bad;
				}
				a.addProperty("password", r.p("password"));
				a.addProperty("code", "");
				return Backend.ok("密码重置成功", null);
			}
			return Backend.fail(0, "参数错误");
		});
		b.on("userRegistNew", r -> {
			String phone = r.p("username");
			if (!MD5Utils.registerTicket(phone).equals(r.p("ticket"))) {
				return Backend.fail(0, "请求无效");
			}
			if (b.find("accounts", "phone", phone) != null) {
				return Backend.fail(0, "该手机号已注册");
			}
			JsonObject pending = b.find("pending_accounts", "phone", phone);
			if ("1".equals(r.p("action"))) {
				if (pending == null) {
					pending = Backend.obj("phone", phone);
					b.list("pending_accounts").add(pending);
				}
				return sendCode(b, pending);
			}
			if (!"2".equals(r.p("action"))) {
				return Backend.fail(0, "参数错误");
			}
			JsonObject bad = checkCodeAndPassword(pending, r.p("code"), r.p("password"), r.p("password2"));
			if (bad != null) {
				return bad;
			}
			b.list("pending_accounts").remove(pending);
			JsonObject a = Backend.obj("id", String.valueOf(b.nextId()), "phone", phone, "password", r.p("password"), "token", "",
					"nickname", phone, "path", "", "school_id", "", "identity", 0, "deviceid", r.p("deviceid"),
					"school_ids", new JsonArray(), "paid_schools", new JsonArray(), "student_ids", new JsonArray(),
					"class_id", "", "video_end", new JsonObject());
			b.list("accounts").add(a);
			return Backend.ok("注册成功", loginResult(b, a));
		});
		b.on("changePass", r -> {
			JsonObject a = r.account();
			if (a == null) {
				return Backend.fail(0, "请先登录");
			}
			if (!str(a, "password").equals(r.p("oldpass"))) {
				return Backend.fail(0, "原密码错误");
			}
			if (r.p("newpass").isEmpty() || !r.p("newpass").equals(r.p("newpass2"))) {
				return Backend.fail(0, "两次密码不相同");
			}
			a.addProperty("password", r.p("newpass"));
			return Backend.ok("密码修改成功", null);
		});
		b.on("version", r -> {
			JsonObject newest = null;
			for (JsonElement e : b.list("versions")) {
				JsonObject v = e.getAsJsonObject();
				if (newest == null || v.get("version_id").getAsInt() > newest.get("version_id").getAsInt()) {
					newest = v;
				}
			}
			return Backend.ok("", newest == null ? new JsonObject() : newest);
		});
		b.on("kids", r -> article(b, "kids", r.p("kids_id"), r));
		b.on("education", r -> article(b, "education", r.p("education_id"), r));
	}

	/** null when the code matches the one sent and the two passwords agree, else the answer. */
	static JsonObject checkCodeAndPassword(JsonObject a, String code, String password, String password2) {
		if (a == null || code.isEmpty() || !code.equals(str(a, "code"))) {
			return Backend.fail(0, "验证码错误");
		}
		if (password.isEmpty() || !password.equals(password2)) {
			return Backend.fail(0, "两次密码不相同");
		}
		return null;
	}

	/** kids / education: action 1 the list (InfoApi's), action 2 the article's url. */
	static JsonObject article(Backend b, String kind, String id, Backend.Req r) {
		if ("1".equals(r.p("action"))) {
			return InfoApi.articles(b, kind, r);
		}
		if (!"2".equals(r.p("action"))) {
			return Backend.fail(0, "参数错误");
		}
		JsonObject item = b.find(kind, "id", id);
		if (item == null) {
			return Backend.fail(0, "文章不存在");
		}
		return Backend.ok("", Backend.obj("url", str(item, "url")));
	}

	/** Makes a code for the account, "sends" it (the log) and answers. */
	static JsonObject sendCode(Backend b, JsonObject a) {
		String code = String.format("%06d", random.nextInt(1000000));
		a.addProperty("code", code);
		b.log("SMS to " + a.get("phone").getAsString() + ": code " + code);
		return Backend.ok("验证码已发送", null);
	}

	/** The result of a login or register, with a token for the account. */
	static JsonObject loginResult(Backend b, JsonObject a) {
		if (str(a, "token").isEmpty()) {
			a.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
		}
		JsonObject school = b.find("schools", "id", str(a, "school_id"));
		return Backend.obj("token", str(a, "token"), "username", str(a, "nickname"), "path", str(a, "path").startsWith("/") ? b.url(str(a, "path")) : str(a, "path"),
				"school_id", str(a, "school_id"), "school_name", school == null ? "" : str(school, "name"),
				"school_state", schoolState(b, a), "id", str(a, "id"),
				"servicephone", school == null ? "" : str(school, "servicephone"), "identity", a.get("identity").getAsInt());
	}

	/** "pay" when the account is a paying member of its current school. */
	static String schoolState(Backend b, JsonObject a) {
		return a.has("paid_schools") && a.getAsJsonArray("paid_schools").toString().contains("\"" + str(a, "school_id") + "\"") ? "pay" : "";
	}

	static String str(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}
}
