/*
 * Binds a list of video file records to rows that show each record's start time as a formatted
 * date and time, with one selected row highlighted. getView reuses rows through a holder, sets the
 * background by comparing the position with selectItem, then parses the start time string into
 * epoch milliseconds. setSelectItem only changes the field, so the highlight moves when rows are
 * next bound.
 */
package com.dratavia.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratavia.home.vo.VideoFileListVO;
import com.dratavia.isurveillance.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoPlayerAdapter extends BaseAdapter {

	private ArrayList<VideoFileListVO> videoFileListVO;
	private LayoutInflater myInflater;
	private Activity activity;
	/**
	 * Index of the highlighted row; row 0 is highlighted until setSelectItem is called.
	 */
	private int selectItem = 0;
	
	public VideoPlayerAdapter(Activity act, ArrayList<VideoFileListVO> videoFileListvo) {
		this.activity = act;
		this.videoFileListVO = videoFileListvo;
	}

	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return videoFileListVO == null ? 0 : videoFileListVO.size();
	}
	
	public void setSelectItem(int p_selectItem) {
		selectItem = p_selectItem;
	}

	public Object getItem(int position) {
		return videoFileListVO.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		myInflater = LayoutInflater.from(activity);
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.video_list_item, null);
			// instantiate a view holder to optimize loading
			holder = new ViewHolder();
			holder.startTime = (TextView) convertView.findViewById(R.id.startTime);
			
			convertView.setTag(holder);
		} else {
			// re-use existing and visible view; use the view holder to gain access
			// to the newly populated content
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches set a background, so a reused row never keeps another row's highlight.
		if (position == this.selectItem) {
			convertView.setBackgroundResource(R.color.gray8);
		} else {
			convertView.setBackgroundResource(R.color.white);
		}
		
		String string = videoFileListVO.get(position).getStartTime();
		// "/Date(1400000000000+0800)/" becomes "1400000000000"; any other offset stays in the
		// text, and Long.parseLong then throws NumberFormatException.
		String text = string.replace("/Date(", "");
		text = text.replace("+0800)/", "");
		text = text.trim();
		Log.e("text","text:"+text);

		// The removed offset is not applied; the time is formatted in the device's default time
		// zone and locale.
		Date dt = new Date(Long.parseLong(text)); 

		DateFormat mediumFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

		
		holder.startTime.setText(mediumFormat.format(dt));
		
		return convertView;
	}

	class ViewHolder {
		private TextView startTime;
	}
}
