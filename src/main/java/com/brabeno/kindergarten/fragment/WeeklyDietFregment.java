/*
 * Shows one week's menu. onAttach caches the activity and UserInfo, onCreate reads week_number
 * from the arguments, and onCreateView inflates once, binds widgets in initWidget and calls
 * recipe. When recipe's response has status 1, the result object's url is loaded into a
 * JavaScript-enabled WebView. setData, setMeal and addLayout build native rows instead: a list of
 * meal entries is split by meal number into three containers, each rebuilt from a JSON array of
 * dishes.
 */
package com.brabeno.kindergarten.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 食谱页
 * 
 */
public class WeeklyDietFregment extends Fragment {
	private View view = null;
	private Activity activity;

	private LinearLayout llyt_add_1, llyt_add_2, llyt_add_3;

	private RelativeLayout progressBar;
	private WebView webView_info;

	private String week_number;
	private UserInfo mUserInfo;

	/**
	 * Each title and line pair belongs to the container with the same number; setMeal shows or
	 * hides all three together.
	 */
	private TextView tv_title_1, line_1, tv_title_2, line_2, tv_title_3,
			line_3;
	private LinearLayout rlyt_no_list;

	/**
	 * Callbacks use progressBar, rlyt_no_list and webView_info, so this must run after initWidget.
	 */
	public void recipe(String token, String week_number, String school_id) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("school_id", mUserInfo.getCurrentSchoolId());
		params.addBodyParameter("week", week_number);
		Log.e("WEEKLY_DIET", "https://api.preschool-app.example/app/UserApi/recipe?"
				+ "school_id=" + school_id
				+ "&week=" + week_number);
		http.send(HttpRequest.HttpMethod.POST, "https://api.preschool-app.example/app/UserApi/recipe",
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						progressBar.setVisibility(View.VISIBLE);
						super.onStart();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "服务器连接失败",
									Toast.LENGTH_SHORT).show();
						}
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Hidden at once on success, so every branch below ends with the spinner
						// gone, even when parsing fails.
						progressBar.setVisibility(View.GONE);
						String result = responseInfo.result;
						Log.e("WEEKLY_DIET:::", result + "---------");
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (!jsonObject.isNull("status")) {
								int status = jsonObject.getInt("status");
								// The result value is read as a string and parsed again as an
								// object, which works with Android's org.json because getString
								// returns the text form of a nested object; its url is handed to
								// the WebView.
								if (status == 1) {
									rlyt_no_list.setVisibility(View.GONE);
									JSONObject object = new JSONObject(
											jsonObject.getString("result"));
									webView_info.loadUrl(object
											.getString("url"));
								} else {
									// Any status other than 1 shows the empty-state view and
									// leaves the WebView's current page as it was.
									rlyt_no_list.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.GONE);
								}
							} else {
								progressBar.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							// Parse errors are only printed; the empty-state view keeps its
							// previous visibility.
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Expects a JSON array whose elements each hold a meal number and a dish value that is itself
	 * a JSON array string; a missing key throws before any container changes.
	 */
	public void setData(String recipe) throws JSONException {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		JSONArray array = new JSONArray(recipe);
		if (array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("meal", jsonObject.getString("meal"));
				hashMap.put("dish", jsonObject.getString("dish"));
				list.add(hashMap);
			}
		}
		for (int i = 0; i < list.size(); i++) {
			String meal = list.get(i).get("meal").toString();
			String dish = list.get(i).get("dish").toString();
			// Arguments go dish first and meal second, matching setMeal's parameter order.
			setMeal(dish, meal);
		}
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Meal "1", "2" and "3" select the first, second and third container; any other value is
	 * ignored. Example: meal "2" with dish "[]" hides llyt_add_2, tv_title_2 and line_2, while a
	 * non-empty array shows them and fills the container.
	 */
	public void setMeal(String dish, String meal) throws JSONException {
		if ("1".equals(meal)) {
			JSONArray array = new JSONArray(dish);
			if (array.length() > 0) {
				llyt_add_1.setVisibility(View.VISIBLE);
				tv_title_1.setVisibility(View.VISIBLE);
				line_1.setVisibility(View.VISIBLE);
				addLayout(llyt_add_1, array);
			} else {
				llyt_add_1.setVisibility(View.GONE);
				tv_title_1.setVisibility(View.GONE);
				line_1.setVisibility(View.GONE);
			}
		} else if ("2".equals(meal)) {
			JSONArray array = new JSONArray(dish);
			if (array.length() > 0) {
				llyt_add_2.setVisibility(View.VISIBLE);
				tv_title_2.setVisibility(View.VISIBLE);
				line_2.setVisibility(View.VISIBLE);
				addLayout(llyt_add_2, array);
			} else {
				llyt_add_2.setVisibility(View.GONE);
				tv_title_2.setVisibility(View.GONE);
				line_2.setVisibility(View.GONE);
			}
		} else if ("3".equals(meal)) {
			JSONArray array = new JSONArray(dish);
			if (array.length() > 0) {
				llyt_add_3.setVisibility(View.VISIBLE);
				tv_title_3.setVisibility(View.VISIBLE);
				line_3.setVisibility(View.VISIBLE);
				addLayout(llyt_add_3, array);
			} else {
				llyt_add_3.setVisibility(View.GONE);
				tv_title_3.setVisibility(View.GONE);
				line_3.setVisibility(View.GONE);
			}
		}
	}

	public void addLayout(LinearLayout llyt, JSONArray array)
			throws JSONException {
		// 移除所有子视图
		llyt.removeAllViews();
		for (int k = 0; k < array.length(); k++) {
			JSONObject jsonObject = array.getJSONObject(k);
			LayoutInflater mInflater = LayoutInflater.from(activity);
			// Inflated with a null root, so layout attributes on the item's root element are not
			// applied; the container's defaults are used when it is added.
			View view = mInflater.inflate(R.layout.llyt_addmeal_detail, null);
			TextView item_name = (TextView) view.findViewById(R.id.item_name);
			ImageView item_img = (ImageView) view.findViewById(R.id.item_img);
			TextView item_detail = (TextView) view
					.findViewById(R.id.item_detail);
			item_name.setText(jsonObject.getString("name"));
			item_detail.setText(jsonObject.getString("details"));
			// The image loads asynchronously and is filled in after the row is already added.
			ImageLoader.getInstance().displayImage(
					jsonObject.getString("image_path"), item_img);
			llyt.addView(view);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		mUserInfo = UserInfo.getDefaultInstant(activity);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 这个在传递页面的时间来接收
		Bundle mBundle = getArguments();
		// Falls back to week "0" when no arguments were given; a bundle without the key yields
		// null.
		this.week_number = (mBundle != null) ? mBundle
				.getString("week_number") : "0";
		Log.e("week_number:::::", this.week_number + "");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation, widget binding and the request happen only the first time; a reused view is
		// returned without fetching again.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_weeklydiet, null);
			initWidget();
			recipe(mUserInfo.getToken(), week_number,
					mUserInfo.getCurrentSchoolId());
		}
		return view;
	}

	public void initWidget() {
		webView_info = (WebView) view.findViewById(R.id.webView_info);
		// Setting a plain WebViewClient makes navigation inside the page stay in this WebView
		// rather than opening an external browser.
		webView_info.getSettings().setJavaScriptEnabled(true);
		webView_info.setWebViewClient(new WebViewClient());

		progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);

		llyt_add_1 = (LinearLayout) view.findViewById(R.id.llyt_add_1);
		llyt_add_2 = (LinearLayout) view.findViewById(R.id.llyt_add_2);
		llyt_add_3 = (LinearLayout) view.findViewById(R.id.llyt_add_3);

		tv_title_1 = (TextView) view.findViewById(R.id.tv_title_1);
		tv_title_2 = (TextView) view.findViewById(R.id.tv_title_2);
		tv_title_3 = (TextView) view.findViewById(R.id.tv_title_3);

		line_1 = (TextView) view.findViewById(R.id.line_1);
		line_2 = (TextView) view.findViewById(R.id.line_2);
		line_3 = (TextView) view.findViewById(R.id.line_3);

		rlyt_no_list = (LinearLayout) view.findViewById(R.id.rlyt_no_list);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the cached view from its container so the next onCreateView can return it and
		// have it attached again.
		if (view != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

}
