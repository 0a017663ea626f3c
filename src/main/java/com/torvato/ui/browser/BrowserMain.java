/*
 * Activity that lists a remote folder and pages through its contents. onCreate builds the UI,
 * checks the NAS address, applies the menu mode, wires events and the view, then asks for the
 * first page from index 0. Downloads go through startSubFolderDownload, and results come back
 * through the OnBrowserListener callbacks. onDownloadSuccess merges pages into the shared
 * mBrowseHeader and then refreshes the adapter. onDownloadFail either retries, shows a message,
 * logs out, or forgets the pending object id.
 */
package com.torvato.ui.browser;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.ui.MyData;
import com.torvato.ui.setting.SettingServerList;

import java.util.ArrayList;
import java.util.HashMap;

public class BrowserMain extends BrowserAbstract implements OnBrowserListener<IHeader>{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_view);
		Logger.d("::onCreate]");

		setUI();
		checkNasIp();
		menuModeChanage();
		setEvent();
		viewChange();
		// The first page is requested last so that the views its callbacks touch, such as
		// mEmptyMsgTxt, are already set up.
		startDownload(0);
	}

	@Override
	protected void requestDownload(int startingIndex, String request_id, ObjectIDInfo objParent) {
		//D the current object id field is used, not request_id
		startDownload (startingIndex, mCurrentObjectID, objParent);
	}
	

	@Override
	protected void searchEvent() {
		Intent intent = new Intent(BrowserMain.this, BrowserSearch.class);
		startActivity(intent);
	}

	@Override
	protected void setUI() {		
		super.setUI ();
		mEmptyMsgTxt.setVisibility(View.VISIBLE);
		mBtnSend.setVisibility(View.VISIBLE);
		mBtnSort.setVisibility(View.VISIBLE);
		mBtnViewChange.setVisibility(View.VISIBLE);					
		mBtnRefresh.setVisibility(View.VISIBLE);
		// Only the search button is looked up here. The other buttons come from super.setUI.
		mBtnSearch = (ImageButton) findViewById(R.id.top_btn_search);	
		
		
		mBtnTopBack.setBackgroundResource(R.drawable.group_btn_title_home);

		mTitleIpView = (TextView)findViewById(R.id.top_title_textview);
		mTitleImageView = (ImageView)findViewById(R.id.top_title_imageview);
		mTitleImageView.setBackgroundResource(R.drawable.title_browser_icon);
	}
	
	@Override
	protected void startDownload (int startIndex, String parentId, Object obj) {
		//D no server available: open the server list for selection
		if (false == startSubFolderDownload (startIndex, parentId, obj)) {
			// Opens the server list in login mode for a result, using request code 100.
			SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
		}
	}
	
	@Override
	protected void getLocalData(int startIndex) {
	} 

	@Override
	public void onDownloadFail(XMLProtocol.NetworkErrorType error, String error_string, XMLProtocol.NetworkErrorCode errorCode, int startIndex, int requestCnt, int totalCnt, HashMap<String, String> param, Object obj) {
		Logger.d("::onDownloadFail] error: "  + error_string);
		
		switch(error) {
			case NETWORK_RETRY:
				// A fresh MediaBrowserTask reuses the failed request's params and carried object,
				// so a successful retry lands in onDownloadSuccess as usual.
				BrowserTask <IHeader> browseTask = new MediaBrowserTask(this, totalCnt, this);
				//D refresh login data in the request params before retrying
				application.getRequestLoginData(param);
				browseTask.genParams(param);
				browseTask.setObject(obj);
				BrowserTaskManager.startDownload(browseTask);
				break;
			case CONNECT3G_NO:
				if (mEmptyMsgTxt != null) {
					mEmptyMsgTxt.setVisibility(View.VISIBLE);
					mEmptyMsgTxt.setBackgroundColor(Color.TRANSPARENT);					
					mEmptyMsgTxt.setText(getResources().getString(R.string.cancel_3g_connet));
				}		
				
				break;
			case SERVER_ERROR_CODE:
				application.logOut();
				// FLAG_ACTIVITY_CLEAR_TOP removes the activities above MyData, so after logout the
				// user returns to that screen.
				Intent mydata = new Intent(BrowserMain.this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mydata);
				break;
			default:
				// Drops the failed folder's entry from mObjectIdAndParentId. The instanceof test
				// also rules out null.
				if (obj != null && obj instanceof ObjectIDInfo) {
					ObjectIDInfo objIDInfo = (ObjectIDInfo)obj;
					mObjectIdAndParentId.remove(objIDInfo.objectID);
				}
				break;
		}
	}
	
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt, int returnCnt, int totalCnt, HashMap<String, String> param, Object obj) {
		Logger.d("::onDownloadSuccess] startIndex: " + startIndex);

		mEmptyMsgTxt.setVisibility(View.GONE);
		// The carried object must be an ObjectIDInfo or null, or this cast throws.
		ObjectIDInfo objIDInfo = (ObjectIDInfo)obj;
		

		Header addData = null;
		if(object != null){ 
		    addData = (Header)object;						
		}
	    // A page starting at 0 begins a new listing and clears earlier pages. Later pages are
	    // appended.
	    if(startIndex == 0) {
        	mBrowseHeader.resetContentData();
        }
        
        //D add the parent entry as a dummy first item
        if (obj != null && objIDInfo != null && objIDInfo.data != null) {
		    ArrayList <IData> data = new ArrayList <IData>();
		    data.add(objIDInfo.data);		    
		    mBrowseHeader.addContentData(data);		    
		    // The parent entry is added before this page's items, so dummy index 1 marks exactly
		    // one leading item.
		    mBrowseHeader.setDummyIndex(1);
        }
        // The folder listed, with or without a parent entry, is the one later pages come from.
        if (objIDInfo != null) {
		    mCurrentObjectID = objIDInfo.objectID;
        }
	    if(addData != null){	

	        // Totals are taken from the latest page, while its items are appended to what is
	        // already held.
	        mBrowseHeader.setTotlaContents(addData.getTotalContents());	    
	        mBrowseHeader.setNumberReturned(addData.getNumberReturned());
		    mBrowseHeader.addContentData(addData.getContentData());
		    
	    } else {
	    	mBrowseHeader.setTotlaContents(0);
	        mBrowseHeader.setNumberReturned(0);
	        
	        // The empty message was hidden at the top of this method and is shown again only when
	        // the empty folder has object id "11".
	        if (objIDInfo != null && StringUtil.equalData (objIDInfo.objectID, "11")) {
				mEmptyMsgTxt.setVisibility(View.VISIBLE);
	        }
	    }
	    mMDBaseAdapter.notifyDataSetChanged();
	    if(startIndex == 0) {
	    	// Scrolls to the top only on a fresh listing, so appending later pages keeps the
	    	// user's position.
	    	iMDView.setSelection(0);
        }		

 	    checkShareLimit();
	}
	
	@Override
	public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> param, Object obj) {
	}
	
}
