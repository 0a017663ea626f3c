/*
 * Backs list and grid views with the IData items held by a Header and fills in each item's
 * thumbnail. setThumbnailImage picks what each item shows: a cached bitmap, a stored default
 * resource, or an image loaded in the background. With TRANSFER_NAS the image is loaded by URL
 * through DownloadImageManager. In any other mode it comes through LocalThumbnailLoadManager, with
 * this adapter passed as the source whose getLocalThumbnail reads MediaStore. Each load callback
 * writes its result or default onto the Data item, or schedules a refresh, and then calls
 * notifyDataSetChanged, so the next getView pass reads the result from the item.
 */
package com.torvato.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass.MenuType;
import com.torvato.lib.common.EnumClass.TransferMode;
import com.torvato.lib.core.Data;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.net.DownloadImageManager;
import com.torvato.lib.core.net.IThumbnailLocalLoad;
import com.torvato.lib.core.net.LocalThumbnailLoadManager;
import com.torvato.lib.core.net.OnDownloadedImage;
import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.IMDBaseAdapter;
import com.torvato.lib.xml.ThumbnailImageUrlHelper;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.ui.music.MusicUtility;
import com.torvato.ui.vo.LocalData;

import java.util.ArrayList;

/**
 * Subclasses supply getView and call setThumbnailImage for each row's image. This base class
 * supplies the count, the item lookup and the image-load callbacks.
 */
public abstract class MDBaseAdapter  extends BaseAdapter implements IMDBaseAdapter, OnDownloadedImage, IThumbnailLocalLoad {

	protected Context mContext = null;
	/**
	 * A value of -1 means no layout was given; subclasses then return convertView without
	 * inflating anything.
	 */
	protected int mLayout = -1;
	protected MenuType mMenuType;
	/**
	 * Source of every item; a null header or a null content list makes the adapter empty.
	 */
	protected Header mBrowseHeader = null;
	/**
	 * Chooses the thumbnail path in setThumbnailImage: TRANSFER_NAS loads by URL, and any other
	 * mode loads local thumbnails.
	 */
	protected TransferMode mTransferMode = TransferMode.TRANSFER_NAS;
	/**
	 * Read by subclass getView to show or hide each row's checkbox, so a change shows on the next
	 * getView pass.
	 */
	public boolean isCheckBoxVisible = false;

	/**
	 * Fetched from the context in the constructor and used by getLocalThumbnail for MediaStore
	 * queries.
	 */
	protected ContentResolver mResolver = null;

	/**
	 * Message code for the delayed refresh that follows a rejected load request.
	 */
	private final int HANDLER_IMAGE_REJECT_EXCEPTION = 1000;


	/**
	 * The context must be non-null, because its content resolver is fetched right away.
	 */
	public MDBaseAdapter(Context context, final MenuType menuType, int layout, Header browseHeader) {
		mContext = context;
		mMenuType = menuType;
		mLayout = layout;
		mBrowseHeader = browseHeader;
		mResolver = mContext.getContentResolver();
	}

	/**
	 * Chains to the four-argument constructor first, then replaces the default TRANSFER_NAS mode.
	 */
	public MDBaseAdapter(Context context, final MenuType menuType, int layout, TransferMode transferMode, Header browseHeader) {
		this(context, menuType, layout, browseHeader);
		mTransferMode = transferMode;
	}

	@Override
	public void destory() {
		DownloadImageManager.cancelAll();
		LocalThumbnailLoadManager.cancelAll();
	}

	@Override
	public int getCount() {
		// Stays zero when either the header or its content list is null.
		int i = 0;
		if(mBrowseHeader != null){
			ArrayList<IData> iData = mBrowseHeader.getContentData();
			if(iData != null){
				i = iData.size();
			}
		}

		return i;
	}

	@Override
	public Object getItem(int position) {
		// Without a header the result is the boxed Integer 0, not null, and a null content list
		// gives the same. The position is not range-checked, so an out-of-range index throws from
		// ArrayList.get.
		Object o = 0;
		if(mBrowseHeader != null){
			ArrayList<IData> iData = mBrowseHeader.getContentData();
			o = iData == null ? Integer.valueOf(0) : iData.get(position);
		}

		return o;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id follows the row position, not the item.
		return position;
	}

