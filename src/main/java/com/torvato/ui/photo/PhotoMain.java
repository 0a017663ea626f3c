/*
 * Shows the photo list as the app's photo home screen, loading its first page either from the
 * server or from local data depending on mTransferMode. onCreate sets up the views and runs the
 * base-class steps, then requests index 0. startDownload turns a starting index into a browse
 * request of fixed parameters and hands it to BrowserTaskManager; without a login it opens the
 * server list for login instead. onDownloadFail handles three error types: it resends the failed
 * request's parameters, reports that 3G transfer is not allowed, or logs out and returns to
 * MyData.
 */
package com.torvato.ui.photo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass.TransferMode;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorCode;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorType;
import com.torvato.ui.MyData;
import com.torvato.ui.local.OnLocalDataListener;
import com.torvato.ui.setting.SettingServerList;

import java.util.HashMap;

public class PhotoMain extends PhotoAbstract implements OnBrowserListener<IHeader>, OnLocalDataListener, OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_view);
		
		// The view lookups come first, then the base-class steps run in this fixed order before
		// any data is requested.
		setUI();
		checkNasIp();
		menuModeChanage();
		setEvent();
		viewChange();
		
		// Index 0 requests the first page; the source is chosen by the transfer mode already set
		// on the base class.
		if(mTransferMode == TransferMode.TRANSFER_NAS){
			startDownload(0);
		}else{
			getLocalData(0);
		}
	}
	
	@Override
	protected void setUI() {
		super.setUI();
		mBtnSearch = (ImageButton)findViewById(R.id.top_btn_search);
		mBtnTopBack.setBackgroundResource(R.drawable.group_btn_title_home);
		mTitleIpView = (TextView)findViewById(R.id.top_title_textview);
		mTitleImageView = (ImageView)findViewById(R.id.top_title_imageview);
		mTitleImageView.setBackgroundResource(R.drawable.title_photo_icon);
	}
	
	@Override
	protected void startDownload(int startingIndex) {
		if(application.isLoginState()){
			final BrowserTask<IHeader> browseTask = new MediaBrowserTask(this,0,this);
			HashMap<String,String> hash = new HashMap<String,String>();
			
			// Each page asks for ConnectInfo.REQUEST_CONTENTS_COUNT items from startingIndex,
			// sorted by the current sortValue().
			hash.put("StartingIndex",String.valueOf(startingIndex));
			hash.put("RequestedCount",String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
			hash.put("ObjectID", "50");
			hash.put("BrowseFlag", "BrowseDirectChildren");
			hash.put("Filter", "*");
			hash.put("SortCriteria", sortValue());
			hash.put("UpdateID", "2");
			
			// The map is passed here before genParams, so whatever login data this adds becomes
			// part of the request parameters.
			application.getRequestLoginData(hash);
			
			browseTask.genParams(hash);
			BrowserTaskManager.startDownload(browseTask);
		}else{
			// Request code 100 with LIST_MODE_LOGIN opens the server list for login; no browse
			// request is sent.
			SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
		}
	}
	
	@Override
	public void onDownloadFail(NetworkErrorType error, String strError, NetworkErrorCode eErrorCode,int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params,
			Object obj) {
		Logger.d("onDownloadFail");
		switch(error){
			case NETWORK_RETRY:
				// Unlike startDownload, the retry passes totalCnt to the task and reuses the
				// failed request's params map, so the starting index, count and sort order stay
				// the same; setObject carries the original extra object to the new task.
				BrowserTask<IHeader> browseTask = new MediaBrowserTask(this,totalCnt,this);
				application.getRequestLoginData(params);
				browseTask.genParams(params);
				browseTask.setObject(obj);
				BrowserTaskManager.startDownload(browseTask);
				break;
				
			//-- 3G 전송이 허용되지 않음. 
			case CONNECT3G_NO:
				// The empty-message view may be null, so the 3G notice is only shown when it
				// exists.
				if(mEmptyMsgTxt != null){
					mEmptyMsgTxt.setVisibility(View.VISIBLE);
					mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
					mEmptyMsgTxt.setText(getResources().getString(R.string.cancel_3g_connet));
				}
				break;
				
			case SERVER_ERROR_CODE:
				application.logOut();
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MyData screen and drops the
				// activities above it; error types not listed here are only logged.
				Intent intent = new Intent(PhotoMain.this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
		
		}
	}
	
	@Override
	protected void searchEvent() {
		Intent intent = new Intent(this,PhotoSearch.class);
		startActivity(intent);
	}
	
	/**
	 * Local load completion needs no extra handling on this screen.
	 */
	@Override
	protected void onLocaDataSuccess() {
	}
	
	@Override
	protected void viewChange() {
		super.viewChange();
		// The NAS address check runs again after every base view change.
		checkNasIp();
	}
	
}
