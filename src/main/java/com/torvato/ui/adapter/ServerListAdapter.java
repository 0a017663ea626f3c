/*
 * Binds server entries to list rows. Each entry is drawn either as a group title row, with an
 * optional refresh button and loading indicator, or as a server row with a login icon, a modify or
 * logout button and a selection checkbox. getView first hides every optional part of the recycled
 * row, then reveals only the parts the entry calls for. The public flags isCheckBoxVisible and
 * isAutoDetectorLoading, and the listeners given to the setters, are read on each getView call, so
 * changes show when rows are next drawn.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.ui.vo.ServerInfoData;

import java.util.ArrayList;

public class ServerListAdapter extends ArrayAdapter<ServerInfoData> {
	
	private ArrayList<ServerInfoData> mItems = null;
	private View.OnClickListener mCheckBoxClickListener = null;
	private View.OnClickListener mRefreshClickListener = null;
	private View.OnClickListener mModifyClickListener = null;
	private View.OnClickListener mLogoutClickListener = null;
	
	
	/**
	 * When true, server rows that weren't auto-detected show their checkbox, and their modify and
	 * logout buttons are hidden if a checkbox listener is set.
	 */
	public boolean isCheckBoxVisible = false;
	/**
	 * When true, auto-detector title rows show the loading text and progress bar instead of the
	 * refresh button.
	 */
	public boolean isAutoDetectorLoading = false;
	/**
	 * Layout inflated for each new row; the same id is passed to the superclass constructor.
	 */
	private int mViewResourceId;
	
	
	public ServerListAdapter(Context context, int textViewResourceId,
			ArrayList<ServerInfoData> items) {
		super(context, textViewResourceId, items);
		
		mViewResourceId = textViewResourceId;
		// Same list the superclass holds, read directly in getView by position.
		this.mItems = items;
	
	}
	
	/**
	 * View Holder
	 */
	class ViewHolder {
		public RelativeLayout mRelat;
		public LinearLayout mLinear;
		public ImageButton mRefresh;
		public TextView mTitleName;
		public ImageView mLogInIcon;		
		public TextView mStaticTitle;
		public CheckBox mCheckBox;
		public ImageButton mBtnModify;
		public ImageButton mBtnLogout;
		public TextView mLoadingTitle;
        public ProgressBar mProgressBar;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder viewHolder = null;
		
		if (v == null) {
			
			LayoutInflater vi = (LayoutInflater) getContext()
			            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mViewResourceId, null);
			
				viewHolder = new ViewHolder();
				viewHolder.mLinear = (LinearLayout) v.findViewById(R.id.title_layout);
				viewHolder.mRefresh = (ImageButton) v.findViewById(R.id.btn_refresh);
				viewHolder.mRelat = (RelativeLayout) v.findViewById(R.id.item_layout);
				viewHolder.mTitleName = (TextView) v.findViewById(R.id.title_name);
				viewHolder.mLogInIcon = (ImageView) v.findViewById(R.id.loginOk);
				viewHolder.mStaticTitle = (TextView) v.findViewById(R.id.static_title);
				viewHolder.mCheckBox = (CheckBox) v.findViewById(R.id.check_item);
				viewHolder.mBtnModify = (ImageButton)v.findViewById(R.id.item_btn_modify);
				viewHolder.mBtnLogout = (ImageButton)v.findViewById(R.id.item_btn_logout);
				viewHolder.mLoadingTitle = (TextView) v.findViewById(R.id.loadingTitle);
		        viewHolder.mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				v.setTag(viewHolder);
							
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		
		ServerInfoData serverData = null;
		
		// Positions outside the list, and null entries, return the row without hiding or resetting
		// any of its parts.
		if (mItems != null && mItems.size() > position) {
			
			serverData = mItems.get(position);
			
			if (serverData == null) return v;		
			
			/*************************************************************/
			/* 우선 모든 Layout을 감추고 Data셋팅 및 속성셋팅한다.       */
			/*************************************************************/
			viewHolder.mLoadingTitle.setVisibility(View.GONE);
            viewHolder.mProgressBar.setVisibility(View.GONE);
			viewHolder.mLogInIcon.setVisibility(View.GONE);
			viewHolder.mRefresh.setVisibility(View.GONE);
			viewHolder.mLinear.setVisibility(View.GONE);
			viewHolder.mRelat.setVisibility(View.GONE);
			viewHolder.mCheckBox.setVisibility(View.GONE);

			/*************************************************************/
			/* Title 인 경우 							           		 */
			/* Title 과 새로고침바(ProgressBar) Layout 을 보임으로 바꾸고*/
			/* contents 를 Setting													 */
			/*************************************************************/
			if (serverData.isTitle) {
				viewHolder.mLinear.setVisibility(View.VISIBLE);
				viewHolder.mTitleName.setText(serverData.ipDomain);
				viewHolder.mLinear.setFocusableInTouchMode(false);
				viewHolder.mLinear.setFocusable(false);
				
				/********************************************************/
				/* Refresh Layout setting              									*/
				/********************************************************/
				viewHolder.mLinear.setVisibility(View.VISIBLE);
				// The title bar itself gets no click listener; only the refresh button can react.
				viewHolder.mLinear.setOnClickListener(null);
				
				// Only title rows marked isAutoDetector get the loading indicator or the refresh
				// button; other title rows show just the text.
				if (isAutoDetectorLoading) {
					if (serverData.isAutoDetector) {
						viewHolder.mLoadingTitle.setVisibility(View.VISIBLE);
						viewHolder.mProgressBar.setVisibility(View.VISIBLE);
						viewHolder.mRefresh.setOnClickListener(null);						
					}
				} else {
					if (serverData.isAutoDetector) {
						viewHolder.mRefresh.setVisibility(View.VISIBLE);
						if(null != mRefreshClickListener) viewHolder.mRefresh.setOnClickListener(mRefreshClickListener);
					}
				}
				
			} else {
				
				viewHolder.mRelat.setVisibility(View.VISIBLE);
				
				if (serverData.isLoginData) {
					
					viewHolder.mLogInIcon.setVisibility(View.VISIBLE);
					// The modify and logout buttons aren't reset with the other parts above, so
					// each branch sets the visibility of both.
					viewHolder.mBtnModify.setVisibility(View.GONE);					
					viewHolder.mBtnLogout.setVisibility(View.VISIBLE);
					// The position tag lets the shared logout and modify listeners find the entry,
					// and setFocusable(false) keeps the button from taking focus away from the
					// list row.
					viewHolder.mBtnLogout.setTag(position);
					if(null != mLogoutClickListener)
					{
						viewHolder.mBtnLogout.setOnClickListener(mLogoutClickListener);
						viewHolder.mBtnLogout.setFocusable(false);
					}					
				}
				else {
					viewHolder.mBtnLogout.setVisibility(View.GONE);
					viewHolder.mBtnModify.setVisibility(View.VISIBLE);
					viewHolder.mBtnModify.setTag(position);
					if(null != mModifyClickListener)
					{
						viewHolder.mBtnModify.setOnClickListener(mModifyClickListener);
						viewHolder.mBtnModify.setFocusable(false);
					}					
				}
				
				viewHolder.mStaticTitle.setText(serverData.ipDomain);
				
				if (serverData.isAutoDetector) {
					
					// The entry itself is set unchecked, and the checkbox is hidden with no
					// listener, so auto-detected servers can't be selected through this row.
					serverData.isChecked = false;
					viewHolder.mCheckBox.setChecked(serverData.isChecked);
					viewHolder.mCheckBox.setVisibility(View.GONE);
					viewHolder.mCheckBox.setOnClickListener(null);
					
				} else {
					viewHolder.mCheckBox.setChecked(serverData.isChecked);
					
					if (isCheckBoxVisible) {
						viewHolder.mCheckBox.setVisibility(View.VISIBLE);
					} else {
						viewHolder.mCheckBox.setVisibility(View.GONE);
					}				
					
					viewHolder.mCheckBox.setTag(position);
					
					// In checkbox mode with a listener set, the checkbox is wired and both modify
					// and logout are hidden, overriding the choice made above; with no listener,
					// those buttons stay as set.
					if(null != mCheckBoxClickListener)
					{	
						if (isCheckBoxVisible) {
							viewHolder.mCheckBox.setOnClickListener(mCheckBoxClickListener);
							viewHolder.mBtnModify.setVisibility(View.GONE);
							viewHolder.mBtnLogout.setVisibility(View.GONE);
						}
					}
				}				
			}
		}
	
		return v;
	}
	
	public void setOnCheckBoxClickListener(View.OnClickListener listener)
	{
		mCheckBoxClickListener = listener;
	}
	
	public void setOnRefreshClickListener(View.OnClickListener listener)
	{
		mRefreshClickListener = listener;
	}
	
	public void setOnModifyClickListener(View.OnClickListener listener) {
		mModifyClickListener = listener;
	}
	
	public void setOnLogoutClickListener(View.OnClickListener listener)
	{
		mLogoutClickListener = listener;
	}
	
}
