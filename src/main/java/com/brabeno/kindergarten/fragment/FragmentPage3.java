/*
 * Shows a pull-to-refresh list of image addresses through MyAdapter, starting with a fixed set of
 * twenty. Pulling either way runs GetDataTask, whose onPostExecute starts a thread that waits one
 * second and then calls loadData. loadData appends ten fixed addresses to the shared images list
 * and posts the adapter refresh and the end of the refresh animation to the list view's queue;
 * mIsStart tells it which animation to end. A scroll listener keeps the first visible row once
 * scrolling stops, and onResume scrolls back to it.
 */
package com.brabeno.kindergarten.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.img.MyAdapter;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentPage3 extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Kept across onCreateView calls so the list and its adapter are built only once.
     */
    View rootView;
    MyAdapter adapter;
    private ListView all_list;
    private LinearLayout mLl_parent;
    private List<String> images;
    private PullToRefreshListView mPullListView;
    /**
     * True for pull-down and false for pull-up; loadData reads it later to choose which refresh
     * animation to end.
     */
    private boolean mIsStart = true;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    int scrolledX;
    int scrolledY;
    /**
     * First visible row, saved only when scrolling comes to rest.
     */
    int position;// 记住位置
    int id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // init must run before recordLocation, because the scroll listener is attached to
        // all_list, which init creates.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_3, null);
            init();
            recordLocation();
        }

        // The cached view may still sit in the old container, and adding it again would throw, so
        // it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * 保存位置
     */
    private void recordLocation() {
        all_list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Saving only at the idle state skips the many intermediate rows passed during a
                // fling.
                if (scrollState == SCROLL_STATE_IDLE) {
					position = all_list.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
		// position is 0 until the user has scrolled, so the first resume shows the top of the
		// list.
		all_list.setSelection(position);
    }

    private void init() {
        // Twenty fixed image addresses seed the list; the adapter works on this same list object.
        images = new ArrayList<String>();
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383299_1976.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383291_6518.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383291_8239.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383290_9329.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383290_1042.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383275_3977.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383265_8550.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383264_3954.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383264_4787.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383264_8243.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383248_3693.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383243_5120.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383242_3127.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383242_9576.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383242_1721.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383219_5806.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383214_7794.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383213_4418.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383213_3557.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383210_8779.jpg");
        mLl_parent = (LinearLayout) rootView.findViewById(R.id.ll_parent);
        mPullListView = new PullToRefreshListView(getActivity());
        mLl_parent.addView(mPullListView);
        // Pull-up loading is on and automatic loading on reaching the end is off, so new rows come
        // only from a pull gesture.
        mPullListView.setPullLoadEnabled(true);
        mPullListView.setScrollLoadEnabled(false);
        all_list = mPullListView.getRefreshableView();
        mPullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        mIsStart = true;
                        new GetDataTask().execute();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        mIsStart = false;
                        new GetDataTask().execute();
                    }
                });

        adapter = new MyAdapter(getActivity(), images);
        all_list.setAdapter(adapter);
        setLastUpdateTime();
    }

    /**
     * Posted to the list view so the animation ends on the UI thread even when loadData calls this
     * from its worker thread.
     */
    private void stopDownRef(final boolean isSuccess) {
        mPullListView.post(new Runnable() {

            @Override
            public void run() {
                mPullListView.onPullDownRefreshComplete();
                setLastUpdateTime();
            }
        });
    }

    private void stopUpRef(final boolean isSuccess) {
        mPullListView.post(new Runnable() {
            @Override
            public void run() {
                mPullListView.onPullUpRefreshComplete();
                setLastUpdateTime();
            }
        });
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    /**
     * Zero gives an empty label; any other time is shown as month-day and hour:minute.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }

    /**
     * doInBackground does nothing and returns an empty string; the work is started from
     * onPostExecute on the UI thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Both directions start a new thread that waits one second and then calls loadData,
            // which leaves the refresh indicator on screen for about that long.
            if (mIsStart) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            loadData();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(1000);
                            loadData();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            super.onPostExecute(result);
        }
    }

	/**
	 * Runs on the worker thread started by GetDataTask. It always appends ten addresses and never
	 * resets the list, so a pull in either direction grows it, e.g. 20 rows become 30, then 40.
	 */
	private void loadData() {
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383248_3693.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383243_5120.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383242_3127.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383242_9576.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383242_1721.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383219_5806.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383214_7794.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383213_4418.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383213_3557.jpg");
        images.add("http://img.my.csdn.net/uploads/201407/26/1406383210_8779.jpg");

        // The adapter is refreshed through the view's queue because only the UI thread may touch
        // the list view.
        mPullListView.post(new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                adapter.refAdapter(images);
            }
        });
        // Picks the completion call from the direction saved in mIsStart when the pull started.
        if (mIsStart) {
            stopDownRef(false);
        } else {
            stopUpRef(false);
        }
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

    }

}
