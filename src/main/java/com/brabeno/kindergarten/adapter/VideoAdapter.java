/*
 * Lists surveillance cameras as an image with a name, and opens live playback when an image is
 * tapped. appendList adds the camera ID and name to two lists that stay index-aligned with the
 * data, and it records the open flag. A tap sends a POST request with the user's token, the camera
 * ID and the current school ID. A successful reply starts SimpleRealPlayActivity with the camera
 * details, the tapped position and both lists. A blocking wait dialog is shown while the request
 * is in progress.
 */
package com.brabeno.kindergarten.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.VideoInfo;
import com.brabeno.kindergarten.ezvideo.util.SimpleRealPlayActivity;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.WaitDialog;
import com.brabeno.kindergarten.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 监控视频adapter
 *
 */
public class VideoAdapter extends BaseAdapter {

	/**
	 * 返回监控视频的列表
	 */
	public List<VideoInfo> list = null;

	private Context c;
	private UserInfo mUserInfo;
	/**
	 * These lists are passed as a whole to the playback activity, so each index must match the
	 * same index in list.
	 */
	private ArrayList<String> id_list = null;
	private ArrayList<String> name_list = null;
	
	/**
	 * Holds the flag from the most recent appendList call and forwards it to the playback
	 * activity.
	 */
	private String is_open = "0";
	private WaitDialog mWaitDialog = null;

	public VideoAdapter(Context context) {
		this.c = context;
		list = new ArrayList<VideoInfo>();
		mUserInfo = UserInfo.getDefaultInstant(context);
		id_list = new ArrayList<String>();
		name_list = new ArrayList<String>();
		mWaitDialog = new WaitDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		// The dialog cannot be cancelled, so only the request callbacks close it.
		mWaitDialog.setCancelable(false);

	}

	/**
	 * 清空数据，初始化adapter
	 */
	public void clear() {
		list.clear();
		id_list.clear();
		name_list.clear();
		notifyDataSetChanged();
	}

	/**
	 * 添加数据，刷新界面
	 */
	public void appendList(List<VideoInfo> datas, String open) {
		// The flag is updated even when datas is empty or null.
		this.is_open = open;
		if (datas != null && datas.size() > 0) {
			list.addAll(datas);
			for (int i = 0; i < datas.size(); i++) {
				id_list.add(datas.get(i).getId());
				name_list.add(datas.get(i).getName());
			}
		}
		notifyDataSetChanged();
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
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflating against the parent without attaching keeps the row's layout parameters.
			convertView = LayoutInflater.from(c).inflate(R.layout.item_video, parent, false);
			holder = new ViewHolder();
			holder.tv_name_1 = (TextView) convertView.findViewById(R.id.tv_name_1);
			holder.tv_name_2 = (TextView) convertView.findViewById(R.id.tv_name_2);
			holder.iv_info = (ImageView) convertView.findViewById(R.id.iv_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final VideoInfo info = (VideoInfo) this.getItem(pos);
		ImageLoader.getInstance().displayImage(info.getImageUrl(), holder.iv_info);
		String name = info.getName();
		// Splits the name at its last half-width parenthesis, for example "Room A(Floor 2)"
		// becomes "Room A" and "(Floor 2)". The half-width form is checked before the full-width
		// one.
		if(name.contains("(")){
			holder.tv_name_2.setVisibility(View.VISIBLE);
			holder.tv_name_1.setText(name.substring(0, name.lastIndexOf("(")));
			holder.tv_name_2.setText(name.substring(name.lastIndexOf("("), name.length()));
		}else if(name.contains("（")){
			holder.tv_name_2.setVisibility(View.VISIBLE);
			holder.tv_name_1.setText(name.substring(0, name.lastIndexOf("（")));
			holder.tv_name_2.setText(name.substring(name.lastIndexOf("（"), name.length()));
		}else{
			// INVISIBLE, unlike GONE, keeps the second line's space so that rows stay the same
			// height.
			holder.tv_name_2.setVisibility(View.INVISIBLE);
			holder.tv_name_1.setText(name);
		}
		holder.iv_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The token and school are read at tap time, not when the row is bound.
				video(mUserInfo.getToken(), info.getId(), mUserInfo.getCurrentSchoolId(), info.getName(), pos);
			}
		});

		return convertView;
	}

	private class ViewHolder {
		private TextView tv_name_1, tv_name_2;
		private ImageView iv_info;
	}

	/* 异步请求获取监控视频 */
	public void video(final String token, final String id, String school_id, final String name, final int pos) {
		HttpUtils videoUtils = new HttpUtils();
		RequestParams videoParams = new RequestParams();
		videoParams.addBodyParameter("token", token);
		videoParams.addBodyParameter("id", id);
		videoParams.addBodyParameter("school_id", school_id);
		// The request sends four form fields, and action is fixed at "2".
		videoParams.addBodyParameter("action", "2");
		
		Log.d("GET_VIDEO_INFO",
				"https://kankan.school.example/app/UserApi/Monitor?" + "id" + "=" + id + "&" + "school_id" + "=" + school_id);
		videoUtils.send(HttpRequest.HttpMethod.POST, "https://kankan.school.example/app/UserApi/Monitor", videoParams, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// Shows a fixed message and closes the dialog when the request fails.
				Toast.makeText(c, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
				mWaitDialog.dismiss();
			}

			@Override
			public void onStart() {
				// Shows the dialog only once, even if requests overlap.
				if (!mWaitDialog.isShowing())
					mWaitDialog.show();
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;

				Log.d("GET_VIDEO_INFO:::", (json == null ? 0 : json.length()) + "---------");

				try {
					JSONObject mObject = new JSONObject(json);
					// A missing status, or any status other than 1, shows the server's msg.
					if (!mObject.isNull("status")) {
						if (mObject.getInt("status") == 1) {
							// The result field holds the camera details as a JSON string, which is
							// parsed again here.
							JSONObject result = new JSONObject(mObject.getString("result"));
							// The activity is started for result code 300, so c must be an
							// Activity for the casts that follow.
							Intent intent=new Intent(c, SimpleRealPlayActivity.class);
							intent.putExtra("video_id", id);
							intent.putExtra("start_time", DateUtil.getCurrentTime() + "");
							intent.putExtra("name", name);
							intent.putExtra("is_open", is_open);
							intent.putExtra("pos", pos + "");
							intent.putExtra("id_list", id_list);
							intent.putExtra("name_list", name_list);
							intent.putExtra("deviceserial", result.getString("deviceserial"));
							intent.putExtra("camerano", result.getString("camerano"));
							intent.putExtra("token", result.getString("accessToken"));
							intent.putExtra("appKey", result.getString("appKey"));
							intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", result.getString("cameraid"));
							((Activity) c).startActivityForResult(intent, 300);
							((Activity) c).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
						} else {
							Toast.makeText(c, mObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(c, mObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					// The dialog is closed on every path that parses the reply, including the
					// exception path.
					mWaitDialog.dismiss();
				} catch (JSONException e) {
					// On a malformed reply, the error is printed and nothing is launched.
					e.printStackTrace();
					mWaitDialog.dismiss();
				}

			}
		});
	}
}
