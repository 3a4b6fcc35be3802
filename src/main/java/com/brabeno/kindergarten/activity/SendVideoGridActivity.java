/*
 * Lists the device's videos, as returned by VideoHelper.queryAllVideo, in a grid of preview
 * images, and lets the user pick one to send back to the caller. Tapping a thumbnail opens a
 * bottom dialog that either pages through every video path in ImagePagerActivity or marks that
 * video as chosen. The adapter's states list drives the tick marker, and the activity's
 * current_path holds the chosen path. The tv_add click returns that path as the "path" extra with
 * result code 200 and closes the screen.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.R;
import com.brabeno.kindergarten.entity.SDVideoInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.VideoHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择视频
 */
public class SendVideoGridActivity extends BaseActivity {

	private Context context;
	private UserInfo mUserInfo;

	private GridView gv_info;
	private List<SDVideoInfo> list = new ArrayList<SDVideoInfo>();;
	/**
	 * An empty string means nothing has been chosen yet; only the dialog's confirm button sets it.
	 */
	private String current_path = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		// initData must run first, because initView builds the adapter from the list it loads.
		initData();
		initView();
	}

	public void initData() {
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(this);
		list = VideoHelper.queryAllVideo(context);
	}

	public void initView() {
		setTitle("视频");
		setView(R.layout.activity_photo_detail);
		setRigthText("确定");

		gv_info = (GridView) findViewById(R.id.gv_info);
		ImageAdapter mImagAdapter = new ImageAdapter(this, list);
		gv_info.setAdapter(mImagAdapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_add:
			// Until a video is confirmed in the dialog, this only shows a toast and the screen
			// stays open.
			if ("".equals(current_path)) {
				Toast.makeText(context, "请选择视频", 200).show();
			} else {
				Intent mIntent = new Intent();
				mIntent.putExtra("path", current_path);
				SendVideoGridActivity.this.setResult(200, mIntent);
				SendVideoGridActivity.this.finish();
			}
			break;
		}
	}

	private class ImageAdapter extends BaseAdapter {

		private Context context;

		/**
		 * Holds one flag per video at the same index as list: 1 marks the chosen item and 0 the
		 * rest. After a confirm, at most one entry is 1.
		 */
		private List<Integer> states = new ArrayList<Integer>();

		private List<SDVideoInfo> list;

		public ImageAdapter(Context context, List<SDVideoInfo> list) {
			this.context = context;
			this.list = list;

			// With a null or empty list, states stays empty, and getCount reports zero rows.
			if (null != list && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					states.add(0);
				}
			}
		}

		@Override
		public int getCount() {
			if (null != list && list.size() > 0) {
				return list.size();
			} else {
				return 0;
			}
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
		public View getView(final int position, View contentView, ViewGroup parent) {
			ViewHolder mViewHolder = null;
			if (contentView == null) {
				contentView = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.img_info = (ImageView) contentView.findViewById(R.id.img_info);
				mViewHolder.isselected = (ImageView) contentView.findViewById(R.id.isselected);
				contentView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) contentView.getTag();
			}

			// The marker is set from states on every bind, so a recycled view cannot keep the tick
			// from an earlier row.
			if (states.get(position) == 1) {
				mViewHolder.isselected.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.isselected.setVisibility(View.GONE);
			}

			String path = ((SDVideoInfo) getItem(position)).getFilePath().toString();
			// Takes the file name between the last slash and the last dot, e.g.
			// "/sdcard/kankan/a1.mp4" gives "a1". The path needs a dot after its last slash, or
			// substring throws.
			String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
			String preview_path = null;
			// Paths containing "/kankan/" look for a .jpg under KANKAN_TEMP; all others look for a
			// .png under KANKAN_RECORD, with the same base name.
			if (path.contains("/kankan/")) {
				preview_path = Environment.getExternalStorageDirectory() + "/KANKAN_TEMP/" + name + ".jpg";
			} else {
				preview_path = Environment.getExternalStorageDirectory() + "/KANKAN_RECORD/" + name + ".png";
			}
			ImageLoader.getInstance().displayImage("file:///" + preview_path, mViewHolder.img_info);

			// The listener is replaced on each bind, so the captured position always matches the
			// row the view now shows.
			mViewHolder.img_info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createChooseDialog(context, R.style.CustomDialogOld, list, position);
				}
			});

			return contentView;
		}

		public Dialog createChooseDialog(Context context, int style, final List<SDVideoInfo> list, final int pos) {
			// Copies every file path, so the pager can scroll through all videos, starting at pos.
			final String[] arr = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				arr[i] = list.get(i).getFilePath();
			}
			final Dialog customDialog = new Dialog(context, style);
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_send_video, null);
			final Button item_look = (Button) view.findViewById(R.id.item_look);
			final Button item_ok = (Button) view.findViewById(R.id.item_ok);
			final Button item_cancel = (Button) view.findViewById(R.id.item_cancel);

			item_look.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					Intent mIntent = new Intent(context, ImagePagerActivity.class);
					mIntent.putExtra("com.nostra13.example.universalimageloader.IMAGES", arr);
					mIntent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", pos);
					startActivity(mIntent);
				}
			});

			item_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sets the flag at pos to 1 and every other flag to 0, and records that path.
					// arr, list and states all have one entry per video, so the indexes line up.
					if (null != states && states.size() > 0) {
						for (int j = 0; j < arr.length; j++) {
							if (j == pos) {
								states.set(pos, 1);
								current_path = list.get(pos).getFilePath().toString();
							} else {
								states.set(j, 0);
							}
						}
					}
					// Redraws the grid so the tick moves to the newly chosen cell.
					notifyDataSetChanged();
					customDialog.dismiss();
				}
			});

			item_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});

			Window dialogWindow = customDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.x = 0;
			lp.y = -1000;
			// Anchors the dialog to the bottom of the screen. The large minimum width makes the
			// content stretch across it.
			lp.gravity = Gravity.BOTTOM;
			view.setMinimumWidth(10000);

			customDialog.onWindowAttributesChanged(lp);
			customDialog.setCanceledOnTouchOutside(true);
			customDialog.setCancelable(true);
			customDialog.setContentView(view);

			// The context must be an Activity, because the cast comes before the instanceof check.
			Activity activity = ((Activity) context);
			Display display = activity.getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams att = customDialog.getWindow().getAttributes();
			// Sets the window width to the full display width.
			att.width = display.getWidth();
			customDialog.getWindow().setAttributes(att);

			// The dialog is shown only while the activity is not finishing.
			if (!(context instanceof Activity)) {
			} else if (activity.isFinishing()) {

			} else {
				customDialog.show();
			}

			return customDialog;

		}

		private class ViewHolder {
			private ImageView img_info;
			private ImageView isselected;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics needs onResume and onPause in pairs to track this screen's sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
