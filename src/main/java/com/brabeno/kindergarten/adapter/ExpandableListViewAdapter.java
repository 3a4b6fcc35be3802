/*
 * Feeds an expandable list in which each group is a parent's question and its children are the
 * teachers' replies, held as two parallel lists indexed by group position. Callers append matching
 * question and reply lists, or clear both. Group and child rows reuse their views through a holder
 * stored as the view tag. The static showImages helper, which the interest-class adapter also
 * uses, turns a list of URLs into a row of fixed-size thumbnails.
 */
package com.brabeno.kindergarten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.ProblemInfo;
import com.brabeno.kindergarten.util.DensityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 家长提问（组）与老师回复（子项）
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
	/**
	 * Entry i holds the replies to entry i of list, so this list needs at least as many entries as
	 * list, or getChildrenCount throws for the missing groups.
	 */
	public List<List<ProblemInfo>> group_list = null; // 每个问题的回复
	public List<ProblemInfo> list = null; // 问题
	private Context c;

	public ExpandableListViewAdapter(Context c) {
		this.c = c;
		group_list = new ArrayList<List<ProblemInfo>>();
		list = new ArrayList<ProblemInfo>();
	}

	public void clear() {
		group_list.clear();
		list.clear();
		notifyDataSetChanged();
	}

	public void appendList(List<List<ProblemInfo>> group_list, List<ProblemInfo> list) {
		// Both lists are left unchanged when the questions are null or empty, even if replies were
		// given; otherwise the replies are added without a check, so the two counts must match.
		if (list != null && list.size() > 0) {
			this.group_list.addAll(group_list);
			this.list.addAll(list);
		}
		notifyDataSetChanged();
	}

	/** 逗号分隔的图片地址显示成一排小图 */
	static void showImages(LinearLayout layout, List<String> urls) {
		layout.removeAllViews();
		// Each side is 60dp converted to pixels, and the right gap is one tenth of that, i.e. 6dp.
		int size = DensityUtil.dip2px(layout.getContext(), 60);
		for (String url : urls) {
			// Empty entries come from splitting an empty string or from adjacent commas, and
			// skipping them leaves no blank square.
			if ("".equals(url)) {
				continue;
			}
			ImageView image = new ImageView(layout.getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = size / 10;
			layout.addView(image, lp);
			ImageLoader.getInstance().displayImage(url, image);
		}
		// The row is hidden when no usable URL remains, for example when the image field was
		// empty.
		layout.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return group_list.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return group_list.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids, consistent with hasStableIds returning false.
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_interflow_question, parent, false);
			holder = new ViewHolder(convertView);
			// Only question rows contain the reply-count view, so it is looked up here rather than
			// in the holder constructor; recycled rows keep it in the holder.
			holder.count = (TextView) convertView.findViewById(R.id.tv_answer_no);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProblemInfo info = list.get(groupPosition);
		ImageLoader.getInstance().displayImage(info.getUserPhoto(), holder.photo);
		holder.name.setText(info.getUserName());
		holder.time.setText(info.getProblemTime());
		holder.content.setText(info.getProblemContent());
		holder.count.setText("回复(" + info.getAnswer_no() + ")");
		// getProblemImage must be non-null here, because split is called on it directly;
		// String.split also drops trailing empty pieces.
		showImages(holder.images, Arrays.asList(info.getProblemImage().split(",")));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_interflow_answer, parent, false);
			holder = new ViewHolder(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProblemInfo info = group_list.get(groupPosition).get(childPosition);
		ImageLoader.getInstance().displayImage(info.getTeacherphoto(), holder.photo);
		holder.name.setText(info.getTeacherName());
		holder.time.setText(info.getAnswerTime());
		holder.content.setText(info.getAnswerContent());
		showImages(holder.images, Arrays.asList(info.getAnswerImage().split(",")));
		return convertView;
	}

	/**
	 * The constructor stores the holder as the view's tag, which the recycling branches read back.
	 */
	private class ViewHolder {
		private ImageView photo;
		private TextView name, time, content, count;
		private LinearLayout images;

		ViewHolder(View view) {
			photo = (ImageView) view.findViewById(R.id.iv_photo);
			name = (TextView) view.findViewById(R.id.tv_name);
			time = (TextView) view.findViewById(R.id.tv_time);
			content = (TextView) view.findViewById(R.id.tv_content);
			images = (LinearLayout) view.findViewById(R.id.llyt_images);
			view.setTag(this);
		}
	}
}
