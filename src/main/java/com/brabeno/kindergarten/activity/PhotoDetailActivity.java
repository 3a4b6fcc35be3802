/*
 * Shows, as a grid, the files in a folder under external storage's kankan directory named by the
 * intent's name extra, and opens a pager when a cell is tapped. initView reads the folder once
 * into images and hands that list to ImageAdapter. The adapter draws each path as an image, or for
 * paths containing "Video" a cached jpg thumbnail from the KANKAN_TEMP directory with a play
 * overlay. Tapping any cell passes all paths and the tapped position to ImagePagerActivity.
 */
package com.brabeno.kindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地相册详情
 */
public class PhotoDetailActivity extends BaseActivity {

	private GridView gv_info;
	private List<String> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The name extra serves both as the title and as the folder name read below.
		setTitle(getIntent().getStringExtra("name"));
		setView(R.layout.activity_photo_detail);

		initView();
	}

	private void initView() {
		gv_info = (GridView) findViewById(R.id.gv_info);
		// 读取sdcard上图片
		images = new ArrayList<String>();

		File file = new File(Environment.getExternalStorageDirectory() + "/kankan/" + getIntent().getStringExtra("name"));
		// A missing folder, or a listFiles result of null, leaves the grid empty; files appear in
		// whatever order listFiles returns.
		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				images.add(files[i].getPath());
			}
		}
		ImageAdapter adapter = new ImageAdapter(images);
		gv_info.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// **************************适配器**********************************

	private class ImageAdapter extends BaseAdapter {
		/**
		 * Caches a cell's two image views so recycled cells skip findViewById.
		 */
		private class ViewHolder {
			private ImageView img_info;
			private ImageView img_video_play;
		}

		private List<String> list;

		public ImageAdapter(List<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new cell is inflated only when the grid offers no recycled view.
			if (convertView == null) {
				convertView = LayoutInflater.from(PhotoDetailActivity.this).inflate(R.layout.item_image, parent, false);
				holder = new ViewHolder();
				holder.img_info = (ImageView) convertView.findViewById(R.id.img_info);
				holder.img_video_play = (ImageView) convertView.findViewById(R.id.img_video_play);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String imageItem = getItem(position).toString();
			// The test is case-sensitive and matches "Video" anywhere in the full path, folder
			// names included.
			if (imageItem.contains("Video")) {
				// 是视频，显示缓存的缩略图
				String tempName = imageItem.substring(imageItem.lastIndexOf("/") + 1, imageItem.lastIndexOf("."));
				String tempImage = Environment.getExternalStorageDirectory() + "/" + "KANKAN_TEMP" + "/" + tempName + ".jpg";
				ImageLoader.getInstance().displayImage("file:///" + tempImage, holder.img_info);
				holder.img_video_play.setVisibility(View.VISIBLE);
			} else {
				ImageLoader.getInstance().displayImage("file:///" + imageItem, holder.img_info);
				holder.img_video_play.setVisibility(View.GONE);
			}

			// The listener is set again on every bind so a recycled cell opens its current
			// position, not an earlier one.
			holder.img_info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The pager receives the original paths, so video entries are passed as their
					// video file paths, not thumbnails.
					String[] imageUrls = new String[list.size()];

					for (int i = 0; i < list.size(); i++) {
						imageUrls[i] = (list.get(i));
					}
					Intent intent = new Intent(PhotoDetailActivity.this, ImagePagerActivity.class);
					intent.putExtra("flag", "share");
					intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", imageUrls);
					intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}
}
