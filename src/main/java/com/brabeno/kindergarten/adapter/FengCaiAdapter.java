/*
 * Binds a list of feed entries to list rows, each showing author name, text, formatted time,
 * address, like count, avatar, an optional video thumbnail and an optional grid of images. Entries
 * live in the public list, which appendList grows and clear empties; getView reads from that list
 * by position, and the row click handlers act on the same entries. Tapping the like area calls
 * praise, whose success callback updates the entry at that position, redraws the list and stores
 * the entry through the DAO. Tapping a video resolves a saved local copy through getUrl before
 * starting the player, and tapping an image opens a pager over all of the entry's images.
 */
package com.brabeno.kindergarten.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.brabeno.kindergarten.activity.ImagePagerActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.VideoPlay;
import com.brabeno.kindergarten.dao.FengCaiDao;
import com.brabeno.kindergarten.entity.FengCaiInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.CircleImageView;
import com.brabeno.kindergarten.ui.MyGridView;
import com.brabeno.kindergarten.util.DateUtil;
import com.brabeno.kindergarten.util.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FengCaiAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public so callers can read it. praise indexes it by the row position captured at bind time,
     * so it must stay in the order it is displayed.
     */
    public List<FengCaiInfo> list;
    /**
     * Supplies the login token, the current school id and the saved-video mapping read by getUrl.
     */
    private UserInfo mUserInfo;
    /**
     * Receives a copy of each entry after the server accepts a like.
     */
    private FengCaiDao fengCaiDao;


    /**
     * The context must be an Activity, because the video and image click handlers cast it to
     * Activity to call overridePendingTransition.
     */
    public FengCaiAdapter(Context context) {
        this.context = context;
        mUserInfo = UserInfo.getDefaultInstant(context);
        list = new ArrayList<FengCaiInfo>();
        fengCaiDao = new FengCaiDao(context);
    }

    @Override
    public int getCount() {
        // An empty list reports 0 rows. The null check only matters if a caller replaces the
        // public field.
        if (list != null && list.size() > 0) {
            return list.size();
        }
        return 0;
    }

    public void clear() {
        list.clear();
        // Notifying after clearing makes the list view drop its rows right away instead of reading
        // positions that no longer exist.
        this.notifyDataSetChanged();
    }

    /**
     * A null or empty argument adds nothing, but the list is still told to refresh.
     */
    public void appendList(List<FengCaiInfo> lists) {
        if (lists != null && lists.size() > 0) {
            list.addAll(lists);
        }
        FengCaiAdapter.this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, not the entry's own id.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final FengCaiInfo info = (FengCaiInfo) getItem(pos);
        final ViewHolder viewHolder;
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it, which the list view does itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_demeanour, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.address = (TextView) convertView.findViewById(R.id.tv_address);
            viewHolder.loveNum = (TextView) convertView.findViewById(R.id.tv_love_num);
            viewHolder.img_photo = (CircleImageView) convertView.findViewById(R.id.img_photo);
            viewHolder.img_love = (ImageView) convertView.findViewById(R.id.img_love);
            viewHolder.img_video = (ImageView) convertView.findViewById(R.id.img_video);
            viewHolder.img_video_play = (ImageView) convertView.findViewById(R.id.img_video_play);
            viewHolder.gv_url = (MyGridView) convertView.findViewById(R.id.gv_url);
            viewHolder.linear_love = (LinearLayout) convertView.findViewById(R.id.linear_love);
            viewHolder.rlyt_video = (RelativeLayout) convertView.findViewById(R.id.rlyt_video);
            viewHolder.linear_share = (LinearLayout) convertView.findViewById(R.id.linear_share);

            viewHolder.img_love.setTag(info.getIs_love());
            convertView.setTag(viewHolder);
        } else {
            // A recycled row still shows the previous entry, so every field below is set again,
            // each visibility check sets both outcomes, and each listener is replaced to capture
            // this entry and position.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.name.setText(info.getName());
        viewHolder.content.setText(info.getContent());

        // A null or empty time becomes 0 before formatting. A non-numeric string would make
        // parseLong throw NumberFormatException.
        String time = info.getTime();
        long stampTime = 0;
        if (time != null && !"".equals(time)) {
            stampTime = Long.parseLong(time);
        }
        viewHolder.time.setText(DateUtil.longToStringNoSec(stampTime));

        viewHolder.address.setText(info.getAddress());
        viewHolder.loveNum.setText(info.getLove());


        ImageLoader.getInstance().displayImage(info.getPhoto(), viewHolder.img_photo);

        // "Y" means the current user has already liked the entry. Any other value shows the
        // unpressed icon.
        if (info.getIs_love().equals("Y")) {
            viewHolder.img_love.setImageResource(R.drawable.icon_love_pressed);
        } else {
            viewHolder.img_love.setImageResource(R.drawable.icon_love_normal);
        }
        viewHolder.linear_love.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only "N" sends a like request. Any other value shows a short toast instead.
                if (info.getIs_love().equals("N")) {
                    // The row's own icon and count views are passed in so the callback can update
                    // them without waiting for a rebind.
                    praise(mUserInfo.getToken(), mUserInfo.getCurrentSchoolId(), info.getId(), viewHolder.img_love, viewHolder.loveNum, pos);
                } else {
                    Toast.makeText(context, "已赞过", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // An empty video URL means the entry has no video, and both video views are hidden.
        if (!"".equals(info.getVideo_url())) {
            viewHolder.rlyt_video.setVisibility(View.VISIBLE);
            viewHolder.img_video.setVisibility(View.VISIBLE);
            String url = info.getVideo_url();
            // The thumbnail file is named after the last path segment with its final extension
            // replaced by ".png", so ".../clips/abc.mp4" gives "abc.png". A name with no dot, such
            // as "abc", gives "abc.png" as well.
            String thumbName = (url.substring(url.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "") + ".png");
            String fileUrl = "file:///" + Environment.getExternalStorageDirectory() + "/KANKAN_TEMP/" + thumbName;
            ImageLoader.getInstance().displayImage(fileUrl, viewHolder.img_video);
            viewHolder.img_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i_video = new Intent(context, VideoPlay.class);
                    i_video.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // getUrl swaps in the locally saved file when one exists, so playback can use
                    // it instead of the remote URL.
                    i_video.putExtra("url", getUrl(info.getVideo_url()));
                    context.startActivity(i_video);
                    ((Activity) context).overridePendingTransition(R.anim.to_visible, R.anim.zoom);
                }
            });
        } else {
            viewHolder.rlyt_video.setVisibility(View.GONE);
            viewHolder.img_video.setVisibility(View.GONE);
        }
        if (!"".equals(info.getImg_url())) {
            viewHolder.gv_url.setVisibility(View.VISIBLE);
            // Image URLs are stored as one comma-separated string, so "a.jpg,b.jpg" gives two grid
            // cells.
            final String[] urls = info.getImg_url().split(",");
            List<String> images = new ArrayList<String>();
            for (int i = 0; i < urls.length; i++) {
                images.add(urls[i]);
            }
            // A new grid adapter is built on every bind because a recycled row's grid still holds
            // the previous entry's images.
            ListAdapterImage adapterImage = new ListAdapterImage(images);
            viewHolder.gv_url.setAdapter(adapterImage);
            viewHolder.gv_url.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    // The whole URL array and the tapped index are passed, so the pager opens at
                    // that image and can swipe through the rest.
                    intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", urls);
                    intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
                }
            });
        } else {
            viewHolder.gv_url.setVisibility(View.GONE);
        }
        viewHolder.linear_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imgurl = "";
                // The first image, if there is one, is used as the share picture. Without images,
                // an empty string is passed.
                if (!"".equals(info.getImg_url())) {
                    String[] urls = info.getImg_url().split(",");
                    if (urls.length > 0) {
                        imgurl = urls[0];
                    }
                }
                // The title is read back from the name view, which was set from this entry's name
                // earlier in the same bind.
                new ShareUtil(context).createCustomDialog(R.style.CustomDialogOld, info.getUrl(),
                        viewHolder.name.getText().toString(), info.getContent(),
                        imgurl, imgurl, info.getContent());
            }
        });
        return convertView;
    }

    /**
     * Shows one image per cell from a list of URL strings, using the outer adapter's context to
     * inflate cells.
     */
    private class ListAdapterImage extends BaseAdapter {
        private List<String> list;

        public ListAdapterImage(List<String> list) {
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
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolders holders;
            if (view == null) {
                // Cells are inflated without a root, so the grid supplies their layout params.
                view = View.inflate(context, R.layout.item_gv_image, null);
                holders = new ViewHolders();
                holders.img_show = (ImageView) view.findViewById(R.id.img_show);
                view.setTag(holders);
            } else {
                holders = (ViewHolders) view.getTag();
            }
            // Items are the URL strings themselves, so toString returns the URL handed to the
            // image loader.
            ImageLoader.getInstance().displayImage(getItem(position).toString(), holders.img_show);
            return view;
        }

        class ViewHolders {
            private ImageView img_show;
        }
    }

    // Returns the locally saved copy of the video if that file exists, otherwise the given path.
    public String getUrl(String path) {

        // The saved value is a series of entries separated by ";", each of the form
        // "remote,local". For example "clipA,/storage/a.mp4;clipB,/storage/b.mp4" maps clipA to
        // /storage/a.mp4. A value with no ";" at all is skipped.
        String native_path = mUserInfo.getSaveNativeVideo();
        Log.e("native_path:::::", native_path);
        String localPath = "";
        if (!"".equals(native_path) && native_path.contains(";")) {
            String[] urls = native_path.split(";");

            if (urls != null && urls.length > 0) {
                // The loop does not stop at the first match, so when several entries contain the
                // path, the last one wins.
                for (int i = 0; i < urls.length; i++) {
                    String entry = urls[i];
                    if (entry.contains(path) && entry.contains(",")) {// 该url包含此路径
                        String[] parts = entry.split(",");
                        if (parts != null && parts.length > 0) {
                            localPath = parts[1];
                        }
                    }
                }
            }
        }
        // With no mapping, the requested path itself is checked. A remote URL will not exist as a
        // file, so it is returned unchanged.
        if ("".equals(localPath)) {
            localPath = path;
        }
        File file = new File(localPath);
        // A mapped local file that has since been deleted is ignored, and the original path is
        // returned.
        if (file.exists()) {
            path = localPath;
        }
        Log.e("path:::::", path);
        return path;
    }

    /**
     * Sends the like as a form POST of token, school id and entry id. The result arrives later on
     * the callbacks below.
     */
    public void praise(String token, String school_id, String mien_id, final ImageView img_love, final TextView textView, final int pos) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("school_id", school_id);
        params.addBodyParameter("mien_id", mien_id);
        Log.e("praise", "https://app-server.example/app/UserApi/schoolMien?school_id=" + school_id);
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://app-server.example/app/UserApi/schoolMien", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                // On failure only a toast is shown. The entry stays unliked, so the user can tap
                // again.
                Toast.makeText(context,"服务器连接失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String praise = responseInfo.result;
                Log.e("praise:::", praise + "---------");
                try {
                    JSONObject jsonObject = new JSONObject(praise);
                    // A missing status, or any status other than 1, shows the server's msg. If msg
                    // is absent, getString throws JSONException, which is caught and printed.
                    if (!jsonObject.isNull("status")) {
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            img_love.setImageResource(R.drawable.icon_love_pressed);
                            // pos is the position captured when the row was bound. The entry there
                            // is marked liked and its count is raised by one, so a count of "7"
                            // becomes "8".
                            list.get(pos).setIs_love("Y");
                            int num = Integer.parseInt(list.get(pos).getLove());
                            list.get(pos).setLove((num + 1) + "");
                            textView.setText(list.get(pos).getLove());
                            // Redrawing makes any recycled rows bound to this entry show the new
                            // state.
                            FengCaiAdapter.this.notifyDataSetChanged();

                            // Stores the updated entry locally after the in-memory copy has
                            // changed.
                            fengCaiDao.addFengCaiInfo(list.get(pos));
                        } else {
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Caches each row's child views so recycled rows skip findViewById lookups. It is stored as
     * the row's tag.
     */
    private class ViewHolder {
        private TextView name;
        private TextView content;
        private TextView time;
        private TextView address;
        private TextView loveNum;
        private ImageView img_video, img_video_play;
        private CircleImageView img_photo;
        private ImageView img_love;
        private LinearLayout linear_love, linear_share;
        private MyGridView gv_url;
        private RelativeLayout rlyt_video;
    }
}
