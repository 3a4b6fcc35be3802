/*
 * Builds the "my info" tab: the layout is inflated once and cached, and every tappable area is
 * wired to this fragment's single click handler, which opens another screen or offers to dial a
 * service number. User data comes from UserInfo, read in initData before initView because initView
 * already needs it to decide whether the send-homework row shows. onResume reloads the nickname
 * and avatar each time the tab becomes visible, so changes made on the personal data screen appear
 * on return. onClick dispatches on the clicked view's id.
 */
package com.brabeno.kindergarten.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.AboutActivity;
import com.brabeno.kindergarten.activity.HelpActivity;
import com.brabeno.kindergarten.activity.LookMallActivity;
import com.brabeno.kindergarten.activity.MyPhotoAlbumActivity;
import com.brabeno.kindergarten.activity.MyQuestionsActivity;
import com.brabeno.kindergarten.activity.PersonalDataActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.SendHomeWorkActivity;
import com.brabeno.kindergarten.activity.SettingActivity;
import com.brabeno.kindergarten.activity.WeatherForecastActivity;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.CircleImageView;
import com.brabeno.kindergarten.util.CustomDialog;

/**
 * 我的信息页
 * 
 */
public class FragmentPage4 extends Fragment implements View.OnClickListener {
	
	private LinearLayout linear_my_question;
	private LinearLayout linear_my_photo;
	private RelativeLayout rlyt_send_homework;
	
	private TextView tv_name;
	private ImageButton img_setting;
	private CircleImageView img_head;

	// Other footer
	private RelativeLayout relative_footer1,relative_footer2,relative_footer3,relative_footer4,relative_footer5;

	/**
	 * Set once in initData and read by initView, onResume and onClick, so it must be assigned
	 * before any of them runs.
	 */
	private UserInfo mUserInfo;
	/**
	 * Kept across onCreateView calls so the same view tree is reused instead of being rebuilt and
	 * re-wired each time.
	 */
	View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate, load user data and bind views only the first time; later calls reuse the cached
		// tree.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_4, null);
			// initData must come before initView, which reads mUserInfo for the identity check.
			initData();
			initView();
		}
		// A reused rootView can still be attached to the container it was given last time, and
		// adding a view that already has a parent throws, so it is detached here first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		// Runs after onCreateView, so tv_name and img_head are already bound; refreshing here
		// rather than in initView picks up name or avatar edits on every return.
		tv_name.setText(mUserInfo.getNickName());
		ImageLoader.getInstance().displayImage(mUserInfo.getHeadUrl(), img_head);
		super.onResume();
	}

	public void initData(){
		mUserInfo = UserInfo.getDefaultInstant(getActivity());
	}

	private void initView() {
		tv_name = (TextView) rootView.findViewById(R.id.tv_name);

		// 头像和设置按钮
		img_head = (CircleImageView)rootView.findViewById(R.id.img_head);
		img_setting = (ImageButton)rootView.findViewById(R.id.img_setting);
		img_head.setOnClickListener(this);
		img_setting.setOnClickListener(this);

		// 2个主要按钮
		linear_my_question = (LinearLayout) rootView.findViewById(R.id.linear_my_question);
		linear_my_photo = (LinearLayout) rootView.findViewById(R.id.linear_my_photo);
		linear_my_question.setOnClickListener(this);
		linear_my_photo.setOnClickListener(this);

		// Other footer
		relative_footer1 = (RelativeLayout) rootView.findViewById(R.id.relative_footer1);
		relative_footer2 = (RelativeLayout) rootView.findViewById(R.id.relative_footer2);
		relative_footer3 = (RelativeLayout) rootView.findViewById(R.id.relative_footer3);
		relative_footer4 = (RelativeLayout) rootView.findViewById(R.id.relative_footer4);
		relative_footer5 = (RelativeLayout) rootView.findViewById(R.id.relative_footer5);
		relative_footer1.setOnClickListener(this);
		relative_footer2.setOnClickListener(this);
		relative_footer3.setOnClickListener(this);
		relative_footer4.setOnClickListener(this);
		relative_footer5.setOnClickListener(this);

		rlyt_send_homework = (RelativeLayout) rootView.findViewById(R.id.rlyt_send_homework);
		rlyt_send_homework.setOnClickListener(this);

		// Only identity state 2 shows the send-homework row; every other value hides it with GONE,
		// so it takes no space.
		if(mUserInfo.getIdentity_State() == 2){
			rlyt_send_homework.setVisibility(View.VISIBLE);
		}else {
			rlyt_send_homework.setVisibility(View.GONE);
		}

		TextView tv_tips = (TextView) rootView.findViewById(R.id.tv_tips);
		// Html.fromHtml turns the anchors into link spans, but they only respond to taps once the
		// LinkMovementMethod below is set.
		tv_tips.setText(Html.fromHtml("<a href='http://www.preschool-app.example/Privacy_policy.html'>隐私政策</a>"
				+ " | <a href='http://www.preschool-app.example/Privacy_policy.html'>服务协议</a>"));
		tv_tips.setMovementMethod(LinkMovementMethod.getInstance());  
	}

	@Override
	public void onClick(View v) {
		// Each navigation case calls overridePendingTransition right after startActivity, which is
		// where it must be called to replace the default animation for that launch.
		switch (v.getId()) {
		case R.id.img_head: 
			startActivity(new Intent(getActivity(), PersonalDataActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.img_setting:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.linear_my_question:
			startActivity(new Intent(getActivity(), MyQuestionsActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.linear_my_photo:
			startActivity(new Intent(getActivity(), MyPhotoAlbumActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.rlyt_send_homework:
			startActivity(new Intent(getActivity(), SendHomeWorkActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.relative_footer1:
			startActivity(new Intent(getActivity(), LookMallActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.relative_footer2:
			startActivity(new Intent(getActivity(), WeatherForecastActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.relative_footer3:
			// Unlike the other footers, this one opens a confirm dialog instead of a screen; the
			// service phone number is read from mUserInfo for both the message and the dial URI.
			CustomDialog.Builder builder = new CustomDialog.Builder(
					getActivity());
			builder.setMessage("是否拨打" + mUserInfo.getServicePhone() + "进行咨询");
			builder.setTitle("提示");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// ACTION_CALL places the call directly without showing the dialer,
							// which Android allows only when the app holds the CALL_PHONE
							// permission.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mUserInfo.getServicePhone()));
				    		startActivity(intent);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		case R.id.relative_footer4:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.relative_footer5:
			startActivity(new Intent(getActivity(), HelpActivity.class));
			getActivity().overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}
	}
}
