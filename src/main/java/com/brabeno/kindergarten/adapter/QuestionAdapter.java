/*
 * Shows question-and-answer entries, one row per ProblemInfo, with the asker's and the teacher's
 * photos, a member or visitor badge, both texts and times. Each row holds two nested grids of
 * images, one for the question and one for the answer. Each grid is fed by its own
 * ListAdapterImage, built from a comma-separated URL string. Tapping an image opens
 * ImagePagerActivity with that grid's whole URL array and the tapped index. Photos and grid images
 * are loaded through the Universal Image Loader singleton, which must be set up before any row is
 * drawn.
 */
package com.brabeno.kindergarten.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.ImagePagerActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.ProblemInfo;

import java.util.ArrayList;
import java.util.List;

public class QuestionAdapter extends BaseAdapter{
	/**
	 * Holds the caller's list itself, not a copy, so the caller's later changes show up once the
	 * adapter is notified.
	 */
	private List<ProblemInfo> list;
	
	Context c;

	public QuestionAdapter(Context c,List<ProblemInfo> list) {
		this.list = list;
		this.c = c;
	}

	@Override
	public int getCount() {
		// The list given to the constructor must not be null.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflating against the parent without attaching lets the row take its layout params
			// from the list.
			convertView = LayoutInflater.from(c).inflate(R.layout.item_question, parent, false);
			holder = new ViewHolder();

			holder.rl_answer = (RelativeLayout) convertView.findViewById(R.id.rl_answer);
			holder.iv_parents = (ImageView) convertView.findViewById(R.id.iv_parents);
			holder.iv_teachers = (ImageView) convertView.findViewById(R.id.iv_teachers);
			holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_level = (TextView) convertView.findViewById(R.id.tv_level);
			holder.tv_teachers = (TextView) convertView.findViewById(R.id.tv_teachers);
			holder.tv_answer_time = (TextView) convertView.findViewById(R.id.tv_answer_time);
			holder.tv_answer_info = (TextView) convertView.findViewById(R.id.tv_answer_info);
			holder.ll_shang = (LinearLayout) convertView.findViewById(R.id.ll_shang);
			holder.gv_url = (GridView) convertView.findViewById(R.id.gv_url);
			holder.gv_url_answer = (GridView) convertView.findViewById(R.id.gv_url_answer);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ProblemInfo info = list.get(position);
		
		ImageLoader.getInstance().displayImage(info.getUserPhoto(), holder.iv_parents);
		ImageLoader.getInstance().displayImage(info.getTeacherphoto(), holder.iv_teachers);
		// A level of "1" shows the member badge; any other value shows the visitor badge.
		if (info.getLevel().equals("1")) {
			holder.tv_level.setBackgroundResource(R.drawable.vip_bg);
			holder.tv_level.setText("会员");
		} else {
			holder.tv_level.setBackgroundResource(R.drawable.youke_bg);
			holder.tv_level.setText("游客");
		}
		holder.tv_user.setText(info.getUserName());
		holder.tv_time.setText(info.getProblemTime());
		holder.tv_content.setText(info.getProblemContent());
		holder.tv_teachers.setText(info.getTeacherName());
		holder.tv_answer_time.setText(info.getAnswerTime());
		holder.tv_answer_info.setText(info.getAnswerContent());
		
		// The empty check is needed because "".split(",") gives one empty string, which would make
		// one blank grid cell; with it, "" gives no cells and "a.jpg,b.jpg" gives two.
		final String[] url = "".equals(info.getProblemImage()) ? new String[0] : info.getProblemImage().split(",");
		// This local list hides the adapter's field of the same name; it only feeds the grid
		// below.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < url.length; i++) {
			list.add(url[i]);
		}
		// A new grid adapter is made on every bind, so a recycled row never keeps the previous
		// entry's images.
		ListAdapterImage adapter = new ListAdapterImage(list);
		holder.gv_url.setAdapter(adapter);
		// The position here is the cell index inside the grid, not the row's position, and it
		// becomes the pager's starting index.
		holder.gv_url.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(c, ImagePagerActivity.class);
				// The extras are passed under literal keys, so they must match the keys
				// ImagePagerActivity reads.
				intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", url);
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                c.startActivity(intent);
				
			}
		});
		
		// The answer images are handled the same way as the question images, with their own array,
		// grid and click handler.
		final String[] url_answer = "".equals(info.getAnswerImage()) ? new String[0] : info.getAnswerImage().split(",");
		List<String> list_answer = new ArrayList<String>();
		for (int i = 0; i < url_answer.length; i++) {
			list_answer.add(url_answer[i]);
		}
		ListAdapterImage adapter_answer = new ListAdapterImage(list_answer);
		holder.gv_url_answer.setAdapter(adapter_answer);
		holder.gv_url_answer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(c, ImagePagerActivity.class);
				intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", url_answer);
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                c.startActivity(intent);
				
			}
		});
		
		return convertView;
	}
	
	class ViewHolder {
		private RelativeLayout rl_answer;
		private ImageView iv_parents;
		private ImageView iv_teachers;
		private TextView tv_user;
		private TextView tv_time;
		private TextView tv_content;
		private TextView tv_level;
		
		private TextView tv_teachers;
		private TextView tv_answer_time;
		private TextView tv_answer_info;
		private LinearLayout ll_shang;
		private GridView gv_url;
		private GridView gv_url_answer;
	}
	
	/**
	 * A non-static inner class, so it can inflate its cells with the outer adapter's Context.
	 */
	private class ListAdapterImage extends BaseAdapter {
		private List<String> listStr;

		public ListAdapterImage(List<String> list) {
			super();
			listStr = list;
		}

		@Override
		public int getCount() {
			return listStr.size();
		}

		@Override
		public Object getItem(int position) {
			return listStr.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (rowView == null) {
				// The cell is inflated with no parent, so the GridView sets its layout params when
				// it adds the cell.
				rowView = View.inflate(c, R.layout.item_gv_image, null);
				viewHolder = new ViewHolder();

				viewHolder.img_show = (ImageView) rowView
						.findViewById(R.id.img_show);

				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}
			// Each item is a URL string from the split, handed straight to the image loader.
			ImageLoader.getInstance().displayImage(getItem(position).toString(), viewHolder.img_show);
			return rowView;
		}

		class ViewHolder {
			private ImageView img_show;
		}
	}

}
