/*
 * Searches video titles, either on the server container or on the phone, and shows the results.
 * The screen starts in SEARCH_INPUT mode with only the text field visible. searchEvent stores the
 * entered text and, depending on the transfer mode, calls startDownload or getLocalData from index
 * 0. A result with zero items shows a toast and keeps the input mode; otherwise the first result
 * switches to SEARCH_LIST, and viewChange reveals the list and its buttons. moreBrowseData then
 * fetches further pages with the stored text as the list is scrolled to its end.
 */
package com.torvato.ui.video;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.common.EnumClass.SearchViewMode;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaSearchBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.ui.MyData;
import com.torvato.ui.local.LocalTask;
import com.torvato.ui.local.LocalTaskManager;
import com.torvato.ui.setting.SettingServerList;

import java.util.HashMap;

public class VideoSearch extends VideoAbstract implements OnBrowserListener<IHeader>, View.OnClickListener {

	/**
	 * Holds the last accepted search text. It stays null until searchEvent accepts a non-empty
	 * input, and later pages reuse it.
	 */
	protected EditText mSearchValue = null;
	protected String mSearchValueData = null;
	protected LinearLayout mSearchValueLayout = null;
	protected LinearLayout mSearchDataLayout = null;
	
	/**
	 * Chooses which layout viewChange shows; the result callbacks move it between input and list.
	 */
	protected EnumClass.SearchViewMode mSearchViewMode = SearchViewMode.SEARCH_INPUT;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.common_search_view);
    	
    	setUI();
    	checkNasIp();    	
    	menuModeChanage();
    	
    	setEvent();
    	
    	// No request is sent here; loading waits for the user's first search.
    	viewChange();
    	
    	// The media view mode is read from the photo view-mode preference.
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
		ImageButton mBtnTopSearch = (ImageButton)findViewById(R.id.top_btn_search);
		mBtnTopSearch.setVisibility(View.GONE);
		
		mSearchValue.requestFocus();

		mSearchValue.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search key runs the same search as the button. Returning true marks the
		// action as consumed; other actions fall through.
		mSearchValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchEvent();
					handled = true;
				}
				return handled;
			}
		});

		
		mSearchValueLayout = (LinearLayout)findViewById(R.id.searchValueLayout);
		mSearchDataLayout = (LinearLayout)findViewById(R.id.searchDataLayout);
		
	}

	
	
	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		
		if(R.id.top_btn_cancel == btnId){

			finish();

		}else{
			// Every other button is handled by the base class.
			super.onClick(v);
		}
	}
	
	@Override
	protected void viewChange() {
		
		switch(mSearchViewMode) {
			case SEARCH_INPUT:
				mSearchValueLayout.setVisibility(View.VISIBLE);
				mSearchDataLayout.setVisibility(View.GONE);
				mEmptyMsgTxt.setVisibility(View.GONE);
				mBtnTopCancel.setVisibility(View.VISIBLE);
				break;
			default:
				// Any mode other than SEARCH_INPUT shows the results, with the send, sort and more
				// buttons in place of the NAS button. Only this path runs the base class's view
				// update.
				mSearchValueLayout.setVisibility(View.GONE);
				mSearchDataLayout.setVisibility(View.VISIBLE);
				mBtnNas.setVisibility(View.GONE);
				mBtnSend.setVisibility(View.VISIBLE);
				mBtnSort.setVisibility(View.VISIBLE);
				mBtnMore.setVisibility(View.VISIBLE);
				super.viewChange();
				break;
		}
	}

	@Override
	protected void startDownload(int startingIndex) {

		if(application.isLoginState()){
			BrowserTask<IHeader> browseTask = new MediaSearchBrowserTask(this, 0, this);
			
			// escape backslashes and quotes so the input stays inside the quoted criteria value
			String searchValue = mSearchValueData == null ? null
					: mSearchValueData.replace("\\", "\\\\").replace("\"", "\\\"");
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("StartingIndex", String.valueOf(startingIndex));
			hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
			hash.put("ContainerID", "30");
			// For the stored text a"b this sends dc:title contains "a\"b", which matches titles
			// containing that text.
			hash.put("SearchCriteria", "dc:title contains \""+searchValue+"\"");
			hash.put("Filter", "*");
			hash.put("SortCriteria", sortValue());
			application.getRequestLoginData(hash);
			browseTask.genParams(hash);
			BrowserTaskManager.startDownload(browseTask);
		}else{
			SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
		}
		
	}

	@Override
	public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError, XMLProtocol.NetworkErrorCode eErrorCode,
			int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		Logger.d("::onDownloadFail] error: " + strError);

		switch (error) {
			case NETWORK_RETRY:
				
				// Retries with the failed request's params and object, so the same search and page
				// are requested again; totalCnt replaces the 0 used the first time.
				BrowserTask<IHeader> browseTask = new MediaSearchBrowserTask(this, totalCnt, this);
				application.getRequestLoginData(params);
				browseTask.genParams(params);
				browseTask.setObject(obj);
				BrowserTaskManager.startDownload(browseTask);
				
				break;
				
			case CONNECT3G_NO:
				
				application.ToastShow(getApplicationContext(), R.string.cancel_3g_connet, Toast.LENGTH_LONG);
				
				break;
				
			case SERVER_ERROR_CODE:

				
				application.logOut();
				
				// After logout, CLEAR_TOP brings back an existing MyData and closes this screen
				// along with any others above it.
				Intent nIntent = new Intent(this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nIntent);
				break;
				
			default:
				break;
		}

	}
	
	
	@Override
	protected void searchEvent() {

		String searchText = StringUtil.getEditText2Str(mSearchValue.getText());
		// Empty input only shows a toast and refocuses the field; the previous search text and
		// results stay as they were.
		if ( StringUtil.isEmpty(searchText)) {
			application.ToastShow(getApplicationContext(), R.string.text_input_character, Toast.LENGTH_LONG);
			mSearchValue.requestFocus();
		} else {
			mSearchValueData = searchText;
			if(mTransferMode==EnumClass.TransferMode.TRANSFER_NAS){
				startDownload(0);
			}else{
				getLocalData(0);
			}
		}
	}
	
	@Override
	protected void getLocalData(int startingIndex) {
		
		// A fresh local search switches to phone mode and saves it for the video menu; later pages
		// leave the mode unchanged.
		if(startingIndex==0){
			mTransferMode = EnumClass.TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, EnumClass.MenuType.VIDEO, mTransferMode);
		}
		
		LocalTask localTask = new LocalTask(this, startingIndex, true, EnumClass.MenuType.VIDEO, this);
		
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("StartingIndex", String.valueOf(startingIndex));
		hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
		hash.put("ContainerID", "30");
		// The local task receives the raw text, unlike the server request, which wraps it in a
		// dc:title criteria string.
		hash.put("SearchCriteria", mSearchValueData);
		hash.put("Filter", "*");
		hash.put("SortCriteria", sortValue());
		application.getRequestLoginData(hash);
		localTask.genParams(hash);
		LocalTaskManager.startDownload(localTask);
	}

	
	@Override
	protected void moreBrowseData(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Paging starts only when the last item is visible. With first 10, 10 visible and 20
		// loaded, 10 + 10 equals 20; if the header then reports 50, the next page is requested
		// unless a task of the current mode is already running.
		if(firstVisibleItem + visibleItemCount == totalItemCount) {
			Logger.v("IN, totalItemCount = " + totalItemCount);
			if(mBrowseHeader != null) {
				int totalCnt = mBrowseHeader.getTotalContents();
				Logger.v("IN, browseHeader.getTotalContents() = " + mBrowseHeader.getTotalContents());
				Logger.v("IN, BrowseTaskManager.isRunning() = " + BrowserTaskManager.isRunning());
				
				if(mTransferMode==EnumClass.TransferMode.TRANSFER_NAS){
					if(totalItemCount < totalCnt && !BrowserTaskManager.isRunning()) {
						// Server paging resumes at the header's current position, while local
						// paging starts after the items already loaded.
						startDownload(mBrowseHeader.getCurrentPosition());
					}
				}else{
					if(totalItemCount < totalCnt && !LocalTaskManager.isRunning()) {
						getLocalData(totalItemCount);
					}
				}
			}
		}
	}
	
	@Override
	protected void onLocaDataSuccess() {
		// Zero local results send the screen back to input mode, with a white background behind
		// the empty message.
		if(mBrowseHeader.getTotalContents()==0){
			application.ToastShow(getApplicationContext(), R.string.text_no_data, Toast.LENGTH_SHORT);
			mSearchViewMode = SearchViewMode.SEARCH_INPUT;	
			mEmptyMsgTxt.setBackgroundColor(Color.WHITE);
			viewChange();
		}else{
			// Only the first successful page switches to the list; later pages leave the mode
			// unchanged.
			if(SearchViewMode.SEARCH_INPUT==mSearchViewMode){
				mSearchViewMode = SearchViewMode.SEARCH_LIST;
				viewChange();
			}	
		}
	}
	
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt, int returnCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		// Zero server results return to input mode without passing the result to the base class,
		// so the list is not updated.
		if(totalCnt==0){
			application.ToastShow(getApplicationContext(), R.string.text_no_data, Toast.LENGTH_SHORT);
			mSearchViewMode = SearchViewMode.SEARCH_INPUT;			
			viewChange();
		}else{
			if(SearchViewMode.SEARCH_INPUT==mSearchViewMode){
				mSearchViewMode = SearchViewMode.SEARCH_LIST;
				viewChange();
			}
			// Non-empty results go on to the base class after the mode switch.
			super.onDownloadSuccess(object, startIndex, requestCnt, returnCnt, totalCnt, params, obj);
		}
	}
	
}
