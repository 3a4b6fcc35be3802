/*
 * Runs the home tab. It fetches the current school's menu switches and banner images from the
 * server, then builds the menu list and the slide show from them. It also lets a parent bind a
 * student identity through a dialog with class and student pickers. onCreateView inflates and
 * wires the view once and registers a broadcast receiver, and onResume starts the menu fetch
 * whenever the shared flag Tools.is_read_data is false. The binding flow shares the fields dialog,
 * customDialog, class_id and picking between the bind dialog, the picker popups, the network
 * callbacks and BindIdAdapter, so the last pick in a popup decides which class_id the OK button
 * sends.
 */
package com.brabeno.kindergarten.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.activity.InterflowActivity;
import com.brabeno.kindergarten.activity.LoginActivity;
import com.brabeno.kindergarten.activity.MessageActivity;
import com.brabeno.kindergarten.activity.MySchoolActivity;
import com.brabeno.kindergarten.activity.OnlineNextTwo;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.VideoAreaActivity;
import com.brabeno.kindergarten.adapter.HomeFooterAdapter;
import com.brabeno.kindergarten.entity.Banner;
import com.brabeno.kindergarten.entity.MenuInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.MyListView;
import com.brabeno.kindergarten.ui.SchoolPopWindow;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;
import com.brabeno.kindergarten.util.SlideShowView;
import com.brabeno.kindergarten.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home-tab fragment that also handles every click on its header and shortcut buttons itself. Each
 * protected shortcut sends a user with an empty token to the login screen instead.
 */
public class FragmentPage1 extends Fragment implements View.OnClickListener
{

    /**
     * Inflated once and kept for the fragment's lifetime, so later onCreateView calls return the
     * same view tree instead of rebuilding it.
     */
    private View rootView;
    // 界面控件
    private ImageButton imgbtn_f1,imgbtn_f2,imgbtn_f3, imgbtn_f4;
    /**
     * Opens the message screen; opening it also clears the unread badge.
     */
    private ImageButton img_btn_message;
    private TextView img_btn_add_school;//去我的幼儿园 控制按钮
    private TextView tv_kindergarten;//当前学校名
    private TextView tv_vip;
    /**
     * Unread-message badge, shown only while the stored unread count is above zero or after a
     * "show_red" broadcast.
     */
    private TextView red_spot;
    // 学校信息
    private UserInfo mUserInfo;

    /**
     * Registered in filter() during the first onCreateView and unregistered in onDestroy.
     */
    private MyReceiver myReceiver;

