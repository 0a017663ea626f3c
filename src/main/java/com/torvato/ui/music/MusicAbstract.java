/*
 * Abstract music browser screen that lists tracks either from a network server (NAS mode, paged
 * through startDownload and returned to onDownloadSuccess) or from the phone (getLocalData runs a
 * LocalTask whose results arrive in onLocalDataLoadSuccess). Each page is appended to the shared
 * mBrowseHeader, which the adapter built by viewChange reads, and scrolling to the end of the
 * loaded rows makes moreBrowseData fetch the next page. In default mode a row tap turns the whole
 * loaded list into MediaData for MusicUtility.playAll; in send mode taps toggle checks,
 * checkShareLimit recounts them and enables the share buttons, and the share handlers build
 * payloads from the checked rows. Popups and dialogs store play, sort and view choices in
 * preferences; sort changes and refresh replace mBrowseHeader, call viewChange and reload from
 * index 0, in that order, because each adapter takes the header when it is built. Subclasses
 * supply searchEvent and onLocaDataSuccess.
 */
package com.torvato.ui.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass.MediaViewMode;
import com.torvato.lib.common.EnumClass.MenuMode;
import com.torvato.lib.common.EnumClass.MenuType;
import com.torvato.lib.common.EnumClass.PlayMode;
import com.torvato.lib.common.EnumClass.SortMusicMode;
import com.torvato.lib.common.EnumClass.TransferMode;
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
import com.torvato.lib.core.widget.MDPopupWindow;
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
import com.torvato.ui.adapter.ViewModeAdapter;
import com.torvato.ui.local.LocalTask;
import com.torvato.ui.local.LocalTaskManager;
import com.torvato.ui.local.OnLocalDataListener;
import com.torvato.ui.setting.SettingServerList;
import com.torvato.ui.vo.LocalData;
import com.torvato.ui.vo.MediaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class MusicAbstract extends MDBrowseActivity implements OnBrowserListener<IHeader>, OnLocalDataListener, ServiceConnection, View.OnClickListener
{
	/**
	 * Recomputed from the checked rows by checkShareLimit. The size total is only summed in phone
	 * mode, so it stays 0.0 in NAS mode, and the checkbox and row-click handlers compare it before
	 * checking a new row.
	 */
	private int mFileCount = 0;
	private double  mFileSize = 0.0;
	
	/**
	 * Count limits come from integer resources in onCreate. mFacebookLimitCount also gates Twitter
	 * and Kakao, and in phone mode MMS. mFacebookLimitSize caps the phone-mode size total, both
	 * for email and for checking any further row.
	 */
	private int mFacebookLimitCount = 0;
	private double  mFacebookLimitSize = 0.0;
	private int mMMSLimitCount = 0;
	private double  mMMSLimitSize = 0.0;
	private int mEmailLimitCount = 0;
	
	/**
	 * Loaded from preferences in onCreate and read by setUI to choose the play-mode button image.
	 */
	private PlayMode mPlayMusicMode = PlayMode.PLAY_NORMAL_ONCE;	
	/**
	 * Read by sortValue to build the local request and by SortModeChangeDialog to preselect a
	 * direction; reloaded from preferences after that dialog's OK.
	 */
	protected SortMusicMode mSortMusicMode = SortMusicMode.SORT_SUBJECT;
	
	/**
	 * Null-checked before any setPlayMode, setSortMode or playAll call, and handed back to
	 * unbindFromService in onDestroy.
	 */
	protected MusicUtility.ServiceToken mToken;
	protected ImageButton mBtnTopBack, mBtnTopCancel;
	protected ImageButton mBtnNas, mBtnPlayList, mBtnPlayMode, mBtnSort, mBtnMore;
	protected ImageButton mBtnEmail, mBtnFacebook, mBtnTwitter, mBtnMms, mBtnKakao;
	
	/**
	 * Created in setEvent only when the matching button exists. mPlayingChecker,
	 * onConfigurationChanged and onClick use them without null checks.
	 */
	protected MDBubblePopupWindow	mPlayModePopupWindow;
	protected MDBubblePopupWindow	mSortPopupWindow;
	protected MDBubblePopupWindow	mMorePopupWindow;
	
	protected LinearLayout mContentLayout;
	
	/**
	 * Created with no Looper argument while the activity is being constructed, so it is bound to
	 * the main thread and posted runnables run on the UI thread.
	 */
	protected Handler mLoadHandler = new Handler();
	/**
	 * Posted after a configuration change; each popup that is still showing gets update(0,0,0,0),
	 * and hidden ones are left alone.
	 */
	Runnable mPlayingChecker = new Runnable() {
		public void run() {
			if(mPlayModePopupWindow.isShowing()) {
				mPlayModePopupWindow.update(0,0,0,0);
			}
			if(mSortPopupWindow.isShowing()) {
				mSortPopupWindow.update(0,0,0,0);
			}
			if(mMorePopupWindow.isShowing()) {
				mMorePopupWindow.update(0,0,0,0);
			}
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Binding starts first because the connection completes asynchronously in
		// onServiceConnected, which registers the scanner receiver. requestWindowFeature only
		// takes effect when called before any content view is set.
		mToken = MusicUtility.bindToService(this, this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Each screen opens in the plain list mode, while play, sort and transfer modes are
		// restored from preferences for the music menu.
		mMenuMode = MenuMode.MODE_DEFAULT_LIST;
		mPlayMusicMode = myDataPreferences.getMusicPlayMode(this);		
		mSortMusicMode = myDataPreferences.getMusicSortMode(this);
		mTransferMode = myDataPreferences.getConnectMode(this, MenuType.MUSIC);
		
		mFacebookLimitCount = getApplicationContext().getResources().getInteger(R.integer.FaceBookLimitCount);
		mMMSLimitCount = getApplicationContext().getResources().getInteger(R.integer.MMSLimitCount);
		mEmailLimitCount = getApplicationContext().getResources().getInteger(R.integer.EmailLimitCount);
		
		// Fixed size caps compared with summed LocalData.fileSize values: above 950 MMS is
		// disabled, above 5000 email is disabled and no further row can be checked.
		mFacebookLimitSize = 5000.0;
		mMMSLimitSize = 950.0;
	}
	
	@Override
	protected void onResume() {
		// When isSuspend() reports true and an adapter exists, the rows are redrawn before the
		// base resume runs.
		if(isSuspend() && mMDBaseAdapter != null) {
			mMDBaseAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 is the login screen opened by toggleNasLocal. On success the screen
		// switches to NAS, saves that mode, hides the empty message, starts an empty Header,
		// rebuilds the view and loads from index 0.
		if(Activity.RESULT_OK == resultCode && 100 == requestCode) {		
			mTransferMode = TransferMode.TRANSFER_NAS;
			myDataPreferences.setConnecMode(this, MenuType.MUSIC, mTransferMode);			
			mEmptyMsgTxt.setVisibility(View.GONE);
			mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
			
			mBrowseHeader = new Header();
			viewChange();
			
			startDownload(0);
		}
		// A cancelled login while NAS mode is active and nothing is loaded shows the not-logged-in
		// text instead of a blank list. mBrowseHeader must be non-null here; setUI creates it.
		if(resultCode == Activity.RESULT_CANCELED && 100 == requestCode) {
			if(mBrowseHeader.getTotalContents() == 0 && mTransferMode == TransferMode.TRANSFER_NAS) {
				mEmptyMsgTxt.setVisibility(View.VISIBLE);
				mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
				mEmptyMsgTxt.setText(getResources().getString(R.string.network_not_login));	
			}
		}
		// Runs after either result so the title line matches the transfer mode and login state.
		checkNasIp();
	}
	
	@Override
	protected void onDestroy() {
		Logger.e("MusicAbstract::onDestroy]");
		// The receiver exists only if the service ever connected.
		if (mScanListenerRegistered) unregisterReceiver(mScanListener);
		// Releases the binding made in onCreate.
		MusicUtility.unbindFromService(mToken);
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The popups are only re-laid out when one is showing, and the update is deferred by
		// mPopupWindowChangDelay rather than run at once.
		if(mPlayModePopupWindow.isShowing() || mSortPopupWindow.isShowing() || mMorePopupWindow.isShowing()) {
			mLoadHandler.postDelayed(mPlayingChecker, mPopupWindowChangDelay);
		}
	}
	
	@Override
    public void onBackPressed() { 	
    	// In send mode, back returns to default mode and clears every row's check instead of
    	// leaving the screen; in any other mode the base behaviour applies.
    	if(mMenuMode == MenuMode.MODE_SEND_LIST) {
    		Logger.d("::onKeyDown]  MODE_SEND_LIST back to MODE_DEFAULT_LIST");
    		mMenuMode = MenuMode.MODE_DEFAULT_LIST;
    		menuModeChanage();
    		mMDBaseAdapter.notifyDataSetChanged();
    		ArrayList<IData> temp_list = mBrowseHeader.getContentData();	    		
    		if(temp_list != null && temp_list.size() > 0) {
    			for(int i = 0; i< temp_list.size(); i++) {
    				((Data)temp_list.get(i)).setChecked(false);
    			}
    		}
    	} else {
    		super.onBackPressed();
    	}
    }
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.e("MusicAbstract::onServiceConnected]");
		// Media scanner and unmount broadcasts carry file: data URIs, and an IntentFilter with no
		// data scheme does not match intents that have data, so the scheme is required for the
		// receiver to fire.
		IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addDataScheme("file");
        registerReceiver(mScanListener, f);
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so onDestroy checks this flag first.
        mScanListenerRegistered = true;
        
        // Pushes the saved play mode to the service once the binding is live.
        if(mToken != null) MusicUtility.setPlayMode(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.e("MusicAbstract::onServiceDisconnected]");
		// Losing the service closes this screen.
		finish();
	}	
	
	@Override
	protected void getLocalData(int startingIndex) {		
		// Index 0 means a fresh load, so phone mode is saved as the music connect mode; later
		// pages leave the preference alone.
		if(startingIndex == 0) {
			mTransferMode = TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, MenuType.MUSIC, mTransferMode);			
		}
		// This activity is passed as the listener, so results come back through
		// onLocalDataLoadSuccess or onLocalDataLoadFail.
		LocalTask localTask = new LocalTask(this, startingIndex, true, MenuType.MUSIC, this);
		
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("StartingIndex", String.valueOf(startingIndex));
		// Each page asks for ConnectInfo.REQUEST_CONTENTS_COUNT rows from startingIndex; sortValue
		// also pushes the current sort mode to the service when bound.
		hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
		String sortCrite = sortValue();
		hash.put("SortCriteria", sortCrite);
		localTask.genParams(hash);			
		LocalTaskManager.startDownload(localTask);
	}
	
	@Override
	protected void moreBrowseData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only continues when the last visible row is the last loaded row. Example: first 40,
		// visible 10, total 50 continues; first 39 returns.
		if (!(firstVisibleItem + visibleItemCount == totalItemCount))
		{
			return;
		}		
		Logger.d("::moreBrowseData] firstVisibleItem = " + firstVisibleItem);
		Logger.d("::moreBrowseData] visibleItemCount = " + visibleItemCount);
		Logger.d("::moreBrowseData] totalItemCount = " + totalItemCount);
		
		if(mBrowseHeader == null) return;
		
		int totalCnt = mBrowseHeader.getTotalContents();
		int curPos = mBrowseHeader.getCurrentPosition();		
		Logger.d("::moreBrowseData] total_Cnt = " + totalCnt + " cur_pos: " + curPos);
		Logger.d("::moreBrowseData] BrowseTaskManager.isRunning() = " + BrowserTaskManager.isRunning());	
		
		// Stops once every row is loaded or a task is running, so the many scroll callbacks do not
		// start overlapping loads. NAS resumes from the header's current position, phone mode from
		// totalItemCount; example: 120 total, 50 loaded, next call getLocalData(50).
		if(mTransferMode == TransferMode.TRANSFER_NAS) {
			if(totalItemCount < totalCnt && !BrowserTaskManager.isRunning()) {
				startDownload(mBrowseHeader.getCurrentPosition());
			}	
		} else {
			if(totalItemCount < totalCnt && !LocalTaskManager.isRunning()) {				
				getLocalData(totalItemCount);
			}
		}
	}
	
	@Override
	protected void setEvent() {
		// findViewById returns null for ids missing from the layout, so each listener is attached
		// only when its view exists.
		if(mBtnTopBack != null)
			mBtnTopBack.setOnClickListener(this);
		
		if(mBtnTopCancel != null)
			mBtnTopCancel.setOnClickListener(this);
		
		if(mBtnNas != null)
			mBtnNas.setOnClickListener(this);
		
		if(mBtnPlayList != null)
			mBtnPlayList.setOnClickListener(this);
		
		if(mBtnPlayMode != null) {
			mBtnPlayMode.setOnClickListener(this);
			// Each popup is filled from a string array, and its item clicks go to the listeners
			// below with the tapped index as pos.
			mPlayModePopupWindow = MDBubblePopupWindowManager.addBubblePopupWindow(mBtnPlayMode, R.array.group_music_playmode, mPlayModePopupItemClickEvent);
			mPlayModePopupWindow.setTitleImage(R.drawable.pop_title_playmode);
		}
		if(mBtnSort != null) {
			mBtnSort.setOnClickListener(this);
			mSortPopupWindow = MDBubblePopupWindowManager.addBubblePopupWindow(mBtnSort, R.array.group_music_sort, mSortPopupItemClickEvent);
			mSortPopupWindow.setTitleImage(R.drawable.pop_title_sortoption);
		}
		if(mBtnMore != null) {
			mBtnMore.setOnClickListener(this);
			mMorePopupWindow = MDBubblePopupWindowManager.addBubblePopupWindow(mBtnMore, R.array.group_music_more, mMorePopupItemClickEvent);
			mMorePopupWindow.setTitleImage(R.drawable.pop_title_more);
		}
		
		if(mBtnEmail != null)
			mBtnEmail.setOnClickListener(this);
		
		if(mBtnFacebook != null)
			mBtnFacebook.setOnClickListener(this);
		
		if(mBtnTwitter != null)
			mBtnTwitter.setOnClickListener(this);
		
		if(mBtnMms != null)
			mBtnMms.setOnClickListener(this);
		
		if(mBtnKakao != null)
			mBtnKakao.setOnClickListener(this);		
		
		if(mBtnSearch != null)
			mBtnSearch.setOnClickListener(this);
		
		if(mMDBaseAdapter != null) {
			mMDBaseAdapter.setOnClickListener(this);
		}
	}
	
	@Override
	protected void setUI() {
		// A fresh Header exists before any adapter is built, since viewChange gives the adapter
		// this object.
		mBrowseHeader = new Header();
		mEmptyMsgTxt = (TextView)findViewById(R.id.EmptyMsgText);
		mTitleView = (TextView)findViewById(R.id.top_title_view);
		mContentLayout = (LinearLayout)findViewById(R.id.ContentLayout);
		
		mBtnTopBack = (ImageButton)findViewById(R.id.top_btn_back);		
		mBtnTopCancel = (ImageButton)findViewById(R.id.top_btn_cancel);		
		mBtnNas = (ImageButton)findViewById(R.id.btn_nas);				
		mBtnPlayList = (ImageButton)findViewById(R.id.btn_playlist);		
		mBtnPlayMode = (ImageButton)findViewById(R.id.btn_playmode);		
		mBtnSort = (ImageButton)findViewById(R.id.btn_sort);		
		mBtnMore = (ImageButton)findViewById(R.id.btn_more);		
				
		mBtnEmail = (ImageButton)findViewById(R.id.btn_email);		
		mBtnFacebook = (ImageButton)findViewById(R.id.btn_facebook);		
		mBtnTwitter = (ImageButton)findViewById(R.id.btn_twitter);		
		mBtnMms = (ImageButton)findViewById(R.id.btn_mms);		
		mBtnKakao = (ImageButton)findViewById(R.id.btn_kakao);		
		
		// The only branch is default, so the button images are chosen the same way for every
		// transfer mode.
		switch(mTransferMode) {
			default:
				switch(mPlayMusicMode) {
					case PLAY_RANDOM_ONCE:
						mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode);
						break;
					case PLAY_NORMAL_REPEAT:
						mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode_allrepeat);
						break;
					case PLAY_NORMAL_ONCE:
						mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode_allonce);
						break;
					case PLAY_ONE_SONG_REPEAT:
						mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode_1repeat);
						break;
					case PLAY_ONE_SONG_ONCE:
						mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode_1once);
						break;
				}
				// Ascending and _DOWN modes share one image, so the sort button shows the field
				// but not the direction.
				switch(mSortMusicMode) {
					case SORT_SUBJECT:
					case SORT_SUBJECT_DOWN:
						mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_subject);
						break;
					case SORT_ARTIST:
					case SORT_ARTIST_DOWN:
						mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_artist);
						break;
					case SORT_ALBUM:
					case SORT_ALBUM_DOWN:
						mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_album);
						break;
					case SORT_GENRE:
					case SORT_GENRE_DOWN:
						mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_genre);
						break;
				}
				break;
		}
	}

	@Override
	protected void menuModeChanage() {
		// The two modes swap the browse buttons for the share buttons. isCheckBoxVisible only
		// takes effect when the caller later notifies the adapter, and any other MenuMode leaves
		// every view unchanged.
		if(mMenuMode == MenuMode.MODE_DEFAULT_LIST) {
			mBtnNas.setVisibility(View.VISIBLE);
			mBtnPlayList.setVisibility(View.VISIBLE);
			mBtnPlayMode.setVisibility(View.VISIBLE);
			mBtnSort.setVisibility(View.VISIBLE);
			mBtnMore.setVisibility(View.VISIBLE);
			
			mBtnTopCancel.setVisibility(View.GONE);
			mBtnEmail.setVisibility(View.GONE);
			mBtnFacebook.setVisibility(View.GONE);
			mBtnTwitter.setVisibility(View.GONE);
			mBtnMms.setVisibility(View.GONE);
			mBtnKakao.setVisibility(View.GONE);
			
			if (mMDBaseAdapter != null) mMDBaseAdapter.isCheckBoxVisible = false;
		} else if(mMenuMode == MenuMode.MODE_SEND_LIST) {
			mBtnTopCancel.setVisibility(View.VISIBLE);
			mBtnEmail.setVisibility(View.VISIBLE);
			mBtnFacebook.setVisibility(View.VISIBLE);
			mBtnTwitter.setVisibility(View.VISIBLE);
			mBtnMms.setVisibility(View.VISIBLE);
			mBtnKakao.setVisibility(View.VISIBLE);
			
			mBtnNas.setVisibility(View.GONE);
			mBtnPlayList.setVisibility(View.GONE);
			mBtnPlayMode.setVisibility(View.GONE);
			mBtnSort.setVisibility(View.GONE);
			mBtnMore.setVisibility(View.GONE);
			
			if (mMDBaseAdapter != null) mMDBaseAdapter.isCheckBoxVisible = true;
		}
	}

	@Override
	protected void viewChange() {
		// Pending image downloads are cancelled and the old view is hidden and detached before
		// another view may take its place, so stale scroll or selection callbacks cannot trigger
		// paging on a hidden view.
		mMediaViewMode = myDataPreferences.getMusicViewMode(this);		
		DownloadImageManager.cancelAll();
		if(iMDView != null) {
			iMDView.setVisibility(View.GONE);
			iMDView.setOnScrollListener(null);
			iMDView.setOnItemSelectedListener(null);
		}		
		
		// The new adapter keeps the current mBrowseHeader, so callers that replace the header must
		// call this afterwards. Cover flow also gets the selection listener because its paging is
		// driven by the selected item; any unknown mode falls back to the list.
		switch (mMediaViewMode) {
			case view_grid:
				iMDView = (MDGridView)findViewById(R.id.myGrid);
				mMDBaseAdapter = new GridViewAdapter(getApplicationContext(), MenuType.MUSIC, mTransferMode, mBrowseHeader);
				break;
			case view_coverflow:
				iMDView = (MDCoverFlow)findViewById(R.id.coverflow_view);
				mMDBaseAdapter = new CoverflowViewAdapter(getApplicationContext(), MenuType.MUSIC, mTransferMode, mBrowseHeader);
				iMDView.setOnItemSelectedListener(mOnItemSelectedListener);
				break;
			case view_list:
			default:
				iMDView = (MDListView)findViewById(R.id.myList);
				mMDBaseAdapter = new ListViewAdapter(getApplicationContext(), MenuType.MUSIC, mTransferMode, mBrowseHeader);
				break;
		}
		if(iMDView != null) {
			iMDView.setAdapter(mMDBaseAdapter);
			iMDView.setTextFilterEnabled(true);
			iMDView.setOnScrollListener(mOnScrollListener);		//for big data
			iMDView.setVisibility(View.VISIBLE);			
			iMDView.setOnItemClickListener(mItemClickListener);		
		}
		if(mMDBaseAdapter != null) {
			mMDBaseAdapter.setOnClickListener(this);
		}
	}
	
	/**
	 * NAS mode shows the server path formatted into the title when logged in, or the not-logged-in
	 * text; phone mode shows the phone label.
	 */
	public void checkNasIp() { 
		if(mTransferMode == TransferMode.TRANSFER_NAS) {
			if(application.isLoginState()) {
				mTitleIpView.setText(String.format(getString(R.string.nasipinfotitle), ConnectInfo.SERVER_PATH));
			} else {
				mTitleIpView.setText(getString(R.string.network_not_login));
			}
		} else {
			mTitleIpView.setText(R.string.phoneinfotitle);
		}
	}
	
	/**
	 * Every share button is enabled again first, so an empty list returns with all of them enabled
	 * and the counters at zero.
	 */
	public void checkShareLimit() {
		mFileCount = 0;
		mFileSize = 0.0;
		
		mBtnFacebook.setEnabled(true);
		mBtnTwitter.setEnabled(true);
		mBtnMms.setEnabled(true);
		mBtnEmail.setEnabled(true);
		mBtnKakao.setEnabled(true);
		
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();
		if(temp_list == null || temp_list.size() <= 0) {
			return ;
		}
		
		for(int i=0; i<temp_list.size(); i++) {
			Data data = (Data)temp_list.get(i);
			if(data.isChecked()) {
				mFileCount++;
				// In phone mode each checked row's fileSize must be a numeric string, since it is
				// parsed with Double.parseDouble.
				if(mTransferMode == TransferMode.TRANSFER_PHONE) {
					mFileSize += Double.parseDouble(((LocalData) data).fileSize);
				}
			}
		}
		// NAS rows are judged by count only: more than the Facebook count disables the four social
		// buttons, more than the email count disables email.
		if(mTransferMode == TransferMode.TRANSFER_NAS) {
			if(mFileCount > mFacebookLimitCount) {
				mBtnFacebook.setEnabled(false);
				mBtnTwitter.setEnabled(false);
				mBtnMms.setEnabled(false);
				mBtnKakao.setEnabled(false);
			}
			if(mFileCount > mEmailLimitCount) {
				mBtnEmail.setEnabled(false);
			}
		} else {
			// Phone mode hides Facebook, Twitter and Kakao; menuModeChanage shows them again each
			// time send mode starts. Example: sizes 600, 400 and 4100 sum to 5100, above 950 and
			// 5000, so MMS and email are both disabled.
			mBtnFacebook.setVisibility(View.GONE);
			mBtnTwitter.setVisibility(View.GONE);
			mBtnKakao.setVisibility(View.GONE);
			
			if(mFileCount > mFacebookLimitCount) {
				mBtnMms.setEnabled(false);
			}
			if(mMMSLimitSize < mFileSize) {
				mBtnMms.setEnabled(false);
			}
			if(mFacebookLimitSize < mFileSize) {
				mBtnEmail.setEnabled(false);
			}
			if(mFileCount > mEmailLimitCount) {
				mBtnEmail.setEnabled(false);
			}
		}
	}
		
	/**
	 * Fills the intent from the first checked row only. NAS rows send the title, plus a newline and
	 * the first resource URI when there is one, and ViewMode "nas". Phone rows send the file path. Returns false only
	 * for an empty list, and a list with nothing checked returns true with no extras.
	 */
	public boolean putIntentData(Intent intent) {
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();	    		
		if(temp_list == null || temp_list.size() <= 0) return false;
		
		for(int i = 0; i < temp_list.size(); i++) {
			Data data = (Data)temp_list.get(i);
			if(data.isChecked()) {
				if(mTransferMode == TransferMode.TRANSFER_NAS){
	        		BrowserData item = (BrowserData)data;
	        		intent.putExtra("SocialData", item.dcTitle+((item.res != null && item.res.size() > 0) ? "\n"+item.res.get(0).importUri : ""));
					intent.putExtra("ViewMode", "nas");
				} else {
					LocalData item = (LocalData)data;
					intent.putExtra("SocialData", item.filePath);
					intent.putExtra("ViewMode", "music");
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Unlike the MMS and intent helpers, this collects every checked row. Each checked NAS row
	 * must have at least one res entry, as its first URI is read directly. An empty list gives an
	 * empty list, never null.
	 */
	public ArrayList<String> makeEmailData() {
		ArrayList<String> sendList = new ArrayList<String>();
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();	    		
		if(temp_list == null || temp_list.size() <= 0) {
			return sendList;
		}
		
		for(int i = 0; i < temp_list.size(); i++) {
			Data data = (Data)temp_list.get(i);
			if(data.isChecked()) {
				if(mTransferMode == TransferMode.TRANSFER_NAS) {
					BrowserData item = (BrowserData)data;
					sendList.add(item.dcTitle+"\n"+item.res.get(0).importUri);
				} else {
					LocalData item = (LocalData)data;
					Logger.v(String.valueOf(i));
					sendList.add(item.filePath);
				}
			}
		}
		return sendList;
	}
	
	/**
	 * Only the first checked row is used; the result is null when the list is empty or nothing is
	 * checked.
	 */
	public String makeMMSData() {
		String send = null;
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();	    		
		if(temp_list == null || temp_list.size() <= 0) return send;
		
		for(int i = 0; i < temp_list.size(); i++) {
			Data data = (Data)temp_list.get(i);
			if(data.isChecked()) {
				if(mTransferMode == TransferMode.TRANSFER_NAS) {
					BrowserData item = (BrowserData)data;
					send = item.dcTitle+"\n"+item.res.get(0).importUri;
				} else {
					LocalData item = (LocalData)data;
					send = item.filePath;
				}
				break;
			}
		}
		return send;
	}
	
	/**
	 * NAS to phone always switches at once. Phone to NAS switches only when logged in; otherwise
	 * the login screen opens with request code 100 and the switch finishes in onActivityResult.
	 */
	public void toggleNasLocal() {
		DownloadImageManager.cancelAll();
		
		if(mTransferMode == TransferMode.TRANSFER_NAS) {
			mTransferMode = TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, MenuType.MUSIC, mTransferMode);
			
			// The header is replaced before viewChange so the new adapter shows an empty list
			// while the first page loads.
			mBrowseHeader = new Header();
			viewChange();
			
			getLocalData(0);
		} else {
			if(application.isLoginState()) {
				mTransferMode = TransferMode.TRANSFER_NAS;
				myDataPreferences.setConnecMode(this, MenuType.MUSIC, mTransferMode);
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
	 * Every loaded row is converted, checked or not, in header order, so the adapter position
	 * passed to playAll indexes this list. Rows must all match the transfer mode, as each is cast
	 * to LocalData or BrowserData. A null content list gives an empty result.
	 */
	private ArrayList<MediaData> genPlayData()
	{
		ArrayList<MediaData> mediaInfoDataList = new ArrayList<MediaData>();
		
	    ArrayList<IData> data = mBrowseHeader.getContentData();
	    if(data != null) {
	    	final int size = data.size();	    	
			if(TransferMode.TRANSFER_PHONE == mTransferMode) {
				for (int i = 0; i < size; i++) {					
					LocalData localData = (LocalData)data.get(i);
					MediaData sendMusicData = new MediaData();					
					sendMusicData.galleryId = localData.id;
					sendMusicData.fileName = localData.dcTitle;
					sendMusicData.file_path = localData.filePath;
					sendMusicData.fileSize = localData.fileSize;
					sendMusicData.modifyDate = localData.dcDate;
					sendMusicData.albumId = localData.albumId;
					sendMusicData.album = localData.album;
					sendMusicData.artist = localData.artist;
					sendMusicData.genre = localData.genre;					
					mediaInfoDataList.add(sendMusicData);
				}
				return mediaInfoDataList;
			}
			
			for (int i = 0; i < size; i++) {					
				BrowserData browserData = (BrowserData)data.get(i);
				MediaData sendMusicData = new MediaData();
				
				sendMusicData.galleryId = browserData.id;
				sendMusicData.fileName = browserData.dcTitle;				
				
				// For NAS rows only res[0] is used as the track, and only if its protocol info
				// starts with the audio prefix, and only res[1] as album art if it starts with the
				// image prefix. Example: res[0] "http-get:*:audio/mpeg:*" sets path and size; a
				// single res entry leaves albumArtPath unset.
				if(browserData.res != null) {
					int resSize = browserData.res.size();
					if(resSize > 0) {
						if(browserData.res.get(0).protocolInfo.startsWith("http-get:*:audio/")) {
							sendMusicData.file_path = browserData.res.get(0).importUri;
							sendMusicData.fileSize = browserData.res.get(0).size;
						}
						if((resSize >1) && browserData.res.get(1).protocolInfo.startsWith("http-get:*:image/")) {
							sendMusicData.albumArtPath = browserData.res.get(1).importUri;
						}
					}
				}
				
				sendMusicData.modifyDate = browserData.dcDate;
				// NAS rows have no local album id, so a fixed "-1" is sent.
				sendMusicData.albumId = "-1";
				sendMusicData.album = browserData.upnpAlbum;
				sendMusicData.artist = browserData.upnpArtist;
				sendMusicData.genre = browserData.upnpGenre;
				sendMusicData.thumbnailPath = browserData.upnpIcon;				
				mediaInfoDataList.add(sendMusicData);
			}
	    }	    
	    return mediaInfoDataList;
	}
	
	/**
	 * Maps each of the eight sort modes to its string resource for SortCriteria; any other value
	 * leaves the result null. The same value is pushed to the service when bound.
	 */
	protected String sortValue() {
		String sortValue = null;		
		switch (mSortMusicMode) {
			case SORT_SUBJECT: 
				sortValue = getResources().getString(R.string.SORT_SUBJECT);
				break;
			case SORT_SUBJECT_DOWN: 
				sortValue = getResources().getString(R.string.SORT_SUBJECT_DOWN);
				break;
			case SORT_ARTIST: 
				sortValue = getResources().getString(R.string.SORT_ARTIST);
				break;
			case SORT_ARTIST_DOWN: 
				sortValue = getResources().getString(R.string.SORT_ARTIST_DOWN);
				break;
			case SORT_ALBUM: 
				sortValue = getResources().getString(R.string.SORT_ALBUM);
				break;
			case SORT_ALBUM_DOWN: 
				sortValue = getResources().getString(R.string.SORT_ALBUM_DOWN);
				break;
			case SORT_GENRE: 
				sortValue = getResources().getString(R.string.SORT_GENRE);
				break;
			case SORT_GENRE_DOWN: 
				sortValue = getResources().getString(R.string.SORT_GENRE_DOWN);
				break;
		}		
		if(mToken != null) MusicUtility.setSortMode(sortValue);
		Logger.d("::sortValue] sortValue = " + sortValue);
		return sortValue;
	}
	
	/**
	 * Dispatches on view id. Two different search ids both call searchEvent, and cancel mirrors
	 * the send-mode branch of onBackPressed.
	 */
	public void onClick(View v) {
		int item = v.getId();
		if(R.id.top_btn_search == item) {
			searchEvent();
		} else if(R.id.top_btn_cancel == item) {
			mMenuMode = MenuMode.MODE_DEFAULT_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();
			
			ArrayList<IData> temp_list = mBrowseHeader.getContentData();	    		
    		if(temp_list != null && temp_list.size() > 0) {
    			for(int i = 0; i< temp_list.size(); i++) {
    				((Data)temp_list.get(i)).setChecked(false);
    			}
    		}
		} else if(R.id.btnSearch == item) {
			searchEvent();
		} else if(R.id.btn_nas == item) {			
			toggleNasLocal();
		} else if(R.id.btn_playlist == item) {			
			// The toast for an empty list is only a notice; the playlist screen opens either way.
			if(mBrowseHeader != null && mBrowseHeader.getTotalContents() == 0) {
				application.ToastShow(getApplicationContext(), R.string.no_add_playlist, Toast.LENGTH_SHORT);
			}
			
			Intent i = new Intent(this, MusicPlayListMain.class);
			startActivity(i);
		} else if(R.id.btn_playmode == item) {			
			mPlayModePopupWindow.showAtLocation(true);
		} else if(R.id.btn_sort == item) {			
			mSortPopupWindow.showAtLocation(true);
		} else if(R.id.btn_more == item) {			
			mMorePopupWindow.showAtLocation(true);
		} else if(R.id.top_btn_back == item) {
			finish();
		} else if(R.id.btn_email == item) {
			// mFileCount is whatever the last checkShareLimit call counted, so an empty selection
			// or one over the email limit only shows a toast. The boolean tells OEMSend whether
			// the items are NAS entries.
			if((mFileCount == 0) || (mFileCount > mEmailLimitCount)) {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			} else {
				OEMSend email = new OEMSend();
				if(mTransferMode == TransferMode.TRANSFER_NAS) {
					email.sendEmail(this, makeEmailData(), true);
				} else {
					email.sendEmail(this, makeEmailData(), false);
				}
			}
		} else if(R.id.btn_facebook == item) {
			// Facebook, Twitter and Kakao share the Facebook count limit and send only the first
			// checked row, through putIntentData.
			if((mFileCount == 0) || (mFileCount > mFacebookLimitCount)) {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent(this, FaceBookSend.class);				
				if(putIntentData(intent)){
					startActivity(intent);
				}				
			}
		} else if(R.id.btn_twitter == item) {
			if((mFileCount == 0) || (mFileCount > mFacebookLimitCount)) {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			} else {			
				Intent intent = new Intent(this, TwitterSend.class);
				if(putIntentData(intent)){
					startActivity(intent);
				}
			}
		} else if(R.id.btn_mms == item) {
			// MMS checks its own count limit here and sends one item, the first checked row from
			// makeMMSData.
			if((mFileCount == 0) || (mFileCount > mMMSLimitCount)) {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			} else {
				OEMSend mms = new OEMSend();
				if(mTransferMode == TransferMode.TRANSFER_NAS) {
					mms.sendMMS(this, makeMMSData(), true, 1);
				} else {
					mms.sendMMS(this, makeMMSData(), false, 1);
				}
			}
		} else if(R.id.btn_kakao ==item) {
			if((mFileCount == 0) || (mFileCount > mFacebookLimitCount)) {
				application.ToastShow(getApplicationContext(), R.string.send_no_file, Toast.LENGTH_SHORT);
			} else {
				// Kakao opens only for the Korea, Japan and US locales; in any other locale the
				// tap does nothing.
				Locale locale = getApplicationContext().getResources().getConfiguration().locale;
				if(locale.equals(Locale.KOREA)||locale.equals(Locale.JAPAN)||locale.equals(Locale.US)){
					Intent intent = new Intent(this, KakaoSend.class);
					if(putIntentData(intent)){
						startActivity(intent);
					}					
				}								
			}
		} else if(R.id.checkbox == item) {
			if(mMenuMode == MenuMode.MODE_SEND_LIST) {
				// The adapter must tag each checkbox with its Integer position; a negative tag is
				// ignored.
				int position = (Integer)v.getTag();
				if(position < 0) return;
				
				if(mBrowseHeader != null) {
					ArrayList<IData> data_list = mBrowseHeader.getContentData();   				    		
		    		if(data_list != null && data_list.size() > 0) {
		    			Data data = (Data)data_list.get(position);
		    			Logger.d("::onClick] position = " + position);
		    			Logger.d("::onClick] data.isChecked() = " + data.isChecked());
		    			
		    			// Checking a phone row is refused when it would push the total over the
		    			// 5000 cap; unchecking always passes because of the isChecked test.
		    			// Example: 4800 checked plus a 300 row gives 5100, so the box is reset,
		    			// the toast shows and the counts are redone.
		    			if(mTransferMode == TransferMode.TRANSFER_PHONE) {
		    				final double thisItemSize =Double.parseDouble(((LocalData) data).fileSize);
							if(mFileSize + thisItemSize > mFacebookLimitSize && !data.isChecked() ) {
								application.ToastShow(getApplicationContext(), getString(R.string.list_size_nochoice), Toast.LENGTH_SHORT);								
								CheckBox r1 = (CheckBox) v;
								r1.setChecked(false);
								data.setChecked(false);								
								checkShareLimit();		
								return;
							}
		    			}
		    			
		    			// When the email button is not on screen, checking is refused and the box
		    			// reset; unchecking is still allowed.
		    			if(!mBtnEmail.isShown() && !data.isChecked()) {
	    					application.ToastShow(getApplicationContext(), getString(R.string.list_nochoice), Toast.LENGTH_SHORT);
	    					CheckBox r1 = (CheckBox) v;
							r1.setChecked(false);	
	    					return;
	    				}
		    			
		    			// The data flag is flipped from its own state rather than read from the
		    			// checkbox.
		    			data.setChecked(!data.isChecked());
		    		}
				}
				checkShareLimit();
			}
		}
	}
	
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex,int requestCnt, int returnCnt, int totalCnt,
			HashMap<String, String> params, Object obj) {
		Logger.d("::onDownloadSuccess] totalCnt = " + totalCnt);
		
		// A total of zero shows the no-music image in place of text; any other total hides the
		// message.
		if(totalCnt == 0) {
			mEmptyMsgTxt.setVisibility(View.VISIBLE);			
			mEmptyMsgTxt.setText("");
			mEmptyMsgTxt.setBackgroundResource(R.drawable.not_music);
		} else {			
			mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
			mEmptyMsgTxt.setVisibility(View.GONE);
		}
		
		// The page is appended to the existing header, while total and returned counts are
		// overwritten with this page's values. Both switch branches redraw the same way, so the
		// view mode does not change the result.
		if(object != null) {
			Header addData = (Header)object;
			mBrowseHeader.setTotlaContents(addData.getTotalContents());
			mBrowseHeader.setNumberReturned(addData.getNumberReturned());
			mBrowseHeader.addContentData(addData.getContentData());			
			switch (mMediaViewMode) {
				case view_grid:
				case view_coverflow:
					mMDBaseAdapter.notifyDataSetChanged();
					break;
				case view_list:
				default:
					mMDBaseAdapter.notifyDataSetChanged();
					break;
			}
		}
	}
	
	@Override
	public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String ,String> params, Object obj) {
		Logger.d("::onTotalNoMatches] newTotal = " + newTotal);		
	}
	
	/**
	 * The phone result must be an ArrayList, since it is cast to one. The total comes from the
	 * callback and the returned count from the page size, and the subclass hook runs before the
	 * adapter redraws.
	 */
	@Override
	public void onLocalDataLoadSuccess(List<IData> object, int startIndex, int requestCnt, int returnCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		if(totalCnt == 0) {
			mEmptyMsgTxt.setVisibility(View.VISIBLE);			
			mEmptyMsgTxt.setText("");
			mEmptyMsgTxt.setBackgroundResource(R.drawable.not_music);
		} else {			
			mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
			mEmptyMsgTxt.setVisibility(View.GONE);
		}
		if(object != null) {
			ArrayList<IData> list = (ArrayList<IData>)object;
			mBrowseHeader.setTotlaContents(totalCnt);
			mBrowseHeader.setNumberReturned(list.size());
			mBrowseHeader.addContentData(list);					
			
			onLocaDataSuccess();
			
			if(mMDBaseAdapter != null) {
	    		mMDBaseAdapter.notifyDataSetChanged();
	    	}
		}
	}
	
	@Override
	public void onLocalDataLoadFail(String strError, int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params,
			Object obj) {
		// Offers a retry from the same startIndex, so a failed page can be loaded again without
		// starting over.
		LocalReloadDialog localReloadDialog = new LocalReloadDialog(getWindow().getContext(), R.string.warring, R.string.localloaderror, startIndex);
		localReloadDialog.show();
	}
	
	protected abstract void searchEvent();
	protected abstract void onLocaDataSuccess();

	protected AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {	
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// onScroll fires often; moreBrowseData returns early unless the end of the loaded rows
			// is visible.
			moreBrowseData(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};

	protected AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Logger.d("::mOnScrollListener] position: " + position);
			// Cover flow paging is driven by the selected item, so the same three numbers are
			// derived from the view and passed to moreBrowseData.
			if(iMDView != null && iMDView instanceof MDCoverFlow) {
				int firstVisibleItem = iMDView.getFirstVisiblePosition();
				int visibleItemCount = iMDView.getChildCount();
				int totalItemCount = iMDView.getCount();
				moreBrowseData(firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
		
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(mMenuMode == MenuMode.MODE_DEFAULT_LIST) {
				// Phone playback requires mounted external storage; NAS playback does not.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mTransferMode == TransferMode.TRANSFER_PHONE)
				{
					application.ToastShow(MusicAbstract.this, getString(R.string.no_sdcard), Toast.LENGTH_SHORT);
				}
				else
				{
					Logger.d("::OnItemClickListener] position: " + position + " id:" + id);
					
					// The whole loaded list goes to the player with the tapped position and the
					// server total, so playback can continue past the tapped row.
					final ArrayList<MediaData> mMediaDataList = genPlayData();
					if(mMediaDataList == null || mMediaDataList.size() < 1)
					{
						application.ToastShow(MusicAbstract.this, R.string.list_data_error, Toast.LENGTH_LONG);
						return;
					}
					
					Data Item = (Data)mMDBaseAdapter.getItem(position);				
					int totalcnt = mBrowseHeader.getTotalContents();				
					if(Item == null || mMediaDataList == null || mToken == null) return;				
					
					MusicUtility.playAll(MusicAbstract.this, (mTransferMode==TransferMode.TRANSFER_PHONE), mMediaDataList, position, totalcnt);
				}
			} else {
				// In send mode a tap toggles the row's check; positions outside the loaded rows
				// are ignored.
				if(position < 0) return;
				
				if(mBrowseHeader != null) {
					ArrayList<IData> data_list = mBrowseHeader.getContentData();	    		
		    		if(data_list == null) return;
		    		
		    		int size = data_list.size();
		    		if(size <= position) return;
		    		
		    		if(size > 0) {
		    			Data data = (Data)data_list.get(position);
		    			Logger.d("::onClick] position = " + position);
		    			Logger.d("::onClick] data.isChecked() = " + data.isChecked());
		    			
		    			// Same rules as the checkbox handler, but a refused tap returns without
		    			// touching the checkbox, since a row tap does not change the box itself.
		    			if(mTransferMode == TransferMode.TRANSFER_PHONE) {
		    				final double thisItemSize =Double.parseDouble(((LocalData) data).fileSize);
							if(mFileSize + thisItemSize > mFacebookLimitSize) {
								if(!data.isChecked()) {
									application.ToastShow(getApplicationContext(), getString(R.string.list_size_nochoice), Toast.LENGTH_SHORT);
									return;
								}
							}
		    			}
		    			
		    			if(!mBtnEmail.isShown() && !data.isChecked()) {
	    					application.ToastShow(getApplicationContext(), getString(R.string.list_nochoice), Toast.LENGTH_SHORT);
	    					return;
	    				}			
		    			
		    			data.setChecked(!data.isChecked());
		    			// keep the row's checkbox in sync with the data
		    			CheckBox  mCheckBox = (CheckBox)view.findViewById(R.id.checkbox);
		    			mCheckBox.setChecked(data.isChecked());
		    		}
				}
				
				checkShareLimit();
			}
		}
	};	
	
	/**
	 * Non-static inner dialog, so its OK button can call the activity's getLocalData with the
	 * failed page's start index before closing.
	 */
	public class LocalReloadDialog extends Dialog implements android.view.View.OnClickListener {
		TextView title;
		ImageButton okButton, cancelButton;
		int start;
		final Context mContext;
		
		public LocalReloadDialog(Context context, int resTitle, int msg, int _start) {
			super(context);
			mContext = context;
			start = _start;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);
			TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);
			title = (TextView)findViewById(R.id.message);
			okButton = (ImageButton)findViewById(R.id.button1);
			cancelButton = (ImageButton)findViewById(R.id.button2);
			title.setText(msg);
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}

		public void onClick(View v) {
			int item = v.getId();
			if(R.id.button1 == item) {
				getLocalData(start);
				dismiss();
			} else if(R.id.button2 == item) {
				dismiss();
			}
		}
	}
	
	private MDPopupWindow.OnPopupItemClickListener mPlayModePopupItemClickEvent = new MDPopupWindow.OnPopupItemClickListener() {		
		@Override
		public void onClick(View v, int pos, int resId) {			
			// Positions 0 to 4 map to the five play modes in this order; the preference and button
			// image change together. Any other position changes nothing but still pushes the mode
			// to the service.
			switch(pos) {
				case 0:
					myDataPreferences.setMusicPlayMode(MusicAbstract.this, PlayMode.PLAY_RANDOM_ONCE);
					mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode);					
					break;
				case 1:
					myDataPreferences.setMusicPlayMode(MusicAbstract.this, PlayMode.PLAY_NORMAL_REPEAT);
					mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode_allrepeat);					
					break;
				case 2:
					myDataPreferences.setMusicPlayMode(MusicAbstract.this, PlayMode.PLAY_NORMAL_ONCE);
					mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode_allonce);					
					break;
				case 3:
					myDataPreferences.setMusicPlayMode(MusicAbstract.this, PlayMode.PLAY_ONE_SONG_REPEAT);
					mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode_1repeat);					
					break;
				case 4:
					myDataPreferences.setMusicPlayMode(MusicAbstract.this, PlayMode.PLAY_ONE_SONG_ONCE);
					mBtnPlayMode.setBackgroundResource(R.drawable.group_gnb_playmode_1once);					
					break;
			}
			
			if(mToken != null) MusicUtility.setPlayMode(MusicAbstract.this);
		}
	};
	
	private MDPopupWindow.OnPopupItemClickListener mSortPopupItemClickEvent = new MDPopupWindow.OnPopupItemClickListener() {
		@Override
		public void onClick(View v, int pos, int resId) {
			
			// pos is the sort field chosen in the popup; the dialog then asks only for the
			// direction.
			ViewModeAdapter sortModeAdapter = new ViewModeAdapter(MusicAbstract.this,R.layout.view_change_item, 
					getResources().getStringArray(R.array.sortmode_change));
	    	SortModeChangeDialog sortModeChangeDialog = new SortModeChangeDialog(MusicAbstract.this, R.string.sort_change_popup_title,pos,sortModeAdapter);
	    	sortModeChangeDialog.show();
		}
	};
	/**
	 * List row 0 means ascending and row 1 descending, preselected from the current mode.
	 * mSortModeFrom is the field index: 0 subject, 1 artist, 2 album, 3 genre.
	 */
	public class SortModeChangeDialog extends Dialog {
		ListView mListView;
		int mSortModeFrom = -1;
		ImageButton okButton, cancelButton;
		int sortMode = -1;
		
		final Context mContext;
		public SortModeChangeDialog(Context context, int resTitle, int sortModeFrom, ListAdapter listAdapter){
			super(context);
			mContext = context;
			mSortModeFrom = sortModeFrom;
			requestWindowFeature(Window.FEATURE_NO_TITLE);		
			setContentView(R.layout.dialog_list);
			TextView dialogTitle = (TextView)findViewById(R.id.dialog_list_title);
			mListView = (ListView)findViewById(R.id.dialog_list_listView);
			dialogTitle.setText(resTitle);
			okButton = (ImageButton)findViewById(R.id.dialog_list_buttonOk);
			cancelButton = (ImageButton)findViewById(R.id.dialog_list_buttonCancel);
			mListView.setAdapter(listAdapter);
			mListView.setItemsCanFocus(false);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
	    	switch (mSortMusicMode) {
				case SORT_SUBJECT: 
				case SORT_ARTIST: 
				case SORT_ALBUM: 
				case SORT_GENRE:	
					mListView.setItemChecked(0, true);
					sortMode = 0;
					break;     						
				case SORT_SUBJECT_DOWN: 
				case SORT_ARTIST_DOWN: 
				case SORT_ALBUM_DOWN: 
				case SORT_GENRE_DOWN:
					mListView.setItemChecked(1, true);
					sortMode = 1;
					break;
			}			
			okButton.setOnClickListener(musicClickListener);
			cancelButton.setOnClickListener(musicClickListener);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Only a row tap changes the direction; OK without a tap keeps the preselected
					// one.
					sortMode = position;
				}
			});			
		};
		View.OnClickListener musicClickListener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				int item = v.getId();
				if(R.id.dialog_list_buttonOk == item) 
				{
					if(-1 != mSortModeFrom) {						
						dismiss();
						// Example: field 2 with row 1 stores SORT_ALBUM_DOWN and shows the album
						// image.
						switch(mSortModeFrom) {
							case 0:
								if(sortMode == 0) {
									myDataPreferences.setMusicSortMode(mContext, SortMusicMode.SORT_SUBJECT);
								} 
								else {
									myDataPreferences.setMusicSortMode(mContext, SortMusicMode.SORT_SUBJECT_DOWN);
								}
								mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_subject);
								break;
							case 1:
								if(sortMode == 0) {
									myDataPreferences.setMusicSortMode(mContext, SortMusicMode.SORT_ARTIST);
								} 
								else {
									myDataPreferences.setMusicSortMode(mContext, SortMusicMode.SORT_ARTIST_DOWN);
								}
								mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_artist);
								break;
							case 2:
								if(sortMode == 0) {
									myDataPreferences.setMusicSortMode(mContext, SortMusicMode.SORT_ALBUM);
								} 
								else {
									myDataPreferences.setMusicSortMode(mContext, SortMusicMode.SORT_ALBUM_DOWN);
								}
								mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_album);
								break;
							case 3:
								if(sortMode == 0) {
									myDataPreferences.setMusicSortMode(mContext, SortMusicMode.SORT_GENRE);
								} 
								else {
									myDataPreferences.setMusicSortMode(mContext, SortMusicMode.SORT_GENRE_DOWN);
								}
								mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_genre);
								break;
						}			
						// mSortMusicMode is reread before the reload because sortValue, called
						// from getLocalData, builds the request from it. The header is replaced
						// before viewChange so the new adapter starts empty.
						mBrowseHeader = new Header();
						viewChange();	
	    				mSortMusicMode = myDataPreferences.getMusicSortMode(mContext);
						if(mTransferMode == TransferMode.TRANSFER_NAS) {
							startDownload(0);
						} else {
							getLocalData(0);
						}
					}

				}
				else if(R.id.dialog_list_buttonCancel == item) 
				{
					dismiss();
				}
			}
		};
	}

	private MDPopupWindow.OnPopupItemClickListener mMorePopupItemClickEvent = new MDPopupWindow.OnPopupItemClickListener() {
		@Override
		public void onClick(View v, int pos, int resId) {
			
			// pos 0 enters send mode and recounts from the current checks, which leaving send mode
			// clears. pos 1 opens the view dialog, pos 2 starts the playback viewer in a new task
			// through an implicit action, and pos 3 reloads from index 0 with an empty header.
			if(pos == 0) {
				Logger.d("::mMorePopupItemClickEvent] change to send list !!");
				mMenuMode = MenuMode.MODE_SEND_LIST;
	    		menuModeChanage();
	    		mMDBaseAdapter.notifyDataSetChanged();
	    		
	    		checkShareLimit();
			} else if( pos == 1) {
				ViewModeAdapter viewModeAdapter = new ViewModeAdapter(MusicAbstract.this,R.layout.view_change_item, 
						getResources().getStringArray(R.array.viewlist));
		    	ViewModeChangeDialog viewModeChangeDialog = new ViewModeChangeDialog(MusicAbstract.this, R.string.view_change_popup_title,viewModeAdapter);
		    	viewModeChangeDialog.show();				
			} else if(pos == 2) {
				Intent i = new Intent("com.torvato.ui.music.player.PLAYBACK_VIEWER");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);				
			} else if(pos == 3) {				
				mBrowseHeader = new Header();
				viewChange();			
				if(mTransferMode == TransferMode.TRANSFER_NAS) {					
					startDownload(0);										
				} else {					
					getLocalData(0);
				}				
			}
		}
	};
	
	/**
	 * List rows 0, 1 and 2 stand for list, grid and cover flow. viewMode starts at 0 only for
	 * list; for grid or cover flow it stays -1 until a row is tapped, and OK with -1 leaves the
	 * dialog open and the preference unchanged.
	 */
	public class ViewModeChangeDialog extends Dialog implements android.view.View.OnClickListener {
		TextView body;
		ListView mListView;
		ImageButton okButton, cancelButton;
		int start;
		int viewMode = -1;
		
		final Context mContext;
		public ViewModeChangeDialog(Context context, int resTitle, ListAdapter listAdapter){
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_list);
			TextView dialogTitle = (TextView)findViewById(R.id.dialog_list_title);
			mListView = (ListView)findViewById(R.id.dialog_list_listView);
			dialogTitle.setText(resTitle);
			okButton = (ImageButton)findViewById(R.id.dialog_list_buttonOk);
			cancelButton = (ImageButton)findViewById(R.id.dialog_list_buttonCancel);
			mListView.setAdapter(listAdapter);
			mListView.setItemsCanFocus(false);		
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			switch (mMediaViewMode) {
				case view_list: 
					mListView.setItemChecked(0, true);
					viewMode = 0;
					break;
				case view_grid: 
					mListView.setItemChecked(1, true);
					break;
				case view_coverflow: 
					mListView.setItemChecked(2, true);
					break;
			}			
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					viewMode = position;
				}
			});			
		};
		public void onClick(View v) 
		{
			int item = v.getId();
			if(R.id.dialog_list_buttonOk == item) 
			{
				if(-1 != viewMode) {					
					switch(viewMode) {
						case 0: 
							myDataPreferences.setMusicViewMode(MusicAbstract.this, MediaViewMode.view_list);
							break;
						case 1: 
							myDataPreferences.setMusicViewMode(MusicAbstract.this, MediaViewMode.view_grid);
							break;
						case 2:
							myDataPreferences.setMusicViewMode(MusicAbstract.this, MediaViewMode.view_coverflow);
							break;
					}			
					// viewChange keeps the current mBrowseHeader, so loaded rows carry over to the
					// new view without reloading.
					viewChange();
					dismiss();
				}

			}
			else if(R.id.dialog_list_buttonCancel == item) 
			{
				dismiss();
			}
		}
	}
	private boolean mScanListenerRegistered = false;
	/**
	 * Scanner start and finish update the spinner state through MusicUtility. Every received
	 * intent, unmount included, also sends message 0 to mReScanHandler.
	 */
	private BroadcastReceiver mScanListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if (action != null) {
				if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action) || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) 
				{
					MusicUtility.setSpinnerState(MusicAbstract.this);
				}
	        }
	        mReScanHandler.sendEmptyMessage(0);
        }
    };
    
    /**
     * Receives the scanner receiver's messages; handleMessage is empty, so they have no effect.
     */
    private Handler mReScanHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
		}
    };
}
