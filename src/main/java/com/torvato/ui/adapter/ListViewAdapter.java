/*
 * Binds items from the browse header's content list into list rows that hold a thumbnail, a title,
 * a second line, an extra detail and a checkbox. Row views are cached in a ViewHolder stored as
 * the tag and rebound on each call. The menu type decides what the second line and the extra
 * detail show. The transfer mode decides which item class is read: BrowserData for NAS, LocalData
 * otherwise. Each checkbox carries its position as its tag for the shared click listener.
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
import com.torvato.lib.core.net.OnDownloadedImage;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.ui.vo.LocalData;

import java.util.ArrayList;

public class ListViewAdapter extends MDBaseAdapter implements OnDownloadedImage{
	
	private View.OnClickListener mClickListener = null;
	
	class ViewHolder{
		
		ImageView imageview = null;
		TextView titleView = null;
		TextView dateView = null;
		TextView extraView = null;
		CheckBox checkbox = null;
		
	}
	
	// initialize
	
	public ListViewAdapter(Context context, EnumClass.MenuType menuType, int layout, Header browseHeader) {
		super(context, menuType, layout, browseHeader);
	}
	
	public ListViewAdapter(Context context, EnumClass.MenuType menuType, EnumClass.TransferMode transferMode, Header browseHeader) {
		super(context, menuType, R.layout.detail_listview, transferMode, browseHeader);
	}
	
	public ListViewAdapter(Context context, EnumClass.MenuType menuType, Header browseHeader) {
		super(context, menuType, R.layout.detail_listview, browseHeader);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		
		if (convertView == null) {
			// Null is returned when the layout id is -1 and there is no recycled view.
			if( -1 == mLayout )
				return convertView;
			
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(mLayout, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.imageview = (ImageView) view.findViewById(R.id.imageview);
			viewHolder.titleView = (TextView) view.findViewById(R.id.titleView);
			viewHolder.dateView = (TextView) view.findViewById(R.id.dateView);
			viewHolder.extraView = (TextView) view.findViewById(R.id.extraView);			
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		ArrayList<IData> iListData = mBrowseHeader.getContentData();
		if( iListData != null ) {
			int listCount = iListData.size();
			
			// Out-of-range positions return the view unbound, such as 2 in a 2-item list.
			if (listCount <= position) {
				return view;
			}
			
			
			ProgressBar progressbar = (ProgressBar)view.findViewById(R.id.progressBar);
			
			Data listData = (Data)iListData.get(position);
			
			if (viewHolder != null && listData != null) { 
				
				if(viewHolder.titleView != null)
					viewHolder.titleView.setText(listData.dcTitle);
				
				if(viewHolder.dateView != null) {
					// For music the date field shows the artist instead: upnpArtist in NAS mode
					// and the local artist otherwise. Every other menu type shows dcDate.
					if (EnumClass.MenuType.MUSIC == mMenuType) {
						if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
							viewHolder.dateView.setText(((BrowserData) listData).upnpArtist);
						} else {
							viewHolder.dateView.setText(((LocalData) listData).artist);
						}
					} else {
						viewHolder.dateView.setText(listData.dcDate);
					}
				}
				
				if(viewHolder.extraView != null) {
					// Only PHOTO, VIDEO and MUSIC set extraView, and other menu types leave its
					// text as it was.
					switch(mMenuType) {
						case PHOTO:
							if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
								// In NAS mode the first res entry of the BrowserData supplies
								// fixedSize, so that entry has to exist.
								viewHolder.extraView.setText(((BrowserData) listData).res.get(0).fixedSize);
							} else {
								viewHolder.extraView.setText(((LocalData) listData).fixedFileSize);
							}
							break;
							
						case VIDEO:
						case MUSIC:
							if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
								// Video and music share the duration branch, which again reads the
								// first res entry in NAS mode.
								viewHolder.extraView.setText(((BrowserData) listData).res.get(0).fixedDuration);
							} else {
								viewHolder.extraView.setText(((LocalData) listData).fixedDuration);
							}
							break;
					}
				}
				
				setThumbnailImage(listData, progressbar, viewHolder.imageview);	
				
				if(viewHolder.checkbox != null)
				{
					viewHolder.checkbox.setChecked(listData.isChecked());
					// Containers keep their checkbox hidden even in selection mode.
					if(isCheckBoxVisible && !listData.isContainer)
						viewHolder.checkbox.setVisibility(View.VISIBLE);
					else
						viewHolder.checkbox.setVisibility(View.GONE);
					
					// Tagging with the position lets the shared listener map a click back to its
					// item, and a null listener keeps any earlier one.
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
	
	/**
	 * Out-of-memory notifications from the image download callback are ignored.
	 */
	@Override
	public void onOutOfMemory(Object param)
	{
	}

}
