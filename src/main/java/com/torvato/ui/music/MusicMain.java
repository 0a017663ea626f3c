/*
 * Top music screen built on MusicAbstract. It sets up the UI and then loads the first page of
 * items either from the NAS or from local data, depending on mTransferMode. NAS loading sends a
 * browse request through BrowserTaskManager with this activity as listener, or opens the server
 * login list when not logged in. Failures are retried, shown as a 3G message, or answered by
 * logging out and returning to MyData. Search opens MusicSearch.
 */
package com.torvato.ui.music;

import android.content.Intent;
import android.content.ServiceConnection;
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

public class MusicMain extends MusicAbstract implements
		OnBrowserListener<IHeader>, ServiceConnection, View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_view);
		Logger.d("::onCreate]  mTransferMode:" + mTransferMode);

		// The views are looked up first. Loading comes last and starts at index 0, the first page.
		setUI();
		checkNasIp();
		setEvent();
		menuModeChanage();
		viewChange();
		if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS)
			startDownload(0);
		else
			getLocalData(0);

	}

	@Override
	protected void setUI() {
		// mBtnTopBack is not looked up here, so it has to be set before this line, by the
		// superclass call.
		super.setUI();

		mBtnSearch = (ImageButton) findViewById(R.id.top_btn_search);
		mBtnTopBack.setBackgroundResource(R.drawable.group_btn_title_home);
		mTitleIpView = (TextView) findViewById(R.id.top_title_textview);
		mTitleImageView = (ImageView) findViewById(R.id.top_title_imageview);
		mTitleImageView.setBackgroundResource(R.drawable.title_music_icon);
	}

	@Override
	protected void startDownload(int startingIndex) {
		
		// Without a login, no request is sent; the server list opens in login mode with request
		// code 100.
		if (application.isLoginState()) {
			BrowserTask<IHeader> browseTask = new MediaBrowserTask(this, 0,
					this);
			HashMap<String, String> hash = new HashMap<String, String>();

			// StartingIndex pages through results, and RequestedCount fixes the page size. For
			// example, startDownload(0) asks for the first ConnectInfo.REQUEST_CONTENTS_COUNT
			// children, sorted by sortValue().
			hash.put("StartingIndex", String.valueOf(startingIndex));
			hash.put("RequestedCount",
					String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
			hash.put("ObjectID", "4");
			hash.put("BrowseFlag", "BrowseDirectChildren");
			hash.put("Filter", "*");
			hash.put("SortCriteria", sortValue());
			hash.put("UpdateID", "2");
			// Called before genParams, so anything it adds to the map goes into the request.
			application.getRequestLoginData(hash);
			browseTask.genParams(hash);
			BrowserTaskManager.startDownload(browseTask);
		} else {
			SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
		}
	}

	@Override
	public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError,
			XMLProtocol.NetworkErrorCode eErrorCode, int startIndex, int requestCnt,
			int totalCnt, HashMap<String, String> params, Object obj) {
		Logger.d("::onDownloadFail] strError = " + strError);

		switch (error) {
		case NETWORK_RETRY:
			// The retry reuses the failed request's params and object, passes totalCnt where the
			// first request passed 0, and refreshes the login data first.
			BrowserTask<IHeader> browseTask = new MediaBrowserTask(this, totalCnt,
					this);
			application.getRequestLoginData(params);
			browseTask.genParams(params);
			browseTask.setObject(obj);
			BrowserTaskManager.startDownload(browseTask);
			break;

		case CONNECT3G_NO:
			// The message view may be absent; then the failure passes silently.
			if (mEmptyMsgTxt != null) {
				mEmptyMsgTxt.setVisibility(View.VISIBLE);
				mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);
				mEmptyMsgTxt.setText(getResources().getString(
						R.string.cancel_3g_connet));
			}
			break;

		case SERVER_ERROR_CODE:
			// After logout, FLAG_ACTIVITY_CLEAR_TOP returns to MyData and removes the activities
			// above it if it is already in the task.
			application.logOut();
			Intent intent = new Intent(this, MyData.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		// All other error types are ignored with no retry or message.
		default:
			break;
		}
	}

	@Override
	protected void searchEvent() {
		Intent intent = new Intent(MusicMain.this, MusicSearch.class);
		startActivity(intent);
	}

	@Override
	protected void onLocaDataSuccess() {

	}

	@Override
	protected void viewChange() {
		super.viewChange();
		// The NAS address is checked again after each view switch, so onCreate checks it twice.
		checkNasIp();
	}

}