	@Override
	public void onDownloadedImage(Object object, Bitmap bitmap) {
		// The callback object must be a Data, and it ends up holding either the loaded bitmap or a
		// rendered default icon.
		Data item = (Data) object;
		if(bitmap != null){
			item.setBitmap(bitmap);
		}else{
			// No bitmap was loaded, so a default icon is drawn into a bitmap instead. Browser
			// items pick the icon from their UPnP class, and others from the menu type.
			Drawable drawableBitmap = null;

			if(item instanceof BrowserData){
				BrowserData browserData = (BrowserData)item;
				drawableBitmap = getBrowserDefaultDrawableIcon(browserData.upnpClass, browserData.dcTitle, browserData.isUpDepth);

			}else{
				drawableBitmap = getDefaultBitmap();
			}
			
			if (drawableBitmap != null) {
				// The bitmap takes the drawable's intrinsic size, so a 48 by 48 icon gives a 48 by
				// 48 ARGB_8888 bitmap. setBounds must match that size or the icon is drawn at the
				// wrong scale.
				Bitmap tempBitmap = Bitmap.createBitmap(drawableBitmap.getIntrinsicWidth(), drawableBitmap.getIntrinsicHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tempBitmap);
				drawableBitmap.setBounds(0, 0, drawableBitmap.getIntrinsicWidth(), drawableBitmap.getIntrinsicHeight());
				drawableBitmap.draw(canvas);
				item.setBitmap(tempBitmap);
			}
		}
		// Makes the view run getView again, so the bitmap now stored on the item gets shown.
		notifyDataSetChanged();
	}

	/**
	 * Must stay in step with getDefaultResource, which maps the same menu types to the same
	 * drawables. BROWSER and any unlisted type get the generic item icon.
	 */
	protected Drawable getDefaultBitmap(){
		Drawable drawableBitmap = null;
		switch (mMenuType) {
		case PHOTO:
			drawableBitmap = mContext.getResources().getDrawable(R.drawable.group_icon_image);
			break;
		case VIDEO:
			drawableBitmap = mContext.getResources().getDrawable(R.drawable.group_icon_video);
			break;
		case MUSIC:
			drawableBitmap = mContext.getResources().getDrawable(R.drawable.group_icon_audio);
			break;
		case BROWSER:
		default:
			drawableBitmap = mContext.getResources().getDrawable(R.drawable.group_icon_item);
			break;
		}

		return drawableBitmap;
	}

	/**
	 * Returns only the resource id, so it can be stored in Data.defaultResID; the mapping is the
	 * same as in getDefaultBitmap.
	 */
	protected int getDefaultResource(){
		int defaultResID = -1;
		switch (mMenuType) {
		case PHOTO:
			defaultResID = R.drawable.group_icon_image;
			break;
		case VIDEO:
			defaultResID = R.drawable.group_icon_video;
			break;
		case MUSIC:
			defaultResID = R.drawable.group_icon_audio;
			break;
		case BROWSER:
		default:
			defaultResID = R.drawable.group_icon_item;
			break;
		}

		return defaultResID;
	}

	protected Drawable getBrowserDefaultDrawableIcon(String upnpClass, String title, boolean isUpDepth){
		int resIcon = getBrowserDefaultIcon(upnpClass, title, isUpDepth);
		return mContext.getResources().getDrawable(resIcon);
	}

