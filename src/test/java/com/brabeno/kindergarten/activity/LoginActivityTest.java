/*
 * Robolectric tests of the login screen against the test backend. There is no sign-in in setUp,
 * since each test logs in through the form. The tests cover where a successful login leads,
 * depending on whether the account has a school, a server error shown as a toast, and empty fields
 * refused before any request.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Fills both fields and taps login; the outcome is checked by the caller.
	 */
	private void logIn(String phone, String password) {
		TestSupport.type((EditText) login.findViewById(R.id.et_username), phone);
		TestSupport.type((EditText) login.findViewById(R.id.et_pw), password);
		TestSupport.click(login.findViewById(R.id.login));
	}

	private Intent started() {
		// The next screen starts only after the backend answers, so the test peeks, which leaves
		// the intent in place, until one appears. It then takes it.
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void accountWithSchoolLandsOnMain() {
		logIn("13800000001", "123456");
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		UserInfo user = UserInfo.getDefaultInstant(login);
		assertEquals("阳光幼儿园", user.getCurrentSchoolName());
		// The login stores the school name and identity state in UserInfo.
		assertEquals(1, user.getIdentity_State());
	}

	@Test
	public void accountWithoutSchoolChoosesOne() {
		logIn("13800000003", "123456");
		Intent i = started();
		assertEquals(AddSchoolActivity.class.getName(), i.getComponent().getClassName());
		// An account without a school is sent to AddSchoolActivity with flag choose_school.
		assertEquals("choose_school", i.getStringExtra("flag"));
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		logIn("13800000001", "000000");
		TestSupport.waitUntil(() -> "密码错误".equals(TestSupport.toast()));
	}

	@Test
	public void emptyFieldsAreRefused() {
		logIn("", "123456");
		// The phone is checked before the password. Each refusal toasts at once, so no wait is
		// needed.
		assertEquals("登录手机号不能为空", TestSupport.toast());
		logIn("13800000001", "");
		assertEquals("登录密码不能为空", TestSupport.toast());
	}
}
