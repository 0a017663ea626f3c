/*
 * Browses photos from one of two sources, local phone storage or a NAS server, and lets the user
 * view, slide-show or share them. Loaded pages build up in mBrowseHeader, which the adapter made
 * in viewChange reads; scrolling calls moreBrowseData, which asks for the next page through
 * getLocalData or startDownload. Changing the source, sort or view mode resets the data the same
 * way: a fresh Header, then viewChange, then a reload from index 0. mMenuMode switches between
 * browsing, where a tap opens PhotoDetail, and send mode, where taps check items and
 * checkShareLimit enables share buttons by count and total size. setEvent only wires buttons that
 * setUI has already looked up, so setUI has to run first.
 */
package com.torvato.ui.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.common.EnumClass.MediaViewMode;
import com.torvato.lib.common.EnumClass.MenuMode;
import com.torvato.lib.common.EnumClass.MenuType;
import com.torvato.lib.common.EnumClass.PhotoViewMode;
import com.torvato.lib.common.EnumClass.SortMediaMode;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.Data;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.MDBubblePopupWindowManager;
import com.torvato.lib.core.net.DownloadImageManager;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.widget.MDBubblePopupWindow;
import com.torvato.lib.core.widget.MDCoverFlow;
import com.torvato.lib.core.widget.MDGridView;
import com.torvato.lib.core.widget.MDListView;
import com.torvato.lib.core.widget.MDPopupWindow.OnPopupItemClickListener;
import com.torvato.lib.core.widget.MDThumbnailView;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.share.FaceBookSend;
import com.torvato.share.KakaoSend;
import com.torvato.share.OEMSend;
import com.torvato.share.TwitterSend;
import com.torvato.ui.MDBrowseActivity;
import com.torvato.ui.adapter.CoverflowViewAdapter;
import com.torvato.ui.adapter.GridViewAdapter;
import com.torvato.ui.adapter.ListViewAdapter;
import com.torvato.ui.adapter.ThumbnailViewAdapter;
import com.torvato.ui.adapter.ViewModeAdapter;
import com.torvato.ui.local.LocalTask;
import com.torvato.ui.local.LocalTaskManager;
import com.torvato.ui.local.OnLocalDataListener;
import com.torvato.ui.setting.SettingServerList;
import com.torvato.ui.vo.LocalData;
import com.torvato.ui.vo.PhotoData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is itself the click handler for every button and for the adapter's checkboxes, and
 * the OnLocalDataListener handed to each LocalTask, so onClick dispatches on the view id.
 */