	/**
	 * The checks run in order, so isUpDepth wins over any class. The class must equal one of the
	 * listed strings exactly, or the item gets the generic icon; only text items look at the
	 * title's extension.
	 */
	protected int getBrowserDefaultIcon(String upnpClass, String title, boolean isUpDepth){
		int defaultResID = -1;

		if (isUpDepth) {
			defaultResID = R.drawable.icon_movetop;
		} else if (StringUtil.equalData(upnpClass, "object.item.imageItem.photo")) {
			defaultResID = R.drawable.group_icon_image;
		} else if (StringUtil.equalData(upnpClass, "object.item.audioItem.musicTrack")) {
			defaultResID = R.drawable.group_icon_audio;
		} else if (StringUtil.equalData(upnpClass, "object.item.videoItem.movie")) {
			defaultResID = R.drawable.group_icon_video;
		} else if (StringUtil.equalData(upnpClass,  "object.container")) {
			defaultResID = R.drawable.group_icon_folder;
		} else if (StringUtil.equalData(upnpClass,  "object.item.textItem")) {

			// A failure in FileUtil is printed and leaves the extension null, and the icon lookup
			// carries on.
			String fileExtension = null;
			  try {
			        fileExtension = FileUtil.getFileExtension(title);
			    } catch ( Exception e ) {
			        e.printStackTrace();
			    }

			Logger.d("fileExtension:" + fileExtension);
			fileExtension = StringUtil.nvl(fileExtension, "");



			// These are case-sensitive equals checks: an extension returned as pptx picks the ppt
			// icon, while one returned as PDF falls through to the generic icon.
			if(fileExtension.equals("doc")||fileExtension.equals("docx")){
				Logger.d("doc");
				defaultResID = R.drawable.group_icon_doc;
			}else if(fileExtension.equals("ppt")||fileExtension.equals("pptx")){
				Logger.d("ppt  pptx");
				defaultResID = R.drawable.group_icon_ppt;
			}else if(fileExtension.equals("pdf")){
				Logger.d("pdf");
				defaultResID = R.drawable.group_icon_pdf;
			}else if(fileExtension.equals("xls")||fileExtension.equals("xlsx")){
				Logger.d("xls  xls");
				defaultResID = R.drawable.group_icon_excel;
			}else{
				Logger.d(" other ");
				defaultResID = R.drawable.group_icon_item;
			}

		} else {
			defaultResID = R.drawable.group_icon_item;
		}

		return defaultResID;
	}


	@Override
	public void onDownloadedUrlError(Object object) {
		int defaultResID = getDefaultResource();
		Data item = (Data) object;

		item.defaultResID = defaultResID;

		notifyDataSetChanged();
	}

