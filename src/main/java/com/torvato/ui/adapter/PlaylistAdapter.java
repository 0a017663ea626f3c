/*
 * Shows a list of PlayListInfo entries, one row per playlist with its name and a checkbox checked
 * from the entry. Rows are inflated from the given layout and recycled through a ViewHolder.
 * Checkbox visibility follows setCheckBoxVisible and takes effect on the next getView pass. The
 * row position is stored in each checkbox's tag, so one shared click listener can tell which row
 * was clicked.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.ui.vo.PlayListInfo;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter {
	
	protected Context mContext = null;
	private View.OnClickListener mClickListener = null;
	/**
	 * Only the reference is stored and read live, so changes to the list show after
	 * notifyDataSetChanged.
	 */
	protected List<PlayListInfo> mPlaylistInfo;
	/**
	 * A value of -1 means no layout, and getView then returns null for a new row.
	 */
	protected int mLayout = -1;
	protected boolean isCheckBoxVisible = false;
	
	public PlaylistAdapter(Context context,  int layout, List<PlayListInfo> playlistInfo) {
		mContext = context;
		mLayout = layout;
		mPlaylistInfo = playlistInfo;
	}
	
	class ViewHolder {
		ImageView imageview = null;
		TextView textView = null;
		CheckBox checkBox = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup pParent) {
		View view = convertView;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			if (-1 == mLayout) {
				return convertView;
			}

			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(mLayout, null);

			viewHolder = new ViewHolder();

			// The layout must provide static_title and check_item, because the binding below uses
			// them without null checks.
			viewHolder.imageview = (ImageView) view.findViewById(R.id.playlisticon);
			viewHolder.textView = (TextView) view.findViewById(R.id.static_title);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.check_item);
			
			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		if(mPlaylistInfo != null){
			
			int size = mPlaylistInfo.size();
			// An out-of-range position leaves the row unbound.
			if(size <= position){
				return view;
			}
			
			PlayListInfo playItem = mPlaylistInfo.get(position);
			
			if(viewHolder != null){
				viewHolder.textView.setText(playItem.playListName);
				viewHolder.checkBox.setChecked(playItem.isChecked);
				// INVISIBLE rather than GONE keeps the checkbox's space, so the row text does not
				// shift when checkboxes are shown or hidden.
				viewHolder.checkBox.setVisibility(isCheckBoxVisible ? View.VISIBLE : View.INVISIBLE);
				viewHolder.checkBox.setTag(position);
				 if (mClickListener != null) {
					 viewHolder.checkBox.setOnClickListener(mClickListener);
		            }
			}
		}
		return view;

		
	}
	@Override
    public int getCount() {
		int count = 0;
		if(mPlaylistInfo != null){
			count = mPlaylistInfo.size();	
		}
        return count; 
    } 
          
    @Override
    public Object getItem(int position) { 
    	// Null for a null list or an out-of-range position.
    	Object o = null;
    	if(mPlaylistInfo != null){
			int size = mPlaylistInfo.size();
			if(size > position){
    			o = mPlaylistInfo.get(position);
			}
    	}
    	
        return o; 
    } 
          
    @Override
    public long getItemId(int position) { 
        return position; 
    }
    
    /**
     * Only stored here; the listener is attached to each checkbox as rows are bound in getView.
     */
    public void setOnClickListener(View.OnClickListener clickListener){
		 mClickListener =  clickListener;
    }
    
    public void setCheckBoxVisible(boolean isVisible){
    	isCheckBoxVisible = isVisible;
    }
    
    public boolean getCheckBoxVisible(){
    	return isCheckBoxVisible;
    }
    

}
