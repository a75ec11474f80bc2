package com.dratavia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavia.home.vo.ViewsVO;
import com.dratavia.isurveillance.R;

import java.util.List;

/**
 * The Class GroupExpandableAdapter.
 */
public class GroupExpandableAdapter extends BaseExpandableListAdapter {
	
	/** The data list. */
	private List<ViewsVO> dataList;
	
	/** The activity. */
	private Activity activity;

	/**
	 * Instantiates a new group expandable adapter.
	 *
	 * @param act the act
	 * @param dataList the data list
	 */
	public GroupExpandableAdapter(Activity act, List<ViewsVO> dataList) {

		// The list is kept by reference, so changes the caller makes to it show up here after the
		// list view is refreshed.
		this.activity = act;
		this.dataList = dataList;

	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupCount()
	 */
	
	public int getGroupCount() {
		return dataList.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
	
	public int getChildrenCount(int groupPosition) {
		// Each group's child count is its getResult() size, and child 0 of every group is drawn as
		// the "show all" row.
		return dataList.get(groupPosition).getResult().size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroup(int)
	 */
	
	public Object getGroup(int groupPosition) {
		return dataList.get(groupPosition);
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChild(int, int)
	 */
	
	public Object getChild(int groupPosition, int childPosition) {
		return dataList.get(groupPosition).getResult().get(childPosition);
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupId(int)
	 */
	
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	 */
	
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
	
	public boolean hasStableIds() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 */
	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Views are reused through the holder stored as the tag, so every field must be set on
		// each call, not only when the view is first inflated.
		final LayoutInflater myInflater = LayoutInflater.from(activity);
		GroupHolder groupHolder;

		if (convertView == null) {
			// inflate (instantiate, measure, layout) the custom view
			 convertView = myInflater.inflate(R.layout.group_item, null);
                
                // create a view holder
                groupHolder = new GroupHolder();
                groupHolder.image1 = (ImageView) convertView.findViewById(R.id.image1);
                groupHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
                convertView.setTag(groupHolder);
            
		} else {
			groupHolder = (GroupHolder) convertView.getTag();		
		}
		
		//To Do: still need to set the picture
		groupHolder.text1.setText(dataList.get(groupPosition).getTitle());
		
		return convertView;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
	 */
	
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		final LayoutInflater myInflater = LayoutInflater.from(activity);
		
        ChildHolder childHolder;

        if (convertView == null) {
            // Inflate the custom view
            convertView = myInflater.inflate(R.layout.child_item, null);
                
                // Create a view holder
                childHolder = new ChildHolder();
                childHolder.image2 = (ImageView) convertView.findViewById(R.id.image2);
                childHolder.text2 = (TextView) convertView.findViewById(R.id.text2);
                childHolder.text3 = (TextView) convertView.findViewById(R.id.text3);
                convertView.setTag(childHolder);
            
        } else {
        	childHolder = (ChildHolder) convertView.getTag();
        }
        
        if (childPosition == 0) {
			// A reused camera row carries its 30-pixel top margin, so it is cleared here.
			((RelativeLayout.LayoutParams) childHolder.text3.getLayoutParams()).setMargins(0, 0, 0, 0);
			childHolder.text3.setText(activity.getString(R.string.show_all_videos));
			// The count shown is the result size minus one because row 0 is the "show all" entry;
			// for example, 5 results display as "4" followed by the all-videos label.
			childHolder.text2.setText(dataList.get(groupPosition).getResult().size()-1 +" "+activity.getString(R.string.all_videos));
			// This is made visible again here because a reused view may have had it hidden by a
			// later row.
			childHolder.text2.setVisibility(View.VISIBLE);
		}
		else{
			  // Rows after the first push text3 down by a 30-pixel top margin, since text2 is
			  // hidden for them.
			  RelativeLayout.LayoutParams head_params = (RelativeLayout.LayoutParams) childHolder.text3.getLayoutParams();
		      head_params.setMargins(0, 30, 0, 0);
		      childHolder.text3.setLayoutParams(head_params);
			//To Do: still need to set the picture
			childHolder.text3.setText(dataList.get(groupPosition).getResult().get(childPosition).getSubtitle());
			childHolder.text2.setVisibility(View.GONE);
		}

		
		
		return convertView;
	}

	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * The Class GroupHolder.
	 */
	public class GroupHolder{
		
		/** The image1. */
		public ImageView image1;
		
		/** The text1. */
		public TextView text1;
	}
	
	/**
	 * The Class ChildHolder.
	 */
	public class ChildHolder{
		
		/** The image2. */
		public ImageView image2;
		
		/** The text2. */
		public TextView text2;
		
		/** The text3. */
		public TextView text3;
		
	}

}
