package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.brabeno.kindergarten.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzShotETest {
	static void shot(Activity a, String name) throws Exception {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		View v = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream("/tmp/e-" + name + ".png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void shots() throws Exception {
		Backend b = TestSupport.backend();
		TestSupport.signIn("13800000001");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OnlineNextFour.class);
		i.putExtra("class_id", "1"); i.putExtra("total", "3000.00"); i.putExtra("price_id", "1,2,3");
		OnlineNextFour four = Robolectric.buildActivity(OnlineNextFour.class, i).setup().get();
		TestSupport.click(four.findViewById(R.id.rb2));
		TestSupport.type((EditText) four.findViewById(R.id.et_name), "小明");
		shot(four, "four");
		Intent t = new Intent(RuntimeEnvironment.getApplication(), OnlineNextThree.class);
		t.putExtra("class_id", "1");
		OnlineNextThree three = Robolectric.buildActivity(OnlineNextThree.class, t).setup().get();
		TestSupport.waitUntil(() -> ((android.widget.ListView) three.findViewById(R.id.listview)).getAdapter().getCount() == 4);
		shot(three, "three");
		for (int k = 1; k <= 3; k++)
			b.list("orders").add(Backend.obj("id", "" + k, "pay_id", "P" + k, "kind", k == 2 ? "video" : "enrol", "phone", "13800000001", "school_id", "1",
				"student_name", "小明", "price", "3000.00", "paid", k == 1, "create_time", "1700000000"));
		MyOderActivity o = Robolectric.buildActivity(MyOderActivity.class).setup().get();
		TestSupport.waitUntil(() -> o.findViewById(R.id.item_right) != null);
		shot(o, "orders");
		shot(Robolectric.buildActivity(PersonalDataActivity.class).setup().get(), "personal");
		shot(Robolectric.buildActivity(SendHomeWorkActivity.class).setup().get(), "homework");
		shot(Robolectric.buildActivity(AboutActivity.class).setup().get(), "about");
	}
}
