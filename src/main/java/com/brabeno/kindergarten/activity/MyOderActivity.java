/*
 * Shows the signed-in user's orders in a pull-to-refresh swipe list, fetched ten at a time by
 * POSTing token, start and number to the order endpoint. Pull-down and the "close_weixin_dialog"
 * broadcast reload from offset 0 and replace the rows. Pull-up advances the page counter current
 * and appends the next ten. The counter is rolled back on a connection failure, a status other
 * than 1, or a JSON error. Swiping a row reveals a button that asks for confirmation and then
 * POSTs a delete, removing the row locally only when the server reports status 1. Tapping an
 * unpaid order opens a payment or camera screen chosen by the order's type fields, and the
 * empty-list view follows the adapter's row count after each load and delete.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.adapter.MyOrderAdapter;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshSwipeMenuListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.SwipeListView;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOderActivity extends BaseActivity {

    /**
     * Registered in filter() during creation and unregistered in onDestroy.
     */
    private MyReceiver myReceiver;

    private Context context;
    private PullToRefreshSwipeMenuListView mPullListView;
    private SwipeListView mListView;
    private LinearLayout mLl_parent;
    private LinearLayout rlyt_no_list;

    /**
     * Zero-based page index for pull-up paging; the offset sent is current * 10, so after two
     * pull-ups current is 2 and start is "20".
     */
    private int current = 0;
    private UserInfo mUserInfo;
    /**
     * Created in initView; initAdapter and every network callback below reach the rows through its
     * public list.
     */
    private MyOrderAdapter adapter;

    /**
     * Gives the month-day, 24-hour time text shown as the list's last-updated label.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Order matters: initView reads context and mUserInfo set by initData and fires the first
     * request, and initAdapter attaches listeners to the adapter that initView creates.
     */
    public void init() {
        initData();
        initView();
        initAdapter();
        filter();
    }

    public void initData() {
        context = this;
        mUserInfo = UserInfo.getDefaultInstant(this);
    }

    private void initView() {
        setTitle("我的订单");
        setView(R.layout.activity_parenting_sense);
        mLl_parent = (LinearLayout) findViewById(R.id.llyt);
        rlyt_no_list = (LinearLayout) findViewById(R.id.rlyt_no_list);

        // The pull-to-refresh wrapper is built in code and added into the layout's llyt container;
        // the inner SwipeListView it exposes is what holds the adapter.
        mPullListView = new PullToRefreshSwipeMenuListView(this);
        mLl_parent.addView(mPullListView);
        mPullListView.setPullLoadEnabled(true);
        mListView = mPullListView.getRefreshableView();
        mListView.setDivider(getResources().getDrawable(R.color.all_bg));
        // A one-dip gap between rows, converted to pixels for the screen density.
        mListView.setDividerHeight(DensityUtil.dip2px(context, 1));

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<SwipeListView> refreshView) {
                // A pull-down always restarts from the first page, so the offset sent is "0" and
                // setData clears the old rows.
                current = 0;
                checkOrder(mUserInfo.getToken(), current + "", "10", false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<SwipeListView> refreshView) {
                // current is advanced before the request and decremented again by checkOrder's
                // failure paths, so a failed pull-up retries the same page next time.
                current++;
                checkOrder(mUserInfo.getToken(), current * 10 + "", "10", true);
            }
        });
        // The adapter receives the width of the list's right-hand swipe area.
        adapter = new MyOrderAdapter(context, mListView.getRightViewWidth());
        mListView.setAdapter(adapter);
        // First load, with current still 0.
        checkOrder(mUserInfo.getToken(), current + "", "10", false);
    }

    private void initAdapter() {
        adapter.setOnRightItemClickListener(new MyOrderAdapter.onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, final int position) {
                // Appending "" turns a missing id into the text "null" rather than throwing.
                String order_id = adapter.list.get(position).get("id") + "";
                del(context, mUserInfo.getToken(), order_id, position);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // As with the id above, absent fields read as the text "null", which matches none
                // of the checks below, so such rows do nothing on tap.
                String type = adapter.list.get(position).get("type") + "";
                String state = adapter.list.get(position).get("state") + "";
                String watch_school_type = adapter.list.get(position).get("watch_school_type") + "";
                // Only unpaid orders react to a tap: type "1" goes to OnlineNextFour with the
                // price as total, type "2" goes to a camera screen, and other types start nothing.
                if ("unpay".equals(state)) {
                    if ("1".equals(type)) {
                        intent.setClass(context, OnlineNextFour.class);
                        intent.putExtra("student_name", adapter.list.get(position).get("student_name") + "");
                        intent.putExtra("pay_id", adapter.list.get(position).get("pay_id") + "");
                        intent.putExtra("total", adapter.list.get(position).get("price") + "");
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
                    } else if ("2".equals(type)){
                        // watch_school_type "2" opens OpenCameraActivity; any other value opens
                        // VideoCaptureActivity, which also receives the unit price, the total
                        // price as open_price, the school's start and end times and is_open.
                        if ("2".equals(watch_school_type)) {
                            intent.setClass(context, OpenCameraActivity.class);
                            intent.putExtra("pay_id", adapter.list.get(position).get("pay_id") + "");
                            intent.putExtra("school_name", adapter.list.get(position).get("school_name") + "");
                            intent.putExtra("price", adapter.list.get(position).get("price") + "");
                        } else {
                            intent.setClass(context, VideoCaptureActivity.class);
                            intent.putExtra("school_name", adapter.list.get(position).get("school_name") + "");
                            intent.putExtra("pay_id", adapter.list.get(position).get("pay_id") + "");
                            intent.putExtra("price", adapter.list.get(position).get("unit_price") + "");
                            intent.putExtra("open_price", adapter.list.get(position).get("price") + "");
                            intent.putExtra("start_time", adapter.list.get(position).get("school_start_time") + "");
                            intent.putExtra("end_time", adapter.list.get(position).get("school_end_time") + "");
                            intent.putExtra("is_open", adapter.list.get(position).get("is_open") + "");
                        }
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
                    }
                }
            }
        });
    }

    /**
     * Posts one page request, where start is the row offset and number the page size, both as
     * strings. isLoadMore decides whether results append (true) or replace (false) and which pull
     * indicator is completed.
     */
    public void checkOrder(String token, String start, String number, final boolean isLoadMore) {
        HttpUtils http = new HttpUtils();
        RequestParams ps = new RequestParams();
        ps.addBodyParameter("token", token);
        ps.addBodyParameter("start", start);
        ps.addBodyParameter("number", number);

        // The logged URL only echoes start and number; the real request sends them with the token
        // as POST body fields.
        Log.e("checkOrder", "https://kankan.example/app/UserApi/order"
                +"?start=" + start + "&number=" + number);
        // The loading dialog is created for every call, but onStart shows it only for first-page
        // loads.
        final Dialog dialog = OutView.loading(context);
        http.send(HttpRequest.HttpMethod.POST, "https://kankan.example/app/UserApi/order", ps, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
                // Undoing the pull-up increment keeps current pointing at the last page that did
                // load.
                if (isLoadMore) {
                    current--;
                    mPullListView.onPullUpRefreshComplete();
                } else {
                    mPullListView.onPullDownRefreshComplete();
                }
                setLastUpdateTime();
                dialog.dismiss();
                // Rows from earlier loads are kept on failure, so the empty view depends on what
                // the adapter still holds.
                if (adapter.list.size() > 0) {
                    rlyt_no_list.setVisibility(View.GONE);
                } else {
                    rlyt_no_list.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStart() {
                // Pull-up loads show only the list footer's own indicator, not this dialog.
                if ("0".equals(start)) {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                // Hidden up front; setData and the non-1 status branch set it again from the
                // adapter's row count.
                rlyt_no_list.setVisibility(View.GONE);
                String result = arg0.result;
                Log.e("checkOrder:::", result + "---------");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A response with no status only stops the indicator and shows the server's
                    // msg text; the rows and current stay as they are.
                    if (jsonObject.isNull("status")) {
                        if (isLoadMore) {
                            mPullListView.onPullUpRefreshComplete();
                        } else {
                            mPullListView.onPullDownRefreshComplete();
                        }
                        setLastUpdateTime();
                        Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    } else if (1 == jsonObject.getInt("status")) {
                        // setData completes the indicator and updates the label itself, so this
                        // branch only needs the dialog dismissed afterwards.
                        setData(jsonObject.getString("result"), isLoadMore);
                    } else {
                        // Any other status is treated like a failed load: the rows stay, current
                        // is rolled back for a pull-up, and the empty view follows the row count.
                        if (adapter.list.size() > 0) {
                            rlyt_no_list.setVisibility(View.GONE);
                        } else {
                            rlyt_no_list.setVisibility(View.VISIBLE);
                        }
                        if (isLoadMore) {
                            current--;
                            mPullListView.onPullUpRefreshComplete();
                        } else {
                            mPullListView.onPullDownRefreshComplete();
                        }
                        setLastUpdateTime();
                    }
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isLoadMore) {
                        current--;
                        mPullListView.onPullUpRefreshComplete();
                    } else {
                        mPullListView.onPullDownRefreshComplete();
                    }
                    setLastUpdateTime();
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * Converts the result JSON array into one string map per order under the keys the adapter and
     * the tap handler read; create_time is stored as time and price under both money and price. A
     * missing field throws JSONException before the adapter is touched, and checkOrder's catch
     * handles it. A refresh clears the adapter before appending, so the new page replaces the old
     * rows; a pull-up appends after them.
     */
    private void setData(String result, boolean isLoadMore) throws JSONException {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        JSONArray jsonArray = new JSONArray(result);
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("id", jsonObject.getString("id"));
                hashMap.put("student_name", jsonObject.getString("student_name"));
                hashMap.put("pay_id", jsonObject.getString("pay_id"));
                hashMap.put("time", jsonObject.getString("create_time"));
                hashMap.put("money", jsonObject.getString("price"));
                hashMap.put("state", jsonObject.getString("state"));
                hashMap.put("type", jsonObject.getString("type"));
                hashMap.put("price", jsonObject.getString("price"));
                hashMap.put("unit_price", jsonObject.getString("unit_price"));
                hashMap.put("school_name", jsonObject.getString("school_name"));
                hashMap.put("school_start_time", jsonObject.getString("school_start_time"));
                hashMap.put("school_end_time", jsonObject.getString("school_end_time"));
                hashMap.put("school_end_time", jsonObject.getString("school_end_time"));
                hashMap.put("is_open", jsonObject.getString("is_open"));
                hashMap.put("watch_school_type", jsonObject.getString("watch_school_type"));
                list.add(hashMap);
            }
        }
        if (isLoadMore) {
            mPullListView.onPullUpRefreshComplete();
        } else {
            adapter.clear();
            mPullListView.onPullDownRefreshComplete();
        }
        adapter.appendList(list);
        setLastUpdateTime();
        if (adapter.list.size() > 0) {
            rlyt_no_list.setVisibility(View.GONE);
        } else {
            rlyt_no_list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stamps the pull-to-refresh header with the current time.
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time yields an empty label instead of a formatted epoch.
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call so the analytics library can time this screen's visits.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Builds and shows the delete confirmation. Confirm dismisses it and then calls delOrder with
     * the row's position, while cancel, a back press or a touch outside only closes it. The dialog
     * is sized to the screen width minus 80dp and is shown only when context is an Activity that
     * is not finishing; it is returned either way.
     */
    public Dialog del(Context context, final String token, final String order_id, final int position) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View inflate = layoutInflater.inflate(R.layout.dialog_tip, null);
        ((TextView) inflate.findViewById(R.id.tv_title)).setText("是否删除");
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        inflate.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                delOrder(token, order_id, position);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(inflate);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = display.getWidth() - DensityUtil.dip2px(context, 80);
        dialog.getWindow().setAttributes(params);
        if (context instanceof Activity && !((Activity) context).isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Posts the token and order id to the delete endpoint; the toast always carries the server's
     * msg, but the row is removed only when status is 1.
     */
    public void delOrder(String token, final String order_id, final int position) {
        HttpUtils http = new HttpUtils();
        RequestParams ps = new RequestParams();
        ps.addBodyParameter("token", token);
        ps.addBodyParameter("order_id", order_id);

        Log.e("DELETE_ORDER", "https://kankan.example/app/UserApi/delorder"
                +"?id=" + order_id);
        final Dialog dialog = OutView.loading(context);
        http.send(HttpRequest.HttpMethod.POST, "https://kankan.example/app/UserApi/delorder", ps, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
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
            public void onSuccess(ResponseInfo<String> arg0) {
                String result = arg0.result;
                Log.e("DELETE_ORDER:::", result + "---------");
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (!jsonObject.isNull("status") && 1 == jsonObject.getInt("status")) {
                        // position was captured when the swipe button was tapped, so it indexes
                        // the list as it was then.
                        adapter.list.remove(position);
                        // Closes the swiped-open row before the list redraws.
                        mListView.hiddenRight(mListView.mCurrentItemView);
                        adapter.notifyDataSetChanged();
                        if (adapter.list.size() > 0) {
                            rlyt_no_list.setVisibility(View.GONE);
                        } else {
                            rlyt_no_list.setVisibility(View.VISIBLE);
                        }
                    }
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // myReceiver is set by filter() from init, so it is normally non-null here.
        if (null != myReceiver) {
            unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }

    /**
     * Listens for the "close_weixin_dialog" action; MyReceiver reloads the first page when it
     * arrives.
     */
    public void filter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("close_weixin_dialog");
        myReceiver = new MyReceiver();
        registerReceiver(myReceiver, filter);
    }

    /**
     * Resets to page 0 and replaces the rows, the same as a pull-down.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            current = 0;
            checkOrder(mUserInfo.getToken(), current + "", "10", false);
        }

    }
}
