/*
 * Exercises the settings screen and two screens reached from it: the network and push switches
 * stored in SettingInfo, clearing the image cache, checking for a newer version and installing it,
 * logging out, the version notes screen, and the web page screen loading either a given address or
 * an article looked up by id. setUp only starts the backend; tests that need a user sign in
 * themselves, so clearing the cache and checking updates run signed out. Confirmation dialogs are
 * taken as the newest dialog and accepted through confirm().
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.manager.MyApplication;
import com.brabeno.kindergarten.sharedPreferences.SettingInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

/** Issue 3, jobs 6 to 8: settings, version notes, web pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Stub backend; the update test edits its versions list and the web page test reads its
	 * articles.
	 */
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	/**
	 * Runs the full setup lifecycle, so the screen is resumed and ready for clicks when returned.
	 */
	private static SettingActivity openSettings() {
		return Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
	}

	/**
	 * Asserts the newest dialog asks the expected question before tapping its confirm view, so a
	 * wrong dialog fails the test instead of being accepted.
	 */
	private static Dialog confirm(String title) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		TestSupport.click(d.findViewById(R.id.tv_confirm));
		return d;
	}

	@Test
	public void switchesStoreNetworkAndPush() {
		TestSupport.signIn("13800000001");
		SettingActivity s = openSettings();
		SettingInfo settings = SettingInfo.getDefaultInstant(s);
		// Each tap toggles the network switch, stored as the string 1 or 0.
		TestSupport.click(s.findViewById(R.id.segmentbutton_1));
		assertEquals("1", settings.getNetworkStatus());
		TestSupport.click(s.findViewById(R.id.segmentbutton_1));
		assertEquals("0", settings.getNetworkStatus());

		// The message switch also turns the push agent on and off, not only the stored flag.
		TestSupport.click(s.findViewById(R.id.segmentbutton_2));
		assertEquals("1", settings.getMessageStatus());
		assertTrue(MyApplication.getInstance().getPushAgent().isEnabled());
		TestSupport.click(s.findViewById(R.id.segmentbutton_2));
		assertEquals("0", settings.getMessageStatus());
		assertFalse(MyApplication.getInstance().getPushAgent().isEnabled());
	}

	@Test
	public void clearCacheEmptiesImageCache() throws Exception {
		File cache = StorageUtils.getOwnCacheDirectory(MyApplication.getInstance(), "imageloader/Cache");
		File picture = new File(cache, "picture");
		// Writes a 2048 byte file into the image loader's own cache folder so the clear has
		// something to delete.
		Files.write(picture.toPath(), new byte[2048]);
		SettingActivity s = openSettings();
		TestSupport.click(s.findViewById(R.id.relative_clear));
		confirm("是否清除缓存");
		assertFalse(picture.exists());
		// After clearing, the size label reads 0B and a toast confirms it.
		assertEquals("0B", ((TextView) s.findViewById(R.id.tv_clear_info)).getText().toString());
		assertEquals("清理完毕", TestSupport.toast());
	}

	@Test
	public void checkUpdateDownloadsNewerApk() {
		SettingActivity s = openSettings();
		TestSupport.click(s.findViewById(R.id.relative_version));
		// The version check is asynchronous; the wait ends once the newest dialog contains the
		// message view with the release notes.
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("1. 新增宝宝听听\n2. 修复已知问题", ((TextView) notice.findViewById(R.id.message)).getText().toString());
		TestSupport.click(notice.findViewById(R.id.tv_confirm));
		// Confirming starts the download, and the install intent is only started after it
		// completes, hence the wait.
		TestSupport.waitUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent install = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("kindergarten-2.apk", apk.getName());
		// The downloaded file must have the same length as the stub's apk.
		assertEquals(new File("stubs/backend/files/kindergarten-2.apk").length(), apk.length());

		// Removing the second version entry leaves no newer version, so a second check only shows
		// the already up to date toast.
		b.list("versions").remove(b.list("versions").get(1));
		TestSupport.click(s.findViewById(R.id.relative_version));
		TestSupport.waitUntil(() -> "已是最新版本".equals(TestSupport.toast()));
	}

	@Test
	public void logoutClosesHome() {
		UserInfo user = TestSupport.signIn("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingActivity s = openSettings();
		TestSupport.click(s.findViewById(R.id.btn_exit_login));
		confirm("是否退出帐号");
		// Logout clears the token and school id, resets the school name to the default, and
		// finishes both the settings screen and the home screen.
		assertEquals("", user.getToken());
		assertEquals("幼儿园", user.getCurrentSchoolName());
		assertEquals("", user.getCurrentSchoolId());
		assertTrue(s.isFinishing());
		assertTrue(main.isFinishing());
		// A settings screen opened afterwards no longer shows the logout button.
		assertTrue(openSettings().findViewById(R.id.btn_exit_login).getVisibility() != android.view.View.VISIBLE);
	}

	@Test
	public void versionNotesShowAndClose() {
		Intent i = new Intent().putExtra("info", "修复了已知问题");
		VersionActivity v = Robolectric.buildActivity(VersionActivity.class, i).setup().get();
		assertEquals("修复了已知问题", ((TextView) v.findViewById(R.id.tv_content)).getText().toString());
		TestSupport.click(v.findViewById(R.id.tv_confirm));
		assertTrue(v.isFinishing());
	}

	@Test
	public void webPageLoadsUrlOrArticle() {
		// With a url extra the page loads that address as given and shows the title extra.
		Intent i = new Intent().putExtra("title", "通告").putExtra("url", "http://www.kindergarten-site.example/notice.html");
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		assertEquals("通告", ((TextView) w.findViewById(R.id.tv_base_title)).getText().toString());
		assertEquals("http://www.kindergarten-site.example/notice.html", shadowOf((WebView) w.findViewById(R.id.webView_info)).getLastLoadedUrl());

		TestSupport.signIn("13800000001");
		// For both article kinds the flag stays kids while flag_url names the section; the loaded
		// address must equal the url stored with the first article of that kind, which arrives
		// asynchronously.
		for (String kind : new String[] { "kids", "education" }) {
			JsonElement article = b.list(kind).get(0);
			Intent k = new Intent().putExtra("flag", "kids").putExtra("id", article.getAsJsonObject().get("id").getAsString())
					.putExtra("flag_url", "kids".equals(kind) ? "育儿常识" : "教育指南").putExtra("title", "文章");
			WebView web = (WebView) Robolectric.buildActivity(WebViewActivity.class, k).setup().get().findViewById(R.id.webView_info);
			TestSupport.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
			assertEquals(article.getAsJsonObject().get("url").getAsString(), shadowOf(web).getLastLoadedUrl());
		}
	}
}
