/*
 * Shows web content in a WebView, titled from the intent's "title" extra. Most launches load the
 * intent's "url" extra directly. With flag "kids", the page address is first fetched by a POST
 * carrying the user's token, the item id and action "2", and the returned url is loaded when the
 * server answers. A chrome client drives the progress bar from the page's load progress.
 */
package com.brabeno.kindergarten.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.OutView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    private WebView webView_info;
    private ProgressBar loadingbar;
    private UserInfo mUserInfo;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * initData must run first, because the request started from initView uses context and
     * mUserInfo.
     */
    public void init() {
        initData();
        setTitle(getIntent().getStringExtra("title"));
        setView(R.layout.activity_web);
        initView();
    }

    public void initData() {
        context = this;
        mUserInfo = UserInfo.getDefaultInstant(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        webView_info = (WebView) findViewById(R.id.webView_info);
        loadingbar = (ProgressBar) findViewById(R.id.loadingbar);
        // WebSettings
        webView_info.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView_info.setWebViewClient(new WebViewClient());
        webView_info.setWebChromeClient(client);
        if ("kids".equals(getIntent().getStringExtra("flag"))) {
            // The id extra is sent under a parameter name that kids() chooses from flag_url.
            kids(mUserInfo.getToken(), getIntent().getStringExtra("id"), "2");
        } else {
            webView_info.loadUrl(getIntent().getStringExtra("url"));
            setTitle(getIntent().getStringExtra("title"));
        }
    }

    /**
     * flag_url equal to "育儿常识" selects both the kids_id parameter and the kids endpoint; any other
     * value, including null, uses education_id and the education endpoint.
     */
    public void kids(String token, String kids_id, String action) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        if ("育儿常识".equals(getIntent().getStringExtra("flag_url"))) {
            params.addBodyParameter("kids_id", kids_id);
        } else {
            params.addBodyParameter("education_id", kids_id);
        }
        params.addBodyParameter("action", action);
        String url = null;
        if ("育儿常识".equals(getIntent().getStringExtra("flag_url"))) {
            url = "https://kankan.example/app/UserApi/kids";
        } else {
            url = "https://kankan.example/app/UserApi/education";
        }
        Log.e("KIDS", url + "?action=" + action
                + "&kids_id=" + kids_id);
        // Loading dialog shown by onStart and dismissed on both failure and success.
        final Dialog dialog = OutView.loading(context);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                    @Override
                    public void onStart() {
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        String json = result.result;
                        Log.e("KIDS:::", json + "---------");
                        dialog.dismiss();
                        try {
                            // The expected reply is status 1 with result holding a JSON string,
                            // parsed a second time, whose url is loaded. Any other status, or no
                            // status, shows the server's msg. A malformed reply or missing field
                            // falls into the catch and shows the generic failure toast.
                            JSONObject jsonObject = new JSONObject(json);
                            if (!jsonObject.isNull("status")) {
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    JSONObject obj = new JSONObject(jsonObject
                                            .getString("result"));
                                    webView_info.loadUrl(obj.getString("url"));
                                } else {
                                    Toast.makeText(context,
                                            jsonObject.getString("msg"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context,
                                        jsonObject.getString("msg"),
                                        Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

    }

    WebChromeClient client = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the page is done and the bar hides; any lower value shows it again, so a new
            // navigation brings it back.
            if (newProgress == 100) {
                loadingbar.setProgress(newProgress);// 设置进度值
                loadingbar.setVisibility(View.GONE);

            } else {
                loadingbar.setVisibility(View.VISIBLE);
                loadingbar.setProgress(newProgress);// 设置进度值
            }
        }
    };

    /**
     * Null is ignored; any other string goes straight to the WebView.
     */
    public void loadUrl(String url) {
        if (url != null) {
            webView_info.loadUrl(url);
        }
    }
}
