/*
 * Loads the list of classes for the user's current school from the server and shows them in a list
 * where one can be chosen. Selecting a class and pressing submit passes its id and name to
 * OnlineNextThree. Control runs from onCreate through init to initData, then initView, which
 * builds the adapter and fires the order request. That request's callback hands the JSON array to
 * setData, which replaces the adapter contents. initData has to run before initView, because
 * initView uses both context and mUserInfo.
 */
package com.brabeno.kindergarten.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.adapter.ClassAdapter;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.MyListView;
import com.brabeno.kindergarten.util.OutView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineNextTwo extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this activity in initData and used later by the adapter, the toasts and the loading
     * dialog, including inside the asynchronous HTTP callbacks.
     */
    private Context context;


    /**
     * Session data read in initData; it supplies the token and current school id for the class
     * request.
     */
    private UserInfo mUserInfo;

    private Button btn_submit;

    private MyListView listview;
    /**
     * Holds both the class rows and the user's current selection; isCanNext and the submit click
     * read the selection back from it.
     */
    private ClassAdapter mClassAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {

        // initData must come first: initView builds ClassAdapter with context and reads mUserInfo
        // for the request.
        initData();
        initView();

    }

    public void initData() {
        context = this;
        mUserInfo = UserInfo.getDefaultInstant(this);
    }

    private void initView() {
        setTitle("在线报名");
        setView(R.layout.activity_online_next_two);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        //班级
        listview = (MyListView) findViewById(R.id.listview);
        mClassAdapter = new ClassAdapter(context);
        listview.setAdapter(mClassAdapter);
        // Action "1" asks for the classes; the list stays empty until the response arrives and
        // setData fills it.
        order(mUserInfo.getToken(), "1", mUserInfo.getCurrentSchoolId());
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_submit:
                // When no class is selected, the user only gets a toast and stays on this screen.
                if (isCanNext()) {
                    Intent intent = new Intent(this, OnlineNextThree.class);
                    // The id and name come from the adapter's current selection; both were just
                    // checked by isCanNext.
                    intent.putExtra("class_id", mClassAdapter.getClass_Id());
                    intent.putExtra("class_name", mClassAdapter.getClass_Name());
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoom);
                } else {
                    Toast.makeText(context, "请选择班级", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Only an empty string counts as "not selected". Because "".equals(null) is false, a null id
     * or name passes this check and returns true.
     */
    public boolean isCanNext() {
        String class_id = mClassAdapter.getClass_Id();
        String class_name = mClassAdapter.getClass_Name();
        if ("".equals(class_id) || "".equals(class_name)) {
            return false;
        }
        return true;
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

    /**
     * Sends a POST with token, action and school_id through xUtils. The loading dialog is shown in
     * onStart and dismissed in both onSuccess and onFailure, so it closes whether or not the
     * request succeeds.
     */
    public void order(String token, String action, String school_id) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("action", action);
        params.addBodyParameter("school_id", school_id);
        final Dialog loading = OutView.loading(context);
        // The logged query string leaves out the token.
        Log.e("ONLINE_ORDER", "https://api.kindergarten-video.example/app/UserApi/addorder?action=" + action
                + "&school_id=" + school_id
        );
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-video.example/app/UserApi/addorder", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                loading.dismiss();
                String result = responseInfo.result;
                Log.e("ONLINE_ORDER:::", result + "---------");
                JSONObject jo;
                try {
                    jo = new JSONObject(result);
                    // A status of 1 with a non-null "result" fills the list. Any other status, or
                    // a missing status, shows the server's "msg". If "msg" is absent, getString
                    // throws, and the catch below only prints the stack trace.
                    if (!jo.isNull("status")) {
                        int status = jo.getInt("status");
                        if (status == 1) {
                            if (!jo.isNull("result")) {
                                // setData throws JSONException on a malformed array or row; that
                                // is caught by the same catch, so the list keeps its previous
                                // contents.
                                setData(jo.getString("result"));
                            }
                        } else {
                            Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT)
                        .show();
                loading.dismiss();
            }

            @Override
            public void onStart() {
                if (loading != null) {
                    loading.show();
                }
                super.onStart();
            }
        });
    }

    /**
     * Converts a JSON array of objects, each with "id" and "name", into maps the adapter
     * understands. For example, [{"id":"3","name":"A"}] becomes one map {id=3, name=A}. All rows
     * are parsed before the adapter is touched, so a row missing a key throws before clear() and
     * the old list stays. An empty array clears the list.
     */
    public void setData(String result) throws JSONException {
        JSONArray ja = new JSONArray(result);
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        if (ja.length() > 0) {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", jo.getString("id"));
                map.put("name", jo.getString("name"));
                list.add(map);
            }
        }
        // Clearing before appending makes each response replace the rows instead of adding to
        // them.
        mClassAdapter.clear();
        mClassAdapter.appendList(list);
    }
}