public abstract class PhotoAbstract extends MDBrowseActivity implements OnBrowserListener<IHeader>,
		OnLocalDataListener, OnClickListener {
	
	protected LinearLayout mContentLayout;
	protected ImageButton mBtnNas;
	protected ImageButton mBtnSlide;
	protected ImageButton mBtnSend;
	protected ImageButton mBtnSort;
	protected ImageButton mBtnMore;
	protected ImageButton mBtnTopBack;
	protected ImageButton mBtnTopCancel;		
	protected ImageButton mBtnEmail;
	protected ImageButton mBtnFacebook;
	protected ImageButton mBtnTwitter;
	protected ImageButton mBtnMms;
	protected ImageButton mBtnKakao;
	protected MDBubblePopupWindow mSortPopupWindow;
	protected MDBubblePopupWindow mMorePopupWindow;
	/**
	 * Count of checked items, recomputed from scratch by checkShareLimit; the send buttons compare
	 * it against the limit fields below.
	 */
	private int mFileCount = 0;
	/**
	 * Sum of Double.parseDouble(fileSize) over checked local items; it is only added to in phone
	 * mode, so in NAS mode it stays 0 and no size check triggers.
	 */
	private double mFileSize = 0;
	private int mFacebookLimitCount = 0;
	private double mFacebookLimitSize = 0;
	private int mMMSLimitCount = 0;
	private double mMMSLimitSize = 0;
	private int mEmailLimitCount = 0;	
	/**
	 * The initial value is replaced in onCreate by the stored preference.
	 */
	protected SortMediaMode mSortMediaMode = SortMediaMode.SORT_SUBJECT;
	protected FrameLayout mProgress = null;
	/**
	 * Written as the header total by onSuccessQueryLocalData, in place of a count taken from the
	 * query result.
	 */
	protected int mLocalTotalCnt = 0;
	/**
	 * Rebuilt from mBrowseHeader (cleared, then refilled in content order) after local loads and
	 * before each PhotoDetail launch, and sent as the "photoData" extra.
	 */
	protected ArrayList<PhotoData> mPhotoDataList = new ArrayList<PhotoData>();
	// The search text of PhotoSearch; the detail view pages through the same result.
	protected String mSearchValueData = null;
	
	protected String[] mCursorCols;
	
	protected WindowManager mWindowManager;
	
	/**
	 * Runs the delayed popup refresh posted by onConfigurationChanged.
	 */
	protected Handler mLoadHandler = new Handler();
	protected PhotoViewMode mPhotoViewMode = PhotoViewMode.view_list;
	
	/**
	 * Re-lays out whichever sort or more popup is still showing after a configuration change. Both
	 * popups must already exist, meaning setEvent created them; neither is checked for null here.
	 */
	protected Runnable mPlayingChecker = new Runnable() {

		@Override
		public void run() {
			if (mSortPopupWindow.isShowing())
				mSortPopupWindow.update(0, 0, 0, 0);
			if (mMorePopupWindow.isShowing())
				mMorePopupWindow.update(0, 0, 0, 0);
		}

	};

	
	/**
	 * Sort mode, transfer mode and the count limits come from preferences and resources. The two
	 * size limits are fixed numbers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSortMediaMode = myDataPreferences.getPhotoSortMode(this);
		mTransferMode = myDataPreferences.getConnectMode(this, MenuType.PHOTO);     
        mFacebookLimitCount = getApplicationContext().getResources().getInteger(R.integer.FaceBookLimitCount);
        mMMSLimitCount = getApplicationContext().getResources().getInteger(R.integer.MMSLimitCount);
        mEmailLimitCount = getApplicationContext().getResources().getInteger(R.integer.EmailLimitCount);
        // These size limits are compared against sums of the parsed fileSize strings, so they
        // share that unit: 5000 for the social and email path, 950 for MMS.
        mFacebookLimitSize = 5000;
        mMMSLimitSize = 950;        
	}

	/**
	 * After rotation the open popups and the thumbnail column count must be adjusted to the new
	 * screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mSortPopupWindow.isShowing() || mMorePopupWindow.isShowing()) {
			// The refresh runs after mPopupWindowChangDelay instead of at once.
			mLoadHandler.postDelayed(mPlayingChecker, mPopupWindowChangDelay);
		}
		
		// Only the thumbnail view has a column count that depends on orientation; viewChange
		// applies the same rule when it first creates that view.
		if(MediaViewMode.view_thumbnail == mMediaViewMode && iMDView != null && iMDView instanceof MDThumbnailView) {
			if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((MDThumbnailView)iMDView).setNumColumns(getResources().getInteger(R.integer.ThumbnailViewColumns_land));
			} else {
				((MDThumbnailView)iMDView).setNumColumns(getResources().getInteger(R.integer.ThumbnailViewColumns));
			}
		}
	}
	/**
	 * When returning from a suspended state, the adapter is asked to redraw before the base resume
	 * runs.
	 */
	@Override
	protected void onResume() {
		if(isSuspend() && mMDBaseAdapter != null) {
			mMDBaseAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}		
	/**
	 * Request code 100 is the login screen started by toggleNasLocal. A result of OK switches to
	 * NAS mode, saves that choice and reloads from the start.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Activity.RESULT_OK == resultCode && 100 == requestCode) {
			mTransferMode = EnumClass.TransferMode.TRANSFER_NAS;
			myDataPreferences.setConnecMode(this, MenuType.PHOTO, mTransferMode);
			mEmptyMsgTxt.setVisibility(View.GONE);
			mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
			mBrowseHeader = new Header();
			viewChange();			
			startDownload(0);	
		}
		// A cancelled login with nothing loaded shows the not-logged-in message, but only if the
		// stored mode is still NAS.
		if(resultCode == Activity.RESULT_CANCELED && 100 == requestCode) {
			if(mBrowseHeader.getTotalContents() == 0) {
				if(mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
					mEmptyMsgTxt.setVisibility(View.VISIBLE);
					mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
					mEmptyMsgTxt.setText(getResources().getString(R.string.network_not_login));
				}
			}
		}		
		// The title is refreshed for every result, whatever the request code.
		checkNasIp();
	}
	/**
	 * In send mode, back leaves send mode and clears every checked flag instead of closing the
	 * activity.
	 */
	@Override
	public void onBackPressed(){
		if (mMenuMode == MenuMode.MODE_SEND_LIST) {
			Logger.d("::onKeyDown]  MODE_SEND_LIST back to MODE_DEFAULT_LIST" );
		    mMenuMode = MenuMode.MODE_DEFAULT_LIST;
		    menuModeChanage();
		    mMDBaseAdapter.notifyDataSetChanged();
		    
		    // data check clear
		    ArrayList<IData> temp_list = mBrowseHeader.getContentData();		
			if(temp_list != null && temp_list.size() > 0 ) {
				for(int i=0; i<temp_list.size(); i++) {
					((Data) temp_list.get(i)).setChecked(false);
				}
			}
		} else {		
			super.onBackPressed();
		}
	}	
	
	/**
	 * The title shows one of three texts: the server path when in NAS mode and logged in, the
	 * not-logged-in text when in NAS mode otherwise, or the phone label.
	 */
	public void checkNasIp() {
		if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
            if( application.isLoginState()) {  	
        		mTitleIpView .setText(String.format(getString(R.string.nasipinfotitle), ConnectInfo.SERVER_PATH));
            } else {
        		mTitleIpView .setText(getString(R.string.network_not_login));
            }
    	} else {
    		mTitleIpView .setText(R.string.phoneinfotitle);
    	}			
	}	
	
	/**
	 * Appends a page of local results, then rebuilds mPhotoDataList from all loaded content.
	 * Unlike onLocalDataLoadSuccess, it calls the onLocaDataSuccess hook before the list is
	 * rebuilt.
	 */
	void onSuccessQueryLocalData(ArrayList<IData> ret_list) {
		
		if(ret_list != null && ret_list.size() > 0) {
			// The total comes from mLocalTotalCnt, not from the size of the returned page; with an
			// empty or null page the header keeps its earlier values.
			mBrowseHeader.setTotlaContents(mLocalTotalCnt);
			mBrowseHeader.setNumberReturned(ret_list.size());
			mBrowseHeader.addContentData(ret_list);
		}
		// The switch has only a default branch, so every view mode takes the same path.
		switch(mMediaViewMode) {
		default:
			onLocaDataSuccess();
			mPhotoDataList.clear();
			ArrayList<IData> data = mBrowseHeader.getContentData();
			if(data != null) {
				
				Logger.d("::onQueryComplete] data size: "+ data.size());
				for (int i=0; i<data.size(); i++){
					LocalData localData  = (LocalData)data.get(i);
					
					PhotoData LocalPhotoData = new PhotoData();
					LocalPhotoData.id = localData.id;
					LocalPhotoData.filePath = localData.filePath;
					LocalPhotoData.title = localData.dcTitle;
					LocalPhotoData.fileSize = localData.fileSize;
					LocalPhotoData.fileDate = localData.dcDate;
					mPhotoDataList.add(LocalPhotoData);			
				}
			}
			mMDBaseAdapter.notifyDataSetChanged();
			break;
		}	
	}
	
	/**
	 * Converts the sort mode into the resource string sent as SortCriteria in local queries and to
	 * PhotoDetail; it returns null for any mode not listed.
	 */
	protected String sortValue() {
		String sortValue = null;
		
		switch (mSortMediaMode) {
	    case SORT_SUBJECT :
	    	sortValue = getResources().getString(R.string.SORT_SUBJECT);
	    	break;
	    case SORT_SUBJECT_DOWN:
	    	sortValue = getResources().getString(R.string.SORT_SUBJECT_DOWN);
	    	break;
	    case SORT_DATE :
	    	sortValue = getResources().getString(R.string.SORT_DATE);
	    	break;
	    case SORT_DATE_UP :
	    	sortValue = getResources().getString(R.string.SORT_DATE_UP);
	    	break;
		default:
			break;
	    }			
				
		return sortValue;
	}

	
	/**
	 * Each scroll event goes to moreBrowseData, which loads the next page once the last item is
	 * visible.
	 */
	private OnScrollListener mOnScrollListener = new OnScrollListener (){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			moreBrowseData(firstVisibleItem, visibleItemCount, totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {	
		}
	};
	/**
	 * A coverflow changes its position by selection, not by list scrolling, so each selection runs
	 * the same paging check on the visible range. viewChange attaches this listener only to the
	 * coverflow view.
	 */
	private OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if(iMDView != null && iMDView instanceof MDCoverFlow) {
				int firstVisibleItem = iMDView.getFirstVisiblePosition();
				int visibleItemCount = iMDView.getChildCount();
				int totalItemCount = iMDView.getCount();
				moreBrowseData(firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}; 
	

	/**
	 * pos is the sort field picked in the popup; SortModeChangeDialog treats 0 as subject and 1 as
	 * date, and its two rows choose the direction.
	 */
	private OnPopupItemClickListener mSortPopupItemClickEvent = new OnPopupItemClickListener() {

		@Override
		public void onClick(View v, int pos, int resId) {
			
			ViewModeAdapter sortModeAdapter = new ViewModeAdapter(PhotoAbstract.this, R.layout.view_change_item, getResources().getStringArray(R.array.sortmode_change));
			SortModeChangeDialog sortModeChangeDialog = new SortModeChangeDialog(PhotoAbstract.this, R.string.sort_change_popup_title, pos, sortModeAdapter);
			sortModeChangeDialog.show();			
		}
	};
		
	/**
	 * Asks for confirmation before sharing a resized copy. sendMode chooses the target: 0
	 * FaceBookSend, 1 TwitterSend, 2 MMS.
	 */
	class ResizeDialog extends Dialog implements android.view.View.OnClickListener {

		final Context mContext;
		TextView title;
		ImageButton saveButton;
		ImageButton cancelButton;
		int sendMode = 0;
		
		public ResizeDialog(Context context, int resTitle, int msg, int _sendMode) {
			super(context);
			mContext = context;
			this.sendMode = _sendMode;
			requestWindowFeature(Window.FEATURE_NO_TITLE);			
			setContentView(R.layout.dialog_message);
			
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);	
			dialogTitle.setText(resTitle);

			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			
			title.setText(msg);
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}	
		@Override
		public void onClick(View v) {
			int item = v.getId();
			if(R.id.button1 == item) {
				
				// The dialog closes first, so it is gone even if preparing the data fails below.
				this.dismiss();
				
				switch(this.sendMode) {
					case 0 :
						Intent intent0 = new Intent(PhotoAbstract.this, FaceBookSend.class);

						// Passing true resizes the first checked local photo; a false return (no
						// content, or the resize failed) means no activity is started.
						if (putIntentData(intent0, true))
							startActivity(intent0);
						break;
					case 1 :
						Intent intent1 = new Intent(PhotoAbstract.this, TwitterSend.class);
						if (putIntentData(intent1, true))
							startActivity(intent1);
						break;
					case 2 :
						OEMSend mms = new OEMSend();
						// Returns the resized file path, or null if nothing is checked or the
						// resize failed; in that case nothing is sent.
						String mmsData = makeMMSData(true);
						if (mmsData != null)
							mms.sendMMS(PhotoAbstract.this, mmsData, false, 0);
						break;						
					default :
						break;
				}
				
			}else if(R.id.button2 == item) {
				this.dismiss();
			}
		}	    
	}
		
	/**
	 * Combines a field from the popup (mSortModeFrom 0 for subject, 1 for date) with a direction
	 * row from this list into one SortMediaMode.
	 */
	public class SortModeChangeDialog extends Dialog {
		final Context mContext;
		ImageButton okButton;
		ImageButton cancelButton;
		ListView mListView;
		int mSortModeFrom = -1;
		int sortMode = -1;

		public SortModeChangeDialog(Context context, int resTitle, int sortModeFrom, ListAdapter listAdapter) {
			super(context);
			mContext = context;
			this.mSortModeFrom = sortModeFrom;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_list);

			TextView dialogTitle = (TextView) findViewById(R.id.dialog_list_title);
			mListView = (ListView) findViewById(R.id.dialog_list_listView);
			dialogTitle.setText(resTitle);
			okButton = (ImageButton) findViewById(R.id.dialog_list_buttonOk);
			cancelButton = (ImageButton) findViewById(R.id.dialog_list_buttonCancel);

			mListView.setAdapter(listAdapter);
			mListView.setItemsCanFocus(false);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			// The preselected row follows the current mode, not the chosen field. For example,
			// with SORT_DATE current and the subject field picked, row 1 starts checked, and
			// pressing OK at once saves SORT_SUBJECT_DOWN.
			switch (mSortMediaMode) {
			case SORT_SUBJECT :
			case SORT_DATE_UP:
				mListView.setItemChecked(0, true);
				sortMode = 0;
				break;
			case SORT_SUBJECT_DOWN:
			case SORT_DATE :
				mListView.setItemChecked(1, true);
				sortMode = 1;
				break;			
			default:
				break;
			}			
			
			okButton.setOnClickListener(photoClickListener);
			cancelButton.setOnClickListener(photoClickListener);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					sortMode = position;
				}
			});

		}

		View.OnClickListener photoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int item = v.getId();
				if (R.id.dialog_list_buttonOk == item) {
					// The dialog returns without changes only when neither the field nor a row is
					// known.
					if (-1 == mSortModeFrom && -1 == sortMode) return;
					// Field 0 gives SORT_SUBJECT for row 0 and SORT_SUBJECT_DOWN for row 1; field
					// 1 gives SORT_DATE_UP for row 0 and SORT_DATE for row 1. The sort button icon
					// follows the field.
					switch (mSortModeFrom) {
					case 0:
						if (sortMode == 0)
							myDataPreferences.setPhotoSortMode(SortModeChangeDialog.this.mContext, SortMediaMode.SORT_SUBJECT);
						else
							myDataPreferences.setPhotoSortMode(SortModeChangeDialog.this.mContext, SortMediaMode.SORT_SUBJECT_DOWN);
						
						mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_subject);
						break;
					case 1:
						if (sortMode == 0)
							myDataPreferences.setPhotoSortMode(SortModeChangeDialog.this.mContext, SortMediaMode.SORT_DATE_UP);
						else
							myDataPreferences.setPhotoSortMode(SortModeChangeDialog.this.mContext, SortMediaMode.SORT_DATE);
						
						mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_date);
						break;
					
					default:
						break;
					}
					// Paging restarts from scratch with a new empty Header bound to a new adapter.
					// mSortMediaMode must be re-read before the reload, because getLocalData sends
					// sortValue() as SortCriteria.
					mBrowseHeader = new Header();
					viewChange();
					
					mSortMediaMode = myDataPreferences.getPhotoSortMode( SortModeChangeDialog.this.mContext);
					if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
			        	startDownload(0);
			    	} else {
			    		getLocalData(0);
			    	}
					SortModeChangeDialog.this.dismiss();
				} else if (R.id.dialog_list_buttonCancel == item) {
					SortModeChangeDialog.this.dismiss();
				}
			}

		};

	}
	
	/**
	 * Rows 0 to 3 select list, grid, coverflow and thumbnail; the choice goes to preferences,
	 * where viewChange reads it.
	 */
	public class ViewModeChangeDialog extends Dialog implements android.view.View.OnClickListener {
		final Context mContext;
		ImageButton okButton;
		ImageButton cancelButton;
		ListView mListView;
		TextView body;
		int start;
		int viewMode = -1;

		public ViewModeChangeDialog(Context context, int resTitle, ListAdapter listAdapter) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_list);

			TextView dialogTitle = (TextView) findViewById(R.id.dialog_list_title);
			mListView = (ListView) findViewById(R.id.dialog_list_listView);
			dialogTitle.setText(resTitle);
			okButton = (ImageButton) findViewById(R.id.dialog_list_buttonOk);
			cancelButton = (ImageButton) findViewById(R.id.dialog_list_buttonCancel);

			mListView.setAdapter(listAdapter);
			mListView.setItemsCanFocus(false);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			switch (mMediaViewMode) {
			case view_list :
				mListView.setItemChecked(0, true);
				viewMode = 0;
				break;
			case view_grid:
				mListView.setItemChecked(1, true);
				viewMode = 1;
				break;
			case view_coverflow:
				mListView.setItemChecked(2, true);
				viewMode = 2;
				break;
			case view_thumbnail:
				mListView.setItemChecked(3, true);
				viewMode = 3;
				break;				
			default:
				break;
			}
			
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					viewMode = position;
				}
			});

		}

		@Override
		public void onClick(View v) {
			int item = v.getId();
			if (R.id.dialog_list_buttonOk == item) {
				// If the current mode matched no row and the user tapped none, OK does nothing.
				if (-1 == viewMode) return;
				
				switch (viewMode) {
				case 0:
					myDataPreferences.setPhotoViewMode(PhotoAbstract.this, PhotoViewMode.view_list);
					break;
				case 1:
					myDataPreferences.setPhotoViewMode(PhotoAbstract.this, PhotoViewMode.view_grid);
					break;
				case 2:
					myDataPreferences.setPhotoViewMode(PhotoAbstract.this, PhotoViewMode.view_coverflow);
					break;				
				case 3:
					myDataPreferences.setPhotoViewMode(PhotoAbstract.this, PhotoViewMode.view_thumbnail);
					break;				
				default:
					break;
				}
				// viewChange reads the preference just written, so it has to be saved first.
				// mBrowseHeader is kept, so the new adapter shows the pages already loaded without
				// fetching them again.
				viewChange();
				this.dismiss();
			} else if (R.id.dialog_list_buttonCancel == item) {
				this.dismiss();
			}
		}
	}

	
	/**
	 * Position 0 opens the view-mode dialog; position 1 reloads from the first item in the current
	 * transfer mode.
	 */
	private OnPopupItemClickListener mMorePopupItemClickEvent = new OnPopupItemClickListener() {

		@Override
		public void onClick(View v, int pos, int resId) {
			if (pos == 0) {
				ViewModeAdapter viewModeAdapter = new ViewModeAdapter(PhotoAbstract.this, R.layout.view_change_item,
						getResources().getStringArray(R.array.viewlist_photo));
				ViewModeChangeDialog viewModeChangeDialog = new ViewModeChangeDialog(PhotoAbstract.this, R.string.view_change_popup_title, viewModeAdapter);
				viewModeChangeDialog.show();
			}
			if (pos == 1 ) {
				mBrowseHeader = new Header();
				viewChange();
		        if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
		        	startDownload(0);
		    	} else {
		    		getLocalData(0);
		    	}
			}
		}
	};	
	/**
	 * In the default mode a tap opens PhotoDetail at that item; in send mode it toggles the item's
	 * checked state within the share limits.
	 */
	private OnItemClickListener mItemClickListener = new OnItemClickListener() {		

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id1) {
			
			if(mMenuMode == MenuMode.MODE_DEFAULT_LIST) {	
				
				Intent intent = new Intent(getApplicationContext(), PhotoDetail.class);
				
				// Each NAS item becomes a PhotoData. Resource 0 fills the large-image fields and
				// resource 1 the middle-image fields; an item with one resource gets only the
				// large fields, and one with no res list gets only its id.
				if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
					
					mPhotoDataList.clear();
					ArrayList<IData> data = mBrowseHeader.getContentData();

					if (data != null) {
						Logger.d("::onQueryComplete] data size: "+ data.size());
						for (int i = 0; i < data.size(); i++) {
							BrowserData browseData = (BrowserData)data.get(i);
							PhotoData NasPhotoData = new PhotoData();
							NasPhotoData.id = browseData.id;

							if (browseData.res != null) {
								int size = browseData.res.size();
								NasPhotoData.fileDate = browseData.dcDate;
								NasPhotoData.title = browseData.dcTitle;

								if (size > 0) {
									NasPhotoData.lirgeImgSize = browseData.res
											.get(0).size;
									NasPhotoData.largeImgUrl = browseData.res
											.get(0).importUri;
									NasPhotoData.largeResolution = browseData.res
											.get(0).resolution;
								}
								if (size > 1) {
									NasPhotoData.middleImgSize = browseData.res
											.get(1).size;
									NasPhotoData.middleImgUrl = browseData.res
											.get(1).importUri;
									NasPhotoData.middleResolution = browseData.res
											.get(1).resolution;
								}
							}
							Logger.v(NasPhotoData.largeImgUrl);
							mPhotoDataList.add(NasPhotoData);
						}
						// In NAS mode this extra is set only when content exists; the local branch
						// always sets it.
						intent.putExtra("TransferMode", true);
					}
				} else {
					mPhotoDataList.clear();
					ArrayList<IData> data = mBrowseHeader.getContentData();
					if (data != null) {
						Logger.d("::onQueryComplete] data size: "+ data.size());
						for (int i = 0; i < data.size(); i++) {
							LocalData localData = (LocalData)data.get(i);

							PhotoData LocalPhotoData = new PhotoData();
							LocalPhotoData.id = localData.id;
							LocalPhotoData.fileDate = localData.dcDate;
							LocalPhotoData.filePath = localData.filePath;
							LocalPhotoData.fileSize = localData.fileSize;
							LocalPhotoData.title = localData.dcTitle;
							mPhotoDataList.add(LocalPhotoData);			
						}
					}
					intent.putExtra("TransferMode", false);
				}								
				// Slidepos indexes photoData because both lists follow mBrowseHeader's content
				// order. totalcount can be larger than photoData when only some pages have been
				// loaded.
				intent.putExtra("Slidepos", position);
				intent.putExtra("totalcount", mBrowseHeader.getTotalContents());
				intent.putParcelableArrayListExtra("photoData", mPhotoDataList);
				intent.putExtra("SortCriteria", sortValue());
				intent.putExtra("SerchValue", mSearchValueData);
				startActivity(intent);
				
			} else {
		    	// In phone mode an unchecked item can't be checked if it would push the summed
		    	// size past mFacebookLimitSize; unchecking is always allowed. Example: 4000
		    	// already checked plus an item of 1500 gives 5500, more than 5000, so a toast is
		    	// shown and the item stays unchecked.
		    	if(position >= 0) {  
		    		if(mBrowseHeader != null) {
			    		ArrayList<IData> data_list = mBrowseHeader.getContentData();
			    		if(data_list != null && data_list.size() > 0 ) {
			    			// The adapter position is used as an index straight into the content
			    			// list, so both must keep the same order.
			    			Data data = (Data) data_list.get(position);
			    			Logger.d("::onClick] position = "+position);
			    			Logger.d("::onClick] data.isChecked() = "+data.isChecked());
			    			if(mTransferMode ==EnumClass.TransferMode.TRANSFER_PHONE ) { 
			    				double thisItemSize = Double.parseDouble(((LocalData) data).fileSize);
				    			if ((mFileSize + thisItemSize) > mFacebookLimitSize && data.isChecked() == false) {
			    					application.ToastShow(getApplicationContext(), getString(R.string.list_size_nochoice), Toast.LENGTH_SHORT);
			    					return;
				    			}
			    			}
			    			// New checks are also refused while mBtnEmail is not shown on screen.
			    			if (mBtnEmail.isShown()== false && data.isChecked() == false) {
			    				application.ToastShow(getApplicationContext(), getString(R.string.list_nochoice), Toast.LENGTH_SHORT);
			    				return;
			    			}
			    			// The data flag and the row's checkbox are flipped together, then
			    			// checkShareLimit recounts the checked items and the button states.
			    			data.setChecked(!data.isChecked());
			    			CheckBox mCheckBox = (CheckBox)view.findViewById(R.id.checkbox);
			    			mCheckBox.setChecked(data.isChecked());
			    		}
		    		}
					checkShareLimit();
		    	}
			}			
		}
	};
	
	/**
	 * Enables all five share buttons, then recounts the checked items and disables those whose
	 * limits are exceeded. With no content loaded, the counts stay 0 and every button stays
	 * enabled.
	 */
	public void checkShareLimit() {
		
		mFileCount = 0;
		mFileSize = 0;
		
		mBtnFacebook.setEnabled(true);
		mBtnTwitter.setEnabled(true);	
		mBtnMms.setEnabled(true);
		mBtnEmail.setEnabled(true);
		mBtnKakao.setEnabled(true);		
		
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();		
		if(temp_list != null && temp_list.size() > 0 ) {
			for(int i=0; i<temp_list.size(); i++) {
				Data data = (Data)temp_list.get(i);
				if(data.isChecked()){
					++mFileCount;
					if(mTransferMode ==EnumClass.TransferMode.TRANSFER_PHONE ) {
						mFileSize += Double.parseDouble(((LocalData) data).fileSize);
					}
				}
			}
			

			// NAS items have no size, so only counts apply. For example, with a count limit of 3
			// and 4 items checked, the four social and MMS buttons are disabled; email is disabled
			// only above mEmailLimitCount.
			if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
				
					if (mFileCount > mFacebookLimitCount) {
						mBtnFacebook.setEnabled(false);
						mBtnTwitter.setEnabled(false);
						mBtnMms.setEnabled(false);
						mBtnKakao.setEnabled(false);
					}
					if (mFileCount > mEmailLimitCount) {
						mBtnEmail.setEnabled(false);
					}
					return;
			}
			
			// In phone mode Kakao is hidden here; menuModeChanage shows it on entering send mode
			// but then calls this method, which hides it again.
			mBtnKakao.setVisibility(View.GONE);
			if (mFileCount > mFacebookLimitCount) {
				mBtnFacebook.setEnabled(false);
				mBtnTwitter.setEnabled(false);
				mBtnMms.setEnabled(false);
			}
			
			// The email button also depends on the social size limit: a summed size over
			// mFacebookLimitSize disables it even when the count is within range.
			if (mFileSize > mFacebookLimitSize) {
				mBtnEmail.setEnabled(false);
			}
			
			if (mFileCount > mEmailLimitCount) {
				mBtnEmail.setEnabled(false);
			}
		}
	}

	/**
	 * Only the first checked item is used, because the loop breaks after it. The method returns
	 * true whenever content exists, even with nothing checked, in which case no extras are added;
	 * callers first check that mFileCount is not 0. It returns false when there is no content or a
	 * resize fails.
	 */
	public boolean putIntentData(Intent intent, boolean isResizing) {
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();		
		if(temp_list != null && temp_list.size() > 0 ) {
			for(int i=0; i<temp_list.size(); i++) {
				Data data = (Data)temp_list.get(i);
				if(data.isChecked()){
					if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
						// A NAS item is shared as its title, a newline, then the import URI of its
						// first resource.
						intent.putExtra("SocialData", ((BrowserData) data).dcTitle + "\n" + ((BrowserData) data).res.get(0).importUri);
						intent.putExtra("ViewMode", "nas");
					} else {
						if (isResizing) { // 리사이즈 사용
							String resizedPath = resizePhoto(((LocalData) data).filePath);
							if (resizedPath == null) return false;
							intent.putExtra("SocialData", resizedPath);
						}
						else
							intent.putExtra("SocialData", ((LocalData) data).filePath);

						intent.putExtra("ViewMode", "photo");
					}
					break;
				}
			}
			return true;
		}		
		return false;
	}
	
	/**
	 * Collects every checked item, not just the first: title plus URI lines in NAS mode, file
	 * paths in phone mode. It returns an empty list when nothing is checked.
	 */
	public ArrayList<String> makeEmailData() {
		ArrayList<String> sendList = new ArrayList<String>();

		ArrayList<IData> temp_list = mBrowseHeader.getContentData();
		if(temp_list != null && temp_list.size() > 0 ) {

			for(int i=0; i<temp_list.size(); i++) {
				Data data = (Data)temp_list.get(i);

				if(data.isChecked()){
					if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
						sendList.add(((BrowserData) data).dcTitle + "\n" + ((BrowserData) data).res.get(0).importUri);
					} else {
						Logger.v(String.valueOf(i));
						sendList.add(((LocalData) data).filePath);
					}			
				}
			}
			return sendList;
		}

		return sendList;
	}	
	
	/**
	 * Returns the data for the first checked item only, or null when nothing is checked or the
	 * resize fails.
	 */
	public String makeMMSData(boolean isResizing) {		
		String send = null;
		
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();		
		if(temp_list != null && temp_list.size() > 0 ) {
			
			for(int i=0; i<temp_list.size(); i++) {
				Data data = (Data)temp_list.get(i);
				if(data.isChecked()){
					if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
						send = ((BrowserData) data).dcTitle + "\n" + ((BrowserData) data).res.get(0).importUri;
						return send;
					}
					if (isResizing) {
						send = resizePhoto(((LocalData) data).filePath);
						return send;
					}
					send = ((LocalData) data).filePath;
					return send;
				}
			}
			return send;
		}
			
		return send;
	}
	
	/**
	 * Decodes the image size alone first, then decodes again at a power-of-two inSampleSize and
	 * writes the bitmap as PNG. It returns the path of the written copy, or null if the file is
	 * missing, the compression fails or any exception is thrown.
	 */
	public String resizePhoto(String filePath) {
		File file = new File(filePath);
		try {
			String sendPath = null;
			
			if(file.exists()) { // 경로에 실제 파일이 존재한다면

				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				FileInputStream boundsIn = new FileInputStream(file);
				try {
					BitmapFactory.decodeStream(boundsIn, null, option);  // 첫번째 디코딩: 사이즈 판별 및 inSampleSize 계산
				} finally {
					boundsIn.close();
				}

				int tempWidth = option.outWidth;		// 이미지의 사이즈를 가져옴
				int tempHeight = option.outHeight;
				int scale = 1;

				// The image is halved while both halves stay at least required_reSize. Example
				// with a value of 800: 4000x3000 becomes 2000x1500 (scale 2); the next halving
				// would give 750, which is below 800, so the loop stops at scale 2.
				while (true) {
					if (tempWidth / 2 < (PhotoAbstract.this.getApplicationContext().getResources().getInteger(R.integer.required_reSize)) ||
							tempHeight / 2 < (PhotoAbstract.this.getApplicationContext().getResources().getInteger(R.integer.required_reSize))) {
						break;
					}
					tempWidth /= 2;
					tempHeight /= 2;
					scale *= 2;		// 원본 이미지의 1/2배 씩 줄임
				}

				BitmapFactory.Options optionResize = new BitmapFactory.Options();
				optionResize.inSampleSize = scale; 
				FileInputStream resizeIn = new FileInputStream(file);
				Bitmap resized_Bitmap;
				try {
					resized_Bitmap = BitmapFactory.decodeStream(resizeIn, null, optionResize);	// resize된 비트맵 객체 생성
				} finally {
					resizeIn.close();
				}

				// The file name is the text after the last '/'; a path with no '/' makes
				// substring(-1) throw, and the catch below returns null. The empty cache-directory
				// file is not the one returned; the bitmap goes to the private files directory.
				File fileExist = new File(application.getCacheDir(), filePath.substring(filePath.lastIndexOf('/')).substring(1));
				fileExist.createNewFile();

				FileOutputStream out = application.openFileOutput(filePath.substring(filePath.lastIndexOf('/')).substring(1), Context.MODE_WORLD_READABLE);
				boolean result;
				try {
					// The quality argument has no effect for PNG, which is lossless.
					result = resized_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // 데이터를 fileOutputStream을 이용하여 파일로 저장.

					out.flush();
				} finally {
					out.close();
				}

				if (result) {
					sendPath = application.getFileStreamPath(filePath.substring(filePath.lastIndexOf('/')).substring(1) ).getAbsolutePath();
				}
			} 
			return sendPath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Pending image downloads are cancelled before the source changes, so images from the old
	 * source do not land in the new adapter.
	 */
	public void toggleNasLocal() {
		DownloadImageManager.cancelAll();
		if(mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
			mTransferMode = EnumClass.TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, MenuType.PHOTO, mTransferMode);
			mBrowseHeader = new Header();
			viewChange();
			getLocalData(0);
		} else {
            // With no login, the source stays as it is; the login screen opens with request code
            // 100, and onActivityResult finishes the switch if the login succeeds.
            if( application.isLoginState()) {        		
    			mTransferMode = EnumClass.TransferMode.TRANSFER_NAS;			    		
    			myDataPreferences.setConnecMode(this, MenuType.PHOTO, mTransferMode);
    			mEmptyMsgTxt.setVisibility(View.GONE);
    			mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
    			mBrowseHeader = new Header();
    			viewChange();			
    			startDownload(0);	
            } else {	        	
            	SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);			    		
            }
		}		
	}

	
	/**
	 * Handles every button, plus the row checkboxes wired through the adapter.
	 */
	@Override
	public void onClick(View v) {
		int item = v.getId();
		
		if(R.id.top_btn_search == item) {
			searchEvent();
		} else if (R.id.top_btn_cancel == item) {
			mMenuMode = MenuMode.MODE_DEFAULT_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();
			
			// data check clear
			ArrayList<IData> temp_list = mBrowseHeader.getContentData();		
			if(temp_list != null && temp_list.size() > 0 ) {
				for(int i=0; i<temp_list.size(); i++) {
					((Data) temp_list.get(i)).setChecked(false);
				}
			}			
		} else if(R.id.btnSearch == item){
			searchEvent();
		} else if (R.id.btn_nas == item) {				
			toggleNasLocal();
		} else if (R.id.btn_slideshow == item) {
			// Starts PhotoDetail as a slideshow from item 0. A total of exactly one item shows a
			// toast instead; in NAS mode that check runs before the content null check, in phone
			// mode after it.
			if(mBrowseHeader != null) {
				
				Intent intent = new Intent(getApplicationContext(), PhotoDetail.class);
				if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
					
					mPhotoDataList.clear();
					ArrayList<IData> data = mBrowseHeader.getContentData();
					
					if (1 == mBrowseHeader.getTotalContents()) {
						application.ToastShow(this, getString( R.string.slide_stop_byoneimg ),Toast.LENGTH_LONG);
						return;
					}					
					if (data != null) {
						Logger.d("::onQueryComplete] data size: "+ data.size());
						for (int i = 0; i < data.size(); i++) {
							BrowserData browseData = (BrowserData)data.get(i);
							PhotoData NasPhotoData = new PhotoData();
							NasPhotoData.id = browseData.id;

							if (browseData.res != null) {
								int size = browseData.res.size();
								NasPhotoData.fileDate = browseData.dcDate;
								NasPhotoData.title = browseData.dcTitle;

								if (size > 0) {
									NasPhotoData.lirgeImgSize = browseData.res
											.get(0).size;
									NasPhotoData.largeImgUrl = browseData.res
											.get(0).importUri;
									NasPhotoData.largeResolution = browseData.res
											.get(0).resolution;
								}
								if (size > 1) {
									NasPhotoData.middleImgSize = browseData.res
											.get(1).size;
									NasPhotoData.middleImgUrl = browseData.res
											.get(1).importUri;
									NasPhotoData.middleResolution = browseData.res
											.get(1).resolution;
								}
							}
							Logger.v(NasPhotoData.largeImgUrl);
							mPhotoDataList.add(NasPhotoData);
						}
						intent.putExtra("TransferMode", true);
					}
				} else {
					
					mPhotoDataList.clear();
					ArrayList<IData> data = mBrowseHeader.getContentData();
					if (data != null) {
						
						if (1 == mBrowseHeader.getTotalContents()) {
							application.ToastShow(this, getString( R.string.slide_stop_byoneimg ),Toast.LENGTH_LONG);
							return;
						}				
							
						Logger.d("::onQueryComplete] data size: "+ data.size());
						for (int i = 0; i < data.size(); i++) {
							LocalData localData = (LocalData)data.get(i);

							PhotoData LocalPhotoData = new PhotoData();
							LocalPhotoData.id = localData.id;
							LocalPhotoData.fileDate = localData.dcDate;
							LocalPhotoData.filePath = localData.filePath;
							LocalPhotoData.fileSize = localData.fileSize;
							LocalPhotoData.title = localData.dcTitle;
							mPhotoDataList.add(LocalPhotoData);			
						}
					}
					intent.putExtra("TransferMode", false);					
				}
				// Nothing starts when no items were converted.
				if(mPhotoDataList.size() >0){
					intent.putExtra("isSlideStart", true);
					intent.putExtra("Slidepos", 0);
					intent.putExtra("totalcount", mBrowseHeader.getTotalContents());
					intent.putParcelableArrayListExtra("photoData", mPhotoDataList);
					intent.putExtra("SortCriteria", sortValue());
					intent.putExtra("SerchValue", mSearchValueData);
					startActivity(intent);
				}
			}
		}  else if (R.id.btn_send == item) {
			// Send mode shows checkboxes and share buttons through menuModeChanage; the redraw
			// makes the adapter show them.
			mMenuMode = MenuMode.MODE_SEND_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();
		}  else if (R.id.btn_sort == item) {
			mSortPopupWindow.showAtLocation(true);
		}  else if (R.id.btn_more == item) {
			mMorePopupWindow.showAtLocation(true);
		}  else if (R.id.top_btn_back == item) {
			finish();
		}  else if (R.id.btn_email == item) {
			// Email needs between 1 and mEmailLimitCount checked items; the boolean tells OEMSend
			// whether the entries are NAS text or local paths.
			if(mFileCount !=0 && mFileCount <= mEmailLimitCount) {
				OEMSend email = new OEMSend();
				if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
					email.sendEmail(this, makeEmailData(), true);
				} else {
					email.sendEmail(this, makeEmailData(), false);
				}
			} else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			}
		} else if (R.id.btn_facebook == item) {
			// An oversized selection goes through ResizeDialog with mode 0 instead. In NAS mode
			// mFileSize is 0, so the intent is always filled directly.
			if(mFileCount !=0 && mFileCount <= mFacebookLimitCount ) {
				Intent intent = new Intent(this, FaceBookSend.class);
				if(mFacebookLimitSize < mFileSize) {					
					new ResizeDialog(this, R.string.resize_title, R.string.resize_body, 0).show();				
				} else if(putIntentData(intent, false)) {
					startActivity(intent);
				}
			}else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			}
		} else if (R.id.btn_twitter == item) {
			if(mFileCount !=0 && mFileCount <= mFacebookLimitCount ) {
				Intent intent = new Intent(this, TwitterSend.class);				
				if(mFacebookLimitSize < mFileSize) {
					new ResizeDialog(this, R.string.resize_title, R.string.resize_body, 1).show();					
				} else if(putIntentData(intent, false)) {
					startActivity(intent);
				}
			}else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			}
		} else if (R.id.btn_mms == item) {
			// NAS items are sent as text straight away; local selections over mMMSLimitSize go
			// through ResizeDialog with mode 2.
			if(mFileCount !=0 && mFileCount <= mMMSLimitCount ) {
				OEMSend mms = new OEMSend();
				if(mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
					mms.sendMMS(this, makeMMSData(false), true, 0);
				} else if(mMMSLimitSize < mFileSize ) {
					new ResizeDialog(this, R.string.resize_title, R.string.resize_body, 2).show();
				} else {
					mms.sendMMS(this, makeMMSData(false), false, 0);
				}
			} else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			}
		} else if (R.id.btn_kakao == item) {
			// Kakao uses the social count limit.
			if(mFileCount !=0 && mFileCount <= mFacebookLimitCount ) {
				
				Locale locale = getApplicationContext().getResources().getConfiguration().locale; // 현재 디바이스에 설정된 언어(locale) 획득										
				
				// Locale.equals compares language and country, so a locale such as en_GB, or
				// Korean without a country, makes this button do nothing.
				if (locale.equals(Locale.KOREA) || locale.equals(Locale.JAPAN) || locale.equals(Locale.US)) { // 한국어, 일본어, 영어 일때만 실행
					Intent intent = new Intent(this, KakaoSend.class);
					if(putIntentData(intent, false)) {
						startActivity(intent);
					}
				}				
			} else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			}
		} else if (R.id.checkbox == item) {
			
			// The checkbox's tag must hold its row position as an Integer. A CheckBox has already
			// toggled itself when onClick runs, so a refused change has to set it back to
			// unchecked.
			if(mMenuMode == MenuMode.MODE_SEND_LIST) {  
				int position = (Integer) v.getTag();
				if(position >= 0) {  
		    		if(mBrowseHeader != null) {
			    		ArrayList<IData> data_list = mBrowseHeader.getContentData();
			    		if(data_list != null && data_list.size() > 0 ) {
			    			Data data = (Data) data_list.get(position);
			    			Logger.d("::onClick] position = "+position);
			    			Logger.d("::onClick] data.isChecked() = "+data.isChecked());
			    			
			    			if(mTransferMode ==EnumClass.TransferMode.TRANSFER_PHONE ) { 
			    				double thisItemSize = Double.parseDouble(((LocalData) data).fileSize);
				    			// Unlike the row-tap path, a refusal here also clears the data
				    			// flag and recounts before returning.
				    			if ((mFileSize + thisItemSize) > mFacebookLimitSize && data.isChecked() == false) {
			    					application.ToastShow(getApplicationContext(), getString(R.string.list_size_nochoice), Toast.LENGTH_SHORT);
			    					((CheckBox)v).setChecked(false);
			    					data.setChecked(false);				    					
			    					checkShareLimit();
			    					return;
				    			}
			    			}
			    			if (mBtnEmail.isShown()== false && data.isChecked() == false) {
			    				application.ToastShow(getApplicationContext(), getString(R.string.list_nochoice), Toast.LENGTH_SHORT);
			    				((CheckBox)v).setChecked(false);
			    				return;
			    			}
			    			data.setChecked(!data.isChecked());
			    		}
		    		}
					checkShareLimit();
		    	}
			}
		}
	}
	/**
	 * Called for both the top search button and the in-page search button.
	 */
	protected abstract void searchEvent();
	
	/**
	 * Requesting index 0 means a fresh load, so phone mode is forced and saved. Each call sends
	 * one page request of REQUEST_CONTENTS_COUNT items in the current sort order; the results
	 * return through this activity's OnLocalDataListener methods.
	 */
	@Override
	protected void getLocalData(int startingIndex) {	
		if(startingIndex == 0) {
			mTransferMode = EnumClass.TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, MenuType.PHOTO , mTransferMode);
		}
		LocalTask localTask = new LocalTask(this, startingIndex, true, MenuType.PHOTO, this);
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("StartingIndex", String.valueOf(startingIndex));
		hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
		hash.put("SortCriteria", sortValue());
		localTask.genParams(hash);	
		LocalTaskManager.startDownload(localTask);
	}
	
	/**
	 * The default mode shows the browsing buttons and hides the share bar and checkboxes; send
	 * mode does the opposite. Each button is null-checked because a layout may lack it.
	 */
	@Override
	protected void menuModeChanage() {
		if( mMenuMode ==MenuMode.MODE_DEFAULT_LIST ) {
			if( mBtnSearch != null) {
				mBtnSearch.setVisibility(View.VISIBLE);
			}
			if( mBtnNas != null) {
				mBtnNas.setVisibility(View.VISIBLE);
			}
			if( mBtnSlide != null) {
				mBtnSlide.setVisibility(View.VISIBLE);
			}
			if( mBtnSend != null) {
				mBtnSend.setVisibility(View.VISIBLE);
			}
			if( mBtnSort != null) {
				mBtnSort.setVisibility(View.VISIBLE);
			}
			if( mBtnMore != null) {
				mBtnMore.setVisibility(View.VISIBLE);
			}
			if( mBtnTopCancel != null) {
				mBtnTopCancel.setVisibility(View.GONE);
			}
			if( mBtnEmail != null) {
				mBtnEmail.setVisibility(View.GONE);
			}
			if( mBtnFacebook != null) {
				mBtnFacebook.setVisibility(View.GONE);
			}
			if( mBtnTwitter != null) {
				mBtnTwitter.setVisibility(View.GONE);
			}
			if( mBtnMms != null) {
				mBtnMms.setVisibility(View.GONE);
			}
			if( mBtnKakao != null) {
				mBtnKakao.setVisibility(View.GONE);
			}
			if( mMDBaseAdapter != null) {
				mMDBaseAdapter.isCheckBoxVisible = false;
			}
			
		} else if (mMenuMode == MenuMode.MODE_SEND_LIST) {
			
			if( mBtnSearch != null) {
				mBtnSearch.setVisibility(View.GONE);
			}
			if( mBtnNas != null) {
				mBtnNas.setVisibility(View.GONE);
			}
			if( mBtnSlide != null) {
				mBtnSlide.setVisibility(View.GONE);
			}
			if( mBtnSend != null) {
				mBtnSend.setVisibility(View.GONE);
			}
			if( mBtnSort != null) {
				mBtnSort.setVisibility(View.GONE);
			}
			if( mBtnMore != null) {
				mBtnMore.setVisibility(View.GONE);
			}
			if( mBtnTopCancel != null) {
				mBtnTopCancel.setVisibility(View.VISIBLE);
			}
			if( mBtnEmail != null) {
				mBtnEmail.setVisibility(View.VISIBLE);
			}
			if( mBtnFacebook != null) {
				mBtnFacebook.setVisibility(View.VISIBLE);
			}
			if( mBtnTwitter != null) {
				mBtnTwitter.setVisibility(View.VISIBLE);
			}
			if( mBtnMms != null) {
				mBtnMms.setVisibility(View.VISIBLE);
			}
			if( mBtnKakao != null) {
				mBtnKakao.setVisibility(View.VISIBLE);
			}
			
			if( mMDBaseAdapter != null) {
				mMDBaseAdapter.isCheckBoxVisible = true;
			}
			
			// Recount on entry so the share buttons match any items still checked.
			checkShareLimit();
		}
	}	

	/**
	 * Loads the next page once the last item is visible. Example: first 40, 10 visible, 50 loaded
	 * gives 40 + 10 = 50, so if the header total is 120 and no task is running, a load starts. The
	 * running check stops repeated scroll events from sending duplicate requests.
	 */
	@Override
	protected void moreBrowseData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		if (firstVisibleItem + visibleItemCount == totalItemCount) {

			Logger.v("IN, totalItemCount = "+totalItemCount);
			
			if(mBrowseHeader != null) {
				
				int totalCnt = mBrowseHeader.getTotalContents();
				Logger.v("IN, browseHeader.getTotalContents() = "+mBrowseHeader.getTotalContents());
				Logger.v("IN, BrowseTaskManager.isRunning() = "+BrowserTaskManager.isRunning());				
				
				if( mTransferMode ==EnumClass.TransferMode.TRANSFER_NAS ) {
					if (totalItemCount < totalCnt && !BrowserTaskManager.isRunning()) {
						// NAS paging resumes from the header's current position, while local
						// paging uses the number of items already loaded as its start index.
						startDownload(mBrowseHeader.getCurrentPosition());
					}					
				} else {
					if (totalItemCount < totalCnt && !LocalTaskManager.isRunning()) {
						getLocalData(totalItemCount);
					}					
				}
			}
		}		
	}	

	/**
	 * Both popups are created here, and only when their buttons exist; mPlayingChecker and
	 * onConfigurationChanged assume they were.
	 */
	@Override
	protected void setEvent() {
		
		if(mBtnNas != null) {
			mBtnNas.setOnClickListener(this);
		}
		if(mBtnSlide != null) {
			mBtnSlide.setOnClickListener(this);
		}
		if(mBtnSend != null) {
			mBtnSend.setOnClickListener(this);
		}
		if(mBtnSort != null) {
			mBtnSort.setOnClickListener(this);
			mSortPopupWindow = MDBubblePopupWindowManager.addBubblePopupWindow(mBtnSort, R.array.group_photo_sort, mSortPopupItemClickEvent);
			mSortPopupWindow.setTitleImage(R.drawable.pop_title_sortoption);
		}			
		if(mBtnMore != null) {
			mBtnMore.setOnClickListener(this);
			mMorePopupWindow = MDBubblePopupWindowManager.addBubblePopupWindow(mBtnMore, R.array.group_photo_more, mMorePopupItemClickEvent);
			mMorePopupWindow.setTitleImage(R.drawable.pop_title_more);
		}				
		
		if(mBtnSearch != null) {
			mBtnSearch.setOnClickListener(this);
		}
		
		if(mBtnTopBack != null) {
			mBtnTopBack.setOnClickListener(this);	
		}
		if(mBtnTopCancel != null) {
			mBtnTopCancel.setOnClickListener(this);	
		}

		if(mBtnEmail != null) {
			mBtnEmail.setOnClickListener(this);	
		}
		if(mBtnFacebook != null) {
			mBtnFacebook.setOnClickListener(this);	
		}		
		if(mBtnTwitter != null) {
			mBtnTwitter.setOnClickListener(this);	
		}		
		if(mBtnMms != null) {
			mBtnMms.setOnClickListener(this);	
		}		
		if(mBtnKakao != null) {
			mBtnKakao.setOnClickListener(this);	
		}
		
		if(mMDBaseAdapter != null) {
			mMDBaseAdapter.setOnClickListener(this);
		}
	}

	/**
	 * Starts with an empty header and looks up all views. The layout must contain btn_sort,
	 * because its icon is set below without a null check.
	 */
	@Override
	protected void setUI() {
		
		mBrowseHeader = new Header();		
		
		mEmptyMsgTxt = (TextView)findViewById(R.id.EmptyMsgText);	
		mTitleView = (TextView)findViewById(R.id.top_title_view);
		mContentLayout = (LinearLayout)findViewById(R.id.ContentLayout);		
		mBtnNas = (ImageButton)findViewById(R.id.btn_nas);
		mBtnSlide = (ImageButton)findViewById(R.id.btn_slideshow);
		mBtnSend = (ImageButton)findViewById(R.id.btn_send);
		mBtnSort = (ImageButton)findViewById(R.id.btn_sort);
		mBtnMore = (ImageButton)findViewById(R.id.btn_more);
		mBtnTopBack = (ImageButton)findViewById(R.id.top_btn_back);
		mBtnTopCancel = (ImageButton)findViewById(R.id.top_btn_cancel);
		mBtnEmail = (ImageButton)findViewById(R.id.btn_email);
		mBtnFacebook = (ImageButton)findViewById(R.id.btn_facebook);
		mBtnTwitter = (ImageButton)findViewById(R.id.btn_twitter);
		mBtnMms = (ImageButton)findViewById(R.id.btn_mms);		
		mBtnKakao = (ImageButton)findViewById(R.id.btn_kakao);		
		
		switch (mTransferMode) {
		default :
			break;
		}
		
		// The icon reflects mSortMediaMode as it stands when this method runs: the subject icon
		// for both subject modes, the date icon for both date modes.
		switch (mSortMediaMode) {
		case SORT_SUBJECT :
		case SORT_SUBJECT_DOWN :
			mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_subject);				
			break;
		case SORT_DATE :
		case SORT_DATE_UP :
			mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_date);				
			break;
		default:
			break;
		}
		
		
	}	
	
	@Override
	protected void startDownload(int startingIndex) {
	}

	/**
	 * Rebuilds the list view and adapter from the stored view mode. The adapter is built with the
	 * current mTransferMode and mBrowseHeader, so callers set both before calling this.
	 */
	@Override
	protected void viewChange() {
		
		mMediaViewMode = myDataPreferences.getPhotoViewMode(this);		
		DownloadImageManager.cancelAll();
		if(iMDView != null) {
			// The old view is hidden and its scroll and selection listeners removed, so it no
			// longer triggers paging while hidden.
			iMDView.setVisibility(View.GONE);
			iMDView.setOnScrollListener( null ) ;	
			iMDView.setOnItemSelectedListener(null);
		}

		switch(mMediaViewMode) {
		case view_grid :
			iMDView =(MDGridView)findViewById(R.id.myGrid);		
			mMDBaseAdapter = new GridViewAdapter(getApplicationContext(), MenuType.PHOTO, mTransferMode, mBrowseHeader);
			break;
		case view_coverflow :
			iMDView =(MDCoverFlow)findViewById(R.id.coverflow_view);	
			mMDBaseAdapter = new CoverflowViewAdapter(getApplicationContext(), MenuType.PHOTO, mTransferMode, mBrowseHeader);	
			// Only the coverflow gets the selection listener for paging.
			iMDView.setOnItemSelectedListener(mOnItemSelectedListener);
			break;
		case view_thumbnail :
			iMDView =(MDThumbnailView)findViewById(R.id.myThumbnailView);		
			mMDBaseAdapter = new ThumbnailViewAdapter(getApplicationContext(), MenuType.PHOTO, mTransferMode, mBrowseHeader);
			
			if(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
				((MDThumbnailView) iMDView).setNumColumns(getResources().getInteger(R.integer.ThumbnailViewColumns_land));
			} else {
				((MDThumbnailView) iMDView).setNumColumns(getResources().getInteger(R.integer.ThumbnailViewColumns));
			}
			break;			
		default :
			iMDView =(MDListView)findViewById(R.id.myList);		
			mMDBaseAdapter = new ListViewAdapter(getApplicationContext(), MenuType.PHOTO,mTransferMode, mBrowseHeader);
			break;
		}
		
		if(iMDView != null) {
			iMDView.setAdapter(mMDBaseAdapter);
			iMDView.setTextFilterEnabled(true);			
			iMDView.setOnScrollListener( mOnScrollListener ) ;
			
			iMDView.setOnItemClickListener(mItemClickListener);		
			iMDView.setVisibility(View.VISIBLE);
		}
		
		if(mMDBaseAdapter != null) {
			mMDBaseAdapter.setOnClickListener(this);
		}		
		
	}

	/**
	 * Appends a downloaded NAS page to mBrowseHeader and refreshes the adapter. mPhotoDataList is
	 * not touched here; it is rebuilt when an item is tapped or the slideshow starts.
	 */
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex,
			int requestCnt, int returnCnt, int totalCnt,
			HashMap<String, String> params, Object obj) {
		Logger.d("onDownloadSuccess:"+object);
		
		if(totalCnt == 0) {			
			mEmptyMsgTxt.setVisibility(View.VISIBLE);
			// The text is cleared so only the no-photo drawable shows.
			mEmptyMsgTxt.setText("");
			mEmptyMsgTxt.setBackgroundResource(R.drawable.not_photo);
		} else {
			mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
			mEmptyMsgTxt.setVisibility(View.GONE);
		}		
		if(object != null) {
			Header addData = (Header)object;
			mBrowseHeader.setTotlaContents(addData.getTotalContents());
			mBrowseHeader.setNumberReturned(addData.getNumberReturned());
			mBrowseHeader.addContentData(addData.getContentData());
			
			switch(mMediaViewMode) {
			default :
				mMDBaseAdapter.notifyDataSetChanged();
				break;
			}
		}
	}	
	@Override
	public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> params, Object obj) {
		Logger.d("onTotalNoMatches");
	}
	/**
	 * The retry dialog keeps the failed startIndex, so a retry asks for the same page.
	 */
	@Override
	public void onLocalDataLoadFail(String strError, int startIndex, int requestCnt,
			int totalCnt, HashMap<String, String> params, Object obj) {
		LocalReloadDialog localReloadDialog = new LocalReloadDialog(getWindow().getContext(), R.string.warring, R.string.localloaderror, startIndex);
		localReloadDialog.show();		
	}
	/**
	 * Same empty-state handling as onDownloadSuccess, then the page is appended and mPhotoDataList
	 * is rebuilt from all loaded content, not just the new page.
	 */
	@Override
	public void onLocalDataLoadSuccess(List<IData> object, int startIndex, int requestCnt,
			int returnCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		
		if(totalCnt == 0) {		
			mEmptyMsgTxt.setVisibility(View.VISIBLE);
			mEmptyMsgTxt.setText("");
			mEmptyMsgTxt.setBackgroundResource(R.drawable.not_photo);
		} else {
			mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
			mEmptyMsgTxt.setVisibility(View.GONE);
		}
		
		if(object != null) {
			// The list passed in must be an ArrayList, or this cast throws.
			ArrayList<IData> list = (ArrayList<IData>)object;
			mBrowseHeader.setTotlaContents(totalCnt);
			mBrowseHeader.setNumberReturned(list.size());
			mBrowseHeader.addContentData(list);
			mPhotoDataList.clear();
			ArrayList<IData> data = mBrowseHeader.getContentData();
			if(data != null) {
				Logger.d("::onQueryComplete] data size: "+ data.size());
				for (int i=0; i<data.size(); i++){
					LocalData localData  = (LocalData)data.get(i);
					
					PhotoData LocalPhotoData = new PhotoData();
					LocalPhotoData.id = localData.id;
					LocalPhotoData.filePath = localData.filePath;
					LocalPhotoData.title = localData.dcTitle;
					LocalPhotoData.fileSize = localData.fileSize;
					LocalPhotoData.fileDate = localData.dcDate;
					mPhotoDataList.add(LocalPhotoData);
				}
			}
			onLocaDataSuccess();
			if(mMDBaseAdapter != null) {
				mMDBaseAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * A retry dialog after a failed local load; OK requests the same starting index again, and an
	 * index of 0 also forces phone mode through getLocalData.
	 */
	public class LocalReloadDialog extends Dialog implements android.view.View.OnClickListener {

		final Context mContext;
		TextView title;
		ImageButton okButton;
		ImageButton cancelButton;
		int start;
		
		public LocalReloadDialog(Context context, int resTitle, int msg, int _start) {
			super(context);
			mContext = context;
			start = _start;
			requestWindowFeature(Window.FEATURE_NO_TITLE);			
			setContentView(R.layout.dialog_message);
			
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);	
			dialogTitle.setText(resTitle);

			title = (TextView) findViewById(R.id.message);
			okButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			
			title.setText(msg);
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}	
		@Override
		public void onClick(View v) {
			int item = v.getId();
			if(R.id.button1 == item) {
				getLocalData(start);
				this.dismiss();
			}else if(R.id.button2 == item) {
				this.dismiss();
			}
		}	    
	}
	/**
	 * Called after each successful local page, before the adapter redraw.
	 */
	protected abstract void onLocaDataSuccess();
}
