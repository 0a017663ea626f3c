/*
 * Lists the video items of container 30 on the server, or of the phone, depending on the saved
 * transfer mode. onCreate builds the views and then loads from index 0, either through
 * startDownload, which sends a browse request only when logged in, or through getLocalData.
 * Network failures go to onDownloadFail, which retries with the same parameters, shows a notice or
 * logs out. The search button opens VideoSearch.
 */
package com.torvato.ui.video;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.ui.MyData;
import com.torvato.ui.setting.SettingServerList;

import java.util.HashMap;

public class VideoMain extends VideoAbstract implements OnBrowserListener<IHeader>, View.OnClickListener {

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.common_view);
    	
    	setUI();    	
    	checkNasIp();
    	menuModeChanage();
    	setEvent();

		// The view is switched before the first load so the list area matches the mode; index 0
		// asks for the first page.
		viewChange();
		if(mTransferMode==EnumClass.TransferMode.TRANSFER_NAS){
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
		mTitleImageView.setBackgroundResource(R.drawable.title_video_icon);
		
	}

	@Override
	protected void startDownload(int startingIndex) {

		if(application.isLoginState()){
			BrowserTask<IHeader> browseTask = new MediaBrowserTask(this, 0, this);
			
			// Builds the parameters for a direct-children browse of object 30. The map goes
			// through application.getRequestLoginData before genParams, so anything that call
			// writes into the map is sent too.
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("StartingIndex", String.valueOf(startingIndex));
			hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
			hash.put("ObjectID", "30");
			hash.put("BrowseFlag", "BrowseDirectChildren");
			hash.put("Filter", "*");
			hash.put("SortCriteria", sortValue());
			hash.put("UpdateID", "40");
			application.getRequestLoginData(hash);
			browseTask.genParams(hash);
			BrowserTaskManager.startDownload(browseTask);
		}else{
			// Without a login, the server list opens in login mode with request code 100 and
			// nothing is fetched.
			SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
		}
		
	}

	@Override
	public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError, XMLProtocol.NetworkErrorCode eErrorCode,
			int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		Logger.d("::onDownloadFail] error: " + strError);

		switch (error) {
			case NETWORK_RETRY:
				
				// The retry reuses the failed request's params and object, and passes totalCnt
				// where the first request passed 0.
				BrowserTask<IHeader> browseTask = new MediaBrowserTask(this, totalCnt, this);
				application.getRequestLoginData(params);
				browseTask.genParams(params);
				browseTask.setObject(obj);
				BrowserTaskManager.startDownload(browseTask);
				
				break;
				
			case CONNECT3G_NO:

				if(mEmptyMsgTxt!=null){
					mEmptyMsgTxt.setVisibility(View.VISIBLE);
					mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
					mEmptyMsgTxt.setText(getResources().getString(R.string.cancel_3g_connet));
				}
				
				break;
				
			case SERVER_ERROR_CODE:
				
				application.logOut();
				
				// CLEAR_TOP brings back an existing MyData and closes the activities above it,
				// including this screen.
				Intent nIntent = new Intent(this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nIntent);

				break;
				
			default:
				break;
		}

	}
	
	@Override
	protected void searchEvent() {
		Intent intent = new Intent(VideoMain.this, VideoSearch.class);
		startActivity(intent);
	}

	@Override
	protected void onLocaDataSuccess() {
		
	}
	
	@Override
	protected void viewChange() {
		// The NAS address check is repeated after every view switch.
		super.viewChange();
		checkNasIp();
	}
	
}
