/*
 * Lists each entry under the external-storage folder kankan as an album in a grid. Each album
 * takes its name from the entry and its cover from the first file listed inside it. Video covers
 * are loaded from a matching jpg in KANKAN_TEMP instead of from the video file itself. Tapping a
 * name opens a dialog that renames the folder on disk and updates the PhotoInfo list and the
 * label; tapping a cover opens PhotoDetailActivity for the album name currently shown.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.entity.PhotoInfo;
import com.brabeno.kindergarten.util.DensityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyPhotoAlbumActivity extends BaseActivity {
    private GridView gv_info;
    /**
     * The same list object the adapter reads, so name changes made by amend show through getItem.
     */
    List<PhotoInfo> list;
    ListAdapterImage adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的相册");
        setView(R.layout.activity_my_photo_album);
        initView();
    }

    private void initView() {
        gv_info = (GridView) findViewById(R.id.gv_info);
        list = new ArrayList<PhotoInfo>();
        getData();

    }

    /**
     * Builds one PhotoInfo per entry in kankan, plain files included. A plain file or an empty
     * folder gets a name but no cover, because listFiles yields null or an empty array for it.
     * When kankan is missing, no adapter is set and the grid stays empty.
     */
    public void getData() {
        File rootDir = new File(Environment.getExternalStorageDirectory() + "/kankan");
        if (rootDir.exists()) {
            File[] albumDirs = rootDir.listFiles();
            if (albumDirs != null) {
                for (int i = 0; i < albumDirs.length; i++) {
                    PhotoInfo photoInfo = new PhotoInfo();
                    File albumDir = new File(albumDirs[i].getPath());
                    if (albumDir.exists()) {
                        File[] albumFiles = albumDir.listFiles();
                        if (albumFiles != null && albumFiles.length > 0) {
                            // The cover is whichever file listFiles returns first, and listFiles
                            // guarantees no order.
                            photoInfo.setImage(albumFiles[0].getPath());
                        }
                    }
                    photoInfo.setName(albumDirs[i].getName());
                    list.add(photoInfo);
                }
            }
            adapter = new ListAdapterImage(list);
            gv_info.setAdapter(adapter);
        }

    }

    private class ListAdapterImage extends BaseAdapter {
        private List<PhotoInfo> photos;

        public ListAdapterImage(List<PhotoInfo> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled row views through ViewHolder and reattaches both click listeners every
         * time, since a recycled row may now show a different album.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(MyPhotoAlbumActivity.this, R.layout.item_photo_album, null);
                holder = new ViewHolder();
                holder.img_cover = (ImageView) convertView.findViewById(R.id.img_cover);
                holder.et_cover_name = (TextView) convertView.findViewById(R.id.et_cover_name);
                holder.img_video_play = (ImageView) convertView.findViewById(R.id.img_video_play);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            final PhotoInfo photoInfo = (PhotoInfo) getItem(position);
            String url = photoInfo.getImage();
            holder.et_cover_name.setText(photoInfo.getName());
            // Prefixing "" turns a null cover path into the text "null" instead of throwing here;
            // any path containing "Video" counts as a video.
            if (("" + url).contains("Video")) {
                // Videos show their cached thumbnail from KANKAN_TEMP
                String lastName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                String picurl = Environment.getExternalStorageDirectory() + "/KANKAN_TEMP/" + lastName + ".jpg";
                ImageLoader.getInstance().displayImage("file:///" + picurl, holder.img_cover);
                holder.img_video_play.setVisibility(View.VISIBLE);
            } else {
                ImageLoader.getInstance().displayImage("file:///" + url, holder.img_cover);
                holder.img_video_play.setVisibility(View.GONE);
            }
            // The rename dialog edits this row's label in place.
            holder.et_cover_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    amend(MyPhotoAlbumActivity.this, holder.et_cover_name);
                }
            });
            holder.img_cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(MyPhotoAlbumActivity.this, PhotoDetailActivity.class);
                    // The name is read at tap time, so a renamed album passes its new name.
                    intent.putExtra("name", holder.et_cover_name.getText().toString());
                    startActivity(intent);
                }
            });
            return convertView;
        }

        class ViewHolder {
            private ImageView img_cover;
            private TextView et_cover_name;
            private ImageView img_video_play;
        }


    }
    /**
     * Shows dialog_tip with the title hidden and an editable field prefilled with the album name.
     * Confirm renames kankan/old to kankan/new on disk, renames every PhotoInfo whose name equals
     * the old one, and sets the label; cancel, back or a touch outside only closes it. The width
     * is the screen width minus 80dp, and it is shown only when context is a non-finishing
     * Activity.
     */
    public Dialog amend(Context context, final TextView tv) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.dialog_tip, null);
        final EditText et_title = (EditText) contentView.findViewById(R.id.et_title);
        TextView tv_title = (TextView) contentView.findViewById(R.id.tv_title);
        tv_title.setVisibility(View.GONE);
        et_title.setVisibility(View.VISIBLE);
        et_title.setText("" + tv.getText());
        contentView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both paths are built before the label changes, so tv still holds the old name
                // here.
                String oldFilePath = Environment.getExternalStorageDirectory() + "/kankan/" + tv.getText();
                String newFilePath = Environment.getExternalStorageDirectory() + "/kankan/" + et_title.getText();
                File oldFile = new File(oldFilePath);
                File newFile = new File(newFilePath);
                oldFile.renameTo(newFile);
                for (PhotoInfo info : list) {
                    if (info.getName().equals("" + tv.getText())) {
                        info.setName("" + et_title.getText());
                    }
                }
                // Updated last because the loop above matches on the old text in tv.
                tv.setText("" + et_title.getText());
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = display.getWidth() - DensityUtil.dip2px(context, 80);
        dialog.getWindow().setAttributes(params);
        if (context instanceof Activity && !((Activity) context).isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can time this screen's visits.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
