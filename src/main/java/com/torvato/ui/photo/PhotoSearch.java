/*
 * Searches photos by title in two modes held in mSearchViewMode: an input form, and a result list
 * once a search has returned items. searchEvent rejects empty text, stores it in mSearchValueData
 * and requests index 0 either as a server search or as a local query. The success callbacks move
 * to list mode when results exist and back to input mode when the total is zero, and viewChange
 * shows the layouts for the current mode. moreBrowseData requests further pages as the list is
 * scrolled to its end.
 */
package com.torvato.ui.photo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass.MenuMode;
import com.torvato.lib.common.EnumClass.MenuType;
import com.torvato.lib.common.EnumClass.SearchViewMode;
import com.torvato.lib.common.EnumClass.TransferMode;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaSearchBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorCode;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorType;
import com.torvato.ui.MyData;
import com.torvato.ui.local.LocalTask;
import com.torvato.ui.local.LocalTaskManager;
import com.torvato.ui.local.OnLocalDataListener;
import com.torvato.ui.setting.SettingServerList;

import java.util.HashMap;

public class PhotoSearch extends PhotoAbstract implements OnBrowserListener<IHeader>, OnLocalDataListener, OnClickListener{
	protected EditText mSearchValue = null;
	protected LinearLayout mSearchValueLayout = null;
	protected LinearLayout mSearchDataLayout = null;
	