	@Override
	public void onRejectedExecutionException(Object item) {
		Message msg = mHandler.obtainMessage(HANDLER_IMAGE_REJECT_EXCEPTION);
		mHandler.sendMessageDelayed(msg, 1000);
	}

	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the adapter,
	 * so the refresh runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_IMAGE_REJECT_EXCEPTION: {
				notifyDataSetChanged();
				break;
			}
			}
		}
	};


	/**
	 * Builds the network thumbnail URL for browser items in setThumbnailImage.
	 */
	protected ThumbnailImageUrlHelper thumbnailImageUrlHelper = new ThumbnailImageUrlHelper();

	/**
	 * Decides what the ImageView shows and whether the progress bar is visible; a null imageview
	 * makes it do nothing. The default it chooses is also written back into data, so later calls
	 * go straight to it.
	 */
	protected void setThumbnailImage(Data data, ProgressBar progressbar, ImageView imageview) {
		Bitmap bitmap = data.getBitmap();

		int resId = -1;
		
		if (mTransferMode == TransferMode.TRANSFER_NAS) {
			
			if (imageview != null) {
				resId = data.defaultResID;
				
				// Containers never load thumbnails: they get the up-one-level or folder icon,
				// which is also saved in defaultResID.
				if(data.isContainer){
					if (progressbar != null) {
						progressbar.setVisibility(View.GONE);
					}
					
					if(data.isUpDepth){
						data.defaultResID = R.drawable.icon_movetop;
					}else{
						data.defaultResID = R.drawable.group_icon_folder;
					}
					imageview.setImageResource(data.defaultResID);
	
				}else{
					
					// A positive defaultResID takes priority over any bitmap. It is set earlier by
					// a URL error or by the empty-URL case below.
					if (resId > 0) {
						imageview.setImageResource(resId);
						if (progressbar != null) {
							progressbar.setVisibility(View.GONE);
						}
					} else {
						if (bitmap != null && !bitmap.isRecycled()) {
							imageview.setImageBitmap(bitmap);
							if (progressbar != null) {
								progressbar.setVisibility(View.GONE);
							}
						} else {
							// Only BrowserData items get a URL; other Data types keep null and
							// take the default-icon branch.
							String url = null;
							if(data instanceof BrowserData){
								url = thumbnailImageUrlHelper.getImageUrl(mMenuType, (BrowserData) data);
							}
	
							// With no URL, the default icon is kept in defaultResID so later
							// passes skip straight to it.
							if(StringUtil.isTrimEmpty(url)){
								switch (mMenuType) {
								case PHOTO:
								case VIDEO:
								case MUSIC:
									data.defaultResID = getDefaultResource();
									break;
	
								case BROWSER:
								default:
									data.defaultResID = getBrowserDefaultIcon(((BrowserData) data).upnpClass, data.dcTitle, data.isUpDepth);
	
									break;
								}
	
								imageview.setImageResource(data.defaultResID);
								if (progressbar != null) {
									progressbar.setVisibility(View.GONE);
								}
							}else{
								// While the download runs, a placeholder icon and the progress bar
								// are shown; the bitmap arrives later through onDownloadedImage.
								data.setBitmap(null);
								switch (mMenuType) {
								case PHOTO:
								case VIDEO:
								case MUSIC:
									imageview.setImageResource(getDefaultResource());
									break;
								case BROWSER:
									imageview.setImageResource(getBrowserDefaultIcon(((BrowserData) data).upnpClass, data.dcTitle, data.isUpDepth));
	
									break;
								default:
									imageview.setImageBitmap(null);
	
									break;
								}
	
								if (progressbar != null) {
									progressbar.setVisibility(View.VISIBLE);
								}
	
								// The containsKey check keeps a second download from starting for
								// the same item when getView runs again before the first finishes.
								if (!DownloadImageManager.containsKey(data)) {
									DownloadImageManager.startDownload(this, data, url);
								} else {
									Logger.d("----");
								}
							}
						}
					}
				}
			}
		} else {
			// Local path: a cached bitmap is shown; otherwise a blank image and the progress bar
			// stay up while LocalThumbnailLoadManager fetches the thumbnail.
			if (imageview != null) {
				if (bitmap != null && !bitmap.isRecycled()) {
					imageview.setImageBitmap(bitmap);
					if (progressbar != null) {
						progressbar.setVisibility(View.GONE);
					}
				} else {

					if (resId > 0) {
						imageview.setImageResource(resId);
						if (progressbar != null) {
							progressbar.setVisibility(View.GONE);
						}
					} else {
						data.setBitmap(null);
						imageview.setImageBitmap(null);
						if (progressbar != null) {
							progressbar.setVisibility(View.VISIBLE);
						}

						// Uses the same duplicate guard as the network path. This adapter is
						// passed both as the result listener and as the thumbnail source.
						if (!LocalThumbnailLoadManager.containsKey(data)) {
							LocalThumbnailLoadManager.startDownload(this, this, data);
						} else {
							Logger.d("----");
						}

					}
				}
			}
		}
	}

	@Override
	public Bitmap getLocalThumbnail(IData data){
		Bitmap bitmap = null;
		if(data instanceof LocalData){
			LocalData localData = (LocalData)data;
			switch (mMenuType) {
			case PHOTO:
				// MICRO_KIND asks MediaStore for its small square thumbnail of the image or video
				// with that id.
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(mResolver, localData.localThumbnailID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				break;
			case VIDEO:
				bitmap =  MediaStore.Video.Thumbnails.getThumbnail(mResolver, localData.localThumbnailID, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				break;
			case MUSIC:
				// The id and albumId strings must be numeric; otherwise Long.parseLong throws a
				// NumberFormatException.
				bitmap = MusicUtility.getArtwork(mContext, Long.parseLong(localData.id), Long.parseLong(localData.albumId));
				break;
			}
		}
		
		return bitmap;
		
	}
}
