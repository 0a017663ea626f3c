/*
 * Base for browse screens. onCreate keeps the application object and a new preferences object, and
 * reads the popup change delay from resources. finish cancels pending browser tasks and releases
 * the adapter before the activity closes. Subclasses supply downloading, paging, local data, UI
 * setup, event wiring and view or menu mode changes. The shared fields hold the transfer mode,
 * view mode, adapter, header and title widgets that subclasses work with.
 */
package com.torvato.ui;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.CoreActivity;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.widget.IMDView;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.ui.adapter.MDBaseAdapter;

public abstract class MDBrowseActivity extends CoreActivity {

	protected MyDataApplication application;
	protected MyDataPreferences myDataPreferences;
	
	protected final int RESULT_CODE_ACCOUNT = 100;
	protected EnumClass.TransferMode mTransferMode = EnumClass.TransferMode.TRANSFER_PHONE;
	protected EnumClass.MediaViewMode mMediaViewMode; 
	protected MDBaseAdapter mMDBaseAdapter = null;
	protected IMDView iMDView = null;
	protected Header mBrowseHeader = null;

	protected TextView mTitleIpView;
	protected TextView mTitleView;
	protected TextView mEmptyMsgTxt;
	protected ImageView mTitleImageView;
	protected ImageButton mBtnSearch;

	protected EnumClass.MenuMode mMenuMode = EnumClass.MenuMode.MODE_DEFAULT_LIST;
	/**
	 * The default of 130 holds only until onCreate replaces it with the PopupWindowChangDelay
	 * integer resource.
	 */
	protected int mPopupWindowChangDelay = 130;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyDataApplication) this.getApplication();
		myDataPreferences = new MyDataPreferences();
		mPopupWindowChangDelay = getResources().getInteger(R.integer.PopupWindowChangDelay);
	}
	
	/**
	 * Browser tasks are cancelled first, and the adapter is released only if one was set, so
	 * screens without an adapter can still finish.
	 */
	@Override
	public void finish() {
		BrowserTaskManager.cancel();
		if(mMDBaseAdapter != null){
			mMDBaseAdapter.destory();
		}
		super.finish();
	}
	
	protected abstract void startDownload(int firstIndex);
	protected abstract void moreBrowseData(int firstIndex, int item, int refDevIndex);
	protected abstract void getLocalData(int refDevIndex);
	protected abstract void setUI();
	protected abstract void setEvent();
	protected abstract void viewChange();
	protected abstract void menuModeChanage();
}
