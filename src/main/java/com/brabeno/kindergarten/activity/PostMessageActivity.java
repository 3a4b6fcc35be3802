/*
 * Builds a post-composition screen where the user types text, attaches up to nine images and one
 * video, and publishes them. Images and the video are uploaded as soon as they are chosen. The
 * identifiers the server returns are kept in images_result and video_result, and the send button
 * passes them with the text to the publish request. Chosen image paths go into the static lists in
 * Bimp; GridAdapter.loading decodes them on a worker thread and messages handler, which starts
 * upLoadPic once decoding catches up. The isImageUp and isVideoUp flags stop publishing while an
 * upload runs, and a broadcast receiver edits images_result when an uploaded image is removed.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.R;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.tellme.Bimp;
import com.brabeno.kindergarten.tellme.FileUtils;
import com.brabeno.kindergarten.tellme.PhotoActivity;
import com.brabeno.kindergarten.tellme.TestPicActivity;
import com.brabeno.kindergarten.ui.MyGridView;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.ImageUtil;
import com.brabeno.kindergarten.util.OutView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖
 **/
public class PostMessageActivity extends BaseActivity {

    /**
     * Request code for the camera photo capture; no branch in onActivityResult checks for it, so
     * its result falls into the final branch there.
     */
    private static final int TAKE_PICTURE = 0;
    /**
     * Request code for the system video recorder, whose result is a content URI that
     * onActivityResult turns into a file path.
     */
    private static final int REQUEST_CODE_TAKE_VIDEO = 2;
    private ImageView img_add_video, img_video_play;
    private RelativeLayout progressBar;
    private EditText et_info;
    private GridAdapter adapter;
    private MyGridView noScrollgridview;
    private Context context;
    /* 视频文件路径 */
    private String VideoPath = "";
    /**
     * -1 means no video is attached; it is reset to -1 whenever the video is deleted, fails to
     * upload or the post is published, and onClick uses it to choose how the play icon opens the
     * video.
     */
    private int video_state = -1;// 1代表选取的视频,2代表录制的视频
    private TextView activity_selectimg_send;
    private MyReceiver myReceiver;
    private UserInfo mUserInfo;
    /**
     * Each flag is set in its upload callback's onStart and cleared when the request finishes; the
     * send button refuses to publish while either is true, so the identifiers it sends are not
     * half-updated.
     */
    private boolean isImageUp = false, isVideoUp = false;//判断图片、视频是否正在上传

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * File the camera was told to write in photo(); it must survive until onActivityResult, which
     * appends it to Bimp.drr.
     */
    private String path = "";

    /**
     * Order matters: initData empties the shared image state before initView builds the adapter,
     * whose update() starts decoding from Bimp.drr at once; filter() then registers the receiver
     * that onDestroy unregisters.
     */
    public void init() {
        initData();
        initView();
        filter();
    }

    public void initData() {
        context = this;
        mUserInfo = UserInfo.getDefaultInstant(this);

        // These Bimp members are static, so they outlive a previous instance of this screen;
        // without clearing, old images would reappear in the grid and be uploaded again.
        Bimp.bmp.clear();
        Bimp.drr.clear();
        // Bimp.max counts how many paths in Bimp.drr have already been decoded into Bimp.bmp; zero
        // with empty lists means nothing is pending.
        Bimp.max = 0;
    }

