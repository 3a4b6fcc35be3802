package com.brabeno.kindergarten;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brabeno.kindergarten.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BcShotTmp {
	@Test
	public void shots() throws Exception {
		TestSupport.backend();
		TestSupport.signIn("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitUntil(() -> true); Thread.sleep(1500); TestSupport.waitUntil(() -> true);
		show(main, "home");
		TestSupport.click(main.findViewById(R.id.tab_me));
		show(main, "me");
		show(Robolectric.buildActivity(MessageActivity.class).setup().get(), "msg");
		show(Robolectric.buildActivity(MyQuestionsActivity.class).setup().get(), "q");
		show(Robolectric.buildActivity(MySchoolActivity.class).setup().get(), "myschool");
		show(Robolectric.buildActivity(AddSchoolActivity.class, new Intent()).setup().get(), "add");
	}

	private static void show(Activity a, String name) throws Exception {
		TestSupport.waitUntil(() -> true); Thread.sleep(1000); TestSupport.waitUntil(() -> true);
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("/tmp/bc/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
