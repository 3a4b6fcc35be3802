/*
 * Screen for posting a question with text and selected pictures to the server. The selection lives
 * in Bimp's static lists: drr holds file paths chosen by the picker activity, update decodes newly
 * added paths into bmp on each resume, and the grid shows bmp plus an add cell while fewer than 9
 * pictures are held. Tapping the add cell opens the picker, and tapping a picture opens the
 * preview at its index. Sending posts the token, school id, text and each path as a file part, and
 * a status of 1 clears the text and the shared lists.
 */
package com.brabeno.kindergarten.interflow.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.tellme.Bimp;
import com.brabeno.kindergarten.tellme.PhotoActivity;
import com.brabeno.kindergarten.tellme.TestPicActivity;
import com.brabeno.kindergarten.ui.MyGridView;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要提问：文字加最多9张图片
 */
public class InterflowFragment2 extends Fragment implements View.OnClickListener {
	/**
	 * Kept across onCreateView calls, so the inflated view and its entered text survive when the
	 * fragment's view is recreated.
	 */
	private View rootView;
	private UserInfo mUserInfo;
	private EditText et_info;
	private GridAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates and initialises only once; later calls reuse the cached view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_interflow2, null);
			initView();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		// Detaches the cached view from any previous parent, because a view cannot be added to a
		// second parent while it still has one.
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void initView() {
		mUserInfo = UserInfo.getDefaultInstant(getActivity());
		// Clears the shared picture selection when the view is first built, so pictures left from
		// another screen are dropped; the draft text in Bimp.info is kept and restored.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		et_info = (EditText) rootView.findViewById(R.id.et_info);
		et_info.setText(Bimp.info);
		MyGridView noScrollgridview = (MyGridView) rootView.findViewById(R.id.noScrollgridview);
		adapter = new GridAdapter();
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				// The cell at index bmp.size() is the add cell, which exists only while fewer than
				// 9 pictures are held.
				if (position == Bimp.bmp.size()) {
					intent = new Intent(getActivity(), TestPicActivity.class);
				} else {
					intent = new Intent(getActivity(), PhotoActivity.class);
					// Passes the picture's index, which PhotoActivity reads as its starting page.
					intent.putExtra("ID", position);
				}
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			}
		});
		rootView.findViewById(R.id.activity_selectimg_send).setOnClickListener(this);
	}

	/** 读入新选的图片 */
	private void update() {
		// max counts the paths already decoded, so only paths added since the last resume are
		// decoded; with max 2 and 4 paths, entries 2 and 3 are decoded.
		while (Bimp.max < Bimp.drr.size()) {
			try {
				Bimp.bmp.add(Bimp.revitionImageSize(Bimp.drr.get(Bimp.max)));
				Bimp.max++;
			} catch (IOException e) {
				e.printStackTrace();
				// On a decode failure the path is removed instead of advancing max, so the next
				// path shifts into the same index and drr stays aligned with bmp.
				Bimp.drr.remove(Bimp.max);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		String content = et_info.getText().toString().trim();
		// The trimmed text must be non-empty; pictures alone do not allow sending.
		if ("".equals(content)) {
			Toast.makeText(getActivity(), "请输入您的问题", Toast.LENGTH_SHORT).show();
		} else {
			ask(mUserInfo.getToken(), mUserInfo.getCurrentSchoolId(), content);
		}
	}

	public void ask(String token, String school_id, String content) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("school_id", school_id);
		params.addBodyParameter("content", content);
		params.addBodyParameter("action", "1");
		// Each path becomes a file part named image[i], such as image[0] and image[1]; the files
		// are read from drr, not from the decoded bitmaps.
		for (int i = 0; i < Bimp.drr.size(); i++) {
			params.addBodyParameter("image[" + i + "]", new File(Bimp.drr.get(i)));
		}
		Log.e("ASK_PROBLEM", "https://api.school-app.example/app/UserApi/userProblem" + "?school_id=" + school_id + "&images=" + Bimp.drr.size() + "&action=1");
		// The loading dialog is shown in onStart and dismissed on both failure and success.
		final Dialog dialog = OutView.loading(getActivity());
		http.send(HttpRequest.HttpMethod.POST, "https://api.school-app.example/app/UserApi/userProblem", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if (!dialog.isShowing()) {
					dialog.show();
				}
				super.onStart();
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// getActivity can be null when the fragment was detached before the reply arrived.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "服务器连接失败", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialog.dismiss();
				Log.e("ASK_PROBLEM:::", responseInfo.result + "---------");
				try {
					JSONObject obj = new JSONObject(responseInfo.result);
					// Only status 1 counts as success, but the msg field is shown for any status;
					// non-JSON or msg-less replies fall into the catch and show nothing.
					if (!obj.isNull("status") && obj.getInt("status") == 1) {
						et_info.setText("");
						// Clearing Bimp as well keeps the next onResume from reloading the
						// pictures that were just sent.
						Bimp.info = "";
						Bimp.drr.clear();
						Bimp.bmp.clear();
						Bimp.max = 0;
						adapter.notifyDataSetChanged();
					}
					if (getActivity() != null) {
						Toast.makeText(getActivity(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves unsent text into Bimp.info so it survives leaving the screen.
		Bimp.info = et_info.getText().toString();
	}

	/** 已选图片，最后一格为添加 */
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra cell for the add button until 9 pictures are held; 3 pictures give 4
			// cells, and 9 give 9.
			return Bimp.bmp.size() < 9 ? Bimp.bmp.size() + 1 : Bimp.bmp.size();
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
			ImageView image = (ImageView) convertView;
			if (image == null) {
				// Cells are square, 70dp converted to pixels for the screen density.
				int size = DensityUtil.dip2px(getActivity(), 70);
				image = new ImageView(getActivity());
				image.setLayoutParams(new AbsListView.LayoutParams(size, size));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// A recycled view is always reset to either the add icon or a bitmap, so no stale
			// image remains.
			if (position == Bimp.bmp.size()) {
				image.setImageResource(R.drawable.g_add_pic);
			} else {
				image.setImageBitmap(Bimp.bmp.get(position));
			}
			return image;
		}
	}
}
