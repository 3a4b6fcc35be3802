/*
 * Robolectric tests of the question-and-answer screen and its three tabs, tv_inter1, tv_inter2 and
 * tv_inter3, driven through the test backend. setUp signs in and builds one InterflowActivity per
 * test. The controller is kept so a test can pause and resume it, and the decor view is kept so
 * ListGestures can search every tab's views. The tests cover the school question list and its
 * answers, asking a question with a picture, paging that recovers after a refused request,
 * unreadable answers that must end their waits, and dialing a phone link from the contacts page.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.refresh.PullToRefreshExpandableListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.tellme.Bimp;
import com.brabeno.kindergarten.tellme.TestPicActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class InterflowTest {
	private Backend backend;
	/**
	 * Needed to pause and resume the screen after a picture is put into Bimp.drr.
	 */
	private ActivityController<InterflowActivity> controller;
	private InterflowActivity a;
	private View root;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		TestSupport.signIn("13800000001");
		controller = Robolectric.buildActivity(InterflowActivity.class).setup();
		a = controller.get();
		root = a.getWindow().getDecorView();
	}

	/**
	 * The first PullToRefreshExpandableListView in a depth-first walk of the window. It is looked
	 * up on every call rather than cached.
	 */
	private PullToRefreshExpandableListView questions() {
		return ListGestures.views(root, PullToRefreshExpandableListView.class).get(0);
	}

	@Test
	public void schoolQuestionsListWithTheirAnswers() {
		ExpandableListView list = questions().getRefreshableView();
		// The adapter is null until the first answer arrives, so the test checks it before
		// counting the two groups.
		TestSupport.waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		assertNotNull(ListGestures.text(root, "下周有户外活动吗？"));
		assertNotNull(ListGestures.text(root, "孩子午睡不好怎么办？"));
		// Clicking the second group must bring its answer text onto the screen.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		TestSupport.waitUntil(() -> ListGestures.text(root, "我们会在午睡前安排安静的活动，家里也可以固定作息。") != null);
	}

	@Test
	public void askedQuestionWithPictureIsListedAndInMyQuestions() throws Exception {
		TestSupport.click(a.findViewById(R.id.tv_inter2));
		TestSupport.waitUntil(() -> !ListGestures.views(root, EditText.class).isEmpty());
		EditText info = ListGestures.views(root, EditText.class).get(0);
		View send = ListGestures.text(root, "提交");
		// A send with empty text is refused with a toast at once, before any request.
		TestSupport.click(send);
		assertEquals("请输入您的问题", TestSupport.toast());

		GridView pictures = ListGestures.views(root, GridView.class).get(0);
		// The first grid cell opens TestPicActivity. The picker is not run; a 40x30 PNG is written
		// to the cache instead and its path added to Bimp.drr.
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		assertEquals(TestPicActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album1.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bimp.drr.add(picture.getPath());
		// Pausing and resuming makes the screen read Bimp.drr again, and the grid grows to two
		// cells.
		controller.pause().resume();
		TestSupport.waitUntil(() -> pictures.getAdapter().getCount() == 2);

		TestSupport.type(info, "明天需要带水杯吗？");
		TestSupport.click(send);
		TestSupport.waitUntil(() -> "提问成功".equals(TestSupport.toast()));
		assertEquals("", info.getText().toString());
		// The stored question is read straight from the backend's data. An image_path under
		// /upload/ shows the picture was uploaded with it.
		JsonArray problems = backend.db.getAsJsonArray("problems");
		JsonObject asked = problems.get(problems.size() - 1).getAsJsonObject();
		assertEquals("明天需要带水杯吗？", asked.get("content").getAsString());
		assertTrue(asked.get("image_path").getAsString().startsWith("/upload/"));

		// Back on the first tab, a pull down must reload the list with the new question as a third
		// group.
		TestSupport.click(a.findViewById(R.id.tv_inter1));
		ListGestures.pullDown(questions());
		TestSupport.waitUntil(() -> questions().getRefreshableView().getExpandableListAdapter().getGroupCount() == 3);
		assertNotNull(ListGestures.text(root, "明天需要带水杯吗？"));

		// tv_function opens MyQuestionsActivity, which must list the new question as well.
		TestSupport.click(a.findViewById(R.id.tv_function));
		Intent mine = shadowOf(a).getNextStartedActivity();
		assertEquals(MyQuestionsActivity.class.getName(), mine.getComponent().getClassName());
		MyQuestionsActivity m = Robolectric.buildActivity(MyQuestionsActivity.class, mine).setup().get();
		TestSupport.waitUntil(() -> ListGestures.text(m.getWindow().getDecorView(), "明天需要带水杯吗？") != null);
	}

	@Test
	public void refusedAndUnreadableAnswersEndTheirWait() {
		ExpandableListView list = questions().getRefreshableView();
		TestSupport.waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		// Ten copies of question 2 with ids 100 to 109 bring the total to twelve. A pull down then
		// shows ten of them, the size of one page here.
		for (int i = 0; i < 10; i++) {
			JsonObject q = backend.find("problems", "id", "2").deepCopy();
			q.addProperty("id", String.valueOf(100 + i));
			backend.list("problems").add(q);
		}
		ListGestures.pullDown(questions());
		TestSupport.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 10);

		// a second page refused once is asked for again by the next pull
		UserInfo u = UserInfo.getDefaultInstant(a);
		String token = u.getToken();
		// An empty token makes the next-page request fail with a sign-in toast. After the token is
		// restored, a second pull up loads the remaining two questions, reaching twelve.
		u.setToken("");
		ListGestures.pullUp(questions());
		TestSupport.waitUntil(() -> "请先登录".equals(TestSupport.toast()));
		u.setToken(token);
		ListGestures.pullUp(questions());
		TestSupport.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 12);

		// an answer the app cannot read closes the wait and the refresh
		backend.on("userProblem", r -> Backend.ok("", Backend.obj("id", "1")));
		ListGestures.pullDown(questions());
		Dialog wait = ShadowDialog.getLatestDialog();
		TestSupport.waitUntil(() -> !wait.isShowing() && questions().getChildAt(0).getLayoutParams().height == 0);

		// The contacts endpoint gets the same kind of answer. Opening the third tab must close its
		// dialog and show rlyt_no_list next to its WebView.
		backend.on("contacts", r -> Backend.ok("", Backend.obj("id", "1")));
		TestSupport.click(a.findViewById(R.id.tv_inter3));
		TestSupport.waitUntil(() -> !ListGestures.views(root, WebView.class).isEmpty());
		View contacts = (View) ListGestures.views(root, WebView.class).get(0).getParent();
		Dialog contactsWait = ShadowDialog.getLatestDialog();
		TestSupport.waitUntil(() -> !contactsWait.isShowing() && contacts.findViewById(R.id.rlyt_no_list).getVisibility() == View.VISIBLE);
	}

	@Test
	public void contactsPageDialsAPhoneLinkOnConfirm() {
		TestSupport.click(a.findViewById(R.id.tv_inter3));
		// The contacts tab is ready once a visible WebView has last loaded the contacts-1.html
		// page.
		TestSupport.waitUntil(() -> {
			for (WebView w : ListGestures.views(root, WebView.class)) {
				if (w.getVisibility() == View.VISIBLE && String.valueOf(shadowOf(w).getLastLoadedUrl()).endsWith("/files/contacts-1.html")) {
					return true;
				}
			}
			return false;
		});
		WebView page = ListGestures.views(root, WebView.class).get(0);
		// The tel: link is given to the page's WebViewClient as if it had been tapped. This opens
		// a confirm dialog, and its confirm button starts ACTION_CALL with the same Uri.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:01088886666");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("是否拨打01088886666", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		TestSupport.click(dialog.findViewById(R.id.tv_confirm));
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:01088886666"), call.getData());
	}
}
