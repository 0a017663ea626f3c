/*
 * Lays out the Header's photo, video and music items as tiles from the detail_squareview layout,
 * each with a title, a thumbnail and an optional checkbox. getView binds a recycled or newly
 * inflated tile through a ViewHolder. It then hands the thumbnail to setThumbnailImage, which
 * starts background loads that later refresh the adapter. Clicks on every tile's checkbox go to
 * one shared listener, which reads the row position from the checkbox's tag.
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

import java.util.ArrayList;

/**
 * Square thumbnail adapter used for photo, video and music items.
 * */
public class MosaicViewAdapter extends MDBaseAdapter implements OnDownloadedImage {

	/**
	 * Both constructors fix the layout; this one also sets the transfer mode, while the other
	 * keeps TRANSFER_NAS.
	 */
	public MosaicViewAdapter(Context context, final EnumClass.MenuType menuType, EnumClass.TransferMode transferMode, Header browseHeader) {
		super(context, menuType, R.layout.detail_squareview, transferMode, browseHeader);
	}

	public MosaicViewAdapter(Context context, final EnumClass.MenuType menuType, Header browseHeader) {
		super(context, menuType, R.layout.detail_squareview, browseHeader);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup pParent) {
		View view = null;
		switch (mMenuType) {
		case PHOTO:
			view = getCommonView(position, convertView, pParent);
			break;
		case VIDEO:
			view = getCommonView(position, convertView, pParent);
			break;
		case MUSIC:
			view = getCommonView(position, convertView, pParent);
			break;
		default:
			break;
		}

		return view;
	}
	
	/**
	 * Cached in the tile's tag so a recycled tile skips findViewById for these views.
	 */
	class ViewHolder {
		ImageView imageview = null;
		TextView textView = null;
		CheckBox checkbox = null;
	}
	private View getCommonView(int position, View convertView, ViewGroup pParent){
		View view = convertView;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// With no layout there is nothing to inflate, so null is returned.
			if (-1 == mLayout) {
				return convertView;
			}

			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(mLayout, null);

			viewHolder = new ViewHolder();

			viewHolder.imageview = (ImageView) view.findViewById(R.id.imageview);
			viewHolder.textView = (TextView) view.findViewById(R.id.textView);
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			
			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		ArrayList<IData> iData = mBrowseHeader.getContentData();
		if (iData != null) {
			int size = iData.size();
			// A position past the end of the list returns the tile unbound rather than throwing.
			if (size <= position) {
				return view;
			}

			// The progress bar is looked up on every call, because the holder does not cache it.
			ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.progressBar);
			Data data = (Data) iData.get(position);

			if (viewHolder != null) {
				if (data != null) {

					if (viewHolder.textView != null) {
						viewHolder.textView.setText(data.dcTitle);
					}
					
					setThumbnailImage(data, progressbar, viewHolder.imageview);
					
					if(viewHolder.checkbox != null){
						viewHolder.checkbox.setChecked(data.isChecked());
						viewHolder.checkbox.setVisibility(isCheckBoxVisible ? View.VISIBLE : View.GONE);
						// The position kept in the tag lets the shared click listener find which
						// item was toggled.
						viewHolder.checkbox.setTag(position);
						if (mClickListener != null) {
							viewHolder.checkbox.setOnClickListener(mClickListener);
						}
					}
				}
			}
		}
		return view;
		
	}

	@Override
	public void onOutOfMemory(Object item) {
		
	}

	/**
	 * A single listener serves every tile's checkbox. Setting it only stores it, so tiles bound
	 * before the call stay without it until getView runs for them again.
	 */
	private View.OnClickListener mClickListener = null;
	@Override
	public void setOnClickListener(View.OnClickListener clickListener){
		mClickListener =  clickListener;
	}
}
