/*
 * Shows a school contacts page in a WebView, fetched once per fragment, and turns every link tap
 * into a phone call prompt. contacts posts the token and school id, and on status 1 it loads the
 * URL from the response and makes the WebView visible. That visibility also serves as the "already
 * loaded" flag checked by Init and setUserVisibleHint, so the fetch is repeated only until it
 * succeeds. Tapping a link opens isCallPhone's confirmation dialog, which starts a call to that
 * URL when confirmed.
 */
package com.brabeno.kindergarten.interflow.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;

import org.json.JSONException;
import org.json.JSONObject;

public class InterflowFragment3 extends Fragment {

	private UserInfo mUserInfo;
	private WebView webView_info;
	private View rootView;
	private LinearLayout rlyt_no_list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Caching the inflated view limits Init, and its WebView setup, to one run per fragment
		// instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_web, null);
			Init();
		}
		// The cached view must be detached from its previous container before it is returned to be
		// added again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible() is false until the fragment has a view, so webView_info is not read before
		// Init sets it. The request is sent only while the page has not loaded yet.
		if (isVisibleToUser && isVisible())
		{
			if (webView_info.getVisibility() != View.VISIBLE) {
				contacts(mUserInfo.getToken(),mUserInfo.getCurrentSchoolId());
			}
		}
	}
	public void Init() {
		mUserInfo = UserInfo.getDefaultInstant(getActivity());
		webView_info=(WebView) rootView.findViewById(R.id.webView_info);
		rlyt_no_list = (LinearLayout) rootView.findViewById(R.id.rlyt_no_list);
		// INVISIBLE marks the page as not yet loaded; only a successful contacts response makes it
		// VISIBLE.
		webView_info.setVisibility(View.INVISIBLE);
		webView_info.getSettings().setJavaScriptEnabled(true);
		webView_info.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				isCallPhone(getActivity(),url);
				// Returning true stops the WebView from navigating, so every link, whether tel: or
				// not, ends in the call prompt.
				return true;
			}

		});
		// Handles the case where the fragment is already meant to be visible when its view is
		// created, since setUserVisibleHint can run before any view exists.
		if (getUserVisibleHint() && webView_info.getVisibility() != View.VISIBLE) {
			contacts(mUserInfo.getToken(),mUserInfo.getCurrentSchoolId());
		}
	}
	/**
	 *  弹出拨打电话
	 */
	public Dialog isCallPhone(Context context, final String url){
		final Dialog dialog = new Dialog(context,R.style.MyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		// The title shows the URL with every "tel:" removed, so a tel: link shows only the number.
		title.setText("是否拨打"+url.replaceAll("tel:", ""));
		view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// ACTION_CALL places the call directly, using the unmodified URL.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse(url));
				startActivity(intent);
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		WindowManager m =((Activity)context).getWindowManager();
		Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
		// dip2px converts 80dp to pixels for this screen, so the dialog is that much narrower than
		// the screen.
		p.width =d.getWidth()-DensityUtil.dip2px(context,80);    // 新宽度为屏幕宽减去80dp
		dialog.getWindow().setAttributes(p);               //设置生效
		// The dialog is shown only when the context is an Activity that is not finishing; it is
		// returned either way.
		if (context != null && context instanceof Activity && !((Activity)context).isFinishing()) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
		return dialog;

	}
	public void contacts(String token,String school_id){
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token",token);		
		params.addBodyParameter("school_id",school_id);
		Log.e("GET_CONTACTS:::", "https://api.school-app.example/app/UserApi/contacts"+"?token=***"+"&school_id="+school_id);
		final Dialog dialog = OutView.loading(getActivity());
		http.send(HttpRequest.HttpMethod.POST, "https://api.school-app.example/app/UserApi/contacts", params, new RequestCallBack<String>() 
		{
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (getActivity()!=null) {
					Toast.makeText(getActivity(), "服务器连接失败", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
			@Override
			public void onStart() {
				// Unlike the question list, this request always shows the loading dialog.
				if (!dialog.isShowing()) {
					dialog.show();
				}
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Log.e("GET_CONTACTS:::",result+"---------");
				try {
					JSONObject obj = new JSONObject(result);
					if (!obj.isNull("status")) {
						if(obj.getInt("status")==1)
						{
							rlyt_no_list.setVisibility(View.GONE);
							webView_info.setVisibility(View.VISIBLE);
							// result is itself JSON text holding an object whose url field is the
							// page to load.
							JSONObject resultObj = new JSONObject(obj.getString("result"));
							webView_info.loadUrl(resultObj.getString("url"));
						}else{
							rlyt_no_list.setVisibility(View.VISIBLE);
							Toast.makeText(getActivity(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
						}

					}
					// A response with no status changes no views; only the dialog is closed.
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure shows the empty placeholder and leaves the WebView
					// invisible, so the next visibility change tries again.
					rlyt_no_list.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			}
		});
	}
}
