/*
 * Supplies grid cells that show a thumbnail and a selection checkbox for each entry in the browse
 * header's content list. Inflated views are reused through a holder stored in the view tag. The
 * constructors pass through to MDBaseAdapter, and two of them fix the square layout. getView reads
 * the list from mBrowseHeader on every call and hands image loading to setThumbnailImage along
 * with the cell's progress bar. It also mirrors each item's checked state and tags the checkbox
 * with its position so that one shared click listener can tell which item was tapped.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.Data;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;

import java.util.ArrayList;

public class ThumbnailViewAdapter extends MDBaseAdapter {

	/**
	 * Shared by every checkbox. While it is null, bound checkboxes keep whatever listener they
	 * already had.
	 */
	private View.OnClickListener mClickListener = null; 
	
	public ThumbnailViewAdapter(Context context, EnumClass.MenuType menuTypeIndex, int layout,Header BrowseHeader) {
		super(context, menuTypeIndex, layout,BrowseHeader);
	}
	public ThumbnailViewAdapter(Context context, EnumClass.MenuType menuTypeIndex, EnumClass.TransferMode TransferMode, Header BrowseHeader) {
		super(context, menuTypeIndex,R.layout.detail_squareview2, TransferMode, BrowseHeader);
	}
	public ThumbnailViewAdapter(Context context, EnumClass.MenuType menuTypeIndex, Header BrowseHeader) {
		super(context, menuTypeIndex,R.layout.detail_squareview2, BrowseHeader);
	}
	
	
	/**
	 * Caches the lookups so recycled cells skip findViewById. Either field is null if the layout
	 * has no view with that id.
	 */
	static class ViewHolder
	{
		ImageView imageview = null;
		CheckBox checkbox = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) 
	{
		View view = convertView;
		ViewHolder 	holder = null;
		
		if (convertView == null){
			//D -1: no layout to inflate
			if (-1 == mLayout ){
				 return convertView;
			}
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = inflater.inflate(mLayout, null);
			holder = new ViewHolder();
			holder.imageview = (ImageView)view.findViewById(R.id.imageview); 
			holder.checkbox = (CheckBox)view.findViewById(R.id.checkbox);
			
			view.setTag(holder);
		}else {
			// Views reused here were tagged with a holder when they were first inflated above.
			holder = (ViewHolder)view.getTag();
		}
		
		 
		ArrayList <IData> listData = mBrowseHeader.getContentData();
		if (null != listData) {
			int listSize = listData.size();
			if (listSize <= position) {
				//D position beyond the list: return the view unchanged
				return view;		
			}			
			// The progress bar is looked up on each bind rather than kept in the holder.
			ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);		
			// Items must be Data instances, or this cast throws.
			Data BrowserData = (Data)listData.get(position);
			if (holder != null && BrowserData != null)
			{				
				this.setThumbnailImage (BrowserData, progressBar, holder.imageview);
				if (null != holder.checkbox) {
					holder.checkbox.setChecked(BrowserData.isChecked());
					holder.checkbox.setVisibility( isCheckBoxVisible ? View.VISIBLE:View.GONE);				
					// Reset on every bind because a recycled checkbox may still carry an earlier
					// position. The click listener reads this tag to find the item.
					holder.checkbox.setTag(Integer.valueOf(position));
					if (mClickListener != null) {
						holder.checkbox.setOnClickListener(mClickListener);
					}	
				}							
			}
		}
		return view;
	}


	@Override
	public void setOnClickListener(View.OnClickListener clickListener) {
		mClickListener = clickListener;
	}
	@Override
	public void onOutOfMemory(Object object) {
	}
	
	
}
