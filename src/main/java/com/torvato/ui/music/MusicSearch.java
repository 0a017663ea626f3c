/*
 * Music search screen that takes a title query, sends it either to the NAS server or to the
 * on-device library, and switches from the input panel to the result list once results arrive.
 * searchEvent stores the query and dispatches on mTransferMode to startDownload or getLocalData.
 * The success handlers move mSearchViewMode from SEARCH_INPUT to SEARCH_LIST, or back to input on
 * zero results, and viewChange shows the matching layout. Scrolling to the end of the list fetches
 * the next page from the same source while no task is running.
 */
package com.torvato.ui.music;

import android.content.Intent;
import android.content.ServiceConnection;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.torvato.lib.R;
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
import com.torvato.ui.setting.SettingServerList;

import java.util.HashMap;

public class MusicSearch extends MusicAbstract implements OnBrowserListener<IHeader>, ServiceConnection, View.OnClickListener {
	protected EditText mSearchValue = null;
	protected String mSearchValueData = null;

	protected LinearLayout mSearchValueLayout = null;
	protected LinearLayout mSearchDataLayout = null;

	/**
	 * Starts in input mode; only the success handlers change it, and viewChange reads it to decide
	 * which layout is visible.
	 */
	protected SearchViewMode mSearchViewMode = SearchViewMode.SEARCH_INPUT;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_search_view);

		// setUI must come before viewChange, which touches the layouts and buttons that setUI
		// looks up.
		setUI();

		checkNasIp();

		setEvent();

		menuModeChanage();

		viewChange();

		mMediaViewMode = myDataPreferences.getMusicViewMode(this);
	}

	protected void setUI() 
	{
		super.setUI();

		mTitleIpView = (TextView)findViewById(R.id.top_title_textview);
		mTitleImageView = (ImageView)findViewById(R.id.top_title_imageview);
		mTitleImageView.setBackgroundResource(R.drawable.title_search_icon);

		mSearchValue = (EditText)findViewById(R.id.searchValue);
		mBtnSearch = (ImageButton)findViewById(R.id.btnSearch);
		mBtnTopCancel = (ImageButton)findViewById(R.id.top_btn_cancel);

		ImageButton btn_search = (ImageButton)findViewById(R.id.top_btn_search);
		btn_search.setVisibility(View.GONE);
		
		mSearchValue.requestFocus();
		mSearchValue.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search key submits the query through searchEvent; other editor actions
		// return false so the default behaviour runs.
		mSearchValue.setOnEditorActionListener(new OnEditorActionListener() 
		{
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	        	boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) 
	            {
	            	searchEvent();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		mSearchValueLayout = (LinearLayout)findViewById(R.id.searchValueLayout);
		mSearchDataLayout = (LinearLayout)findViewById(R.id.searchDataLayout);
	}


	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) 
	{
		int item = v.getId();
		// Only the top cancel button is handled here, by closing the screen; every other view id
		// falls through to the parent handler.
		if (R.id.top_btn_cancel == item)
			finish();
		else
			super.onClick(v);
	}

	protected void viewChange()
	{
		switch(mSearchViewMode)
		{
			case SEARCH_INPUT:
				mSearchValueLayout.setVisibility(View.VISIBLE);
				mSearchDataLayout.setVisibility(View.GONE);

				mEmptyMsgTxt.setVisibility(View.GONE);
				mBtnTopCancel.setVisibility(View.VISIBLE);
				break;

			// Any mode other than SEARCH_INPUT shows the result list with its toolbar buttons and
			// lets the parent refresh the list view.
			default:
				mSearchValueLayout.setVisibility(View.GONE);
				mSearchDataLayout.setVisibility(View.VISIBLE);

				mBtnNas.setVisibility(View.GONE);
				mBtnPlayList.setVisibility(View.VISIBLE);
				mBtnPlayMode.setVisibility(View.VISIBLE);
				mBtnSort.setVisibility(View.VISIBLE);
				mBtnMore.setVisibility(View.VISIBLE);

				super.viewChange();
				break;
		}
	}

	protected void startDownload(int startingIndex)
	{
		// Without a login, the request is replaced by the server-list login screen, which is
		// started for a result with request code 100.
		if(application.isLoginState())
		{
			// A first request passes 0 here, whereas the retry path passes the known total count.
			BrowserTask<IHeader> browseTask = new MediaSearchBrowserTask(this, 0, this);
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("StartingIndex", String.valueOf(startingIndex));
			hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
			hash.put("ContainerID", "4");
			// escape backslashes and quotes so the search text stays inside the quoted criteria
			String searchValue = mSearchValueData == null ? null
					: mSearchValueData.replace("\\", "\\\\").replace("\"", "\\\"");
			// For input a"b the escaped value is a\"b, giving the criteria dc:title contains
			// "a\"b".
			hash.put("SearchCriteria", "dc:title contains \"" + searchValue + "\"");
			hash.put("Filter", "*");
			hash.put("SortCriteria", sortValue());

			// Adds the login fields to the same map before it is turned into request parameters.
			application.getRequestLoginData(hash);

			browseTask.genParams(hash);
			BrowserTaskManager.startDownload(browseTask);
		}
		else
		{
			SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
		}
	}

	@Override
	public void onDownloadFail(NetworkErrorType error, String strError, NetworkErrorCode eErrorCode, 
			int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) 
	{
		Logger.d("::onDownloadFail] strError = "+strError);

		// Error types not listed here are only logged.
		switch (error) 
		{
			case SERVER_ERROR_CODE:
			{
		        application.logOut();
				Intent intent = new Intent(this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}	        
	        case NETWORK_RETRY:
	        {
	            // Retries by rebuilding the task from the failed request's own parameters and
	            // attached object, so the same page is requested again.
	            BrowserTask<IHeader> browseTask = new MediaSearchBrowserTask(this, totalCnt, this);
				application.getRequestLoginData(params);
	            browseTask.genParams(params);
	            browseTask.setObject(obj);
	            BrowserTaskManager.startDownload(browseTask);
	            break;
	        }
	        case CONNECT3G_NO:
	        	application.ToastShow(getApplicationContext(), R.string.cancel_3g_connet, 1);
	            break;
		}

	}

	protected void searchEvent()
	{
		String searchText = StringUtil.getEditText2Str(mSearchValue.getText());
		// An empty query shows a toast and keeps focus in the field without starting any search.
		if(StringUtil.isEmpty(searchText))
		{
			application.ToastShow(getApplicationContext(), R.string.text_input_character,Toast.LENGTH_LONG );
			mSearchValue.requestFocus();
		}
		else
		{
			mSearchValueData = searchText;

			// The query is saved to MusicUtility only when mToken is set.
			if(mToken != null )		{
				MusicUtility.setMusicSearchInfo(mSearchValueData);
			}

			// Every new search starts at index 0; only NAS mode goes to the server, and any other
			// mode searches the phone.
			if (mTransferMode == TransferMode.TRANSFER_NAS)
				startDownload(0);
			else
				getLocalData(0);
		}
	}

	protected void getLocalData(int startingIndex)
	{
		// Index 0 marks a new search, so only then is the mode forced to phone and saved as the
		// music connection mode; paging calls leave it as it is.
		if(startingIndex == 0)
		{
			mTransferMode = TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, MenuType.MUSIC, mTransferMode);
		}

		LocalTask localTask = new LocalTask(this, startingIndex, true, MenuType.MUSIC,  this);

		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("StartingIndex", String.valueOf(startingIndex));
		hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
		hash.put("ContainerID", "4");
		// Unlike the server path, the raw query text is passed as the criteria without quoting or
		// escaping.
		hash.put("SearchCriteria", mSearchValueData);
		hash.put("Filter", "*");
		hash.put("SortCriteria", sortValue());

		application.getRequestLoginData(hash);

		localTask.genParams(hash);
		LocalTaskManager.startDownload(localTask);
	}

	@Override
	protected void  moreBrowseData(int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Triggers only when the last row is visible; for example, a first visible row of 10 plus
		// 10 visible rows equals 20 total rows.
		if (firstVisibleItem + visibleItemCount == totalItemCount) 
		{
			Logger.v("IN, totalItemCount = " + totalItemCount);
			if (mBrowseHeader != null)
			{
				int totalCnt = mBrowseHeader.getTotalContents();

				Logger.v("IN, browseHeader.getTotalContents() = " + mBrowseHeader.getTotalContents());
				Logger.v("IN, BrowseTaskManager.isRunning() = " + BrowserTaskManager.isRunning());

				// NAS paging resumes from the header's current position, while local paging uses
				// the row count as the next index, so with 20 of 50 rows loaded the next local
				// request starts at 20.
				if(mTransferMode == TransferMode.TRANSFER_NAS)
				{
					// Skipping while a task is running prevents a second request for the same page
					// during repeated scroll callbacks.
					if (totalItemCount < totalCnt && !BrowserTaskManager.isRunning()) {
						startDownload(mBrowseHeader.getCurrentPosition());
					}
				}
				else
				{
					if(totalItemCount < totalCnt && !LocalTaskManager.isRunning())
						getLocalData(totalItemCount);
				}
			}
		}
	}

	protected void onLocaDataSuccess()
	{
		// Zero results return to the input panel with a white empty-message background; otherwise
		// the list is shown the first time results arrive and left alone for later pages.
		if (mBrowseHeader.getTotalContents() == 0) 
		{
			application.ToastShow(getApplicationContext(), R.string.text_no_data, Toast.LENGTH_SHORT);
			mSearchViewMode = SearchViewMode.SEARCH_INPUT;
			mEmptyMsgTxt.setBackgroundColor(Color.WHITE);
			viewChange();
		}
		else
		{
			if (SearchViewMode.SEARCH_INPUT == mSearchViewMode)
			{
				mSearchViewMode = SearchViewMode.SEARCH_LIST;
				viewChange();
			}
		}
	}

	@Override
	public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt, int returnCnt, int totalCnt, 
			HashMap<String, String> params, Object obj) 
	{
		// With no results the base handler is not called, so the list is not updated and the input
		// panel returns.
		if(totalCnt == 0)
		{
			application.ToastShow(getApplicationContext(), R.string.text_no_data, Toast.LENGTH_SHORT);
			mSearchViewMode = SearchViewMode.SEARCH_INPUT;
			viewChange();
		}
		else
		{
			if(SearchViewMode.SEARCH_INPUT == mSearchViewMode)
			{
				mSearchViewMode = SearchViewMode.SEARCH_LIST;
				viewChange();
			}

			// Non-empty results go to the parent handler after the view switch.
			super.onDownloadSuccess(object, startIndex, requestCnt, returnCnt, totalCnt, params, obj);
		}
	}
}
