/*
 * Shows story items with a name, cover image and play button, and plays one story's audio at a
 * time. An integer list kept index-aligned with the story list marks each row as 0 (closed) or 1
 * (open); getView draws each row from that flag. Tapping a play button finds the row's on-screen
 * view, attaches a SeekBarChangeEvent to its progress bar and calls changeState. changeState opens
 * the tapped row, closes every other row, and starts a new Player through the handler. When
 * playback completes, the listener registered in onProgressChanged moves on to the next row, or
 * back to the first row after the last.
 */
package com.brabeno.kindergarten.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.TellStoryInfo;
import com.brabeno.kindergarten.util.DateUtil;
import com.brabeno.kindergarten.util.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * 听故事
 */
public class TellStoryAdapter extends BaseAdapter{
	/** 听故事列表数据 **/
	public List<TellStoryInfo> list; 
	private Context context;

	/**
	 * At most one Player is kept; changeState replaces it whenever a row opens, and changeState or
	 * closeVoice stops it.
	 */
	private Player player;
	//临时记录播放状态的列表
	private List<Integer> vioce_state;
	//临时记录播放器位置
	private int current_player_pos;
	//播放时的item布局
	private View child_view;
	//子布局的进度条
	private SeekBar seek_bar;
	//区域父布局
	private ListView listview;
	//区域子布局当前播放时间
	private TextView item_current_time;
	//区域子布局总时长
	private TextView item_time_end;
	
	/**
	 * The ListView is kept so that a list position can be mapped to the row view that is currently
	 * on screen.
	 */
	public TellStoryAdapter(Context context,ListView listview) {
		this.context = context;
		list = new ArrayList<TellStoryInfo>();
		vioce_state = new ArrayList<Integer>();
		this.listview=listview;
	}
	
	/** 清空数据，初始化adapter **/
	public void clear() {
		// Both lists are emptied together so that they stay index-aligned.
		list.clear();
		vioce_state.clear();
		notifyDataSetChanged();
	}

