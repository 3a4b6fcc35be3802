/*
 * Drives LoginActivity, RegisterActivity and ChangePassActivity against the Backend that
 * TestSupport.backend creates fresh before each test, so account changes do not carry over between
 * tests. smsCode reads verification codes from the backend's log, toastAfter clicks and waits for
 * an exact toast, and started takes the Intent of the next screen. Checks are read back from the
 * screens and from the backend's stored accounts.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.service.MyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

/** Issue 3, jobs 2 to 5: the login verification dialog, register, reset password, change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Backend b;
	/**
	 * Kept so registerCreatesAccount can hand RegisterActivity's result back to the login screen
	 * under the Intent it was started with.
	 */
	private Intent registerIntent;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	/** The code the backend last "sent by SMS" to phone. */
	private String smsCode(String phone) {
		String code = null;
		// Every log line is scanned and a later match overwrites an earlier one, so the most
		// recent code wins; the result is null when no code was sent to that phone.
		for (String line : b.logLines.toArray(new String[0])) {
			if (line.startsWith("SMS to " + phone + ": code ")) {
				// For a line such as "SMS to 13900000009: code 123456", the text after the last
				// space, "123456", is the code.
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		return code;
	}

	private static void fill(Activity a, int id, String text) {
		TestSupport.type((EditText) a.findViewById(id), text);
	}

	private static void toastAfter(View v, String toast) {
		TestSupport.click(v);
		// Only the latest toast is compared, so two calls in a row expecting the same text would
		// pass the second wait on the first toast.
		TestSupport.waitUntil(() -> toast.equals(TestSupport.toast()));
	}

	private static Intent started(Activity a) {
		// Peek, then take, so the Intent is removed and the next call sees only later ones.
		TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Login → the screen LoginActivity opens with the view tapped, as LoginActivity starts it. */
	private RegisterActivity openRegister(LoginActivity login, int viewId) {
		TestSupport.click(login.findViewById(viewId));
		// The Intent LoginActivity recorded is used to build RegisterActivity, so the extras
		// LoginActivity set decide whether the screen registers or resets a password, as the
		// button text checks show.
		registerIntent = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
	}

	private static void fillForm(RegisterActivity r, String phone, String code, String pw, String pw2) {
		fill(r, R.id.et_username, phone);
		fill(r, R.id.et_code, code);
		fill(r, R.id.et_pw, pw);
		fill(r, R.id.et_pw_two, pw2);
	}

	@Test
	public void loginFromAnotherPhoneAsksForCode() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.et_username, "13800000004");
		fill(login, R.id.et_pw, "123456");
		TestSupport.click(login.findViewById(R.id.login));
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("您的账号在其他设备登录过，请验证手机号", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		TestSupport.click(dialog.findViewById(R.id.tv_ok));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llyt_send).getVisibility());
		toastAfter(dialog.findViewById(R.id.tv_send_ok), "请输入验证码");
		toastAfter(dialog.findViewById(R.id.tv_send), "验证码已发送");
		String code = smsCode("13800000004");

		// Picks a code that cannot match the real one: "111111" when the sent code is "000000",
		// otherwise "000000".
		TestSupport.type((EditText) dialog.findViewById(R.id.edit), "000000".equals(code) ? "111111" : "000000");
		TestSupport.click(dialog.findViewById(R.id.tv_send_ok));
		// A wrong code makes the app show a new dialog, so the wait is for the latest dialog to
		// differ from the old one, and that new one is answered.
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
		Dialog again = ShadowDialog.getLatestDialog();
		TestSupport.click(again.findViewById(R.id.tv_ok));
		TestSupport.type((EditText) again.findViewById(R.id.edit), code);
		TestSupport.click(again.findViewById(R.id.tv_send_ok));
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
	}

	@Test
	public void registerCreatesAccount() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivity r = openRegister(login, R.id.tv_tourists);
		assertEquals("注册", ((Button) r.findViewById(R.id.register)).getText().toString());
		View register = r.findViewById(R.id.register);
		Button send = (Button) r.findViewById(R.id.btn_send_code);

		toastAfter(register, "手机号不能为空");
		// Each step fills one more field correctly, so the next check in the form's order fires;
		// "1380000" has only 7 digits and is rejected as a phone number.
		fillForm(r, "1380000", "", "", "");
		toastAfter(register, "请输入正确的手机号");
		fillForm(r, "13900000009", "", "", "");
		toastAfter(register, "验证码不能为空");
		fillForm(r, "13900000009", "1", "", "");
		toastAfter(register, "登录密码不能为空");
		fillForm(r, "13900000009", "1", "abc123", "");
		toastAfter(register, "确认密码不能为空");
		fillForm(r, "13900000009", "1", "abc123", "abc124");
		toastAfter(register, "两次密码不相同");
		fillForm(r, "13900000009", "1", "abc123", "abc123");
		toastAfter(register, "阅读并同意协议后才可以注册");

		// A seeded account's phone, so sending a code is refused.
		fill(r, R.id.et_username, "13800000001");
		toastAfter(send, "该手机号已注册");
		// The label is unchanged, showing that no countdown started for the refused request.
		assertEquals("获取验证码", send.getText().toString());

		fill(r, R.id.et_username, "13900000009");
		toastAfter(send, "验证码已发送");
		// The countdown runs in MyService, which Robolectric records without running, so the
		// service is built from the recorded Intent and its command started by hand.
		Intent service = shadowOf(r.getApplication()).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The label starts at 60 seconds, reads 30 after 30 s of looper time and returns to the
		// original label after another 30 s.
		assertEquals("重新获取 60", send.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("重新获取 30", send.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("获取验证码", send.getText().toString());

		((android.widget.CheckBox) r.findViewById(R.id.h5Radio)).setChecked(true);
		// With the agreement ticked the form passes every local check and the backend rejects the
		// code "1".
		toastAfter(register, "验证码错误");
		fill(r, R.id.et_code, smsCode("13900000009"));
		toastAfter(register, "注册成功");
		assertTrue(r.isFinishing());
		// The password is read back from the backend's stored account to confirm the registration
		// reached it.
		assertEquals("abc123", b.find("accounts", "phone", "13900000009").get("password").getAsString());

		// Robolectric does not deliver activity results, so RegisterActivity's result code and
		// data are fed to the login screen by hand; it then opens AddSchoolActivity with flag
		// choose_school.
		shadowOf(login).receiveResult(registerIntent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		Intent next = started(login);
		assertEquals(AddSchoolActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("choose_school", next.getStringExtra("flag"));
	}

	@Test
	public void resetPasswordReplacesOldOne() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivity r = openRegister(login, R.id.tv_forget_psw);
		assertEquals("重置密码", ((Button) r.findViewById(R.id.register)).getText().toString());
		// In reset mode the agreement row is hidden, so no checkbox is needed before submitting.
		assertEquals(View.GONE, r.findViewById(R.id.h5Layout).getVisibility());

		fill(r, R.id.et_username, "13800000001");
		toastAfter(r.findViewById(R.id.btn_send_code), "验证码已发送");
		String code = smsCode("13800000001");
		fillForm(r, "13800000001", "000000".equals(code) ? "111111" : "000000", "654321", "654321");
		toastAfter(r.findViewById(R.id.register), "验证码错误");
		fill(r, R.id.et_code, code);
		toastAfter(r.findViewById(R.id.register), "密码重置成功");
		assertTrue(r.isFinishing());

		fill(login, R.id.et_username, "13800000001");
		fill(login, R.id.et_pw, "123456");
		// After the reset the old password is refused.
		toastAfter(login.findViewById(R.id.login), "密码错误");
		fill(login, R.id.et_pw, "654321");
		TestSupport.click(login.findViewById(R.id.login));
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
	}

	@Test
	public void changePasswordChecksOldOne() {
		// signIn stores a session as LoginActivity would, so ChangePassActivity starts signed in.
		TestSupport.signIn("13800000002");
		ChangePassActivity c = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
		View submit = c.findViewById(R.id.btn_submit);
		toastAfter(submit, "登录密码不能为空");
		fill(c, R.id.et_old_pass, "000000");
		toastAfter(submit, "新密码不能为空");
		fill(c, R.id.et_new_pass, "abcdef");
		toastAfter(submit, "确认新密码不能为空");
		fill(c, R.id.et_new_passs, "abcdeg");
		toastAfter(submit, "两次密码不相同");
		fill(c, R.id.et_new_passs, "abcdef");
		// Every local check passes, so the wrong old password "000000" is rejected by the backend
		// and the screen stays open.
		toastAfter(submit, "原密码错误");
		assertTrue(!c.isFinishing());
		fill(c, R.id.et_old_pass, "123456");
		toastAfter(submit, "密码修改成功");
		assertTrue(c.isFinishing());
		assertEquals("abcdef", b.find("accounts", "phone", "13800000002").get("password").getAsString());
	}
}
