/*
 * Shows a paged, pull-to-refresh list of school posts loaded from a server and lets users with a
 * high enough identity state open the posting screen. initView builds the list, asks for the first
 * page and registers a broadcast receiver that reloads from the start. campusFeatures sends a form
 * POST with token, start offset, page size and school id, and its callbacks either pass the result
 * array to setData or end the refresh animation and update the empty placeholder. setData turns
 * each JSON item into a FengCaiInfo, marks it liked from the local database, starts a thumbnail
 * task for videos, and replaces or extends the adapter's rows. The field current is the page index
 * shared by both pull handlers, the failure paths and the receiver.
 */
package com.brabeno.kindergarten.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.brabeno.kindergarten.activity.PostMessageActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.adapter.FengCaiAdapter;
import com.brabeno.kindergarten.dao.FengCaiDao;
import com.brabeno.kindergarten.entity.FengCaiInfo;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.ImageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPage2 extends Fragment {

    /**
     * Kept across onCreateView calls so the list, adapter and receiver are built only once and
     * survive view recreation.
     */
    private View rootView;
    FengCaiDao fengCaiDao;// 数据库操作
    private FengCaiAdapter adapter;
    private PullToRefreshListView mPullListView;
    private LinearLayout mLl_parent;
    private ListView list_demeanour;
    private UserInfo mUserInfo;
    private RelativeLayout progressBar;
    private LinearLayout rlyt_no_list;
    private TextView tv_send;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Zero-based page index; pull-up sends start = current * 10, so current 2 asks for rows from
     * offset 20.
     */
    private int current = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only the first call inflates the layout, builds the views and starts the first request;
        // later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_2, null);
            initView();
            // Created after initView, but only used inside setData once a response has arrived.
            fengCaiDao = new FengCaiDao(getActivity());
        }

        // The cached view may still be attached to the previous container, and adding a child that
        // already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;

    }

    private void initView() {
        mUserInfo = UserInfo.getDefaultInstant(getActivity());
        tv_send = (TextView) rootView.findViewById(R.id.tv_send);
        // The send button is shown only when the identity state is greater than 1.
        if (mUserInfo.getIdentity_State() > 1) {
            tv_send.setVisibility(View.VISIBLE);
        } else {
            tv_send.setVisibility(View.GONE);
        }
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progressBar);
        mLl_parent = (LinearLayout) rootView.findViewById(R.id.ll_parent);
        rlyt_no_list = (LinearLayout) rootView
                .findViewById(R.id.rlyt_no_list);
        // The refreshable list is built in code and added into ll_parent rather than inflated from
        // the layout.
        mPullListView = new PullToRefreshListView(getActivity());
        mPullListView.setPullLoadEnabled(true);
        mLl_parent.addView(mPullListView);

        list_demeanour = mPullListView.getRefreshableView();
        list_demeanour.setSelector(R.color.touming);
        mPullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Pull-down goes back to page 0 and passes isLoadMore false, so setData
                        // clears the adapter before adding the new rows.
                        current = 0;
                        campusFeatures(mUserInfo.getToken(), "" + current,
                                "10", mUserInfo.getCurrentSchoolId(), false);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The page is advanced before the request; the failure paths and the
                        // non-success status paths step it back so the next pull-up asks for the
                        // same page. For example, current 1 becomes 2 and requests start "20".
                        current++;
                        campusFeatures(mUserInfo.getToken(), (current * 10)
                                + "", "10", mUserInfo.getCurrentSchoolId(), true);
                    }
                });

        adapter = new FengCaiAdapter(getActivity());
        list_demeanour.setAdapter(adapter);
        setLastUpdateTime();
        // First load on view creation; current is still 0 here, so the spinner is shown in
        // onStart.
        campusFeatures(mUserInfo.getToken(), "" + current, "10",
                mUserInfo.getCurrentSchoolId(), false);
        // The receiver registered here is released in onDestroy.
        filter();

        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),PostMessageActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
            }
        });

    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    /**
     * A time of 0 gives an empty label; otherwise the time is shown as month-day and hour:minute.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    /**
     * Sends the page request as form body parameters; start is a row offset and number the page
     * size, both as strings. isLoadMore decides which animation is ended and whether rows are
     * appended or replace the list.
     */
    public void campusFeatures(String token, final String start,
            String number, String schoolId, final boolean isLoadMore) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("start", start);
        params.addBodyParameter("number", number);
        params.addBodyParameter("school_id", schoolId);
        String url = "https://api.example/app/UserApi/schoolMien";
        Log.e("CAMPUS_FEATURES", url + "?start=" + start
                + "&school_id=" + schoolId + "&number=" + number);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {

                // The toast is skipped when the fragment is no longer attached to an activity,
                // because getActivity() then returns null.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "服务器连接失败", Toast.LENGTH_SHORT).show();
                }

                // A failed load-more steps the page back, so the page that failed is fetched again
                // on the next pull-up.
                if (isLoadMore) {
                    current--;
                    mPullListView.onPullUpRefreshComplete();
                } else {
                    mPullListView.onPullDownRefreshComplete();
                }
                setLastUpdateTime();

                progressBar.setVisibility(View.GONE);
                // The empty placeholder appears only when the adapter holds no rows, so a failed
                // refresh keeps the old rows on screen.
                if (adapter.list.size() > 0) {
                    rlyt_no_list.setVisibility(View.GONE);
                } else {
                    rlyt_no_list.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStart() {
                // The full-screen spinner is shown only for requests at offset "0", that is, the
                // first load, pull-down and receiver reloads, not for load-more.
                if ("0".equals(start)) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Hidden first and shown again below if the list is still empty after this
                // response.
                rlyt_no_list.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                String result = responseInfo.result;
                Log.e("CAMPUS_FEATURES:::", result + "---------");
                try {
                    JSONObject json = new JSONObject(result);
                    if (!json.isNull("status")) {
                        // Status 1 means the result field holds the item array; any other status
                        // is handled as no new data.
                        if (json.getInt("status") == 1) {
                            setData(json.getString("result"), isLoadMore);
                        } else {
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
                    } else {
                        // A response without a status field only ends the refresh and steps back a
                        // load-more page, with no toast and no placeholder change.
                        if (isLoadMore) {
                            current--;
                            mPullListView.onPullUpRefreshComplete();
                        } else {
                            mPullListView.onPullDownRefreshComplete();
                        }
                        setLastUpdateTime();
                    }
                } catch (JSONException e) {
                    // Also catches errors thrown from setData, so a malformed item ends the
                    // refresh animation here; the placeholder then reflects whatever rows the
                    // adapter already holds.
                    e.printStackTrace();
                    if (isLoadMore) {
                        mPullListView.onPullUpRefreshComplete();
                    } else {
                        mPullListView.onPullDownRefreshComplete();
                    }
                    setLastUpdateTime();
                    if (adapter.list.size() > 0) {
                        rlyt_no_list.setVisibility(View.GONE);
                    } else {
                        rlyt_no_list.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Throws JSONException if the data is not an array or an item lacks any read key, because
     * getString needs the key; nothing is added to the adapter in that case. An empty array still
     * ends the refresh, and on a pull-down it clears the list.
     */
    public void setData(String data, boolean isLoadMore)
            throws JSONException {
        JSONArray ja = new JSONArray(data);
        List<FengCaiInfo> list = new ArrayList<FengCaiInfo>();
        if (ja.length() > 0) {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject json = ja.getJSONObject(i);
                FengCaiInfo Info = new FengCaiInfo();
                Info.setId(json.getString("id"));
                Info.setPhoto(json.getString("user_path"));
                Info.setName(json.getString("username"));
                Info.setTime(json.getString("create_time"));
                Info.setLove(json.getString("praise"));
                Info.setAddress(json.getString("school_name"));
                Info.setSchoolId(json.getString("school_id"));
                Info.setIdentity(json.getString("identity"));
                Info.setUrl(json.getString("url"));
                // The liked flag comes from the local database: a positive count from
                // queryActivityInfoAll gives "Y", otherwise "N".
                if (fengCaiDao.queryActivityInfoAll(Info) > 0) {
                    Info.setIs_love("Y");
                } else {
                    Info.setIs_love("N");
                }

                Info.setContent(json.getString("intro"));
                // A video value of "0" means no video. A video_path containing ".jpg" or ".png" is
                // treated as a picture, so no video URL is kept and no thumbnail task starts.
                if (!"0".equals(json.getString("video"))) {
                    if (!json.getString("video_path").contains(".jpg")
                            && !json.getString("video_path").contains(".png")) {
                        // 获取视频文件的第一帧图片
                        Info.setUrlType("video");
                        Info.setVideo_url(json.getString("video_path"));
                        // Each video item starts its own AsyncTask to build a thumbnail, while the
                        // row is added at once without waiting.
                        UpdateTask update = new UpdateTask(
                                json.getString("video_path"));
                        update.execute();
                    } else {
                        Info.setVideo_url("");
                    }
                } else {
                    Info.setVideo_url("");
                }
                // Checked after the video branch, so an item with both a video and images ends up
                // with URL type "image".
                if (!"0".equals(json.getString("images"))) {
                    Info.setUrlType("image");
                    Info.setImg_url(json.getString("image_path"));
                } else {
                    Info.setImg_url("");
                }

                list.add(Info);
            }
        }
        // Load-more keeps the rows already shown; a refresh clears them first, so the new first
        // page replaces the list instead of being added after it.
        if (isLoadMore) {
            mPullListView.onPullUpRefreshComplete();
        } else {
            adapter.clear();
            mPullListView.onPullDownRefreshComplete();
        }
        adapter.appendList(list);
        if (adapter.list.size() > 0) {
            rlyt_no_list.setVisibility(View.GONE);
        } else {
            rlyt_no_list.setVisibility(View.VISIBLE);
        }
        setLastUpdateTime();
    }

    /**
     * Given to ImageUtil.saveBitmap; a message with what 0 makes the list redraw.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 获取文件的第一帧图片
     */
    public void getMOVFirstBitMap(String videoUrl) {

        // Runs on an UpdateTask background thread. Thumbnails go into the KANKAN_TEMP folder on
        // external storage, which is created if it is missing.
        File dir = new File(Environment.getExternalStorageDirectory()
                + "/KANKAN_TEMP");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Takes the last path segment and swaps its final extension for .png, e.g.
        // ".../media/clip.mp4" gives "clip.png"; a segment with no dot keeps its whole name before
        // ".png".
        String name = videoUrl.substring(videoUrl.lastIndexOf("/") + 1)
                .replaceFirst("\\.[^.]*$", "")
                + ".png";
        String filePath = Environment.getExternalStorageDirectory()
                + "/KANKAN_TEMP/" + name;
        File file = new File(filePath);
        Bitmap bit = null;
        // A thumbnail is built and saved only when its file does not exist yet, so each video is
        // handled once per storage folder.
        if (!file.exists()) {
            Log.e("URL___LOAD", videoUrl + "---------------");
            // Builds a 90 by 90 pixel frame from the video address.
            bit = ImageUtil.createVideoThumbnail(videoUrl, 90, 90);
            ImageUtil.saveBitmap(getActivity(), Environment
                    .getExternalStorageDirectory()
                    + "/KANKAN_TEMP/", name, bit, handler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // myReceiver is null if no view was ever created, since only initView registers it.
        if (myReceiver != null) {
            getActivity().unregisterReceiver(myReceiver);
        }

    }

    @Override
    public void onResume() {
        // adapter is null until the first onCreateView; otherwise the rows are redrawn on each
        // resume.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Builds one video thumbnail off the main thread, then redraws the list on the main thread in
     * onPostExecute.
     */
    class UpdateTask extends AsyncTask<String, Integer, Integer> {
        private String url;

        public UpdateTask(String url) {
            this.url = url;
        }

        @Override
        protected Integer doInBackground(String... params) {
            getMOVFirstBitMap(this.url);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * Listens for the action "refresh_fragment_campusfeatures" on the hosting activity; the
     * registration lasts until onDestroy.
     */
    public void filter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_fragment_campusfeatures");
        myReceiver = new MyReceiver();
        getActivity().registerReceiver(myReceiver, filter);
    }

    private MyReceiver myReceiver;

    /**
     * Any matching broadcast empties the list and reloads page 0, so the spinner and placeholder
     * behave as on the first load.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.clear();
            current = 0;
            campusFeatures(mUserInfo.getToken(), "" + current, "10",
                    mUserInfo.getCurrentSchoolId(), false);
        }
    }
}