	/** 添加数据 **/
	public void appendList(List<TellStoryInfo> datas) {
		if (datas != null && datas.size() > 0) {
			list.addAll(datas);
			// Each new item starts closed (0), so vioce_state.get(pos) in getView has an entry for
			// every row.
			for (int k = 0; k < datas.size(); k++) {
				vioce_state.add(0);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if(list!=null&&list.size()>0){
			return list.size();	
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are recycled: a holder is built only for a freshly inflated view, and later calls
		// reuse it through the view's tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_tellstory_detail, null);
			holder = new ViewHolder();
			holder.rlyt_item=(RelativeLayout) convertView.findViewById(R.id.rlyt_item);
			holder.item_img = (ImageView) convertView.findViewById(R.id.item_img);
			holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
			holder.item_time = (TextView) convertView.findViewById(R.id.item_time);
			holder.item_voice_btn = (ImageView) convertView.findViewById(R.id.item_voice_btn);
			holder.llyt_voice_item = (LinearLayout) convertView.findViewById(R.id.llyt_voice_item);
			holder.tv_last_space = (TextView) convertView.findViewById(R.id.tv_last_space);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String name = list.get(pos).getName();
		
		holder.item_name.setText(name);
		//设置图片
		String img_url = list.get(pos).getImg_url();
		ImageLoader.getInstance().displayImage(img_url, holder.item_img);
		//设置播放状态voice_state  0是关闭状态1是打开状态
		if(vioce_state.get(pos)==1){
			holder.llyt_voice_item.setVisibility(View.VISIBLE);
			holder.item_voice_btn.setBackgroundResource(R.drawable.ic_pause_circle_normal);
		}else{
			holder.llyt_voice_item.setVisibility(View.GONE);
			holder.item_voice_btn.setBackgroundResource(R.drawable.ic_play_circle_normal);
		}
		//判断是否是最后一个数据
		if(pos==list.size()-1){
			// Only the last row shows the extra spacer view.
			holder.tv_last_space.setVisibility(View.VISIBLE);
		}else{
			holder.tv_last_space.setVisibility(View.GONE);
		}
		
		
		holder.item_voice_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// pos is the final parameter of this getView call, so each button remembers its
				// own row.
				current_player_pos=pos;
				// Converts the list position to a child index among the visible rows, for example
				// pos 5, one header and first visible position 3 give child 3.
				child_view = listview.getChildAt(pos + listview.getHeaderViewsCount() - listview.getFirstVisiblePosition());
				// If the row is off screen the tap has no effect.
				if( child_view != null ){  
					seek_bar = (SeekBar) child_view.findViewById(R.id.progress);
					item_current_time = (TextView) child_view.findViewById(R.id.item_current_time);
					item_time_end = (TextView) child_view.findViewById(R.id.item_time_end);
					seek_bar.setProgress(0);
					item_time_end.setText("");
					seek_bar.setOnSeekBarChangeListener(new SeekBarChangeEvent(item_current_time,item_time_end,current_player_pos));
					// The seek bar is reset and given a listener bound to this row before playback
					// starts.
					changeState(current_player_pos, seek_bar,list.get(current_player_pos).getVoice_url());
					
				}  
				
			}
		});
		
		
		return convertView;
	}
	/**
	 * 改变播放状态的方法
	 * @param position
	 * @param seek_bar 当前播放条目的进度条
	 * @param voice_url 语音地址
	 */
	//voice_state  0是关闭状态1是打开状态
	public void changeState(int position,SeekBar seek_bar,String voice_url){
		//点击的条目切换开关状态，其余条目全部关闭
		if(vioce_state!=null&&vioce_state.size()>0){
			// Example: with states [0,1,0], tapping row 2 gives [0,0,1], and tapping row 1 gives
			// [0,0,0].
			for(int i=0;i<vioce_state.size();i++){
				if(position==i){
					if(vioce_state.get(position)==1){
						vioce_state.set(position, 0);
					}else{
						vioce_state.set(position, 1);
					}
				}else{
					vioce_state.set(i, 0);
				}
			}
		}
		// The list is redrawn before playback so that open and closed rows update at once.
		notifyDataSetChanged();
		//判断状态是关还是开 然后播放声音
		if(vioce_state.get(position)==1){
			//停止正在播放的声音，再播放新的
			if(player!=null&&player.mediaPlayer!=null&&player.mediaPlayer.isPlaying()){
				player.stop();
			}
			// The new Player is built with the seek bar of the row that was opened.
			player=new Player(seek_bar);
			// The URL is passed through the Handler, so playUrl runs from that Handler's message
			// queue and not directly inside this call.
			Message msg = handler.obtainMessage();  
			msg.what = 0;  
			msg.obj = voice_url;  
			handler.sendMessage(msg);
		}else{		
			//停止播放声音
			if(player!=null){
				player.stop();
			}
		}
	}
	Handler handler = new Handler(){  
		@Override  
		public void handleMessage(Message msg) {  
			// Appending "" turns the message object into a String.
			player.playUrl(msg.obj+"");  
			
		}  
	};  
	//关闭声音
	public void closeVoice(){
		if(player!=null){
			player.stop();
		}
	}
	
	
static	class ViewHolder {
		RelativeLayout rlyt_item;
		ImageView item_img,item_voice_btn;
		TextView item_name,tv_last_space,item_time;
		LinearLayout llyt_voice_item;
	}
	/**
	 * Shows the elapsed and total time for one row, lets the user seek, and advances playback to
	 * the next row when a story ends.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {  
        int progress;  
        TextView item_current_time, item_time_end;  
        int pos;  
        public SeekBarChangeEvent(TextView item_current_time,TextView item_time_end, int pos) {  
            this.item_current_time = item_current_time;;  
            this.item_time_end = item_time_end;  
            this.pos = pos;  
        }  
		@Override  
		public void onProgressChanged(SeekBar seekBar, int progress,  
		        boolean fromUser) {  
			if (player.mediaPlayer != null) {  
				 // Scales the bar position into milliseconds, for example progress 50 of max 100
				 // on a 200000 ms track gives 100000.
				 this.progress = progress * player.mediaPlayer.getDuration()  
				         / seekBar.getMax();  
				item_time_end.setText(DateUtil.longToStringNoYear_(player.mediaPlayer.getDuration()));  
				item_current_time.setText(DateUtil.longToStringNoYear_(this.progress));  
	            //当播放完毕，自动播放下一条 改变状态 
	            player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer arg0) {
						 //改变当前布局的状态
		            	if(pos!=(list.size()-1)){
		            		// When the story at pos is not the last one, the next row is played.
		            		current_player_pos=current_player_pos+1;
		            	}else{
		            		// After the last story, playback returns to the first row.
		            		current_player_pos=0;
		            	}
		                // This uses the same visible-child lookup as the click handler; if the
		                // next row is off screen, playback does not continue.
		                child_view = listview.getChildAt(current_player_pos + listview.getHeaderViewsCount() - listview.getFirstVisiblePosition());
		                if( child_view != null ){  
		                	
		                	seek_bar = (SeekBar) child_view.findViewById(R.id.progress);  
		                	item_current_time = (TextView) child_view.findViewById(R.id.item_current_time);  
		                	item_time_end = (TextView)child_view. findViewById(R.id.item_time_end);  
		                	
		                	seek_bar.setOnSeekBarChangeListener(new SeekBarChangeEvent(item_current_time, item_time_end, current_player_pos));  
		                	changeState(current_player_pos, seek_bar,list.get(current_player_pos).getVoice_url());
		                } 
					}
				});  
			} else {  
				// If there is no media player, the labels are reset.
				item_time_end.setText("");  
				item_current_time.setText("00:00"); 
			}  
		}  

		@Override  
		public void onStartTrackingTouch(SeekBar seekBar) {  
		}  
		@Override  
		public void onStopTrackingTouch(SeekBar seekBar) {  
			// Seeks to the millisecond value that onProgressChanged last computed.
			player.mediaPlayer.seekTo(progress);  
		}  
	}
	  
	
}