	/**
	 * Starting in input mode makes the first viewChange in onCreate show the search form rather
	 * than the list.
	 */
	protected SearchViewMode mSearchViewMode = SearchViewMode.SEARCH_INPUT;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_search_view);
		
		setUI();
		checkNasIp();
		menuModeChanage();
		setEvent();
		viewChange();

		// The photo view mode is read from preferences only after the layout and events are set
		// up.
		mMediaViewMode = myDataPreferences.getPhotoViewMode(this);
	}
	
	@Override
	protected void setUI() {
		super.setUI();
		
		mTitleIpView = (TextView)findViewById(R.id.top_title_textview);
		mTitleImageView = (ImageView)findViewById(R.id.top_title_imageview);
		mTitleImageView.setBackgroundResource(R.drawable.title_search_icon);
		mSearchValue = (EditText)findViewById(R.id.searchValue);
		mBtnSearch = (ImageButton)findViewById(R.id.btnSearch);
		mBtnTopCancel = (ImageButton)findViewById(R.id.top_btn_cancel);
		
		// The title-bar search button is hidden because this screen has its own search button next
		// to the input field.
		ImageButton mBtnTopSearch = (ImageButton)findViewById(R.id.top_btn_search);
		
		mBtnTopSearch.setVisibility(View.GONE);
		
		mSearchValue.requestFocus();
		mSearchValue.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Only the keyboard's search action triggers searchEvent and returns true; any other
		// action returns false and is left to default handling.
		mSearchValue.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					searchEvent();
					ret = true;
				}
				return ret;
			}
		});
		
		mSearchValueLayout = (LinearLayout)findViewById(R.id.searchValueLayout);
		mSearchDataLayout = (LinearLayout)findViewById(R.id.searchDataLayout);
		
	}
	
	@Override
	public void onClick(View v) {
		int item = v.getId();
		
		// In share mode the same button only leaves share mode.
		if(R.id.top_btn_cancel == item && mMenuMode == MenuMode.MODE_DEFAULT_LIST){
			finish();
		}else{
			super.onClick(v);
		}
		
	}
	
	@Override
	protected void startDownload(int startingIndex) {
		
		if(application.isLoginState()){
			final BrowserTask<IHeader> browseTask = new MediaSearchBrowserTask(this, 0, this);
			HashMap<String,String> hash = new HashMap<String,String>();
			
			hash.put("StartingIndex",String.valueOf(startingIndex));
			hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
			hash.put("ContainerID", "50");
			// The text is escaped before it is quoted, e.g. ab"c becomes dc:title contains
			// "ab\"c", so a quote in the input cannot end the quoted value.
			hash.put("SearchCriteria", "dc:title contains \""+escapeSearchValue(mSearchValueData)+"\"");
			hash.put("Filter", "*");
			hash.put("SortCriteria", sortValue());
			
			application.getRequestLoginData(hash);
			browseTask.genParams(hash);
			BrowserTaskManager.startDownload(browseTask);
		}else{
			SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
		}
	}
	
	// Escapes backslashes and quotes so the value stays inside the quoted search string
	static String escapeSearchValue(String value) {
		if(value == null){
			return null;
		}
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again, e.g. a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	@Override
	protected void moreBrowseData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Fires only when the last row is visible, e.g. first 10 + visible 10 == total 20.
		if ( firstVisibleItem + visibleItemCount == totalItemCount) {
			Logger.v("IN, totalItemCount = " + totalItemCount);
			
			if(mBrowseHeader != null){
				final int totalCnt = mBrowseHeader.getTotalContents();
				Logger.v("IN, browseHeader.getTotalContents() = " + mBrowseHeader.getTotalContents());
				Logger.v("IN, BrowseTaskManager.isRunning() = " + BrowserTaskManager.isRunning());
				if(mTransferMode == TransferMode.TRANSFER_NAS){
					// More server results are requested only when fewer rows are loaded than the
					// header's total and no browse task is running, continuing from the header's
					// current position.
					if (totalItemCount < totalCnt && !BrowserTaskManager.isRunning()) {
						startDownload(mBrowseHeader.getCurrentPosition());
					}
				}else{
					if(totalItemCount < totalCnt && !LocalTaskManager.isRunning()){
						// Local paging continues at the number of rows already loaded.
						getLocalData(totalItemCount);
					}
				}
			}
		}
	}
	
	@Override
	protected void viewChange() {
		// Input mode shows the form and hides the results and empty message; the default branch
		// treats any other mode as list mode.
		switch(mSearchViewMode){
			case SEARCH_INPUT:
				mSearchValueLayout.setVisibility(View.VISIBLE);
				mSearchDataLayout.setVisibility(View.GONE);
				mEmptyMsgTxt.setVisibility(View.GONE);
				mBtnTopCancel.setVisibility(View.VISIBLE);
				break;
				
			case SEARCH_LIST:
			default:
				mSearchValueLayout.setVisibility(View.GONE);
				mSearchDataLayout.setVisibility(View.VISIBLE);
				
				mBtnNas.setVisibility(View.GONE);
				mBtnSlide.setVisibility(View.VISIBLE);
				mBtnSend.setVisibility(View.VISIBLE);
				mBtnSort.setVisibility(View.VISIBLE);
				mBtnMore.setVisibility(View.VISIBLE);
				// The base view update runs only in list mode, after the result buttons are shown.
				super.viewChange();
				break;
				
		}
		
	}
	
	@Override
	public void onDownloadFail(NetworkErrorType error, String strError, NetworkErrorCode eErrorCode,int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		Logger.d("onDownloadFail");
		
		switch(error){
		case NETWORK_RETRY:
			final BrowserTask<IHeader> browseTask = new MediaSearchBrowserTask(this,totalCnt,this);
			application.getRequestLoginData(params);
			browseTask.genParams(params);
			browseTask.setObject(obj);
			BrowserTaskManager.startDownload(browseTask);
			break;
			
			//-- 3G 전송이 허용되지 않음. 
		case CONNECT3G_NO:
			// Here the 3G notice is shown as a toast instead of in the empty-message text.
			application.ToastShow(getApplicationContext(), R.string.cancel_3g_connet, 1);
			break;	
			
		case SERVER_ERROR_CODE:
			application.logOut();
			Intent intent = new Intent(PhotoSearch.this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
	
		}
		
	}
	
	@Override
	protected void searchEvent() {
		String searchText = StringUtil.getEditText2Str(mSearchValue.getText());
		
		// Empty input keeps the current mode and returns focus to the field; nothing is requested.
		if(StringUtil.isEmpty(searchText)){
			application.ToastShow(getApplicationContext(), R.string.text_input_character, 1);
			mSearchValue.requestFocus();
		}else{
			mSearchValueData = searchText;
			
			if(mTransferMode == TransferMode.TRANSFER_NAS){
				startDownload(0);
			}else{
				getLocalData(0);
			}
		}
		
	}
	
	@Override
	protected void getLocalData(int startingIndex) {
		// A new local search (index 0) switches to phone mode and saves it for PHOTO, so later
		// pages and screens keep that mode.
		if(startingIndex == 0){
			mTransferMode = TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, MenuType.PHOTO, mTransferMode);
		}
		
		final LocalTask localTask = new LocalTask(this,startingIndex,true,MenuType.PHOTO, this);
		HashMap<String,String> hash = new HashMap<String,String>();
		
		hash.put("StartingIndex",String.valueOf(startingIndex));
		hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
		hash.put("ContainerID", "50");
		// The local query gets the raw search text; escaping is applied only to the server search
		// criteria.
		hash.put("SearchCriteria", mSearchValueData);
		hash.put("Filter", "*");
		hash.put("SortCriteria", sortValue());
		
		application.getRequestLoginData(hash);
		
		localTask.genParams(hash);
		LocalTaskManager.startDownload(localTask);
	}
	
	@Override
	protected void onLocaDataSuccess() {
		// Zero results send the screen back to input mode with a white empty-message background.
		if(mBrowseHeader.getTotalContents() == 0){
			application.ToastShow(getApplicationContext(), R.string.text_no_data, 0);
			mSearchViewMode = SearchViewMode.SEARCH_INPUT;
			
			mEmptyMsgTxt.setBackgroundColor(Color.WHITE);
			viewChange();
		}else if(SearchViewMode.SEARCH_INPUT == mSearchViewMode){
			mSearchViewMode = SearchViewMode.SEARCH_LIST;
			viewChange();
		}
	}
	
	
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt,int returnCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		// With zero results the base success handler is not called, so no list update runs for
		// this response.
		if(totalCnt == 0){
			application.ToastShow(getApplicationContext(), R.string.text_no_data, 0);
			mSearchViewMode = SearchViewMode.SEARCH_INPUT;
			viewChange();
		}else{
			// The mode switches to list before the base handler runs, so the list layout is
			// visible when the results are applied.
			if(SearchViewMode.SEARCH_INPUT == mSearchViewMode){
				mSearchViewMode = SearchViewMode.SEARCH_LIST;
				viewChange();
			}
			super.onDownloadSuccess(object, startIndex, requestCnt,returnCnt, totalCnt, params, obj);
		}
	}
	
}
