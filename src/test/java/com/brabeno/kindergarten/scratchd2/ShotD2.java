package com.brabeno.kindergarten.scratchd2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotD2 {
	@Test
	public void shots() throws Exception {
		TestSupport.backend();
		TestSupport.signIn("13800000001");
		Activity va = Robolectric.buildActivity(VideoAreaActivity.class).setup().get();
		Thread.sleep(1500); TestSupport.waitUntil(() -> true); Thread.sleep(1500); TestSupport.waitUntil(() -> true);
		show(va, "va");
		Activity vc = Robolectric.buildActivity(VideoCaptureActivity.class).setup().get();
		Thread.sleep(800); TestSupport.waitUntil(() -> true);
		show(vc, "vc");
		Activity oc = Robolectric.buildActivity(OpenCameraActivity.class).setup().get();
		Thread.sleep(800); TestSupport.waitUntil(() -> true);
		vc.findViewById(R.id.rlyt_pay_3).performClick();
		Thread.sleep(800); TestSupport.waitUntil(() -> true);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		show(d.getWindow().getDecorView(), "card");
	}

	private static void show(Activity a, String name) throws Exception {
		show(a.getWindow().getDecorView(), name);
	}
	private static void show(View root, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("/tmp/d2-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
