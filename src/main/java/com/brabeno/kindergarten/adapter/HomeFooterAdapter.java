/*
 * Feeds the home screen's menu list. Each row shows an entry's name, text, icon and an unread
 * badge, read from the local message store by the signed-in phone, the current school and the
 * entry's kind. Tapping a row sends users with an empty token to login. Otherwise the tap either
 * opens a screen directly or, for three entries, posts the token and school id to the schedule
 * endpoint and turns the returned students into maps. It then shows the caller's dialog so the
 * user can pick a student from a bottom drop-down. The pick is stored in the adapter's student_id
 * and class_id fields, which the dialog's confirm button reads to launch the chosen screen; after
 * any signed-in tap, that kind's badge record is deleted and a refresh broadcast is sent.
 */
package com.brabeno.kindergarten.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.activity.InterestClassActivity;
import com.brabeno.kindergarten.activity.LoginActivity;
import com.brabeno.kindergarten.activity.ParentingSenseActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.ResultsQueryActivity;
import com.brabeno.kindergarten.activity.ScheduleArrangeActivity;
import com.brabeno.kindergarten.activity.ScoreQueryActivity;
import com.brabeno.kindergarten.activity.TellStoryActivity;
import com.brabeno.kindergarten.activity.WeeklyDietActivity;
import com.brabeno.kindergarten.dao.MessageDao;
import com.brabeno.kindergarten.entity.MenuInfo;
import com.brabeno.kindergarten.entity.MessageNotice;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFooterAdapter extends BaseAdapter {

	/**
	 * Backing menu entries; getCount and getItem read it directly, so it must not be null.
	 */
	private List<MenuInfo> list = null;
	/**
	 * Used both as a Context and, through casts, as an Activity for transitions and dialog sizing,
	 * so it has to be an Activity.
	 */
	private Context c;
	// 用户数据
	private UserInfo mUserInfo;
	/**
	 * Caller-supplied dialog reused by every showBind call; its content view is replaced each time
	 * and the confirm button dismisses it.
	 */
	private Dialog dialog;

	/**
	 * Queried once per row bind to find that row's badge count.
	 */
	private MessageDao mMessageDao;

	public HomeFooterAdapter(Context c, List<MenuInfo> list, Dialog dialog) {
		this.c = c;
		this.list = list;
		this.mUserInfo = UserInfo.getDefaultInstant(c);
		this.dialog = dialog;
		mMessageDao = new MessageDao(c);
	}

	/**
	 * Only triggers a rebind; getView re-queries the message store, so badge counts change while
	 * the entry list stays the same.
	 */
	public void updateRed() {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder as a tag, so the lookups run only when a
		// row is first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_home_menu, parent,
					false);
			holder = new ViewHolder();
			holder.rlyt_item = (RelativeLayout) convertView.findViewById(R.id.rlyt_item);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
			holder.red_spot = (TextView) convertView.findViewById(R.id.red_spot);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MenuInfo item = (MenuInfo) getItem(position);
		holder.name.setText(item.getName());
		holder.content.setText(item.getContent());



		// Looks up message rows matching phone, school id and this entry's kind. Only the first
		// match's count is shown, so with two matching rows counting 3 and 5 the badge reads 3.
		List<MessageNotice> mList = mMessageDao
				.fetchMessage(
						"phone=? and school_id=? and kind=?",
						new String[]{
								mUserInfo.getUserName(),
								mUserInfo.getCurrentSchoolId(),
								item.getKind() });
		// Hiding the badge explicitly matters because a recycled row may still show the previous
		// entry's badge.
		if(mList != null && mList.size()>0){
			holder.red_spot.setText(mList.get(0).getCount()+"");
			holder.red_spot.setVisibility(View.VISIBLE);
		}else{
			holder.red_spot.setVisibility(View.GONE);
		}

		holder.img_photo.setImageResource(item.getImage());
		// A new listener is built on every bind so a recycled row acts on its current entry, not
		// the one it was first inflated for.
		holder.rlyt_item.setOnClickListener(new onclick(item.getName(),item.getKind()));
		return convertView;
	}

	/**
	 * The target holds the entry's display name and chooses the action; the kind only selects
	 * which badge record to clear.
	 */
	class onclick implements View.OnClickListener{
		private String target = "";
		private String kind = "";
		public onclick(String target,String kind){
			this.target = target;
			this.kind = kind;
		}

		@Override
		public void onClick(View view) {
			if ("".equals(mUserInfo.getToken())) {// 未登录，先登录
				c.startActivity(new Intent(c, LoginActivity.class));
				((Activity) c).overridePendingTransition(R.anim.zoomin,
						R.anim.zoom);
			} else {
				Intent intent = new Intent();
				// Dispatch is by exact name; a name matching no branch opens nothing, but its
				// badge is still cleared below.
				if ("每周食谱".equals(target)) {// 每周食谱
					intent.setClass(c, WeeklyDietActivity.class);
					c.startActivity(intent);
					((Activity) c).overridePendingTransition(R.anim.zoomin,
							R.anim.zoom);
				} else if ("课程安排".equals(target)) {// 课程安排
					// The type code passed to show picks the screen later in showBind: 1 schedule,
					// 2 homework results, 3 scores.
					show(mUserInfo.getToken(), mUserInfo.getCurrentSchoolId(),1);
				} else if ("兴趣班介绍".equals(target)) {// 兴趣班介绍
					intent.setClass(c, InterestClassActivity.class);
					c.startActivity(intent);
					((Activity) c).overridePendingTransition(R.anim.zoomin,
							R.anim.zoom);
				} else if ("育儿常识".equals(target)) {// 育儿常识
					intent.setClass(c, ParentingSenseActivity.class);
					intent.putExtra("title", "育儿常识");
					c.startActivity(intent);
					((Activity) c).overridePendingTransition(R.anim.zoomin,
							R.anim.zoom);
				} else if ("教育指南".equals(target)) {// 教育指南
					intent.setClass(c, ParentingSenseActivity.class);
					intent.putExtra("title", "教育指南");
					c.startActivity(intent);
					((Activity) c).overridePendingTransition(R.anim.zoomin,
							R.anim.zoom);
				} else if ("宝宝听听".equals(target)) {// 宝宝听听
					intent.setClass(c, TellStoryActivity.class);
					c.startActivity(intent);
					((Activity) c).overridePendingTransition(R.anim.zoomin,
							R.anim.zoom);
				} else if ("成绩查询".equals(target)) {// 成绩查询
					show(mUserInfo.getToken(), mUserInfo.getCurrentSchoolId(),3);
				} else if ("作业情况".equals(target)) {// 作业情况
					show(mUserInfo.getToken(), mUserInfo.getCurrentSchoolId(),2);
				}

				// Runs after every signed-in dispatch, including the asynchronous show calls, so
				// the badge is cleared before any student is picked.
				String phone = mUserInfo.getUserName();
				String school_id = mUserInfo.getCurrentSchoolId();
				MessageDao mMessageDao = new MessageDao(c);
				// The badge record and broadcast are only touched when a record exists, so repeat
				// taps send no broadcast.
				boolean isFlag = mMessageDao.isExistRed(phone,school_id,kind);
				if(isFlag){
					mMessageDao.deleteRed(phone,school_id,kind);
					Intent mIntent = new Intent();
					mIntent.setAction("refresh_main_menu");
					mIntent.putExtra("flag", "show_kind_red");
					// Listeners for the "refresh_main_menu" action get flag "show_kind_red" to
					// redraw the badges.
					c.sendBroadcast(mIntent);
				}

			}
		}

	}

	/**
	 * Shared between showBind and BindIdAdapter: reset when the picker opens, filled when a
	 * student row is tapped, read by the confirm button.
	 */
	private String class_id = "";
	private String student_id = "";
	/**
	 * 获取班级与学生ID
	 */
	public void show(String token, final String school_id,final int type){
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token",token);
		params.addBodyParameter("school_id",school_id);
		params.addBodyParameter("action", "1");
		Log.e("WEEKLY_SCHEDULE","https://school-api.example/app/UserApi/schedule?school_id="+school_id+"?action=1");
		// Every callback path dismisses this loading dialog, including the JSON error path.
		final Dialog loading = OutView.loading(c);
		http.send( HttpRequest.HttpMethod.POST,
				"https://school-api.example/app/UserApi/schedule",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(c, "服务器连接失败", Toast.LENGTH_SHORT).show();
						loading.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Log.e("WEEKLY_SCHEDULE:::", result+"---------");
						try {
							JSONObject jsonObject = new JSONObject(result);
							// A missing status or any value other than 1 shows the server's msg; a
							// missing msg throws JSONException and falls to the generic failure
							// toast.
							if((!jsonObject.isNull("status")) && (jsonObject.getInt("status") == 1)){
								List<HashMap<String, String>> mList_ClassId = new ArrayList<HashMap<String,String>>();
								// Reading "result" as a string and reparsing it accepts a value
								// that is either an array or a string holding array JSON.
								JSONArray students = new JSONArray(jsonObject.getString("result"));
								if(students.length()>0){
									for (int i = 0; i < students.length(); i++) {
										JSONObject object = students.getJSONObject(i);
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("student_id", object.getString("id"));
										map.put("name", object.getString("name"));
										map.put("school_id", school_id);
										map.put("class_id", object.getString("class_id"));
										mList_ClassId.add(map);
									}
								}
								showBind(c, mList_ClassId,type);
							}else{
								Toast.makeText(c, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
							loading.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(c, "服务器连接失败", Toast.LENGTH_SHORT).show();
							loading.dismiss();
						}
					}

				});
	}

	/**
	 * 选择绑定的学生ID
	 * @param list
	 * @return
	 */
	public Dialog showBind(Context context, final  List<HashMap<String, String>> list,final int type){
		// Clears the previous pick so confirming is refused until a student is chosen again in
		// this dialog.
		student_id = "";
		class_id = "";
		// The student row opens the drop-down, and choosing there writes into tv_name and the
		// shared id fields.
		View contView = LayoutInflater.from(context).inflate(R.layout.dialog_showbind, null);
		final TextView tv_name = (TextView) contView.findViewById(R.id.tv_name);
		contView.findViewById(R.id.rlyt_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createCustomDialog(c, R.style.CustomDialogMore, tv_name,list);
			}
		});
		contView.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty id means no row was tapped since the reset above.
				if("".equals(student_id)){
					Toast.makeText(c, "请选择学生", Toast.LENGTH_SHORT).show();
				}else{
					dialog.dismiss();
					Intent intent = new Intent();
					if(type == 1){
						intent.setClass(c, ScheduleArrangeActivity.class);// 课程安排
					}else if(type == 2){
						intent.setClass(c, ResultsQueryActivity.class);// 作业情况
					}else if(type ==3){
						intent.setClass(c, ScoreQueryActivity.class);// 成绩查询
					}
					intent.putExtra("school_id", mUserInfo.getCurrentSchoolId());
					intent.putExtra("class_id", class_id);
					intent.putExtra("student_id", student_id);
					// The name comes from tv_name, which BindIdAdapter set to the picked student's
					// name.
					intent.putExtra("student_name", tv_name.getText().toString());
					c.startActivity(intent);
					((Activity) c).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
				}
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(contView);

		Activity activity = (Activity)context;
		Display d = activity.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); //获取对话框当前的参数值
		// Leaves a margin by subtracting DensityUtil.dip2px(context, 80) from the screen width.
		p.width = d.getWidth() - DensityUtil.dip2px(context, 80);
		dialog.getWindow().setAttributes(p);     //设置生效
		if (context instanceof Activity ) {
			if (!activity.isFinishing()) {
				// The isShowing check stops a second show call on a dialog already on screen.
				if(!dialog.isShowing()){
					dialog.show();
				}
			}
		}
		return dialog;
	}


	/**
	 * 下拉框显示内容
	 * @param context
	 * @param themeResId
	 * @param tv
	 * @param list
	 * @return
	 */
	public Dialog createCustomDialog(Context context, int themeResId,
									 final TextView tv,final List<HashMap<String, String>> list) {
		// A new bottom dialog is built on each call, listing the students passed in.
		Dialog customDialog = new Dialog(context, themeResId);
		View contView = LayoutInflater.from(context).inflate(R.layout.bind_search, null);
		final ListView listview = (ListView) contView
				.findViewById(R.id.listview);
		if (listview != null) {
			listview.setVisibility(View.VISIBLE);
			BindIdAdapter adapter = new BindIdAdapter(c, tv, list,customDialog);
			listview.setAdapter(adapter);

			// Measures the list after its first layout; the listener removes itself so this runs
			// once. If the list is taller than 200dp its height is fixed at 200dp, so long lists
			// scroll inside the dialog.
			ViewTreeObserver vto = listview.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					listview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					int height = listview.getHeight(); //获取对应的高

					//大于给定的dp，则调整列表框高度
					if(height > DensityUtil.dip2px(c,200)){
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(c,200));
						listview.setLayoutParams(params);
					}
				}
			});
		}
		WindowManager.LayoutParams wmlp = customDialog.getWindow()
				.getAttributes();
		wmlp.x = 0;
		wmlp.y = -1000;
		// Bottom gravity anchors the drop-down to the screen's lower edge.
		wmlp.gravity = Gravity.BOTTOM;

		// The large minimum width makes the content fill the window, whose width is set to the
		// full screen width below.
		contView.setMinimumWidth(10000);
		// Applies the edited position and gravity to the dialog window.
		customDialog.onWindowAttributesChanged(wmlp);
		customDialog.setCanceledOnTouchOutside(true);
		customDialog.setCancelable(true);
		customDialog.setContentView(contView);

		Activity activity = (Activity)context;
		Display d = activity.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = customDialog.getWindow().getAttributes(); //获取对话框当前的参数值
		p.width = d.getWidth();
		customDialog.getWindow().setAttributes(p);     //设置生效
		if (context instanceof Activity) {
			if (!activity.isFinishing()) {
				customDialog.show();
			}
		}

		return customDialog;
	}

	/**
	 * Rows of student names for the drop-down; tapping one writes the outer student_id and
	 * class_id, shows the name in tv and closes the drop-down.
	 */
	public  class BindIdAdapter extends BaseAdapter {
		private Context context;
		private List<HashMap<String, String>> list;
		private TextView tv;
		private Dialog customDialog;

		public BindIdAdapter(Context context, TextView tv,List<HashMap<String, String>> list,Dialog customDialog) {
			this.context = context;
			this.tv = tv;
			this.list = list;
			this.customDialog = customDialog;
		}

		@Override
		public int getCount() {
			int count = 0;
			// A null or empty list gives zero rows rather than an exception.
			if (this.list != null && this.list.size() > 0) {
				count = this.list.size();
			}
			return count;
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
		public View getView(final int pos, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (null == view) {
				view = LayoutInflater.from(context).inflate(R.layout.list_bind_detail, null);
				viewHolder = new ViewHolder();
				viewHolder.item_name = (TextView) view.findViewById(R.id.item_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.item_name.setText(list.get(pos).get("name").toString());
			viewHolder.item_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Writes to the enclosing adapter's fields, which the showBind confirm button
					// reads.
					student_id = list.get(pos).get("student_id").toString();// 学生ID
					class_id = list.get(pos).get("class_id").toString();// 班级ID
					tv.setText(list.get(pos).get("name").toString());//学生名称
					// Dismisses only a dialog that is still showing.
					if((customDialog!=null) && customDialog.isShowing()){
						customDialog.dismiss();
					}
				}
			});
			return view;
		}

		class ViewHolder {
			TextView item_name;
		}
	}

	/**
	 * Caches a row's views so getView can rebind without searching the layout again.
	 */
	private class ViewHolder {
		RelativeLayout rlyt_item;
		private TextView name,content,red_spot;
		private ImageView img_photo;
	}
}
