package com.dratavia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavia.home.isurveillance.CreateProfile;
import com.dratavia.home.isurveillance.ServerList;
import com.dratavia.home.vo.ServerListVO;
import com.dratavia.isurveillance.R;
import com.dratavia.util.ImageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class ServerListAdapter.
 */
public class ServerListAdapter extends BaseAdapter implements Filterable{

	/** The my inflater. */
	private LayoutInflater myInflater;
	
	/** The server list vo. */
	private List<ServerListVO> dataList = new ArrayList<ServerListVO>();
	
	/** The searchdata list. */
	private List<ServerListVO> searchdataList =new ArrayList<ServerListVO>();
	
	/** The activity. */
	private Activity activity;
	
	/** The image util. */
	private ImageUtil imageUtil;
	
	/** The set switch. */
	private boolean setSwitch = false;
	
	 /** The value filter. */
 	ValueFilter valueFilter;

	/**
	 * Instantiates a new server list adapter.
	 *
	 * @param act the act
	 * @param serverListVO the server list vo
	 */
	public ServerListAdapter(Activity act, List<ServerListVO> serverListVO) {
		
		// Both lists start as the same object. Filtering later replaces dataList with a new list
		// and leaves searchdataList as the full source to filter from.
		this.activity = act;
		this.dataList = serverListVO;
		this.searchdataList = serverListVO;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return dataList.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public ServerListVO getItem(int position) {
		return dataList.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is just the position, so it refers to the currently shown (possibly filtered)
		// list.
		return position;
	}
	
	/**
	 * This only takes effect on the next getView, so the caller has to refresh the list
	 * afterwards.
	 */
	public void setSwitch(boolean set) {
		setSwitch = set;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		myInflater = LayoutInflater.from(activity);
		final ViewHolder holder;
		
		if (convertView == null) {
			// inflate (instantiate, measure, layout) the custom view
			convertView = myInflater.inflate(R.layout.server_list_data, null);
			// instantiate a view holder to optimize loading
			holder = new ViewHolder();
			holder.camera = (ImageView) convertView.findViewById(R.id.Camera);
			holder.Delete = (Button) convertView.findViewById(R.id.Delete);
			holder.edit = (Button) convertView.findViewById(R.id.edit);
			holder.Server_neme = (TextView) convertView.findViewById(R.id.Server_neme);
			holder.Server_ip = (TextView) convertView.findViewById(R.id.Server_ip);
			
			convertView.setTag(holder);
		} else {
			// re-use existing and visible view; use the view holder to gain access
			// to the newly populated content
			holder = (ViewHolder) convertView.getTag();
		}
		

		// Listeners are attached on every bind so that a reused row captures its current position
		// rather than the one it was first created for; edit and delete take the row's index in the
		// full (stored) list, also when a search shows a filtered one.
		final int stored = searchdataList.indexOf(dataList.get(position));
		holder.Delete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				((ServerList)activity).showAlertDialogDelete(activity.getString(R.string.delete),stored);
					
			}
		});
		holder.edit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			
				Intent it =new Intent();
	            Bundle bundle = new Bundle();
	            bundle.putInt("position", stored);
	            bundle.putSerializable("dataList",(Serializable) searchdataList);
	            it.putExtras(bundle);
	            it.setClass(activity, CreateProfile.class);
	            activity.startActivity(it);
			}
		});
		
		holder.Server_neme.setText(dataList.get(position).getProfileName());
		holder.Server_ip.setText("IP " + dataList.get(position).getServerIP());
		
		// Row 0 keeps the layout's hidden edit and delete buttons, also when it reuses another row's view.
		if(position ==0){
			holder.edit.setVisibility(View.GONE);
			holder.Delete.setVisibility(View.GONE);
		}
		if(setSwitch){
			if(position !=0){
				holder.edit.setVisibility(View.VISIBLE);
				holder.Delete.setVisibility(View.VISIBLE);
			}
				
		}else{
			if(position !=0){
				holder.edit.setVisibility(View.INVISIBLE);
				holder.Delete.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}


	/* (non-Javadoc)
	 * @see android.widget.Filterable#getFilter()
	 */
	public Filter getFilter() {
	    if (valueFilter == null) {
     		valueFilter=new ValueFilter();
     	}
     	return valueFilter;
    }
	
	/**
	 * The Class ValueFilter.
	 */
	private class ValueFilter extends Filter {
	    
    	/* (non-Javadoc)
    	 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
    	 */
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	    	
	        FilterResults results = new FilterResults();
	        // A null or empty constraint returns the whole source list unchanged.
	        if (constraint != null && constraint.length() > 0) {
	            ArrayList<ServerListVO> filterList = new ArrayList<ServerListVO>();
	             for (int i = 0; i < searchdataList.size(); i++) {
	            	 // The match is a case-insensitive substring test on the profile name; for
	            	 // example, "cam" matches "Camera1".
	            	 if ((searchdataList.get(i).getProfileName().toUpperCase()).contains(constraint.toString().toUpperCase())) {
	                    
	            		 // Matches are the source items themselves, so a row can find its stored index.
	            		  filterList.add(searchdataList.get(i));
	                }
	             }
	             results.count = filterList.size();
	             results.values = filterList;
	            }else{
	             results.count = searchdataList.size();
	             results.values = searchdataList;
	            }
            return results;
	    }

	    
    	@SuppressWarnings("unchecked")
		@Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
		     	
	    		 // From here on getView, getItem and the click handlers all index into this
	    		 // result.
	    		 dataList = (ArrayList<ServerListVO>) results.values;
	             notifyDataSetChanged();
	    }

	}
	
	/**
	 * The Class ViewHolder.
	 */
	static class ViewHolder {
		
		/** The camera. */
		private ImageView camera;
		
		/** The Delete. */
		private  Button Delete;
		
		/** The edit. */
		private  Button edit;
		
		/** The server_neme. */
		private TextView Server_neme;
		
		/** The server_ip. */
		private TextView Server_ip;
	}

}
