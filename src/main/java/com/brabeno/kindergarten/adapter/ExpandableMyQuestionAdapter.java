/*
 * Feeds an expandable list of the user's questions, with each question as a group and the school's
 * answers as its children, kept in parallel lists by group position. Group rows show the asker, a
 * member or visitor badge, the school, time, content and answer count. Child rows show the
 * teacher's answer. Both row kinds put their comma-separated image paths into a grid, and tapping
 * a cell opens the full-screen pager at that image. Rows are recycled, but their views are looked
 * up by id on every bind.
 */
package com.brabeno.kindergarten.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.ImagePagerActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.ProblemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的提问：问题为组，学校的回答为子项
 */
public class ExpandableMyQuestionAdapter extends BaseExpandableListAdapter {
	private Context c;
	/**
	 * child_list entry i holds the answers to entry i here.
	 */
	public List<ProblemInfo> group_list = new ArrayList<ProblemInfo>();
	private List<List<ProblemInfo>> child_list = new ArrayList<List<ProblemInfo>>();

	public ExpandableMyQuestionAdapter(Context c) {
		this.c = c;
	}

	public void clear() {
		group_list.clear();
		child_list.clear();
		notifyDataSetChanged();
	}

	/** answers：每个问题的回答；questions：问题 */
	public void appendList(List<List<ProblemInfo>> answers, List<ProblemInfo> questions) {
		// There is no null or empty check here: a null list throws, and the answers must line up
		// one-to-one with the questions.
		group_list.addAll(questions);
		child_list.addAll(answers);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return group_list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return child_list.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group_list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return child_list.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_my_question, parent, false);
		}
		ProblemInfo info = group_list.get(groupPosition);
		ImageLoader.getInstance().displayImage(info.getUserPhoto(), (ImageView) convertView.findViewById(R.id.iv_parents));
		((TextView) convertView.findViewById(R.id.tv_user)).setText(info.getUserName());
		TextView tv_level = (TextView) convertView.findViewById(R.id.tv_level);
		// Only the exact string "1" gives the member badge; any other level, null included, shows
		// the visitor badge.
		if ("1".equals(info.getLevel())) {
			tv_level.setBackgroundResource(R.drawable.vip_bg);
			tv_level.setText("会员");
		} else {
			tv_level.setBackgroundResource(R.drawable.youke_bg);
			tv_level.setText("游客");
		}
		((TextView) convertView.findViewById(R.id.tv_time)).setText(info.getProblemTime());
		((TextView) convertView.findViewById(R.id.tv_content)).setText(info.getProblemContent());
		((TextView) convertView.findViewById(R.id.tv_school)).setText(info.getMyschool_name());
		((TextView) convertView.findViewById(R.id.tv_answer_no)).setText("回答 " + info.getAnswer_no());
		showImages((GridView) convertView.findViewById(R.id.gv_url), info.getProblemImage());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_my_answer, parent, false);
		}
		ProblemInfo info = child_list.get(groupPosition).get(childPosition);
		ImageLoader.getInstance().displayImage(info.getTeacherphoto(), (ImageView) convertView.findViewById(R.id.iv_teachers));
		((TextView) convertView.findViewById(R.id.tv_teachers)).setText(info.getTeacherName());
		((TextView) convertView.findViewById(R.id.tv_answer_time)).setText(info.getAnswerTime());
		((TextView) convertView.findViewById(R.id.tv_answer_info)).setText(info.getAnswerContent());
		showImages((GridView) convertView.findViewById(R.id.gv_url_answer), info.getAnswerImage());
		return convertView;
	}

	/** 逗号分隔的图片地址，点击查看大图 */
	private void showImages(GridView grid, String paths) {
		// Null or empty paths give no cells and hide the grid, while "a,b" gives two cells. An
		// empty piece from adjacent commas is kept as a cell here.
		final String[] urls = TextUtils.isEmpty(paths) ? new String[0] : paths.split(",");
		grid.setVisibility(urls.length > 0 ? View.VISIBLE : View.GONE);
		// A new adapter and click listener are set on every bind, so a recycled row always shows
		// and opens this item's URLs.
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public Object getItem(int position) {
				return urls[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View rowView, ViewGroup parent) {
				if (rowView == null) {
					// Inflated without a parent, so the root layout params of the item layout are
					// not applied.
					rowView = View.inflate(c, R.layout.item_gv_image, null);
				}
				ImageLoader.getInstance().displayImage(urls[position], (ImageView) rowView.findViewById(R.id.img_show));
				return rowView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(c, ImagePagerActivity.class);
				intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", urls);
				intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				c.startActivity(intent);
			}
		});
	}
}