    public FragmentPage1()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds and wires the view only on the first call. Later calls reuse the cached tree, so
        // initData, initView and filter each run once per fragment instance.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_1, null);
            // Clears the global read flag so that the onResume after this first creation always
            // requests the menu, even if another instance had already loaded it.
            if(Tools.is_read_data){
                Tools.is_read_data = false;//初始化读取状态
            }
            // initData must run before anything that uses the dialog field, because both the menu
            // adapter and dialogBindId depend on it.
            initData();
            initView();
            filter();
        }
        // A cached root may still be attached to the container from an earlier view cycle. It is
        // detached here so the framework can attach it again without an "already has a parent"
        // error.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
        {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Creates the single bind Dialog. dialogBindId refills and reshows this same instance each
     * time, and setData also passes it to the menu adapter.
     */
    public void initData()
    {
        // R.style.MyDialog supplies the look of the bind dialog; its width is set later in
        // dialogBindId.
        dialog = new Dialog(getActivity(), R.style.MyDialog);
    }

    /**
     * Adapter for the menu list. It stays null until the first successful menu response, and
     * MyReceiver checks for that before updating menu badges.
     */
    private HomeFooterAdapter adapter;
    private MyListView list_footer_menu;
    /**
     * Looks up all widgets and attaches this fragment as their click listener. The school name and
     * VIP badge are filled in later by onResume, not here.
     */
    private void initView()
    {
        mUserInfo = UserInfo.getDefaultInstant(getActivity());
        list_footer_menu = (MyListView) rootView.findViewById(R.id.list_footer_menu);

        img_btn_add_school = (TextView) rootView.findViewById(R.id.img_btn_add_school);
        img_btn_add_school.setOnClickListener(this);

        img_btn_message = (ImageButton) rootView.findViewById(R.id.img_btn_message);
        img_btn_message.setOnClickListener(this);

        imgbtn_f1 = (ImageButton) rootView.findViewById(R.id.imgbtn_f1);
        imgbtn_f2 = (ImageButton) rootView.findViewById(R.id.imgbtn_f2);
        imgbtn_f3 = (ImageButton) rootView.findViewById(R.id.imgbtn_f3);
        imgbtn_f4 = (ImageButton) rootView.findViewById(R.id.imgbtn_f4);
        imgbtn_f1.setOnClickListener(this);
        imgbtn_f2.setOnClickListener(this);
        imgbtn_f3.setOnClickListener(this);
        imgbtn_f4.setOnClickListener(this);

        tv_kindergarten = (TextView) rootView.findViewById(R.id.tv_kindergarten);
        tv_kindergarten.setOnClickListener(this);

        tv_vip = (TextView) rootView.findViewById(R.id.tv_vip);

        red_spot = (TextView) rootView.findViewById(R.id.red_spot);
        int count = mUserInfo.getRedCount();
        // Only a positive count shows the badge. A zero or negative count leaves the visibility
        // the layout defines.
        if(count>0){
            red_spot.setText(count+"");
            red_spot.setVisibility(View.VISIBLE);
        }
    }

    /*
     *主页面菜单加载
     */
    public void showMain(final String token,String school_id){
        // POSTs the token and school id to the menu endpoint. A loading dialog is shown while the
        // request runs, and its body is parsed into the menu and banners by setData(String).
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("school_id", school_id);
        Log.e("MAIN_MENU", "https://school-app.example/app/UserApi/mainList" +"?school_id="+school_id);
        // Local loading dialog that is separate from the bind dialog field. It is shown in onStart
        // and dismissed in both onFailure and onSuccess.
        final Dialog dialog = OutView.loading(getActivity());
        http.send(HttpRequest.HttpMethod.POST, "https://school-app.example/app/UserApi/mainList", params, new RequestCallBack<String>(){
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // The fragment may already be detached when the callback fires, so the toast is
                // shown only while an activity is available.
                if(getActivity()!=null){
                    Toast.makeText(getActivity(), "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
                if(dialog!=null){
                    dialog.dismiss();
                }
            }

            @Override
            public void onStart() {
                // The isShowing check keeps the dialog from being shown twice if the callback
                // starts again while it is already visible.
                if(dialog!=null&&!dialog.isShowing()){
                    dialog.show();
                }
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if(dialog!=null){
                    dialog.dismiss();
                }

                String json = responseInfo.result;
                Log.e("MAIN_MENU:::",json+"---------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A body without "status" is ignored silently. A status other than 1 shows the
                    // server's "msg" text instead of the menu.
                    if(!jsonObject.isNull("status")){
                        if(jsonObject.getInt("status")==1){
                            setData(jsonObject.getString("result"));
                        }else{
                            Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The flag is set once the body parses, whatever its status. This stops
                    // onResume from requesting again until something clears the flag. A
                    // JSONException here, including one thrown inside setData, skips this line and
                    // leaves the flag false.
                    Tools.is_read_data = true;//设置读取标志
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }


    /**
     * Expects "result" to hold a "list" object of string switches and a "banner" array. Each
     * switch equal to "1" adds one fixed MenuInfo entry, in the order below. For example, list
     * {"recipe":"1","schedule":"0","story":"1",...} produces two rows, recipe then story.
     * getString throws if any of the eight keys is missing, which aborts before the adapter is
     * set.
     */
    private void setData(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // "list" arrives as a nested JSON string or object, so it is read as text and parsed
        // again.
        object = new JSONObject(object.getString("list"));

        List<MenuInfo> list = new ArrayList<>();
        MenuInfo mi;
        // Only the exact string "1" turns an entry on. Values such as "0", "true" or a number
        // other than 1 leave it off.
        if("1".equals(object.getString("recipe"))){
            mi = new MenuInfo();
            mi.setName("\u6bcf\u5468\u98df\u8c31");
            mi.setKind("recipe");
            mi.setContent("\u6bcf\u5468\u7cbe\u9009\u98df\u6750\uff0c\u8425\u517b\u5065\u5eb7");
            mi.setImage(R.drawable.ic_main_1);
            list.add(mi);
        }

        if("1".equals(object.getString("schedule"))){
            mi = new MenuInfo();
            mi.setName("\u8bfe\u7a0b\u5b89\u6392");
            mi.setKind("schedule");
            mi.setContent("\u9884\u5148\u4e86\u89e3\u6bcf\u5468\u8bfe\u7a0b\u5b89\u6392");
            mi.setImage(R.drawable.ic_main_2);
            list.add(mi);
        }

        if("1".equals(object.getString("interest"))){
            mi = new MenuInfo();
            mi.setName("\u5174\u8da3\u73ed\u4ecb\u7ecd");
            mi.setKind("interest");
            mi.setContent("\u4e86\u89e3\u5404\u4e2a\u5174\u8da3\u73ed\u8be6\u60c5");
            mi.setImage(R.drawable.ic_main_3);
            list.add(mi);
        }

        if("1".equals(object.getString("kids"))){
            mi = new MenuInfo();
            mi.setName("\u80b2\u513f\u5e38\u8bc6");
            mi.setKind("kids");
            mi.setContent("\u4e3a\u5e74\u8f7b\u7236\u6bcd\u63d0\u4f9b\u5907\u5b55\uff0c\u8425\u517b\u5582\u517b\uff0c\u62a4\u7406\u4fdd\u5065...");
            mi.setImage(R.drawable.ic_main_4);
            list.add(mi);
        }

        if("1".equals(object.getString("education"))){
            mi = new MenuInfo();
            mi.setName("\u6559\u80b2\u6307\u5357");
            mi.setKind("education");
            mi.setContent("\u4e86\u89e3\u672c\u6821\u6559\u80b2\u8be6\u60c5");
            mi.setImage(R.drawable.ic_main_5);
            list.add(mi);
        }

        if("1".equals(object.getString("story"))){
            mi = new MenuInfo();
            mi.setName("\u5b9d\u5b9d\u542c\u542c");
            mi.setKind("story");
            mi.setContent("\u5728\u7ebf\u6536\u542c\u5e73\u53f0\u4e0a\u7684\u5e7c\u513f\u6545\u4e8b");
            mi.setImage(R.drawable.ic_main_6);
            list.add(mi);
        }


        if("1".equals(object.getString("score"))){
            mi = new MenuInfo();
            mi.setName("\u6210\u7ee9\u67e5\u8be2");
            mi.setKind("score");
            mi.setContent("\u67e5\u770b\u5b66\u751f\u6210\u7ee9");
            mi.setImage(R.drawable.ic_main_7);
            list.add(mi);
        }

        if("1".equals(object.getString("result"))){
            mi = new MenuInfo();
            mi.setName("\u4f5c\u4e1a\u60c5\u51b5");
            mi.setKind("result");
            mi.setContent("\u67e5\u770b\u5b66\u751f\u4f5c\u4e1a");
            mi.setImage(R.drawable.ic_main_8);
            list.add(mi);
        }


        // A new adapter replaces any previous one on every menu response, so entries whose
        // switches were turned off disappear on refresh.
        adapter = new HomeFooterAdapter(getActivity(), list, dialog);
        list_footer_menu.setAdapter(adapter);


        //获取图片列表
        JSONObject result = new JSONObject(json);
        JSONArray array = new JSONArray(result.getString("banner"));
        // An empty banner array leaves the slide show as it was rather than clearing it.
        if(array.length()>0){
            List<Banner> images = new ArrayList<>();
            Banner b;
            // Every banner must carry "intro", "path" and "url". A missing key throws, and the
            // banners already collected are dropped.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                b = new Banner();
                b.setName(jsonObject.getString("intro"));
                b.setPath(jsonObject.getString("path"));
                b.setUrl(jsonObject.getString("url"));
                images.add(b);
            }
            // Hands the banner list to the shared slide-show instance reached through the static
            // SlideShowView.getSsv().
            SlideShowView.getSsv().reInitData(images,getActivity());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        System.out.println("onPause");
    }

    /**
     * Refreshes the header from the stored user info on every resume, so school changes made on
     * other screens show up here. It then loads the menu if the global flag says it has not been
     * read.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // When the stored school name equals this escaped literal, the header shows the literal
        // and hides the membership badge. Any other name is shown as stored, with a badge.
        if("\u5e7c\u513f\u56ed".equals(mUserInfo.getCurrentSchoolName())){
            tv_kindergarten.setText("\u5e7c\u513f\u56ed");
            tv_vip.setVisibility(View.GONE);
        }else{
            tv_kindergarten.setText(mUserInfo.getCurrentSchoolName());
            tv_vip.setVisibility(View.VISIBLE);

            // The state "pay" gives the member badge. Every other state, including an empty one,
            // gives the visitor badge.
            if(mUserInfo.getCurrentSchoolState().equals("pay")){
                tv_vip.setBackgroundResource(R.drawable.vip_bg);
                tv_vip.setText("\u4f1a\u5458");
            }else{
                tv_vip.setBackgroundResource(R.drawable.youke_bg);
                tv_vip.setText("\u6e38\u5ba2");
            }
        }

        // The flag is true after a parsed menu response. It is false after first creation or a
        // failed request, and only then does resuming fetch again.
        if(!Tools.is_read_data){
            showMain(mUserInfo.getToken(),mUserInfo.getCurrentSchoolId());
        }


        System.out.println("onResume");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        System.out.println("onStop");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The receiver exists only if filter() ran. getActivity() must still be attached here,
        // because the unregister goes through the same activity that registered it.
        if(myReceiver!=null){
            getActivity().unregisterReceiver(myReceiver);
        }
        System.out.println("onDestroy");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.img_btn_add_school:
                // An empty token means the user is not logged in. Every protected shortcut below
                // repeats this check and opens LoginActivity instead of its target.
                if ("".equals(mUserInfo.getToken())){
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }else {
                    startActivity(new Intent(getActivity(), MySchoolActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }
                break;
            case R.id.img_btn_message:
                if ("".equals(mUserInfo.getToken())){
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }else {
                    startActivity(new Intent(getActivity(), MessageActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                    // The badge and the stored count are cleared only for logged-in users, after
                    // the message screen has been started.
                    red_spot.setVisibility(View.GONE);
                    mUserInfo.setRedCount(0);
                }
                break;
            // Tapping the school name leads to the same place as the add-school button.
            case R.id.tv_kindergarten:
                if ("".equals(mUserInfo.getToken())){
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }else {
                    startActivity(new Intent(getActivity(), MySchoolActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }

                break;
            case R.id.imgbtn_f1:

                if ("".equals(mUserInfo.getToken())){
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }else {
                    startActivity(new Intent(getActivity(), VideoAreaActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }
                break;
            case R.id.imgbtn_f2:
                if ("".equals(mUserInfo.getToken())){
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }else {
                    startActivity(new Intent(getActivity(), InterflowActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }
                break;
            case R.id.imgbtn_f3:
                if ("".equals(mUserInfo.getToken())){
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }else {
                    startActivity(new Intent(getActivity(), OnlineNextTwo.class));
                    getActivity().overridePendingTransition(R.anim.zoomin,R.anim.zoom);
                }
                break;
            case R.id.imgbtn_f4:
                // Identity states of 1 or less may bind a student and get the bind dialog. Higher
                // states get a refusal toast instead. This shortcut does not check the token.
                if(mUserInfo.getIdentity_State()<=1){
                    dialogBindId(getActivity());
                }else{
                    Toast.makeText(getActivity(), "\u64cd\u4f5c\u5931\u8d25\uff1a\u8001\u5e08\u6216\u6821\u957f\u8eab\u4efd\u4e0d\u53ef\u7ed1\u5b9a\u5b66\u751f", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }

    }

    // 选择学校弹出框
    public void showPop()
    {
		// Builds a school-selection popup anchored to the school-name view and shows it there.
		SchoolPopWindow schoolPopWin = new SchoolPopWindow(getActivity(), tv_kindergarten);
		schoolPopWin.showPopWindow(tv_kindergarten);

    }

    /**
     * Shared bind dialog created in initData. It is refilled with a fresh layout on each
     * dialogBindId call and dismissed by the bind success path.
     */
    private Dialog dialog;
    /**
     * The picker popup that is open now. Each createCustomDialog call replaces it, and
     * BindIdAdapter and the text watcher dismiss whichever one is current.
     */
    private Dialog customDialog;
    /**
     * Class chosen in a picker. An empty string means no class yet, and the OK button refuses to
     * bind until it is set. Opening the class picker resets it, and a successful bind clears it.
     */
    private String class_id = "";
    private boolean picking = false;//选中学生时填入姓名，不再搜索
    /**
     * Fills the shared dialog with the bind layout, wires name search, class picking and submit,
     * and shows it at the screen width minus 80dp. For example, a 1080px screen at 3x density
     * gives 1080 − 240 = 840px. The name box and class label are new on each call, but class_id
     * persists between calls until it is reset.
     */
    public Dialog dialogBindId(Context ctx)
    {
        final View layout = LayoutInflater.from(ctx).inflate(R.layout.dialog_bind_id, null);
        TextView tvOk = (TextView) layout.findViewById(R.id.tv_ok);
        final TextView tv_class = (TextView) layout.findViewById(R.id.tv_class_name);
        final EditText edit_name = (EditText) layout.findViewById(R.id.edit_name);
        final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        edit_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty edit that the user types starts a new student search with the
                // current class_id, so an empty class_id searches without a class. The search
                // replaces any open popup. Programmatic edits done while picking is true are
                // skipped.
                if(s!=null&&!"".equals(""+s)&&!picking){
                    if (customDialog != null && customDialog.isShowing()) {
                        customDialog.dismiss();
                    }
                    createCustomDialog(getActivity(), R.style.CustomDialogMore, edit_name, tv_class, class_id, s.toString(), progressBar);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        layout.findViewById(R.id.rlyt_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a class starts from no selection, so the class is set only if the user
                // taps a row in the new popup.
                class_id = "";
                createCustomDialog(getActivity(), R.style.CustomDialogMore, tv_class, progressBar);
            }
        });





        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name is checked before class, so an empty name and an empty class together show
                // only the name message.
                if(TextUtils.isEmpty(edit_name.getText())){
                    Toast.makeText(getActivity(), "\u8bf7\u9009\u62e9\u5b66\u53f7/\u5b66\u751f\u771f\u5b9e\u59d3\u540d", Toast.LENGTH_SHORT).show();
                }else{
                    if("".equals(class_id)){
                        Toast.makeText(getActivity(), "\u8bf7\u9009\u62e9\u73ed\u7ea7", Toast.LENGTH_SHORT).show();
                    }else{
                        // Action "2" submits the binding. The list view and label are null because
                        // no picker is involved, and the success path updates the badge and closes
                        // this dialog.
                        bind(mUserInfo.getToken(),"2",mUserInfo.getCurrentSchoolId(),class_id,edit_name.getText().toString(),null,null,progressBar);
                    }
                }
            }
        });



        // The same Dialog object is reconfigured on every call; setContentView replaces the
        // previous layout.
        dialog.setCanceledOnTouchOutside(true); // 外部点击取消
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        WindowManager m = ((Activity) ctx).getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth() - DensityUtil.dip2px(ctx,80); // 宽度设置为屏幕宽度减去80dp
        dialog.getWindow().setAttributes(p); // 设置生效
        // A finishing activity cannot show a dialog without a window error. The dialog is also not
        // shown again if it is already visible.
        if (ctx instanceof Activity && !((Activity) ctx).isFinishing())
        {
            if (!dialog.isShowing())
            {
                dialog.show();
            }
        }

        return dialog;
    }

    /*
     * 绑定用户
     */
    public void bind(final String token,final String action,String schoolId,String classId,String studentName,
                     final ListView listview,final TextView tv, final ProgressBar progressBar){
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("action",action);
        params.addBodyParameter("school_id",schoolId);
        params.addBodyParameter("class_id",classId);
        params.addBodyParameter("student_name",studentName);
        Log.e("BIND_ID","https://school-app.example/app/UserApi/BindIdentity"+"?action="+action+"&school_id="+schoolId+"&class_id="+classId+"&student_name="+studentName);
        http.send(HttpRequest.HttpMethod.POST, "https://school-app.example/app/UserApi/BindIdentity", params, new RequestCallBack<String>(){
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                Toast.makeText(getActivity(), "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
                // Runs after a network failure; the spinner is hidden so the dialog does not
                // appear busy forever.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                String json = responseInfo.result;
                Log.e("BIND_ID:::",json+"---------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if(!jsonObject.isNull("status")){
                        if(jsonObject.getInt("status")==1){
                            // Class-list mode. The popup is shown only after the rows are set, so
                            // it never appears empty while loading. A null "result" leaves it
                            // hidden.
                            if("1".equals(action)){
                                if(!jsonObject.isNull("result")){
                                    setData(jsonObject.getString("result"),listview,tv);
                                    if(customDialog!=null){
                                        customDialog.show();
                                    }
                                }
                            }else{
                                // In bind mode, "result" holds an object whose school_state is
                                // stored for onResume and also applied to the badge right away.
                                String state = new JSONObject(jsonObject.getString("result")).getString("school_state");
                                mUserInfo.setCurrentSchoolState(state);
                                if(state.equals("pay")){
                                    tv_vip.setBackgroundResource(R.drawable.vip_bg);
                                    tv_vip.setText("\u4f1a\u5458");
                                }else{
                                    tv_vip.setBackgroundResource(R.drawable.youke_bg);
                                    tv_vip.setText("\u6e38\u5ba2");
                                }
                                // Clearing class_id and dismissing the bind dialog means the next
                                // bind starts from no class.
                                class_id = "";
                                dialog.dismiss();
                                Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    // Runs for every parsed response, but a JSONException before this line leaves
                    // the spinner visible.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Turns the class list ("id" and "name" per item) into rows for a class-mode BindIdAdapter
     * bound to tv. A null listview builds the rows but shows nothing.
     */
    public void setData(String json,final ListView listview,TextView tv) throws JSONException {
        JSONArray array = new JSONArray(json);

        List<HashMap<String, String>> bind = new ArrayList<>();
        HashMap<String,String> map;
        JSONObject jsonObject;
        if(array.length()>0){
            for(int i=0;i<array.length();i++){
                jsonObject = array.getJSONObject(i);
                map = new HashMap<>();
                map.put("id", jsonObject.getString("id"));
                map.put("name", jsonObject.getString("name"));
                bind.add(map);
            }
        }

        if(listview!=null){
            listview.setVisibility(View.VISIBLE);
            BindIdAdapter adapter = new BindIdAdapter(getActivity(), tv, bind);
            listview.setAdapter(adapter);
            // The height is only known after layout, so a one-shot layout listener removes itself
            // first and then caps the list at 200dp. For example, at 3x density a 900px list
            // becomes 600px, while a 400px list stays as it is.
            listview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    listview.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    if (listview.getHeight() > DensityUtil.dip2px(getActivity(), 200)) {
                        // The replacement params are RelativeLayout params, which assumes the list
                        // sits directly in a RelativeLayout in the popup layout.
                        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                                android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
                                DensityUtil.dip2px(getActivity(), 200));
                        listview.setLayoutParams(params);
                    }
                }
            });

        }

    }


    /*
     * 搜索学生
     */
    public void selectStudent(String token,String name,String schoolId,String classId,final ListView listview,final EditText edit,final TextView tv_class,final ProgressBar progressBar){
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("name",name);
        params.addBodyParameter("school_id", schoolId);
        params.addBodyParameter("class_id", classId);
        params.addBodyParameter("start", "0");
        params.addBodyParameter("number", "100");
        Log.e("SELECT_STUDENT", "https://school-app.example/app/UserApi/get_student" +"?name="+name+"&school_id="+schoolId);
        http.send(HttpRequest.HttpMethod.POST, "https://school-app.example/app/UserApi/get_student", params, new RequestCallBack<String>(){
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                Toast.makeText(getActivity(), "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                String json = responseInfo.result;
                Log.e("SELECT_STUDENT:::",json+"---------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if(!jsonObject.isNull("status")){
                        if(jsonObject.getInt("status")==1){

                            // Only a non-null "result" fills the list and shows the popup. A
                            // successful response without results keeps the popup hidden.
                            if(!jsonObject.isNull("result")){
                                setStudentData(jsonObject.getString("result"),listview,edit,tv_class);
                                if(customDialog!=null){
                                    customDialog.show();
                                }
                            }

                        }else{
                            Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Runs for every parsed response; a JSONException before this line leaves the
                    // spinner visible.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Like the class-list version but for students. Each row also keeps class_id and class_name,
     * so picking a student fills in the class as well.
     */
    public void setStudentData(String json,final ListView listview,EditText edit,TextView tvClass) throws JSONException {
        JSONArray array = new JSONArray(json);

        List<HashMap<String, String>> bind = new ArrayList<>();
        HashMap<String,String> map;
        JSONObject jsonObject;
        if(array.length()>0){
            for(int i=0;i<array.length();i++){
                jsonObject = array.getJSONObject(i);
                map = new HashMap<>();
                map.put("id", jsonObject.getString("id"));
                map.put("name", jsonObject.getString("name"));
                map.put("class_id", jsonObject.getString("class_id"));
                map.put("class_name", jsonObject.getString("class_name"));
                bind.add(map);
            }
        }

        // Same one-shot 200dp height cap as in the class list.
        if(listview!=null){
            listview.setVisibility(View.VISIBLE);
            BindIdAdapter adapter = new BindIdAdapter(getActivity(), edit, tvClass, bind);
            listview.setAdapter(adapter);
            listview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    listview.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    if (listview.getHeight() > DensityUtil.dip2px(getActivity(), 200)) {
                        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                                android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
                                DensityUtil.dip2px(getActivity(), 200));
                        listview.setLayoutParams(params);
                    }
                }
            });

        }

    }


    /**
     * Creates a new bottom popup for choosing a class and starts the class-list request (action
     * "1"). The popup is not shown here; the request's success callback shows it once rows exist.
     * It replaces customDialog, so older popups can no longer be dismissed through the field.
     */
    public Dialog createCustomDialog(Context context, int style, final TextView tv,final ProgressBar progressBar)
    {
        customDialog = new Dialog(context, style);
        View view = LayoutInflater.from(context).inflate(R.layout.bind_search, null);
        ListView listview = (ListView) view.findViewById(R.id.listview);

        bind(mUserInfo.getToken(),"1",mUserInfo.getCurrentSchoolId(),"","",listview,tv,progressBar);

        // Gravity BOTTOM with x 0 pins the popup to the bottom edge. The -1000 y offset works
        // together with that gravity.
        android.view.WindowManager.LayoutParams wl = customDialog.getWindow().getAttributes();
        wl.x = 0;
        wl.y = -1000; // 设置要显示的位置

        // 显示在底部
        wl.gravity = Gravity.BOTTOM;

        // A very large minimum width forces the content to stretch across the window, which is
        // then set to the full screen width below.
        view.setMinimumWidth(10000);
        customDialog.onWindowAttributesChanged(wl);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.setContentView(view);

        WindowManager m = ((Activity) context).getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = customDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度设置为屏幕
        customDialog.getWindow().setAttributes(p); // 设置生效

        return customDialog;
    }

    /**
     * Same bottom popup, but it starts a student search for name within classId. The search
     * callback shows it once matches arrive.
     */
    public Dialog createCustomDialog(Context context, int style, final EditText edit,final TextView tv_class,final String classId,final String name,final ProgressBar progressBar)
    {
        customDialog = new Dialog(context, style);
        View view = LayoutInflater.from(context).inflate(R.layout.bind_search, null);
        ListView listview = (ListView) view.findViewById(R.id.listview);

        selectStudent(mUserInfo.getToken(),name,mUserInfo.getCurrentSchoolId(),classId,listview,edit,tv_class,progressBar);

        android.view.WindowManager.LayoutParams wl = customDialog.getWindow().getAttributes();
        wl.x = 0;
        wl.y = -1000; // 设置要显示的位置

        // 显示在底部
        wl.gravity = Gravity.BOTTOM;

        view.setMinimumWidth(10000);
        customDialog.onWindowAttributesChanged(wl);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.setContentView(view);

        WindowManager m = ((Activity) context).getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = customDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度设置为屏幕
        customDialog.getWindow().setAttributes(p); // 设置生效

        return customDialog;
    }
    /**
     * 接收刷新的数据
     *
     */
    public void filter() {

        IntentFilter filter = new IntentFilter();

        filter.addAction("refresh_main_menu");

        myReceiver = new MyReceiver();

        getActivity().registerReceiver(myReceiver, filter);
    }
    /**
     *    接收广播数据
     */
    public class MyReceiver extends BroadcastReceiver{

        /**
         * The "flag" extra chooses the reaction. Any other value, including a missing one, reloads
         * the menu from the server.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String flag = intent.getStringExtra("flag");
            if ("show_red".equals(flag)) {//显示消息当中的未读信息
                red_spot.setVisibility(View.VISIBLE);
                // The badge shows the stored unread count, so the sender is expected to update
                // that count before broadcasting.
                red_spot.setText(mUserInfo.getRedCount()+"");
            } else if ("show_kind_red".equals(flag)) {//显示菜单当中的未读信息
                // Before the first menu response there is no adapter, and the badge state is
                // picked up when the adapter is built.
                if (adapter != null) {//菜单未加载时，加载后自会显示
                    adapter.updateRed();
                }
            } else {
                showMain(mUserInfo.getToken(), mUserInfo.getCurrentSchoolId());
            }

        }
    }

    /**
     * One adapter for two pickers, with the mode set by the constructor. Class mode (tv set) lists
     * names and writes the class id into class_id. Student mode (edit set) lists "name
     * (class_name)" and fills the name box, the class label and class_id.
     */
    public class BindIdAdapter extends BaseAdapter {
        private Context context;
        private List<HashMap<String,String>> list;
        private TextView tv;
        private EditText edit;
        private TextView tv_class;

        /**
         * Class-mode constructor; edit and tv_class stay null.
         */
        public BindIdAdapter(Context context,TextView tv,List<HashMap<String,String>> list){
            this.context = context;
            this.tv = tv;
            this.list = list;
        }

        /**
         * Student-mode constructor; tv stays null, which getView uses to choose the row format.
         */
        public BindIdAdapter(Context context,EditText edit,TextView tv_class,List<HashMap<String,String>> list){
            this.context = context;
            this.edit = edit;
            this.tv_class = tv_class;
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null or empty list yields zero rows.
            if(list==null||list.size()<=0){
                return 0;
            }else{
                return list.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a view is inflated only when none is offered, and its TextView is
            // cached in the tag.
            if(convertView==null){
                convertView = LayoutInflater.from(context).inflate(R.layout.list_bind_detail, null);
                viewHolder = new ViewHolder();
                viewHolder.item_name = (TextView) convertView.findViewById(R.id.item_name);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A non-null tv means class mode. Otherwise the row is a student and shows its class,
            // for example "Anna  (Class 2)".
            if(tv!=null){
                viewHolder.item_name.setText(list.get(position).get("name").toString());
            }else{
                viewHolder.item_name.setText(list.get(position).get("name").toString()+"  ("+list.get(position).get("class_name").toString()+")");
            }


            // A new listener is attached on each bind because the view may be recycled for another
            // position.
            viewHolder.item_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tv!=null){
                        class_id = list.get(position).get("id").toString();
                        tv.setText(list.get(position).get("name").toString());
                    }
                    if(edit!=null){
                        // A student carries its own class id, so picking one also sets the class
                        // sent on bind.
                        class_id = list.get(position).get("class_id").toString();
                        // picking is true only around this setText, so the name box's text watcher
                        // sees the change but does not start another search.
                        picking = true;
                        edit.setText(list.get(position).get("name").toString());
                        picking = false;
                        tv_class.setText(list.get(position).get("class_name").toString());
                    }

                    // Closes whichever picker popup is current after any pick.
                    if (customDialog != null && customDialog.isShowing()) {
                        customDialog.dismiss();
                    }

                }
            });

            return convertView;
        }

        /**
         * Caches the row's TextView so recycled rows skip findViewById.
         */
        class ViewHolder{
            private TextView item_name;
        }
    }

}
