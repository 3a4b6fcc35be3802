/*
 * Bootstraps the app process: it loads the camera SDK's app key, access token and server addresses
 * from saved preferences or built-in defaults, initializes that SDK, opens the user and setting
 * stores, configures the shared image loader and, if messages are switched on, the push service.
 * Push notifications carrying a "kind" field bump a per-school, per-kind counter in the message
 * database, while those without one bump a single red-dot counter. Both cases then broadcast
 * "refresh_main_menu". Tapping a notification opens the message list or a web page. The order of
 * steps inside onCreate matters because later steps read fields that earlier ones set.
 */
package com.brabeno.kindergarten.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.videogo.constant.Config;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EzvizAPI;
import com.brabeno.kindergarten.activity.MessageActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.WebViewActivity;
import com.brabeno.kindergarten.dao.MessageDao;
import com.brabeno.kindergarten.entity.MessageNotice;
import com.brabeno.kindergarten.sharedPreferences.SettingInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
	/**
	 * Set on the first onCreate only and returned by getInstance; it is null before the
	 * application is created.
	 */
	private static MyApplication mInstance;
	private UserInfo mUserInfo;
	private SettingInfo mSettingInfo;
	public static String APP_KEY = "YOUR_EZVIZ_APP_KEY";
    /**
     * Filled by init() from the last saved SDK parameters or the defaults, then read by initSDK
     * and by the server URL call in onCreate.
     */
    public static String mAppKey;
    public static String mAccessToken;
    public static String mOpenApiServer;
    public static String mOpenAuthApiServer;

	PushAgent mPushAgent;

	@Override
	public void onCreate() {
		super.onCreate();
		if (mInstance == null) {
			mInstance = this; // 获取Application对象
		}
        //开启调试日志
        Config.LOGGING = true;

        // init must run before initSDK, which copies mAppKey into the SDK parameters.
        init();
        initSDK();
        // initSDK passes only the app key, so SdkInitTool skips its token and server steps; the
        // loaded server pair is applied here instead.
        EzvizAPI.getInstance().setServerUrl(mOpenApiServer, mOpenAuthApiServer);

        // Prints the trace, then hands on to the previous default handler, which ends the app.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });

        mUserInfo = UserInfo.getDefaultInstant(this);
		mSettingInfo = SettingInfo.getDefaultInstant(this);
		buildImageLoader();// 加载异步图片库

		// initPush reads mSettingInfo, so it must come after mSettingInfo is assigned above.
		initPush();
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				Log.e("custom::::::::::::::",msg.custom);
				// A payload that is not valid JSON, or that lacks a field click reads, is logged
				// and the tap does nothing further.
				try {
					click(context,msg.custom);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		mPushAgent.setNotificationClickHandler(notificationClickHandler);

		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithNotificationMessage(Context context, UMessage uMessage) {
				Log.e("custom::::::::::::::",uMessage.custom);

				try {
					JSONObject jsonObject = new JSONObject(uMessage.custom);
					// No "kind" means one app-wide counter: a stored red count of 2 becomes 3,
					// then the main menu is told to show its red dot.
					if (jsonObject.isNull("kind")){
						int count = mUserInfo.getRedCount()+1;
						mUserInfo.setRedCount(count);

						Intent intent = new Intent();
						intent.setAction("refresh_main_menu");
						intent.putExtra("flag", "show_red");
						sendBroadcast(intent);
					}else {
						MessageDao mMessageDao = new MessageDao(mInstance);
						List<MessageNotice> messageNoticeList = mMessageDao.fetchMessage("phone=? and school_id=? and kind=?",new String[]{mUserInfo.getUserName(),jsonObject.getString("school_id"),jsonObject.getString("kind")});
						// An existing row for this phone, school and kind has its count raised by
						// one, e.g. 4 becomes 5; otherwise a new row starts at 1.
						if (messageNoticeList != null&&messageNoticeList.size()>0){
							for (int i = 0; i < messageNoticeList.size(); i++) {
								Log.e("MessageDao::::::",messageNoticeList.get(i).getKind());
							}
							MessageNotice messageNotice = messageNoticeList.get(0);
							mMessageDao.updata(messageNotice.getCount()+1,jsonObject.getString("school_id"),jsonObject.getString("kind"),mUserInfo.getUserName());
						}else {
							Log.e("MessageDao::::::","null");
							MessageNotice messageNotice = new MessageNotice();
							messageNotice.setPhone(mUserInfo.getUserName());
							messageNotice.setSchool_id(jsonObject.getString("school_id"));
							messageNotice.setSchool_name(jsonObject.getString("school_name"));
							messageNotice.setKind(jsonObject.getString("kind"));
							messageNotice.setCount(1);
							mMessageDao.insert(messageNotice);
						}
						Intent intent = new Intent();
						intent.setAction("refresh_main_menu");
						intent.putExtra("flag", "show_kind_red");
						sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// This runs even when parsing fails, so the system notification is still shown.
				super.dealWithNotificationMessage(context, uMessage);
			}

			// Custom (non-notification) messages are ignored.
			@Override
			public void dealWithCustomMessage(Context context, UMessage uMessage) {

			}
		};
		mPushAgent.setMessageHandler(messageHandler);
	}
	/**
	 * Payloads with a "kind" field are handled only by counting, so tapping them opens nothing.
	 * Type "1" opens the message list, and any other type opens the web view on the payload's url.
	 * FLAG_ACTIVITY_NEW_TASK is required because the context need not be an Activity.
	 */
	public void click(Context context,String custom) throws JSONException {
		JSONObject jsonObject = new JSONObject(custom);
		if (!jsonObject.isNull("kind"))
			return;
		if ("1".equals(jsonObject.getString("type"))){
			Intent intent = new Intent(context,MessageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}else {
			Intent intent = new Intent(context,WebViewActivity.class);
			intent.putExtra("title","通告");
			intent.putExtra("url",jsonObject.getString("url"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	public PushAgent getPushAgent(){
		return mPushAgent;
	}

	public static MyApplication getInstance() {
		return mInstance;
	}

	/**
	 * onAppStart runs and mPushAgent is assigned on every start, so getPushAgent is non-null after
	 * onCreate. Configuration and registration happen only when the message switch is on.
	 */
	public void initPush(){
		PushAgent.getInstance(this).onAppStart();

		mPushAgent = PushAgent.getInstance(this);
		// 仅在消息开关为"1"时初始化并注册推送
		if (null != mSettingInfo.getMessageStatus() && !mSettingInfo.getMessageStatus().equals("") && mSettingInfo.getMessageStatus().equals("1")){
			Log.e("initPush","UMConfigure===========");
			UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "umeng", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");
			// Registration results are only logged.
			mPushAgent.register(new IUmengRegisterCallback() {
				@Override
				public void onSuccess(String deviceToken) {
					Log.e("initPush","onSuccess");
				}

				@Override
				public void onFailure(String s, String s1) {
					Log.e("initPush","onFailure");
				}
			});
			String device_token = mPushAgent.getRegistrationId();
			Log.e("device_token",device_token);
		}

	}



	/**
	 * 获取当前应用程序的版本名称
	 */
	public static String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	/**
	 * 获取当前应用程序的版本号
	 */
	public static int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	/**
	 * Any exception from the package manager is printed and null is returned.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

			return pi;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pi;
	}

	public static String getAppName(Context context) {
		// labelRes is the resource id of the manifest label, resolved to text through the app's
		// resources.
		int labelRes = getPackageInfo(context).applicationInfo.labelRes;
		return context.getResources().getString(labelRes);
	}

	/**
	 * Sets the defaults used by every ImageLoader display call. One placeholder drawable is shown
	 * while loading, for empty URIs and on failure. Images are cached in memory and on disk.
	 * Bitmaps use RGB_565 at 2 bytes per pixel instead of 4.
	 */
	public void buildImageLoader() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.btn_pic_s_nor)
				.showImageForEmptyUri(R.drawable.btn_pic_s_nor)
				.showImageOnFail(R.drawable.btn_pic_s_nor).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true)
				.displayer(new SimpleBitmapDisplayer())
				.resetViewBeforeLoading(true).cacheOnDisc(true).build();

		File cacheDir = StorageUtils.getOwnCacheDirectory(MyApplication.this,
				"imageloader/Cache");
		// The disk cache lives in the app's own "imageloader/Cache" directory. It is capped at
		// 1024*1024*1024 = 1,073,741,824 bytes and 300 files, and 3 loader threads serve requests.
		// This must run before any ImageLoader use.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(options)
				.discCacheSize(1024 * 1024 * 1024)
				.discCacheFileCount(300)// 缓存的文件数量
				.threadPoolSize(3).threadPriority(3)
				.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * SpTool must be initialized before loadLastSdkInitParams reads from it.
	 */
	private void init() {
		SpTool.init(getApplicationContext());
		if (!loadLastSdkInitParams()) {
			LoadDefaultSdkInitParams();
		}
	}

	/**
	 * Returns true only when a saved JSON record parses to an object with a non-null appKey; its
	 * other fields are then copied even if null. A missing record, a null parse or a null appKey
	 * returns false, so the defaults are used.
	 */
	private boolean loadLastSdkInitParams() {
		String savedParams = SpTool.obtainValue(ValueKeys.SDK_INIT_PARAMS);
		if (savedParams != null) {
			SdkInitParams params = new Gson().fromJson(savedParams, SdkInitParams.class);

			if (params != null && params.appKey != null) {
				// 不为空，加载上一次的运行参数
				mAppKey = params.appKey;
				mAccessToken = params.accessToken;
				mOpenApiServer = params.openApiServer;
				mOpenAuthApiServer = params.openAuthApiServer;
				return true;
			}
		}

		return false;
	}

	/**
	 * The defaults are a fixed app key, an empty access token and the fixed open API and auth
	 * servers.
	 */
	private void LoadDefaultSdkInitParams(){
		mAppKey = "YOUR_EZVIZ_APP_KEY";
		mAccessToken = "";
		mOpenApiServer = "https://open.ys7.com";
		mOpenAuthApiServer = "https://openauth.ys7.com";
	}

	/**
	 * Only the app key is set here; the access token and server fields stay null.
	 */
	private void initSDK() {
		SdkInitParams params = new SdkInitParams();
		params.appKey = mAppKey;
		SdkInitTool.initSdk(this, params);
	}
    /**
     * Returns the SDK singleton that initLib set up during onCreate.
     */
    public static EZOpenSDK getOpenSDK() {
        return EZOpenSDK.getInstance();
    }
}
