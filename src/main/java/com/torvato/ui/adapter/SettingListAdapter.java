/*
 * Shows a fixed settings menu. Its entries come from string array resources chosen by the mode
 * passed to the constructor, and each row pairs a text with an image from a parallel typed array
 * when the mode has one.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;

public class SettingListAdapter extends BaseAdapter {

	private Context		mContext;
	/**
	 * Indexed by the same position as typedArray, so an image array needs at least as many entries
	 * as its text array.
	 */
	private String[]	listData;
	private TypedArray	typedArray;
	
	public SettingListAdapter(Context c, EnumClass.SettingtListViewMode nOption) {
		mContext = c;
		LoadListData(nOption);
	}
	/**
	 * Account mode loads no images, so typedArray stays null and rows keep the image view's
	 * background from the layout. Any mode not listed falls back to the music and video browser
	 * arrays.
	 */
	private void LoadListData(EnumClass.SettingtListViewMode nOption) {
		switch(nOption) {
		case SET_OPT_MAIN:
			listData = mContext.getResources().getStringArray(R.array.setting_main);
			typedArray = mContext.getResources().obtainTypedArray(R.array.setting_main_image);			
			break;
		case SET_OPT_ACCOUNT:
			listData = mContext.getResources().getStringArray(R.array.setting_account);
			break;
		case SET_OPT_PHOTO:
			listData = mContext.getResources().getStringArray(R.array.setting_photo);
			typedArray = mContext.getResources().obtainTypedArray(R.array.setting_photo_image);			
			break;
		case SET_OPT_SNS:
			listData = mContext.getResources().getStringArray(R.array.setting_sns);
			typedArray = mContext.getResources().obtainTypedArray(R.array.setting_sns_image);			
			break;
		default:
			listData = mContext.getResources().getStringArray(R.array.setting_music_video_browser);
			typedArray = mContext.getResources().obtainTypedArray(R.array.setting_music_video_image);			
			break;
		}
	}
	
	@Override
	public int getCount() {
		int cnt = listData.length;

		return cnt;
	}

	@Override
	public Object getItem(int arg0) {
		// A position outside the array throws ArrayIndexOutOfBoundsException.
		String strItem = listData[arg0];
		
		return strItem;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;
		
		if( convertView == null ) 
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (LinearLayout) inflater.inflate(R.layout.setting_detail, null);
		}
		else 
		{
			view = (LinearLayout)convertView;
		}

		if(typedArray != null) {
			ImageView imageView = (ImageView)view.findViewById(R.id.detailImageView); 
			// getResourceId returns 0 when the entry is not a resource, and setting resource 0
			// clears the background.
			imageView.setBackgroundResource(typedArray.getResourceId(position, 0));
		}
		
		TextView textView = (TextView)view.findViewById(R.id.detailTextView);
		String strText = listData[position];
		textView.setText(strText);
		return view;
	}
}
