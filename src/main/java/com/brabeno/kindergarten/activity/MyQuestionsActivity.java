/*
 * Shows the signed-in user's own questions as an expandable list, with each question as a group
 * and its answers as children, fetched ten at a time from the userProblem endpoint. The first load
 * and pull-down call answer with offset 0, and pull-up calls it with the next multiple of ten.
 * answer posts the token and paging values; when the reply's status is 1 it hands the result
 * string to setData, which parses it and fills the adapter. The current field holds the page index
 * and is shared by the refresh listener and the request callbacks.
 */
package com.brabeno.kindergarten.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.adapter.ExpandableMyQuestionAdapter;
import com.brabeno.kindergarten.entity.ProblemInfo;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshExpandableListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.OutView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQuestionsActivity extends BaseActivity{

	private Context context;
	private PullToRefreshExpandableListView mPullListView;
	private ExpandableListView lv_info;
	private ExpandableMyQuestionAdapter adapter;
	/**
	 * Formats the "last updated" label as month-day hour:minute, e.g. 03-07 14:05.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	private UserInfo mUserInfo;
	private LinearLayout mLl_parent;
	/**
	 * Zero-based page index; the request offset is current*10, so page 2 asks for rows from offset
	 * 20.
	 */
	private int current=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的提问");
		setView(R.layout.activity_questions);
		initView();
	}

	private void initView() {
		// Kept so the anonymous request callbacks can show toasts and the loading dialog against
		// this activity.
		context=this;
		mUserInfo=UserInfo.getDefaultInstant(this);
		mLl_parent=(LinearLayout)findViewById(R.id.ll_parent);
		mPullListView = new PullToRefreshExpandableListView(this);
		mLl_parent.addView(mPullListView);
		// Loading more only by pulling up, not by reaching the end of the list while scrolling.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		lv_info = mPullListView.getRefreshableView();
		lv_info.setDivider(getResources().getDrawable(R.color.touming));// 设置不显示分割线
		lv_info.setGroupIndicator(null);
		lv_info.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so nothing expands while the adapter has no
				// groups; returning false lets the list expand or collapse the group as usual.
				if(adapter.group_list.isEmpty())
				{
					return true;
				}else{
					System.out.println("B");
					return false;
				}
			}
		});
		lv_info.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return false;
			}
		});
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {
				// A pull-down restarts from the first page, and the adapter is cleared when that
				// reply arrives in setData.
				current=0;
				answer(mUserInfo.getToken(),""+current, "10",mUserInfo.getCurrentSchoolId(), false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ExpandableListView> refreshView) {
				// The index is moved forward before the request; answer steps it back if the
				// request or its parsing fails, so the next pull-up asks for the same page again.
				current=current+1;
				answer(mUserInfo.getToken(),""+current*10, "10",mUserInfo.getCurrentSchoolId(), true);
			}
		});
		
		adapter = new ExpandableMyQuestionAdapter(this);
		lv_info.setAdapter(adapter);
		
		setLastUpdateTime();
		
		// Initial load: current is still 0 here, so this asks for the first ten questions and
		// shows the loading dialog.
		answer(mUserInfo.getToken(), ""+current, "10", mUserInfo.getCurrentSchoolId(), false);
	}
		
	/**
	 * start is the row offset as a string and number is the page size; isLoadMore picks which
	 * refresh indicator to finish and whether results replace or extend the list. Every outcome
	 * ends the matching indicator, updates the time label and dismisses the dialog.
	 */
	public void answer(String user_token,final String start,String number,String school_id,final boolean isLoadMore){
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();
		params.addBodyParameter("token", user_token);
		params.addBodyParameter("start", start);
		params.addBodyParameter("number", number);
		params.addBodyParameter("action", "2");
		Log.e("PROBLEM","https://server.example/app/UserApi/userProblem?school_id="+school_id+"&start="+start+"&number="+number);
		// One dialog per request; it is only shown in onStart when start is "0", but it is
		// dismissed on every path.
		final Dialog dialog = OutView.loading(context);
		http.send(HttpRequest.HttpMethod.POST, "https://server.example/app/UserApi/userProblem", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				if (isLoadMore) {
					current--;
					mPullListView.onPullUpRefreshComplete();
				} else {
					mPullListView.onPullDownRefreshComplete();
				}
				setLastUpdateTime();
				dialog.dismiss();
			}

			@Override
			public void onStart() {
				// Only first-page loads block the screen with the dialog; load-more requests rely
				// on the footer indicator instead.
				if("0".equals(start) && !dialog.isShowing()){
					dialog.show();
				}
				super.onStart();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				String result=arg0.result;
				Log.e("PROBLEM:::", result+"---------");
				try {
					JSONObject json=new JSONObject(result);
					if (!json.isNull("status")) {
						int status=json.getInt("status");
						// A status of 1 means success; any other status, or a missing one, shows
						// the server's msg text instead.
						if(status==1){
							setData(json.getString("result"),isLoadMore);
						}else {
							if (isLoadMore) {
								mPullListView.onPullUpRefreshComplete();
							} else {
								mPullListView.onPullDownRefreshComplete();
							}
							setLastUpdateTime();
							Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT)
									.show();
						}
					}else{
						if (isLoadMore) {
							mPullListView.onPullUpRefreshComplete();
						} else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					// Reached when the body is not valid JSON or when setData throws, for example
					// because an answer field holds a value that is not an array.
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
	
	public void setData(String result,boolean isLoadMore) throws JSONException{
		// Built as parallel lists: questions.get(i) is group i and answers.get(i) holds its
		// children, so both lists always get exactly one entry per question.
		ArrayList<List<ProblemInfo>> answers = new ArrayList<List<ProblemInfo>>();
		ArrayList<ProblemInfo> questions = new ArrayList<ProblemInfo>();
		JSONArray array=new JSONArray(result);
		if(array.length()>0){
			for(int i=0;i<array.length();i++){
				JSONObject questionJson=array.getJSONObject(i);
				ProblemInfo mProblemInfo=new ProblemInfo();
				mProblemInfo.setId(questionJson.getString("id"));
				mProblemInfo.setMyschool_name(questionJson.getString("school_name"));
				mProblemInfo.setUserName(questionJson.getString("username"));
				mProblemInfo.setUserPhoto(questionJson.getString("user_path"));
				mProblemInfo.setProblemContent(questionJson.getString("content"));
				mProblemInfo.setProblemTime(questionJson.getString("create_time"));
				mProblemInfo.setProblemImage(questionJson.getString("image_path"));
				mProblemInfo.setLevel(questionJson.getString("state"));
				mProblemInfo.setAnswer_no(questionJson.getString("answer_no"));
				questions.add(mProblemInfo);
				// An empty child list is still added for a question with no answers, which keeps
				// the group and child indexes aligned.
				List<ProblemInfo> questionAnswers = new ArrayList<ProblemInfo>();
				// Answers are parsed only when the field is present, not JSON null and not an
				// empty string.
				if(!questionJson.isNull("answer")&&!"".equals(questionJson.getString("answer"))){
					// getJSONArray throws a JSONException if the value is not an array, which
					// aborts the whole page into answer's catch block.
					if(questionJson.getJSONArray("answer")!=null){
						JSONArray answerArray=new JSONArray(questionJson.getString("answer"));
						if(answerArray.length()>0){
							for(int j=0;j<answerArray.length();j++){
								JSONObject answerJson=answerArray.getJSONObject(j);
								ProblemInfo answerInfo=new ProblemInfo();
								answerInfo.setTeacherName(answerJson.getString("username"));
								answerInfo.setTeacherphoto(answerJson.getString("user_path"));
								answerInfo.setAnswerContent(answerJson.getString("content"));
								answerInfo.setAnswerImage(answerJson.getString("image_path"));
								answerInfo.setAnswerTime(answerJson.getString("create_time"));
								questionAnswers.add(answerInfo);
							}
						}
					}
				}
				answers.add(questionAnswers);
			}
		}
		if (isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		} else {
			// A refresh replaces the old rows, while load-more appends to them; an empty refresh
			// result therefore leaves the list empty.
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		adapter.appendList(answers,questions);
		setLastUpdateTime();
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time yields an empty label; the callers here always pass the current clock time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Clears both indicators whenever the screen is resumed, so neither one is left in its
		// refreshing state.
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
