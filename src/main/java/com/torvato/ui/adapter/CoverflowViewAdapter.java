/*
 * Binds items from the browse header's content list into cover-flow cells whose size comes from
 * dimension resources. A cell is inflated once from the inherited layout id, and its views are
 * cached in a ViewHolder stored as the view tag. Later calls rebind the title, thumbnail and
 * checkbox for the requested position. The listener given to setOnClickListener goes on each bound
 * checkbox, whose tag holds the item position.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.Data;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.widget.MDCoverFlow;

import java.util.ArrayList;

public class CoverflowViewAdapter extends MDBaseAdapter {
	
	// variables

	float mDimenWidth = 140;
	/**
	 * These sizes are in pixels, and each constructor replaces all three through initDimen.
	 */
	float mDimenHeight = 140;
	float mDimenTextHeight = 50;
	
	private View.OnClickListener mClickListener = null;
	
	/**
	 * Exposes the cached thumbnail view through MDCoverFlow's CoverflowHold interface.
	 */
	class ViewHolder implements MDCoverFlow.CoverflowHold{

		ImageView imageview = null;
		TextView textView = null;
		CheckBox checkbox = null;

		@Override
		public ImageView getImageView() {
			return imageview;
		}
		
	}
	
	// initialize
	
	public CoverflowViewAdapter(Context context, EnumClass.MenuType menuType, int alayout, Header browseHeader) {
		super(context, menuType, alayout, browseHeader);
		initDimen();
	}
	
	public CoverflowViewAdapter(Context context, EnumClass.MenuType menuType, EnumClass.TransferMode transferMode, Header browseHeader) {
		super(context, menuType, R.layout.detail_coverflowview, transferMode, browseHeader);
		initDimen();
	}
	
	public CoverflowViewAdapter(Context context, EnumClass.MenuType menuType, Header browseHeader) {
		super(context, menuType, R.layout.detail_coverflowview, browseHeader);
		initDimen();
	}
	
	private void initDimen() {
		
		// Resources.getDimension returns pixels as a float, and getView truncates it with an int
		// cast, so 140.7 becomes 140.
		mDimenWidth = mContext.getApplicationContext().getResources().getDimension(R.dimen.dip_coverflow_width);
		mDimenHeight = mContext.getApplicationContext().getResources().getDimension(R.dimen.dip_coverflow_height);
		mDimenTextHeight = mContext.getApplicationContext().getResources().getDimension(R.dimen.dip_grid_title_height);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		ViewHolder viewHolder;
		if (convertView == null) {
			// With no layout id (-1) and no recycled view there is nothing to inflate, so null is
			// returned.
			if( -1 == mLayout )
				return convertView;
			
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(mLayout, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.imageview = (ImageView) view.findViewById(R.id.imageview);
			// The param classes match the parents this layout expects: FrameLayout for the image
			// and LinearLayout for the title, each as wide as the cell.
			viewHolder.imageview.setLayoutParams(new FrameLayout.LayoutParams((int) mDimenWidth, (int) mDimenHeight));
			
			viewHolder.textView = (TextView) view.findViewById(R.id.textView);
			viewHolder.textView.setLayoutParams(new LinearLayout.LayoutParams((int) mDimenWidth, (int) mDimenTextHeight));
			
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		ArrayList<IData> iListData = mBrowseHeader.getContentData();
		if( iListData != null ) {
			int listCount = iListData.size();
			
			// A position at or past the list end, such as 4 in a 4-item list, returns the view
			// without rebinding it.
			if (listCount <= position) {
				return view;
			}
			
			
			
			// The progress bar is not cached in the holder, so it is found again on each call and
			// handed to setThumbnailImage with the image view.
			ProgressBar progressbar = (ProgressBar)view.findViewById(R.id.progressBar);
			
			Data browserData = (Data)iListData.get(position);
			
			if (viewHolder != null && browserData != null) { 
				
				if(viewHolder.textView != null)
					viewHolder.textView.setText(browserData.dcTitle);
				
				setThumbnailImage(browserData, progressbar, viewHolder.imageview);	
				
				if(viewHolder.checkbox != null)
				{
					viewHolder.checkbox.setChecked(browserData.isChecked());
					// Visibility follows only isCheckBoxVisible, so containers also show a
					// checkbox here.
					viewHolder.checkbox.setVisibility(isCheckBoxVisible ? View.VISIBLE : View.GONE);					
					// Storing the position lets the shared click listener tell which item's
					// checkbox was clicked.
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
