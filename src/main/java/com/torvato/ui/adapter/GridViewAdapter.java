/*
 * Binds items from the browse header's content list into square grid cells. A cell is inflated
 * once from the inherited layout id, which defaults to detail_squareview. Its image, title and
 * checkbox are cached in a ViewHolder kept as the view tag, and each call rebinds the title,
 * thumbnail and checkbox state for the position.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.Data;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;

import java.util.ArrayList;

public class GridViewAdapter extends MDBaseAdapter {
	
	private View.OnClickListener mClickListener = null;
	
	class ViewHolder{
		
		ImageView imageview = null;
		TextView textView = null;
		CheckBox checkbox = null;
		
	}
	
	// initialize
	
	public GridViewAdapter(Context context, EnumClass.MenuType menuType, int layout, Header browseHeader) {
		super(context, menuType, layout, browseHeader);
	}
	
	public GridViewAdapter(Context context, EnumClass.MenuType menuType, EnumClass.TransferMode transferMode, Header browseHeader) {
		super(context, menuType, R.layout.detail_squareview, transferMode, browseHeader);
	}
	
	public GridViewAdapter(Context context, EnumClass.MenuType menuType, Header browseHeader) {
		super(context, menuType, R.layout.detail_squareview, browseHeader);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (convertView == null) {
			// Returns null when no layout id is set (-1) and there is no view to recycle.
			if( -1 == mLayout )
				return convertView;
			
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(mLayout, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.imageview = (ImageView) view.findViewById(R.id.imageview);
			viewHolder.textView = (TextView) view.findViewById(R.id.textView);
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		ArrayList<IData> iListData = mBrowseHeader.getContentData();
		if( iListData != null ) {
			int listCount = iListData.size();
			
			// Positions at or past the list size, such as 7 in a 7-item list, return the view
			// unbound.
			if (listCount <= position) {
				return view;
			}			
			ProgressBar progressbar = (ProgressBar)view.findViewById(R.id.progressBar);
			
			Data browserData = (Data)iListData.get(position);
			
			if (viewHolder != null && browserData != null) { 
				
				if(viewHolder.textView != null)
					viewHolder.textView.setText(browserData.dcTitle);
				
				// The thumbnail is handed to the inherited setThumbnailImage together with the
				// item and a progress bar that is looked up fresh on each call.
				setThumbnailImage(browserData, progressbar, viewHolder.imageview);
				
				if(viewHolder.checkbox != null)
				{
					viewHolder.checkbox.setChecked(browserData.isChecked());
					// Containers get no visible checkbox even while isCheckBoxVisible is true, and
					// all other items follow that flag.
					if(isCheckBoxVisible && !browserData.isContainer)
						viewHolder.checkbox.setVisibility(View.VISIBLE);
					else
						viewHolder.checkbox.setVisibility(View.GONE);
					
					// The position tag lets the one shared listener tell which item was clicked,
					// and a null listener leaves any earlier one on a recycled checkbox.
					viewHolder.checkbox.setTag(position);					
					
					if (null != mClickListener) {
						viewHolder.checkbox.setOnClickListener(mClickListener);
					}
				}
			}
		}
		return view;
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener clickListener)
	{
		mClickListener = clickListener;
	}
	
	@Override
	public void onOutOfMemory(Object param)
	{
	}

}
