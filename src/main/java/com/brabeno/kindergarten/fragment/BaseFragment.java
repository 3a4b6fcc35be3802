/*
 * Base fragment that caches a layout inflater and the screen width and height in pixels during
 * onCreate, and offers helpers that run work on a new thread or post it back through a shared
 * Handler.
 */
package com.brabeno.kindergarten.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

/******
 * 类说明：自定义fragment基本类
 *      
 */

public abstract class BaseFragment extends Fragment {

    protected LayoutInflater mInflater;
    protected View contentView;
    protected int mScreenWidth;
    protected int mScreenHeight;

    /**
     * Bound to the looper of the thread that builds the fragment, and runOnUiThread posts there.
     */
    protected Handler handler = new Handler();

    protected void runOnWorkThread(Runnable action) {
        new Thread(action).start();
    }

    protected void runOnUiThread(Runnable action) {
        handler.post(action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(getActivity());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
    }

    /**
     * Only works after onCreateView has returned a view, because getView() is null before that.
     */
    protected View findViewById(int id) {
        return getView().findViewById(id);
    }

}
