/*
 * Binds recording entries to list rows, casting each IData to MjpegRecData for its file name,
 * recording date and thumbnail. getView shows the item's cached bitmap when it has one; otherwise
 * it shows a progress bar and asks DownloadImageManager to fetch the thumbnail with the stored
 * cookies, with this adapter as the callback. onDownloadedImage stores the bitmap, or a drawn copy
 * of the video icon when none arrived, on the item and calls notifyDataSetChanged, so the row is
 * rebound and finds the bitmap.
 */
package com.torvato.ui.homemonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.net.DownloadImageManager;
import com.torvato.lib.core.net.OnDownloadedImage;
import com.torvato.lib.xml.vo.MjpegRecData;

import java.util.ArrayList;

import org.apache.http.client.CookieStore;

public class HomeItemAdapter extends ArrayAdapter<IData> implements OnDownloadedImage{

	private Context context;
	private ArrayList<IData> items;
	/**
	 * Passed to each thumbnail download; setCookie replaces it for downloads started afterwards.
	 */
	private CookieStore mCookieStore;

	public HomeItemAdapter(Context context, int textViewResourceId, ArrayList<IData> items, CookieStore cookieStore) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        mCookieStore = cookieStore;
	}

	
    /**
     * Caches a row's views in the row's tag, so a recycled row skips findViewById for them.
     */
    class ViewHolder
    {
    	 ImageView mFileImage = null;
    	 TextView mFileName = null;
    	 TextView mFileDate = null;
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;

        // A row is inflated and given a holder only when there is no view to recycle.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.home_monitoring_list_item, null);
            viewHolder = new ViewHolder();
                           
            viewHolder.mFileImage = (ImageView)v.findViewById(R.id.homeMtrImageview);
            viewHolder.mFileName = (TextView)v.findViewById(R.id.homeMonitoringListText1);
            viewHolder.mFileDate = (TextView)v.findViewById(R.id.homeMonitoringListText2);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)v.getTag();
        }

        IData hItem = items.get(position);
        if (hItem != null) {
           // Looked up on every bind because the holder does not keep it.
           ProgressBar progressbar = (ProgressBar)v.findViewById(R.id.progressBar);
            if( viewHolder.mFileImage != null )
            {
            	setThumbnailImage(hItem, progressbar, viewHolder.mFileImage);
            }
            if( viewHolder.mFileName != null )
            	viewHolder.mFileName.setText(((MjpegRecData)hItem).fileName);
            if( viewHolder.mFileDate != null )
            	viewHolder.mFileDate.setText(((MjpegRecData)hItem).recordingDate);
           
        }
        return v;
    }

    public void setCookie(CookieStore cookieStore){
    	mCookieStore = cookieStore;
    }
    
	/**
	 * A recycled bitmap counts as missing, so it is cleared from the item and a new download is
	 * started.
	 */
	private void setThumbnailImage(IData data, ProgressBar progressbar, ImageView imageview)
	{
		Bitmap bitmap = data.getBitmap();
		if (imageview != null)
		{
		    if (bitmap != null && !bitmap.isRecycled())
		    {
		        imageview.setImageBitmap(bitmap);
		        if (progressbar != null) progressbar.setVisibility(View.GONE);
		    }else
		    {
		        data.setBitmap(null);
		        imageview.setImageBitmap(null);
		        if (progressbar != null) progressbar.setVisibility(View.VISIBLE);
		        
		        // Start a thumbnail download unless one is already pending for this item
		        if (!DownloadImageManager.containsKey(data))
		        {
		        	// With thumbnailName "a.jpg" the URL ends in ":" + port + "/snapshot/a.jpg",
		        	// and the protocol, host and port come from ConnectInfo.
		        	String thumbnailUrl = ConnectInfo.REQUEST_PROTOCOL + ConnectInfo.SERVER_PATH + 
		        	":" + ConnectInfo.SERVER_HOME_MONITOR_PORT + "/snapshot/" + ((MjpegRecData) data).thumbnailName;
		            DownloadImageManager.startDownloadWithCookie(this, data, thumbnailUrl, mCookieStore );  
		        }
			}
		}
	}

	@Override
	public void onDownloadedImage(Object item, Bitmap bitmap) {
		// A null bitmap means no image was produced; the drawable is painted into a new ARGB_8888
		// bitmap of its intrinsic size, so the item holds a bitmap like any other and its row
		// stops showing progress.
		if (bitmap == null)
		 {   
		     // Fall back to the video icon as thumbnail
		     Drawable drawableBitmap = context.getResources().getDrawable(R.drawable.icon_video);     
		     Bitmap tempBitmap = Bitmap.createBitmap(drawableBitmap.getIntrinsicWidth(), drawableBitmap.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		     Canvas canvas = new Canvas(tempBitmap);
		     drawableBitmap.setBounds(0, 0, drawableBitmap.getIntrinsicWidth(), drawableBitmap.getIntrinsicHeight());
		     drawableBitmap.draw(canvas);
		     ((MjpegRecData)item).setBitmap(tempBitmap);
		     notifyDataSetChanged();
		 }
		 else
		 {
			 ((MjpegRecData)item).setBitmap(bitmap);
		     notifyDataSetChanged();
		}
	}
	/**
	 * These callbacks leave the item without a bitmap, so its row keeps the progress bar visible
	 * whenever it is bound.
	 */
	@Override
	public void onOutOfMemory(Object item) {
	}
	@Override
	public void onDownloadedUrlError(Object item)
	{
	}
	@Override
	public void onRejectedExecutionException(Object item)
	{
	}
}