    public void initView() {
        setTitle("发帖");
        setView(R.layout.activity_postmessage);

        img_add_video = (ImageView) findViewById(R.id.img_add_video);
        img_video_play = (ImageView) findViewById(R.id.img_video_play);
        progressBar = (RelativeLayout) findViewById(R.id.progressBar);
        img_add_video.setOnClickListener(this);
        img_video_play.setOnClickListener(this);

        // Long-pressing the play icon opens the delete confirmation; returning false reports the
        // event as not consumed.
        img_video_play.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                del(context);
                return false;
            }
        });

        et_info = (EditText) findViewById(R.id.et_info);
        noScrollgridview = (MyGridView) findViewById(R.id.noScrollgridview);
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new GridAdapter(context);
        // With empty lists the decode thread finds Bimp.max equal to the path count at once and
        // sends its final message; the handler builds an empty upload list, so nothing is uploaded
        // and the grid just shows its add cell.
        adapter.update();
        noScrollgridview.setAdapter(adapter);
        noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell whose index equals the bitmap count is the add button, so a tap there
                // opens the camera/gallery chooser; any other index opens that image in
                // PhotoActivity under request code 222. With 3 images, positions 0 to 2 are images
                // and position 3 is the add cell.
                if (position == Bimp.bmp.size()) {
                    createCustomDialog(context, R.style.CustomDialogOld);
                } else {
                    Intent intent = new Intent(context, PhotoActivity.class);
                    intent.putExtra("ID", position);
                    startActivityForResult(intent, 222);
                    overridePendingTransition(R.anim.zoomin, R.anim.zoom);
                }
            }
        });
        activity_selectimg_send = (TextView) findViewById(R.id.activity_selectimg_send);
        activity_selectimg_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text is required, images and video are not; whatever images_result and
                // video_result hold at this moment, possibly empty, is what gets published.
                String info = et_info.getText().toString();
                if ("".equals(info)) {
                    Toast.makeText(context, "发送内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (isImageUp) {
                        Toast.makeText(context, "图片正在上传中...", Toast.LENGTH_SHORT).show();
                    } else {
                        if (isVideoUp) {
                            Toast.makeText(context, "视频正在上传中...", Toast.LENGTH_SHORT).show();
                        } else {
                            String school_id = "";
                            // A school id is sent only for identity state 4; every other state
                            // sends an empty school_id.
                            if (mUserInfo.getIdentity_State() == 4) {
                                school_id = mUserInfo.getCurrentSchoolId();
                            }
                            send(mUserInfo.getToken(), et_info.getText().toString(), images_result, video_result, school_id);
                        }
                    }
                }

            }
        });
    }

    public String getString(String text) {
        if (text == null) {
            return "";
        }

        for (int i = (text.length() - 1); i > 0; i++) {
            text.charAt(i);
        }
        return null;
    }

    /**
     * Dispatches by request code: a recorded video, a picked video (code 100 with result code
     * 200), and every other code, which may append the last camera path and always refreshes the
     * image grid.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 如果是拍摄视频返回
        if (requestCode == REQUEST_CODE_TAKE_VIDEO) {
            if (resultCode == RESULT_OK) {
                video_state = 2;
                // Only the first row of the query is read; its _data column gives the path that
                // both the thumbnail and the multipart upload need.
                Uri videoUri = data.getData();
                Cursor cursor = this.getContentResolver().query(videoUri, null, null, null, null);
                if (cursor.moveToNext()) {
                    /** _data：文件的绝对路径 */
                    VideoPath = cursor.getString(cursor.getColumnIndex("_data"));
                    getMOVFirstBitMap(VideoPath);
                }
            }
        } else if (requestCode == 100 && resultCode == 200) {
            // The picker hands back a plain file path in the "path" extra, so no content query is
            // needed; message 2 shows its thumbnail and starts the upload.
            video_state = 1;
            VideoPath = data.getStringExtra("path");
            if (VideoPath != null && !"".equals(VideoPath)) {
                Message message = handler.obtainMessage();
                message.what = 2;
                message.obj = VideoPath;
                handler.sendMessage(message);
            }
        } else {
            // The limit of nine matches the grid hiding its add cell at position 9; appending path
            // queues the last camera file for decoding.
            if (Bimp.drr.size() < 9 && resultCode == RESULT_OK) {
                Bimp.drr.add(path);
            }
            // update() starts a new decode thread that resumes at Bimp.max, so only paths added
            // since the last run are decoded.
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.update();
                }
            });
        }
    }

    /**
     * 照片
     */
    public Dialog createCustomDialog(Context mContext, int theme) {
        // Builds a bottom-anchored, screen-wide chooser with camera, gallery (TestPicActivity
        // under request code 111) and cancel buttons, shows it only if the context is an Activity
        // that is not finishing, and returns it.
        final Context context = mContext;
        final Dialog customDialog = new Dialog(context, theme);
        View view = LayoutInflater.from(context).inflate(R.layout.item_popupwindows, null);
        Button item_popupwindows_camera = (Button) view
                .findViewById(R.id.item_popupwindows_camera);
        Button item_popupwindows_Photo = (Button) view
                .findViewById(R.id.item_popupwindows_Photo);
        Button item_popupwindows_cancel = (Button) view
                .findViewById(R.id.item_popupwindows_cancel);
        item_popupwindows_camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                photo();// 拍照
                customDialog.dismiss();
            }
        });
        item_popupwindows_Photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
                Intent intent = new Intent(context, TestPicActivity.class);
                startActivityForResult(intent, 111);
                overridePendingTransition(R.anim.zoomin, R.anim.zoom);
            }
        });
        item_popupwindows_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        // Gravity BOTTOM with a very large minimum content width makes the dialog sit as a sheet
        // along the bottom edge; its width is then set explicitly to the display width below.
        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.x = 0; // 新位置X坐标
        lp.y = -1000; // 新位置Y坐标
        lp.gravity = Gravity.BOTTOM;
        view.setMinimumWidth(10000);
        customDialog.onWindowAttributesChanged(lp);


        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.setContentView(view);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        //获得窗口属性
        WindowManager.LayoutParams params = customDialog.getWindow().getAttributes();
        //设置窗口宽度为屏幕宽度
        params.width = display.getWidth();
        //将属性设置给窗体
        customDialog.getWindow().setAttributes(params);
        // Showing a dialog on an Activity that is finishing would attach a window to a screen that
        // is going away, so in that case the dialog is only built and returned.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                customDialog.show();
            }
        }

        return customDialog;
    }

    /**
     * Asks the camera app to write a full-size JPEG into kindergartenimage on external storage,
     * named by the current time in milliseconds plus ".jpg".
     */
    public void photo() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When external storage is not mounted the method returns early, so no camera is launched
        // and path keeps its previous value.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            //创建文件夹
            File dir = new File("/sdcard/kindergartenimage/");
            dir.mkdirs();
        } else {
            // 存储卡不可用
            return;
        }

        // 指定存放拍摄照片的位置

        File file = new File(Environment.getExternalStorageDirectory() + "/kindergartenimage/", String.valueOf(System.currentTimeMillis()) + ".jpg");
        // The file location is kept here because onActivityResult adds this path to the image
        // list; the data in the camera's result intent is not read.
        path = file.getPath();
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    /**
     * 视频
     */
    public Dialog createVideoDialog(Context mContext, int theme) {
        // Reuses the photo chooser layout with relabelled buttons: record video, or pick one in
        // SendVideoGridActivity under request code 100, whose result code 200 is what
        // onActivityResult checks.
        final Context context = mContext;
        final Dialog customDialog = new Dialog(context, theme);
        View view = LayoutInflater.from(context).inflate(R.layout.item_popupwindows, null);
        Button item_popupwindows_camera = (Button) view
                .findViewById(R.id.item_popupwindows_camera);
        item_popupwindows_camera.setText("录像");
        Button item_popupwindows_Photo = (Button) view
                .findViewById(R.id.item_popupwindows_Photo);
        item_popupwindows_Photo.setText("从手机中选取");
        Button item_popupwindows_cancel = (Button) view
                .findViewById(R.id.item_popupwindows_cancel);
        item_popupwindows_camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordVideo();
                customDialog.dismiss();
            }
        });
        item_popupwindows_Photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
                Intent intent = new Intent(context, SendVideoGridActivity.class);
                startActivityForResult(intent, 100);
            }
        });
        item_popupwindows_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.x = 0; // 新位置X坐标
        lp.y = -1000; // 新位置Y坐标
        lp.gravity = Gravity.BOTTOM;
        view.setMinimumWidth(10000);
        customDialog.onWindowAttributesChanged(lp);


        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.setContentView(view);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        //获得窗口属性
        WindowManager.LayoutParams params = customDialog.getWindow().getAttributes();
        //设置窗口宽度为屏幕宽度
        params.width = display.getWidth();
        //将属性设置给窗体
        customDialog.getWindow().setAttributes(params);
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                customDialog.show();
            }
        }
        return customDialog;
    }

    /**
     * The recorded clip comes back in onActivityResult under REQUEST_CODE_TAKE_VIDEO as a content
     * URI.
     */
    public void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // set the video image quality to high
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // start the Video Capture Intent
        startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.img_video_play) {
            if (video_state == 1) {
                String[] image_url = {VideoPath};
                Intent intent = new Intent(context, ImagePagerActivity.class);
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", image_url);
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
                startActivity(intent);
            } else if (video_state == 2) {
                Intent intent = new Intent(context, VideoPlay.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url", VideoPath);
                intent.putExtra("flag", "native_video");
                startActivity(intent);
                overridePendingTransition(R.anim.to_visible, R.anim.zoom);
            }
        } else if (id == R.id.img_add_video) {
            createVideoDialog(context, R.style.CustomDialogOld);
        }

    }

    /**
     * 删除视频
     */
    public Dialog del(Context mContext) {
        // Confirm dialog for removing the attached video; confirming clears the local path, the
        // state and video_result, so the next publish sends an empty video field, and no request
        // is made to the server.
        final Context context = mContext;
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText("是否删除");
        View tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                VideoPath = "";
                video_state = -1;
                video_result = "";
                img_add_video.setImageBitmap(null);
                img_video_play.setVisibility(View.GONE);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        //获得窗口属性
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        //设置窗口宽度为屏幕宽度减去80dp
        params.width = display.getWidth() - DensityUtil.dip2px(context, 80.0F);
        //将属性设置给窗体
        dialog.getWindow().setAttributes(params);
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Shows the progress overlay, then on a background thread derives a PNG name from the video's
     * file name and, only if KANKAN_RECORD does not yet hold it, creates a 90x90 thumbnail and
     * passes it with handler to ImageUtil.saveBitmap. For example, .../Camera/VID_1.mp4 becomes
     * KANKAN_RECORD/VID_1.png.
     */
    public void getMOVFirstBitMap(final String url) {
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file_dir = new File(Environment.getExternalStorageDirectory() + "/KANKAN_RECORD");
                if (!file_dir.exists()) {
                    file_dir.mkdirs();
                }
                // The name is the text between the last slash and the last dot, e.g.
                // "/a/b/clip.mp4" gives "clip".
                int start = url.lastIndexOf("/") + 1;
                int end = url.lastIndexOf(".");
                String fileName = url.substring(start, end) + ".png";
                String imgPath = Environment.getExternalStorageDirectory() + "/KANKAN_RECORD/" + fileName;
                File f = new File(imgPath);
                if (!f.exists()) {
                    Log.e("URL___LOAD", url + "---------------");
                    Bitmap bitmap = ImageUtil.createVideoThumbnail(url, 90, 90);
                    ImageUtil.saveBitmap(PostMessageActivity.this, Environment.getExternalStorageDirectory() + "/KANKAN_RECORD/", fileName, bitmap, handler);
                }
            }
        }).start();
    }


    /**
     * 上传图片
     */
    public void upLoadPic(String token, List<String> filePath) {
        // Sends the token and each file that exists as a multipart part named image[i]; the index
        // keeps counting over missing files, so if only files 0 and 2 exist the parts are image[0]
        // and image[2].
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        if (filePath != null && filePath.size() > 0) {
            for (int i = 0; i < filePath.size(); i++) {
                String imgPath = filePath.get(i);
                File file = new File(imgPath);
                if (file.exists()) {
                    params.addBodyParameter("image[" + i + "]", new File(imgPath));
                }
            }
        }
        Log.e("UPLOAD_PIC", "https://app-server.example/app/UserApi/upload_picture");
        final Dialog dialog = OutView.loading(context);
        http.send(HttpRequest.HttpMethod.POST,
                "https://app-server.example/app/UserApi/upload_picture",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        isImageUp = false;
                        // A network failure discards every local image (saved copies, bitmaps,
                        // paths and the decode counter) and clears images_result, so the user has
                        // to choose the images again.
                        FileUtils.deleteDir();
                        Bimp.max = 0;
                        Bimp.drr.clear();
                        Bimp.drr = new ArrayList<>();
                        Bimp.bmp.clear();
                        Bimp.bmp = new ArrayList<>();
                        images_result = "";
                    }

                    @Override
                    public void onStart() {
                        isImageUp = true;
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        String resultJson = arg0.result;
                        Log.e("UPLOAD_PIC:::", resultJson + "---------");
                        try {
                            JSONObject jsonObject = new JSONObject(resultJson);
                            // Status 1 stores result.images in images_result; any other status
                            // wipes the local images like a failure; a reply without status only
                            // shows its message.
                            if (!jsonObject.isNull("status")) {
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    images_result = result.getString("images");
                                } else {
                                    isImageUp = false;
                                    FileUtils.deleteDir();
                                    Bimp.max = 0;
                                    Bimp.drr.clear();
                                    Bimp.drr = new ArrayList<>();
                                    Bimp.bmp.clear();
                                    Bimp.bmp = new ArrayList<>();
                                    images_result = "";
                                }
                            }
                            // If the reply has no msg, getString throws JSONException, and the
                            // catch below still dismisses the dialog and clears the flag.
                            Toast.makeText(context, "图片" + jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            isImageUp = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                            isImageUp = false;
                        }
                    }
                });
    }


    /**
     * 上传视频
     */
    public void upLoadVideo(String token, List<String> filePath) {
        // Posts the token and the file at VideoPath, showing the inline progress overlay instead
        // of a dialog; a failure or a non-1 status resets the video state and hides the play icon.
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("file", new File(VideoPath));
        Log.e("upLoadVideo::::", VideoPath + "---------------");
        Log.e("UPLOAD_FILE", "https://app-server.example/app/UserApi/upload_file" + "?file=" + VideoPath);
        http.send(HttpRequest.HttpMethod.POST,
                "https://app-server.example/app/UserApi/upload_file",
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
                        isVideoUp = false;
                        video_result = "";
                        VideoPath = "";
                        video_state = -1;
                        img_add_video.setImageBitmap(null);
                        img_video_play.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                        isVideoUp = true;
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        progressBar.setVisibility(View.GONE);
                        String resultJson = arg0.result;
                        Log.e("UPLOAD_FILE:::", resultJson + "---------");
                        try {
                            JSONObject jsonObject = new JSONObject(resultJson);
                            if (!jsonObject.isNull("status")) {
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    video_result = result.getString("file");
                                    if (!result.isNull("path")) {
                                        // Appends "serverPath,localPath;" to the string kept in
                                        // UserInfo, e.g. "" with path "v/1.mp4" and local
                                        // "/sdcard/1.mp4" becomes "v/1.mp4,/sdcard/1.mp4;".
                                        String video_save_path = mUserInfo.getSaveNativeVideo() + result.getString("path") + "," + VideoPath + ";";
                                        mUserInfo.setSaveNativeVideo(video_save_path);
                                    }
                                } else {
                                    video_result = "";
                                    VideoPath = "";
                                    video_state = -1;
                                    img_add_video.setImageBitmap(null);
                                    img_video_play.setVisibility(View.GONE);
                                }
                            }
                            Toast.makeText(context, "视频" + jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            isVideoUp = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isVideoUp = false;
                        }
                    }
                });
    }

    /**
     * Server identifiers from the last successful uploads; images_result is a comma-separated
     * list, as the receiver's split shows, and an empty string means nothing is uploaded.
     */
    private String images_result = "", video_result = "";

    /**
     * 提交发帖
     */
    public void send(String token, String intro, String images, String video, String school_id) {
        // Posts the token, text, image and video identifiers and school id; status 1 broadcasts
        // the campus refresh action and resets the whole screen for a new post; the server's msg
        // is toasted whatever the status.
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("intro", intro);
        params.addBodyParameter("images", images);
        params.addBodyParameter("video", video);
        params.addBodyParameter("school_id", school_id);
        Log.e("PUBLISH_MIEN", "https://app-server.example/app/UserApi/publish_mien" + "?intro=" + intro + "&images=" + images + "&video=" + video + "&school_id=" + school_id);
        final Dialog dialog = OutView.loading(context);
        http.send(HttpRequest.HttpMethod.POST,
                "https://app-server.example/app/UserApi/publish_mien",
                params,
                new RequestCallBack<String>() {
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
                        String resultJson = arg0.result;
                        Log.e("PUBLISH_MIEN:::", resultJson + "---------");
                        try {
                            JSONObject jsonObject = new JSONObject(resultJson);
                            if (!jsonObject.isNull("status")) {
                                // Local image files, bitmaps, paths, text and video state are
                                // cleared only on status 1, so after a rejected post the user can
                                // resend without picking again.
                                if (jsonObject.getInt("status") == 1) {
                                    //通知刷新校园风采页面
                                    Intent intent = new Intent();
                                    intent.setAction("refresh_fragment_campusfeatures");
                                    sendBroadcast(intent);
                                    FileUtils.deleteDir();
                                    Bimp.max = 0;
                                    Bimp.drr.clear();
                                    Bimp.drr = new ArrayList<>();
                                    Bimp.bmp.clear();
                                    Bimp.bmp = new ArrayList<>();
                                    // After the lists are emptied, getCount drops to 1, so only
                                    // the add cell is shown.
                                    adapter.notifyDataSetChanged();
                                    et_info.setText("");

                                    video_result = "";
                                    images_result = "";
                                    VideoPath = "";
                                    video_state = -1;
                                    img_add_video.setImageBitmap(null);
                                    img_video_play.setVisibility(View.GONE);
                                }
                            }
                            Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                    }
                });
    }


    /**
     * Grid over Bimp.bmp plus one trailing add cell; it reads the static lists directly, so 3
     * images give 4 cells, and update() is how new paths are decoded into it.
     */
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private boolean shape;
        private int selectedPosition = -1;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public void update() {
            loading();
        }

        public int getCount() {
            return (Bimp.bmp.size() + 1);
        }

        public Object getItem(int arg0) {
            return null;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }


        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Reuses the ViewHolder stored in the view's tag; the cell at the bitmap count shows the
         * add icon, and that cell is hidden when it is at position 9, so at most nine images can
         * be added from the grid.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == Bimp.bmp.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.icon_addpic_unfocused));
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                holder.image.setImageBitmap(Bimp.bmp.get(position));
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }

        /**
         * While Bimp.max lags behind the path count, decodes the next path, stores the bitmap,
         * saves a copy through FileUtils.saveBitmap under the extension-less name, advances max
         * and sends message 1 to refresh the grid; once caught up it sends message 1 with arg1 = 1
         * and exits. With two new paths this gives two refresh messages and then one final
         * message.
         */
        public void loading() {
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        if (Bimp.max == Bimp.drr.size()) {
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = 1;// 全部解码完成，上传
                            handler.sendMessage(message);
                            break;
                        } else {
                            try {
                                if (Bimp.max < Bimp.drr.size()) {
                                    String path = Bimp.drr.get(Bimp.max);
                                    System.out.println(path);
                                    Bitmap bm = Bimp.revitionImageSize(path);
                                    Bimp.bmp.add(bm);
                                    String fileName = path.substring(
                                            path.lastIndexOf("/") + 1,
                                            path.lastIndexOf("."));
                                    FileUtils.saveBitmap(bm, "" + fileName);
                                    Bimp.max += 1;
                                    Message message = new Message();
                                    message.what = 1;
                                    handler.sendMessage(message);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                if (Bimp.bmp.size() > Bimp.max) {
                                    Bimp.bmp.remove(Bimp.max);
                                }
                                Bimp.drr.remove(Bimp.max);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Created while the Activity is constructed, so its messages run on the main thread and can
     * touch views. Message 0 carries a thumbnail path and starts the video upload, 1 reports
     * decode progress, and 2 handles a picked video.
     */
    public Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    ImageLoader.getInstance().displayImage("file:///" + msg.obj.toString(), img_add_video);
                    img_video_play.setVisibility(View.VISIBLE);
                    List<String> video_url = new ArrayList<>();
                    video_url.add(VideoPath);
                    upLoadVideo(mUserInfo.getToken(), video_url);
                    break;
                case 1:
                    List<String> file_url = new ArrayList<>();
                    for (int i = 0; i < Bimp.drr.size(); i++) {
                        int start = Bimp.drr.get(i).lastIndexOf("/") + 1;
                        int end = Bimp.drr.get(i).lastIndexOf(".");
                        String fileName = Bimp.drr.get(i).substring(start, end);
                        // Each upload path uses the same base name that loading() gave
                        // FileUtils.saveBitmap, under FileUtils.SDPATH with a .JPEG extension,
                        // e.g. ".../IMG_1.jpg" becomes SDPATH + "IMG_1.JPEG".
                        String path = FileUtils.SDPATH + fileName + ".JPEG";
                        file_url.add(path);
                        System.out.println(Bimp.drr.get(i) + "--------------------" + path);
                    }
                    // Only the final message of a decode run has arg1 = 1, so one upload starts
                    // per run; it sends every path in Bimp.drr, not just new ones, and its reply
                    // replaces images_result.
                    if (file_url.size() > 0 && msg.arg1 == 1) {
                        upLoadPic(mUserInfo.getToken(), file_url);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    String url = msg.obj.toString();
                    int start = url.lastIndexOf("/") + 1;
                    int end = url.lastIndexOf(".");
                    String fileName = url.substring(start, end);
                    String path = "";
                    // Videos cached under /kankan/ have JPG thumbnails in KANKAN_TEMP; other
                    // videos use the PNG name that getMOVFirstBitMap writes to KANKAN_RECORD.
                    if (url.contains("/kankan/")) {//表示缓存在本地的视频
                        path = Environment.getExternalStorageDirectory() + "/KANKAN_TEMP/" + fileName + ".jpg";//视频截图
                    } else {
                        path = Environment.getExternalStorageDirectory() + "/KANKAN_RECORD/" + fileName + ".png";//视频截图
                    }
                    ImageLoader.getInstance().displayImage("file:///" + path, img_add_video);
                    img_video_play.setVisibility(View.VISIBLE);
                    List<String> video_path = new ArrayList<>();
                    video_path.add(VideoPath);
                    upLoadVideo(mUserInfo.getToken(), video_path);
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onDestroy() {
        // The check keeps onDestroy from unregistering a receiver that filter() never registered.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }

    /**
     * Listens for broadcasts with action del_upload_pic, which change images_result through
     * MyReceiver.
     */
    public void filter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("del_upload_pic");
        myReceiver = new MyReceiver();
        registerReceiver(myReceiver, filter);
    }

    /**
     * A "clear" flag empties images_result; any other non-empty flag is read as an index into the
     * comma-separated list, and that entry is removed and the rest joined again, e.g. "a,b,c" with
     * flag "1" becomes "a,c".
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String flag = intent.getStringExtra("flag");
            if ("clear".equals(flag)) {
                images_result = "";
            } else {
                // Index removal runs only when the list has a comma, so a list holding a single
                // identifier is left unchanged by an index flag.
                if (images_result.contains(",")) {
                    String[] image_arry = images_result.split(",");
                    List<String> currentImage = new ArrayList<>();
                    for (int i = 0; i < image_arry.length; i++) {
                        currentImage.add(image_arry[i]);
                    }
                    if (flag != null && !"".equals(flag)) {
                        int pos = Integer.parseInt(flag);
                        currentImage.remove(pos);
                        images_result = "";
                        for (int j = 0; j < currentImage.size(); j++) {
                            if (j == (currentImage.size() - 1)) {
                                images_result += currentImage.get(j);
                            } else {
                                images_result += currentImage.get(j) + ",";
                            }
                        }
                    }
                }
            }
        }
    }

}
