/*
 * Shows a swipeable pager over network URLs, local image paths and local .mp4 paths passed in the
 * launching intent, titled as position over total. Each page loads its picture through the image
 * loader. Video entries show a cover image and a play button that opens the video player. When the
 * intent's flag extra is "share", a right-hand share button sends the current entry through the
 * system chooser.
 */
package com.brabeno.kindergarten.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 查看大图(网络图片、本地图片、本地视频封面)
 */
public class ImagePagerActivity extends BaseActivity {

	/**
	 * Callers must use these extra keys verbatim; the my-question adapter passes the same strings.
	 */
	private static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
	private static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";

	private String[] images;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		images = getIntent().getStringArrayExtra(IMAGES);
		if (images == null) {
			// A missing array becomes empty so the count and title still work; the title then
			// reads 1/0.
			images = new String[0];
		}
		int position = getIntent().getIntExtra(IMAGE_POSITION, 0);
		// Positions are zero-based, so index 2 of 5 entries shows 3/5.
		setTitle((position + 1) + "/" + images.length);
		setView(R.layout.activity_image_pager);
		if ("share".equals(getIntent().getStringExtra("flag"))) {
			setRigthText("分享");
		}
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(position);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitle((position + 1) + "/" + images.length);
			}
		});
	}

	/**
	 * The path is lower-cased before the check, so VIDEO.MP4 counts as video, while any other
	 * extension is treated as an image.
	 */
	private static boolean isVideo(String path) {
		return path.toLowerCase().endsWith(".mp4");
	}

	/** 显示用的地址：视频取封面，本地路径加file:// **/
	private static String displayUri(String path) {
		if (isVideo(path)) {
			// Takes the text between the last slash and the last dot, so /sdcard/kankan/abc.mp4
			// gives abc, whose cover is looked for as KANKAN_TEMP/abc.jpg; other videos look under
			// KANKAN_RECORD with .png.
			String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
			if (path.contains("/kankan/")) {
				path = Environment.getExternalStorageDirectory() + "/KANKAN_TEMP/" + name + ".jpg";
			} else {
				path = Environment.getExternalStorageDirectory() + "/KANKAN_RECORD/" + name + ".png";
			}
		}
		if (path.startsWith("/")) {
			return "file://" + path;
		}
		return path;
	}

	@Override
	public void onClick(View v) {
		// super handles the back control before the share check.
		super.onClick(v);
		if (v.getId() == R.id.tv_add) {
			String path = images[pager.getCurrentItem()];
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(isVideo(path) ? "video/mp4" : "image/*");
			// The stream is a file URI built from the raw entry, not the display URI, so a video
			// shares the video file itself rather than its cover.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			startActivity(Intent.createChooser(intent, "分享"));
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// attachToRoot is false because instantiateItem adds the page to the container
			// explicitly below.
			View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.item_pager_image, container, false);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			ImageView img_play = (ImageView) view.findViewById(R.id.img_play);
			final String path = images[position];
			ImageLoader.getInstance().displayImage(displayUri(path), image);
			if (isVideo(path)) {
				img_play.setVisibility(View.VISIBLE);
				img_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ImagePagerActivity.this, VideoPlay.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("url", path);
						intent.putExtra("flag", "native_video");
						startActivity(intent);
						overridePendingTransition(R.anim.to_visible, R.anim.zoom);
					}
				});
			} else {
				img_play.setVisibility(View.GONE);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key returned by instantiateItem is the page view itself, which is why
			// isViewFromObject is a plain identity check.
			container.removeView((View) object);
		}
	}
}
