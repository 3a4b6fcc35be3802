/*
 * Lets the user pick photos from the device's media store, grouped by folder, and appends their
 * paths to Bimp.drr on tv_add. One grid and adapter serve two modes chosen by the bucket field:
 * null shows one cell per folder, non-null shows that folder's images. A click on a folder
 * switches mode, and a click on an image toggles its selection. The cap keeps existing Bimp.drr
 * entries plus new selections at nine or fewer. Back inside a folder returns to the folder list
 * instead of leaving.
 */
package com.brabeno.kindergarten.tellme;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabeno.kindergarten.activity.BaseActivity;
import com.brabeno.kindergarten.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 从手机相册选图片，加入Bimp.drr，总数最多9张
 */
public class TestPicActivity extends BaseActivity {

	/**
	 * Folders in the order they were first seen in the cursor; filled once by loadBuckets before
	 * the adapter is attached.
	 */
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	/** 当前打开的相册，null表示显示相册列表 **/
	private ImageBucket bucket;
	/**
	 * Items ticked during this visit; they reach Bimp.drr only through tv_add, so leaving any
	 * other way drops them.
	 */
	private List<ImageItem> selected = new ArrayList<ImageItem>();
	private GridView gv_pic;
	private PicAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("相册");
		setView(R.layout.activity_test_pic);
		setRigthText("完成(0)");
		loadBuckets();
		gv_pic = (GridView) findViewById(R.id.gv_pic);
		adapter = new PicAdapter();
		gv_pic.setAdapter(adapter);
		gv_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In folder mode the position indexes buckets; in image mode it indexes the open
				// bucket's imageList, matching PicAdapter.getCount.
				if (bucket == null) {
					bucket = buckets.get(position);
					setTitle(bucket.bucketName);
				} else {
					ImageItem item = bucket.imageList.get(position);
					if (item.isSelected) {
						item.isSelected = false;
						selected.remove(item);
					} else if (Bimp.drr.size() + selected.size() >= 9) {
						Toast.makeText(TestPicActivity.this, "最多选择9张图片", Toast.LENGTH_SHORT).show();
					} else {
						item.isSelected = true;
						selected.add(item);
					}
					// The label counts only this visit's selections, not paths already in
					// Bimp.drr.
					setRigthText("完成(" + selected.size() + ")");
				}
				// Needed on both branches: opening a folder changes the count and cell content,
				// and toggling changes the check overlay.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** 按文件夹读取手机里的图片 **/
	private void loadBuckets() {
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				null);
		if (cursor == null) {
			return;
		}
		// LinkedHashMap keeps first-seen order; keys are display names, so two folders with the
		// same display name merge into one bucket.
		LinkedHashMap<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
		while (cursor.moveToNext()) {
			ImageItem item = new ImageItem();
			item.imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			item.imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			// The full image path doubles as the thumbnail path; no separate thumbnail is looked
			// up.
			item.thumbnailPath = item.imagePath;
			String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
			ImageBucket b = map.get(name);
			if (b == null) {
				b = new ImageBucket();
				b.bucketName = name;
				b.imageList = new ArrayList<ImageItem>();
				map.put(name, b);
			}
			b.imageList.add(item);
			b.count++;
		}
		cursor.close();
		// Every bucket built here holds at least one image, which getView relies on when it uses
		// imageList.get(0) as the folder cover.
		buckets.addAll(map.values());
	}

	@Override
	public void onClick(View v) {
		// Back inside a folder is consumed here and never reaches BaseActivity; at the folder
		// list, super.onClick handles it.
		if (v.getId() == R.id.tv_back && bucket != null) {
			bucket = null;
			setTitle("相册");
			adapter.notifyDataSetChanged();
			return;
		}
		super.onClick(v);
		// Every selected path is appended to Bimp.drr in tap order, then the activity closes with
		// the zoom animations.
		if (v.getId() == R.id.tv_add) {
			for (ImageItem item : selected) {
				Bimp.drr.add(item.imagePath);
			}
			finish();
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
		}
	}

	private class PicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Mirrors the click handler's two modes; bucket is switched before
			// notifyDataSetChanged so the count and the views agree.
			return bucket == null ? buckets.size() : bucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(TestPicActivity.this).inflate(R.layout.item_test_pic, parent, false);
			}
			ImageView img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
			ImageView img_check = (ImageView) convertView.findViewById(R.id.img_check);
			TextView tv_bucket = (TextView) convertView.findViewById(R.id.tv_bucket);
			ImageItem item;
			// A folder cell shows its cover, its name with count and no check mark; an image cell
			// shows the check only when selected.
			if (bucket == null) {
				ImageBucket b = buckets.get(position);
				item = b.imageList.get(0);
				tv_bucket.setText(b.bucketName + "(" + b.count + ")");
				tv_bucket.setVisibility(View.VISIBLE);
				img_check.setVisibility(View.GONE);
			} else {
				item = bucket.imageList.get(position);
				tv_bucket.setVisibility(View.GONE);
				img_check.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			}
			ImageLoader.getInstance().displayImage("file://" + item.thumbnailPath, img_pic);
			return convertView;
		}
	}
}
