/*
 * Feeds a list view with playlist entries, filling each recycled row's title, artist, duration,
 * optional delete button and thumbnail from a MediaData item. Thumbnails come either from device
 * album artwork or from an image URL built from the server chosen by the constructor's id. Both
 * kinds of load run through manager classes that call back into this adapter. The callback stores
 * a bitmap or a fallback icon on the item and calls notifyDataSetChanged, so the next getView
 * finds the image already on the item and shows it without starting another load.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.net.DownloadImageManager;
import com.torvato.lib.core.net.IThumbnailLocalLoad;
import com.torvato.lib.core.net.LocalThumbnailLoadManager;
import com.torvato.lib.core.net.OnDownloadedImage;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.ui.dao.ServerInfoDAO;
import com.torvato.ui.music.MusicUtility;
import com.torvato.ui.vo.MediaData;
import com.torvato.ui.vo.ServerInfoData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaylistContentAdapter extends BaseAdapter  implements OnDownloadedImage, IThumbnailLocalLoad {

	protected Context mContext = null;
	protected List<MediaData> mPlaylistContents = null;
	/**
	 * Layout resource inflated for each new row; with -1 there is nothing to inflate and getView
	 * hands back the null convertView.
	 */
	protected int mLayout = -1;
	/**
	 * When true, every row shows its delete button, tagged with the row position and wired to the
	 * listener from setOnClickListener.
	 */
	private boolean isDeleteBtnView = false;
	/**
	 * Chooses the thumbnail source: device artwork through LocalThumbnailLoadManager when true, a
	 * server URL through DownloadImageManager when false.
	 */
	private boolean isLocal;
	private View.OnClickListener mClickListener = null;
	/**
	 * Server id looked up in ServerInfoDAO to build the base address for relative thumbnail paths.
	 */
	private int mServerId;
	private ServerInfoDAO mDbHandler = new ServerInfoDAO();
	
	class ViewHolder {
		ImageView imageview = null;
		ImageView deleteBtn = null;
		TextView textView = null;
		TextView artistView = null;
		TextView timeView = null;
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return (null == mPlaylistContents)? 0 : mPlaylistContents.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		Object item = null;
		if(null != mPlaylistContents)
		{
			int limit = mPlaylistContents.size();
			
			// Only the upper bound is checked; a position at or past the end yields null.
			if(limit > position)
			{
				item = mPlaylistContents.get(position);
			}
		}		
		
		return item;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setDeleteBtnView(boolean flag)
	{
		isDeleteBtnView = flag;
	}
	public boolean getDeleteBtnView()
	{
		return isDeleteBtnView;
	}
	public void setLocalYN(boolean localyn)
	{
		isLocal = localyn;
	}
	public boolean isLocal()
	{
		return isLocal;
	}
	/**
	 * Delete Btn 누를때 사용. 편의상..
	 */
	public void setOnClickListener(View.OnClickListener listener)
	{
		mClickListener = listener;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int limit = 0;
		View view = convertView;
		ViewHolder viewHolder = null;
		
		if(null == convertView)
		{
			if(-1 == mLayout)
			{
				return convertView;
			}
		
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(mLayout, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.imageview = (ImageView)view.findViewById(R.id.imageview);
			viewHolder.deleteBtn = (ImageView) view.findViewById(R.id.deleteBtn);
			viewHolder.textView = (TextView)view.findViewById(R.id.titleView);
			viewHolder.artistView = (TextView)view.findViewById(R.id.artistView);
			viewHolder.timeView = (TextView)view.findViewById(R.id.timeView);
			
			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)view.getTag();
		}

		if ( null == mPlaylistContents ) {
			return view;
		}
		limit = mPlaylistContents.size();
		// A position past the end returns the row unchanged, still showing whatever an earlier
		// item put in it.
		if ( limit <= position ) {
			return view;
		}
		ProgressBar progressbar = (ProgressBar)view.findViewById(R.id.progressBar);
		
		MediaData data = mPlaylistContents.get(position);
		
		if(null != viewHolder)
		{
			if(isDeleteBtnView)
			{
				viewHolder.deleteBtn.setVisibility(View.VISIBLE);
				// The position tag lets the shared click listener tell which entry's delete button
				// was pressed.
				viewHolder.deleteBtn.setTag(position);
				if(null != mClickListener) viewHolder.deleteBtn.setOnClickListener(mClickListener);
			}
			else
			{
				viewHolder.deleteBtn.setVisibility(View.GONE);
				viewHolder.deleteBtn.setOnClickListener(null);
			}	
			
			viewHolder.textView.setText(data.fileName);
			viewHolder.artistView.setText(data.artist);
			viewHolder.timeView.setText(data.duration);
			setThumbnailImage(data, progressbar,viewHolder.imageview);
		}
		
		return view;
	}
	
	/**
	 * Chooses what the row's image view shows: a cached bitmap, a default icon resource, or an
	 * empty view with a visible progress bar while a load is queued. A load starts only when the
	 * manager holds no pending request for this item, so repeated getView calls while scrolling
	 * don't queue duplicates.
	 */
	protected void setThumbnailImage(MediaData data, ProgressBar progressbar, ImageView imageview) {
		
		Bitmap thumbnail = data.getBitmap();
		int defaultIconResId = -1;
		
		if(isLocal)
		{
			if(null != imageview)
			{								
				if(null != thumbnail && !thumbnail.isRecycled())
				{
					imageview.setImageBitmap(thumbnail);
					if(null != progressbar) progressbar.setVisibility(View.GONE);
				}
				else
				{
					if(defaultIconResId > 0)
					{
						imageview.setImageResource(defaultIconResId);
						if(null != progressbar) progressbar.setVisibility(View.GONE);
					}
					else
					{
						// Clearing both the item's bitmap and the view keeps a recycled bitmap, or
						// the picture of the row's previous item, from showing while the artwork
						// loads.
						data.setBitmap(null);
						imageview.setImageBitmap(null);
						if(null != progressbar) progressbar.setVisibility(View.VISIBLE);
						if(!LocalThumbnailLoadManager.containsKey(data))
						{
							// The adapter goes in twice: once as the loader that answers
							// getLocalThumbnail, once as the callback that receives the result.
							LocalThumbnailLoadManager.startDownload(this, this, data);
						}
						else
						{
							Logger.d("----");
						}
					}
				}
			}
		}
		else
		{
			if(null != imageview)
			{
				// For server items, a default resource id set earlier, for example by
				// onDownloadedUrlError, wins over any cached bitmap.
				defaultIconResId = data.defaultResID;	
				if(defaultIconResId > 0)
				{			
					// default icon 
					imageview.setImageResource(defaultIconResId);
					if(null != progressbar) progressbar.setVisibility(View.GONE);
				}
				else
				{					
					if(null != thumbnail && !thumbnail.isRecycled())
					{
						imageview.setImageBitmap(thumbnail);
						if(null != progressbar) progressbar.setVisibility(View.GONE);
					}
					else
					{	
						String ip		= null;
						ArrayList<ServerInfoData> serverinfo = mDbHandler.selectServer(mContext, mServerId);
						
						if(null != serverinfo && serverinfo.size()>0)
						{
							Iterator<ServerInfoData> iter = serverinfo.iterator();
							while(iter.hasNext()) {
								ServerInfoData data1 = iter.next();
								
								if(mServerId == data1.id) {
									if(StringUtil.isEmpty(data1.serverPort)) {
										ip = new StringBuilder().append(ConnectInfo.REQUEST_PROTOCOL).append(data1.ipDomain).toString();
									}
									else {
										ip = new StringBuilder().append(ConnectInfo.REQUEST_PROTOCOL).append(data1.ipDomain).append(":").append(data1.serverPort).toString();
									}
								}
							}
						}
						
						if(ip != null) {
							// A path that doesn't already start with the protocol prefix (compared
							// in lower case) counts as relative and gets the server address in
							// front. The item's path is rewritten, so later calls see a full URL
							// and don't prefix it again.
							if(null != data.thumbnailPath && !data.thumbnailPath.toLowerCase().startsWith(ConnectInfo.REQUEST_PROTOCOL)) data.thumbnailPath = new StringBuilder().append(ip).append(data.thumbnailPath).toString();
						}
						String url = data.thumbnailPath;

						// With no usable URL, the audio group icon becomes the item's default, so
						// later draws show it at once without a server lookup.
						if(StringUtil.isTrimEmpty(url)) {
							data.defaultResID = R.drawable.group_icon_audio;
							imageview.setImageResource(data.defaultResID);
							if(null != progressbar) progressbar.setVisibility(View.GONE);
						}
						else {
							data.setBitmap(null);
							imageview.setImageBitmap(null);
							if(null != progressbar) progressbar.setVisibility(View.VISIBLE);
							if(!DownloadImageManager.containsKey(data))
							{
								DownloadImageManager.startDownload(this, data, url);
							}
							else
							{
								Logger.d("----");
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onDownloadedImage(Object item, Bitmap bitmap) {
		
		IData data = (IData)item;	
		
		if(null != bitmap)
		{
			data.setBitmap(bitmap);
		}
		else
		{
			Drawable defaultIcon = mContext.getResources().getDrawable(R.drawable.group_icon_audio);
			if(null != defaultIcon)
			{
				Bitmap icon = Bitmap.createBitmap(defaultIcon.getIntrinsicWidth(), defaultIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				if(null != icon)
				{
					Canvas canvas = new Canvas(icon);
					defaultIcon.setBounds(0, 0, defaultIcon.getIntrinsicWidth(), defaultIcon.getIntrinsicHeight());
					defaultIcon.draw(canvas);

					if(null != defaultIcon)
					{
						data.setBitmap(icon);
					}
				}
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public void onOutOfMemory(Object item) {

	}

	@Override
	public void onDownloadedUrlError(Object item) {
		if(null != item && item instanceof MediaData)
        {
            MediaData data = (MediaData)item;
            data.defaultResID = R.drawable.group_icon_audio;
            notifyDataSetChanged();
        }
		
	}

	@Override
	public void onRejectedExecutionException(Object item) {

	}

	@Override
	public Bitmap getLocalThumbnail(IData data) {
		
		Bitmap thumbnail = null;
		if(data instanceof MediaData)
		{
			MediaData mediadata = (MediaData)data;
			thumbnail = MusicUtility.getArtwork(mContext, mediadata.id, Long.parseLong(mediadata.albumId));
		}
		
		return thumbnail;
	}

	public PlaylistContentAdapter(Context context, int layout, List<MediaData> data, int id) {
		super();
		mContext = context;
		mLayout = layout;
		mPlaylistContents = data;
		mServerId = id;
	}




}
