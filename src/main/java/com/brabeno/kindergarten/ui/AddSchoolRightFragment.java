/*
 * Shows the schools of one city grouped by area and registers the user with the school they tap.
 * onActivityCreated requests the areas of the static city_id with action "2". jsonData turns the
 * reply into AreaSchool objects, and setDate binds them through MyAdapter, whose getView calls
 * addLayout to build one tappable name per school. A tap adds the push tag "s_<id>" and calls
 * school again with action "3". A successful action "3" may switch the current school, then
 * broadcasts "manager_school_action" and finishes the host activity.
 */
package com.brabeno.kindergarten.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.message.PushAgent;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.tag.TagManager;
import com.brabeno.kindergarten.activity.MainActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.AreaSchool;
import com.brabeno.kindergarten.entity.AreaSchool_;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.OutView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSchoolRightFragment extends Fragment {
	private ListView right_list;
	private Context context;
	private PushAgent mPushAgent;
	private UserInfo mUserInfo;
	/**
	 * Static, so every instance shares it; it is read only once, in onActivityCreated, so callers
	 * must assign it before the fragment's activity is created.
	 */
	public static String city_id = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The left-fragment layout is reused; only its background is turned white and its list (id
		// left_list) is kept as right_list.
		View view=inflater.inflate(R.layout.fragment_addschool_left, container, false);
		LinearLayout ll_bg=(LinearLayout) view.findViewById(R.id.llyt_bg);
		ll_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
		right_list=(ListView) view.findViewById(R.id.left_list);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// context is the host activity; school() later casts it to Activity to read the "flag"
		// extra and to finish it.
		context=getActivity();
		mPushAgent = PushAgent.getInstance(context);
		mPushAgent.onAppStart();
		mUserInfo=UserInfo.getDefaultInstant(context);
		// Action "2" lists the areas and schools of city_id; the empty school_id and school_name
		// matter only for action "3".
		school(mUserInfo.getToken(), "2", city_id, "", "");
	}
	

	/**
	 * Posts token and action; action "2" adds city_id, action "3" adds school_id, and any other
	 * action adds neither. The same loading dialog is shown in onStart and dismissed on failure,
	 * after any parsed reply, or on a JSON error.
	 */
	public void school(String token,final String action,String city_id,final String school_id,final String school_name) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("action", action);
		if ("2".equals(action)) {
			params.addBodyParameter("city_id", city_id);
		} else if("3".equals(action)) {
			params.addBodyParameter("school_id", school_id);
		}
		
		Log.e("ADD_SCHOOL", "https://kindergarten-api.example/app/UserApi/addSchool"+"?city_id="+city_id+"&school_id="+school_id);
		
		final Dialog dialog =OutView.loading(context);
		http.send(HttpRequest.HttpMethod.POST, "https://kindergarten-api.example/app/UserApi/addSchool", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// The guard keeps show() from running on a dialog that is already visible.
						if (!dialog.isShowing()) {
							dialog.show();
						}
						super.onStart();
					}
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(context, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Log.e("ADD_SCHOOL:::", result + "---------");
						try {
							JSONObject jsonObject = new JSONObject(result);
							// A missing or null status and any status other than 1 both just show
							// the server's msg; for action "2" an empty result array leaves the
							// list unchanged.
							if (!jsonObject.isNull("status")) {
								int status = jsonObject.getInt("status");
								if (status == 1) {
									if("2".equals(action)){
										JSONArray resultArr=new JSONArray(jsonObject.getString("result"));
										if(resultArr.length()>0){
											jsonData(resultArr);
										}
										
									}else if("3".equals(action)){
										// The host activity's "flag" extra decides the extra step:
										// "choose_school" saves the tapped school as current and
										// starts MainActivity. In every action "3" success the
										// broadcast is sent and the host finishes.
										String flag = ((Activity)context).getIntent().getStringExtra("flag");
										if("choose_school".equals(flag)){
											mUserInfo.setCurrentSchoolId(school_id);
											mUserInfo.setCurrentSchoolName(school_name);
											Intent intent = 
													new Intent(context, MainActivity.class);
											context.startActivity(intent);
										}
										Intent intent = new Intent();
										intent.setAction("manager_school_action");
										context.sendBroadcast(intent);
										((Activity)context).finish();
										Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
									}
								}else{
									Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
							// If msg is absent, getString throws before this line and the catch
							// below dismisses the dialog instead.
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
					}
				});

	}
	
	/**
	 * Each area must have area_id and name, otherwise a JSONException aborts the whole list and
	 * setDate is never reached. A missing or null "school" gives that area an empty school list;
	 * otherwise its string form is parsed again as an array.
	 */
	public void jsonData(JSONArray arr) throws JSONException {
		List<AreaSchool> list = new ArrayList<AreaSchool>();
		
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			AreaSchool aSchool = new AreaSchool();
			aSchool.setArea_id(obj.getString("area_id"));
			aSchool.setArea_name(obj.getString("name"));
			
			List<AreaSchool_> schoolList = new ArrayList<AreaSchool_>();
			
			if (!obj.isNull("school") && obj.getString("school") != null) {
				JSONArray schools = new JSONArray(obj.getString("school"));
				if (schools.length() > 0) {
					for (int j = 0; j < schools.length(); j++) {
						JSONObject schoolObj = schools.getJSONObject(j);
						AreaSchool_ school = new AreaSchool_();
						school.setSchool_id(schoolObj.getString("school_id"));
						school.setSchool_name(schoolObj.getString("name"));
						schoolList.add(school);
					}
				}
			} 
			aSchool.setList(schoolList);
			
			list.add(aSchool);
		}
		
		// Called once with the complete list, after all areas have parsed.
		setDate(list);
		
	}
	
	/**
	 * Stores index in the arguments Bundle; nothing in this class reads it back.
	 */
	public static AddSchoolRightFragment Instance(int index) {
		AddSchoolRightFragment fragment = new AddSchoolRightFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void setDate(List<AreaSchool> list) {
		// A fresh adapter replaces any previous one, so earlier rows are discarded rather than
		// merged; right_list must already exist from onCreateView.
		MyAdapter adapter=new MyAdapter(getActivity(), list);
		right_list.setAdapter(adapter);
	}
	
	class MyAdapter extends BaseAdapter {
		private List<AreaSchool> list;

		private Context mContext;

		public MyAdapter(Context context, List<AreaSchool> list) {
			mContext = context;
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
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.listview_fragright_detail, null);
				holder = new ViewHolder();

				holder.tv_area = (TextView) view
						.findViewById(R.id.tv_area);

				holder.llyt_add_school = (LinearLayout) view
						.findViewById(R.id.llyt_add_school);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Recycled rows keep only the holder's two views; the area title and the school
			// container are rebound for every position.
			holder.tv_area.setText(list.get(position).getArea_name());
			
			AddSchoolRightFragment.this.addLayout(holder.llyt_add_school,list.get(position).getList());

			return view;
		}


		class ViewHolder {
			TextView tv_area;
			LinearLayout llyt_add_school;
		}
	}
	
	public void addLayout(LinearLayout llyt_add_school, final List<AreaSchool_> list) {
		// Clearing first stops a recycled row from keeping the schools of the area it showed
		// before.
		llyt_add_school.removeAllViews();
		if (list != null && list.size() > 0) {
			
			for (int i = 0; i < list.size(); i++) {
				// The index is copied into a final local so each click listener reads the school
				// of its own row.
				final int pos = i;
				
				View itemView = LayoutInflater.from(context).inflate(
						R.layout.llyt_addschool_detail, null);
				
				TextView tv_name=(TextView) itemView.findViewById(R.id.tv_name);
				
				tv_name.setText(list.get(i).getSchool_name());
				tv_name.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String schoolId = list.get(pos).getSchool_id();
						String schoolName = list.get(pos).getSchool_name();
						// For example, school_id "12" gives the tag "s_12". The tag result is only
						// logged, and the action "3" request is sent without waiting for it.
						final String tag = "s_"+schoolId;
						mPushAgent.getTagManager().addTags(new TagManager.TCallBack() {
							@Override
							public void onMessage(boolean isSuccess, ITagManager.Result result) {
								Log.e("addTags", "onMessage"+isSuccess+",Result:"+result.errors);
							}
						}, tag);
						Log.e("relativeAll", "OnClick:"+tag);
						school(mUserInfo.getToken(), "3", "", schoolId,schoolName);
					}
				});
				llyt_add_school.addView(itemView);
			}
		}
	}

}
