/*
 * Lists videos from either phone storage or a NAS server in a list, grid or coverflow view, lets
 * the user check items to share and opens a player for a tapped item. A load starts at
 * getLocalData or startDownload, and results come back through onLocalDataLoadSuccess or
 * onDownloadSuccess. Those callbacks append each page to mBrowseHeader and refresh mMDBaseAdapter,
 * and scrolling calls moreBrowseData to request the next page. mTransferMode, mMenuMode and
 * mBrowseHeader are shared by every handler. Because viewChange builds the adapter around the
 * current header, callers replace mBrowseHeader before calling it. checkShareLimit recounts the
 * checked items after each check change, and the send buttons rely on that count.
 */
package com.torvato.ui.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.common.EnumClass.MenuMode;
import com.torvato.lib.common.EnumClass.MenuType;
import com.torvato.lib.common.EnumClass.SortMediaMode;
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
import com.torvato.lib.core.widget.MDPopupWindow.OnPopupItemClickListener;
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
import com.torvato.ui.vo.VideoInfoData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply onLocaDataSuccess and searchEvent. The class itself receives the browser and
 * local-loader callbacks, and it is the click listener for the buttons registered in setEvent.
 */
public abstract class VideoAbstract extends MDBrowseActivity
		implements
			OnBrowserListener<IHeader>,
			OnLocalDataListener,
			View.OnClickListener {

	/**
	 * Number of checked items and the summed fileSize of checked phone items. checkShareLimit
	 * recomputes both from scratch, and the send handlers in onClick read mFileCount.
	 */
	private int mFileCount = 0;
	private double mFileSize = 0;

	/**
	 * The count comes from resources in onCreate. The size is also the cap that refuses a new
	 * check in phone mode and that disables Email, Facebook and Twitter in checkShareLimit.
	 */
	private int mFacebookLimitCount = 0;
	private double mFacebookLimitSize = 0;

	/**
	 * The MMS count is checked before sending; the size is compared only in checkShareLimit
	 * against the summed size of phone items.
	 */
	private int mMMSLimitCount = 0;
	private double mMMSLimitSize = 0;

	private int mEmailLimitCount = 0;

	protected String[] mCursorCols;

	/**
	 * Created in setEvent only when their anchor buttons exist. onConfigurationChanged and
	 * mPlayingChecker call isShowing on both without a null check, so both must be set before
	 * either runs.
	 */
	protected MDBubblePopupWindow mSortPopupWindow;
	protected MDBubblePopupWindow mMorePopupWindow;

	protected LinearLayout mContentLayout;

	protected ImageButton mBtnTopBack;
	protected ImageButton mBtnTopCancel;

	// bottom menu
	protected ImageButton mBtnNas;
	/**
	 * Bottom menu for the default mode; menuModeChanage shows these buttons in MODE_DEFAULT_LIST
	 * and hides them in MODE_SEND_LIST.
	 */
	protected ImageButton mBtnSend;
	protected ImageButton mBtnSort;
	protected ImageButton mBtnMore;

	// send menu
	protected ImageButton mBtnEmail;
	/**
	 * Share buttons, which menuModeChanage shows only in MODE_SEND_LIST; checkShareLimit enables
	 * or disables them by the count and size of checked items.
	 */
	protected ImageButton mBtnFacebook;
	protected ImageButton mBtnTwitter;
	protected ImageButton mBtnMms;
	protected ImageButton mBtnKakao;

	/**
	 * Overwritten from preferences in onCreate; sortValue turns it into the SortCriteria string
	 * sent with each local request.
	 */
	protected SortMediaMode mSortMediaMode = SortMediaMode.SORT_SUBJECT;

	/**
	 * Restores the saved sort mode and the transfer mode for the VIDEO menu, and reads the share
	 * count limits from integer resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature takes effect only if it is requested before content is added to the
		// window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSortMediaMode = myDataPreferences.getVideoSortMode(this);
		mTransferMode = myDataPreferences.getConnectMode(this,
				EnumClass.MenuType.VIDEO);
		mFacebookLimitCount = getApplicationContext().getResources()
				.getInteger(R.integer.FaceBookLimitCount);
		mMMSLimitCount = getApplicationContext().getResources().getInteger(
				R.integer.MMSLimitCount);
		mEmailLimitCount = getApplicationContext().getResources().getInteger(
				R.integer.EmailLimitCount);
		// Fixed size caps, compared against sums of LocalData.fileSize parsed as double.
		mFacebookLimitSize = 5000;
		mMMSLimitSize = 950;
	}

	/**
	 * When isSuspend() reports true, redraws the current view from the header data that is already
	 * loaded, before the base class resumes.
	 */
	@Override
	protected void onResume() {
		if (isSuspend()) {
			if (mMDBaseAdapter != null)
				mMDBaseAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	/**
	 * Handles the login screen that toggleNasLocal opens with request code 100. After every
	 * result, checkNasIp refreshes the title from the mode and the login state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if (100 == requestCode) {
				mTransferMode = TransferMode.TRANSFER_NAS;
				myDataPreferences.setConnecMode(this, MenuType.VIDEO,
						mTransferMode);
				mEmptyMsgTxt.setVisibility(View.GONE);
				mEmptyMsgTxt.setBackgroundColor(0x0);
				// The header is replaced before viewChange, because the new adapter takes this
				// header in its constructor; reversing the order would bind the adapter to the old
				// items.
				mBrowseHeader = new Header();
				viewChange();

				startDownload(0);
			}
		}

		// A cancelled login leaves the NAS mode unchanged; if nothing is loaded yet, the empty
		// text shows the not-logged-in message instead of an image.
		if (resultCode == RESULT_CANCELED
				&& 100 == requestCode) {
			if (mBrowseHeader.getTotalContents() == 0
					&& mTransferMode == TransferMode.TRANSFER_NAS) {

				mEmptyMsgTxt.setVisibility(View.VISIBLE);
				mEmptyMsgTxt.setBackgroundColor(0x0);
				mEmptyMsgTxt.setText(getResources().getString(
						R.string.network_not_login));
			}
		}

		checkNasIp();
	}

	/**
	 * After a rotation, posts mPlayingChecker with the delay mPopupWindowChangDelay, so that a
	 * popup that is showing is updated once the new layout exists.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mSortPopupWindow.isShowing() || mMorePopupWindow.isShowing())
			mLoadHandler.postDelayed(mPlayingChecker, mPopupWindowChangDelay);
	}

	/**
	 * In send mode, Back leaves send mode instead of closing the activity. It restores the default
	 * buttons and unchecks every loaded item, and checkShareLimit then resets the count and size
	 * to zero.
	 */
	@Override
	public void onBackPressed() {
		if (mMenuMode == MenuMode.MODE_SEND_LIST) {
			Logger.d("::onKeyDown]  MODE_SEND_LIST back to MODE_DEFAULT_LIST");

			mMenuMode = MenuMode.MODE_DEFAULT_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();
			Data data;
			ArrayList<IData> temp_list = mBrowseHeader.getContentData();
			if (temp_list != null && temp_list.size() > 0) {
				for (int i = 0; i < temp_list.size(); i++) {
					data = (Data) temp_list.get(i);
					data.setChecked(false);
				}
			}
			checkShareLimit();

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sets the title: NAS and logged in shows the server path formatted into nasipinfotitle, NAS
	 * and logged out shows the not-logged-in text, and phone mode shows phoneinfotitle.
	 */
	public void checkNasIp() {
		if (mTransferMode == TransferMode.TRANSFER_NAS) {
			if (application.isLoginState()) {
				mTitleIpView.setText(String.format(
						getString(R.string.nasipinfotitle),
						ConnectInfo.SERVER_PATH));
			} else {
				mTitleIpView.setText(getString(R.string.network_not_login));
			}
		} else {
			mTitleIpView.setText(R.string.phoneinfotitle);
		}
	}

	/**
	 * A total of zero shows the not_video image in place of the list. A non-null page is appended
	 * to mBrowseHeader with the totals updated, then the subclass hook runs, then the adapter
	 * redraws.
	 */
	@Override
	public void onLocalDataLoadSuccess(List<IData> object, int startIndex,
			int requestCnt, int returnCnt, int totalCnt,
			HashMap<String, String> params, Object obj) {

		if (totalCnt != 0) {
			mEmptyMsgTxt.setVisibility(View.GONE);
			mEmptyMsgTxt.setBackgroundColor(0x0);
		} else {
			mEmptyMsgTxt.setVisibility(View.VISIBLE);
			mEmptyMsgTxt.setText("");
			mEmptyMsgTxt.setBackgroundResource(R.drawable.not_video);
		}

		if (object != null) {
			// The loader must pass an ArrayList; any other List type throws ClassCastException
			// here.
			ArrayList<IData> list = (ArrayList<IData>) object;
			mBrowseHeader.setTotlaContents(totalCnt);
			mBrowseHeader.setNumberReturned(list.size());
			mBrowseHeader.addContentData(list);

			onLocaDataSuccess();

			if (mMDBaseAdapter != null)
				mMDBaseAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Puts only the first checked item into the "SocialData" and "ViewMode" extras. For NAS the
	 * data is the title, a newline and the first resource importUri, with mode "nas"; for phone it
	 * is the filePath, with mode "video". For example, with items 2 and 5 checked, only item 2 is
	 * sent. The method returns true whenever the list is non-empty, even if no item is checked and
	 * no extra was added.
	 */
	public boolean putIntentData(Intent intent) {
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();
		if (temp_list != null && temp_list.size() > 0) {
			for (int i = 0; i < temp_list.size(); i++) {
				Data data = (Data) temp_list.get(i);
				if (data.isChecked()) {
					if (mTransferMode == TransferMode.TRANSFER_NAS) {
						intent.putExtra("SocialData",
								new StringBuilder()
										.append(((BrowserData) data).dcTitle)
										.append("\n")
										.append(((BrowserData) data).res
												.get(0).importUri).toString());
						intent.putExtra("ViewMode", "nas");
					} else {
						intent.putExtra("SocialData",
								((LocalData) data).filePath);
						intent.putExtra("ViewMode", "video");
					}
					break;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Collects every checked item in list order, formatted as in putIntentData: the title, a
	 * newline and the URI for NAS, or the file path for phone. Returns an empty list when nothing
	 * is checked.
	 */
	public ArrayList<String> makeEmailData() {
		ArrayList<String> sendList = new ArrayList<String>();

		ArrayList<IData> temp_list = mBrowseHeader.getContentData();
		if (temp_list != null && temp_list.size() > 0) {
			for (int i = 0; i < temp_list.size(); i++) {
				Data data = (Data) temp_list.get(i);
				if (data.isChecked()) {
					if (mTransferMode == TransferMode.TRANSFER_NAS) {
						sendList.add(new StringBuilder()
								.append(((BrowserData) data).dcTitle)
								.append("\n")
								.append(((BrowserData) data).res.get(0).importUri)
								.toString());
					} else {
						Logger.v(String.valueOf(i));
						sendList.add(((LocalData) data).filePath);
					}
				}
			}
		}
		return sendList;
	}

	/**
	 * Returns the string for the first checked item only, or null when no item is checked or the
	 * list is empty.
	 */
	public String makeMMSData() {
		String send = null;

		ArrayList<IData> temp_list = mBrowseHeader.getContentData();
		if (temp_list != null && temp_list.size() > 0) {
			for (int i = 0; i < temp_list.size(); i++) {
				Data data = (Data) temp_list.get(i);
				if (data.isChecked()) {
					if (mTransferMode == TransferMode.TRANSFER_NAS) {
						send = new StringBuilder()
								.append(((BrowserData) data).dcTitle)
								.append("\n")
								.append(((BrowserData) data).res.get(0).importUri)
								.toString();
						break;
					} else {
						send = ((LocalData) data).filePath;
						break;
					}
				}
			}
		}
		return send;
	}

	/**
	 * Maps each of the four sort modes to its resource string. Any other mode leaves the result
	 * null.
	 */
	protected String sortValue() {
		String sortValue = null;
		switch (mSortMediaMode) {
			case SORT_SUBJECT :
				sortValue = getResources().getString(R.string.SORT_SUBJECT);
				break;
			case SORT_SUBJECT_DOWN :
				sortValue = getResources()
						.getString(R.string.SORT_SUBJECT_DOWN);
				break;
			case SORT_DATE :
				sortValue = getResources().getString(R.string.SORT_DATE);
				break;
			case SORT_DATE_UP :
				sortValue = getResources().getString(R.string.SORT_DATE_UP);
				break;
			default :
				break;
		};

		return sortValue;
	}

	/**
	 * Subclass hook, called after each local page has been appended to mBrowseHeader and before
	 * the adapter is refreshed.
	 */
	protected abstract void onLocaDataSuccess();

	@Override
	public void onTotalNoMatches(int oldTotal, int newTotal,
			HashMap<String, String> params, Object obj) {
		Logger.d("::onTotalNoMatches] oldTotal: " + oldTotal + " newTotal:"
				+ newTotal);
	}

	/**
	 * Offers a retry dialog that carries the failed startIndex, so OK re-requests that same page.
	 */
	@Override
	public void onLocalDataLoadFail(String strError, int startIndex,
			int requestCnt, int totalCnt, HashMap<String, String> params,
			Object obj) {
		LocalReloadDialog dlg = new LocalReloadDialog(getWindow().getContext(),
				R.string.warring, R.string.localloaderror, startIndex);
		dlg.show();
	}

	/**
	 * Applies the same empty-state handling as the local path. The page is appended only while the
	 * mode is still NAS, so a page that arrives after a switch to phone mode is dropped.
	 */
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex,
			int requestCnt, int returnCnt, int totalCnt,
			HashMap<String, String> params, Object obj) {
		Logger.d("::onDownloadSuccess] startIndex: " + startIndex);

		if (totalCnt != 0) {
			mEmptyMsgTxt.setVisibility(View.GONE);
			mEmptyMsgTxt.setBackgroundColor(0x0);
		} else {
			mEmptyMsgTxt.setVisibility(View.VISIBLE);
			mEmptyMsgTxt.setText("");
			mEmptyMsgTxt.setBackgroundResource(R.drawable.not_video);
		}

		if (object != null && mTransferMode == TransferMode.TRANSFER_NAS) {
			Header addData = (Header) object;
			mBrowseHeader.setTotlaContents(addData.getTotalContents());
			mBrowseHeader.setNumberReturned(addData.getNumberReturned());
			mBrowseHeader.addContentData(addData.getContentData());
			// Every view mode takes the default branch, so each one gets only an adapter refresh.
			switch (mMediaViewMode) {
				default :
					mMDBaseAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	/**
	 * Cancels pending image downloads first, so thumbnails for the old source do not keep loading.
	 * Switching to phone mode always succeeds. Switching to NAS happens directly only when logged
	 * in; otherwise the server list opens in login mode and onActivityResult finishes the switch
	 * with request code 100.
	 */
	public void toggleNasLocal() {
		DownloadImageManager.cancelAll();

		if (mTransferMode == TransferMode.TRANSFER_NAS) {
			mTransferMode = TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, MenuType.VIDEO,
					mTransferMode);
			mBrowseHeader = new Header();
			viewChange();


			getLocalData(0);
		} else {
			if (application.isLoginState()) {
				mTransferMode = TransferMode.TRANSFER_NAS;
				myDataPreferences.setConnecMode(this, MenuType.VIDEO,
						mTransferMode);
				mEmptyMsgTxt.setVisibility(View.GONE);
				mEmptyMsgTxt.setBackgroundColor(0x0);
				mBrowseHeader = new Header();
				viewChange();

				startDownload(0);
			} else {
				SettingServerList
						.startAccountForResult(
								this,
								100,
								SettingServerList.LIST_MODE_LOGIN);
			}
		}
	}

	/**
	 * Has an empty body in this class, and every NAS load path here goes through this call, so NAS
	 * items are fetched only when a subclass overrides it.
	 */
	@Override
	protected void startDownload(int startingIndex) {
	}

	/**
	 * A starting index of 0 marks a fresh listing, so it also forces phone mode and saves that
	 * mode. The task asks for ConnectInfo.REQUEST_CONTENTS_COUNT items from startingIndex, sorted
	 * by sortValue(). This activity is the listener, so results return through
	 * onLocalDataLoadSuccess or onLocalDataLoadFail.
	 */
	@Override
	protected void getLocalData(int startingIndex) {
		if (startingIndex == 0) {
			mTransferMode = TransferMode.TRANSFER_PHONE;
			myDataPreferences.setConnecMode(this, MenuType.VIDEO,
					mTransferMode);
		}
		LocalTask localTask = new LocalTask(this, startingIndex, true,
				EnumClass.MenuType.VIDEO, this);
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("StartingIndex", String.valueOf(startingIndex));
		hash.put("RequestedCount",
				String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
		hash.put("SortCriteria", sortValue());
		localTask.genParams(hash);
		LocalTaskManager.startDownload(localTask);
	}

	/**
	 * Swaps the bottom bar between the default buttons and the share buttons, with the top cancel
	 * button shown only in send mode. Each button is null-checked because a layout may omit it.
	 * The adapter's checkbox flag shows up only after the next redraw, which is why callers follow
	 * this with notifyDataSetChanged.
	 */
	@Override
	protected void menuModeChanage() {
		if (mMenuMode == MenuMode.MODE_DEFAULT_LIST) {
			if (mBtnNas != null)
				mBtnNas.setVisibility(View.VISIBLE);
			if (mBtnSend != null)
				mBtnSend.setVisibility(View.VISIBLE);
			if (mBtnSort != null)
				mBtnSort.setVisibility(View.VISIBLE);
			if (mBtnMore != null)
				mBtnMore.setVisibility(View.VISIBLE);

			if (mBtnTopCancel != null)
				mBtnTopCancel.setVisibility(View.GONE);

			if (mBtnEmail != null)
				mBtnEmail.setVisibility(View.GONE);
			if (mBtnFacebook != null)
				mBtnFacebook.setVisibility(View.GONE);
			if (mBtnTwitter != null)
				mBtnTwitter.setVisibility(View.GONE);
			if (mBtnMms != null)
				mBtnMms.setVisibility(View.GONE);
			if (mBtnKakao != null)
				mBtnKakao.setVisibility(View.GONE);

			if (null != mMDBaseAdapter) {
				mMDBaseAdapter.isCheckBoxVisible = false;
			}
		} else if (mMenuMode == MenuMode.MODE_SEND_LIST) {
			if (mBtnSend != null)
				mBtnSend.setVisibility(View.GONE);
			if (mBtnNas != null)
				mBtnNas.setVisibility(View.GONE);
			if (mBtnSort != null)
				mBtnSort.setVisibility(View.GONE);
			if (mBtnMore != null)
				mBtnMore.setVisibility(View.GONE);

			// top
			if (mBtnTopCancel != null)
				mBtnTopCancel.setVisibility(View.VISIBLE);

			if (mBtnEmail != null)
				mBtnEmail.setVisibility(View.VISIBLE);
			if (mBtnFacebook != null)
				mBtnFacebook.setVisibility(View.VISIBLE);
			if (mBtnTwitter != null)
				mBtnTwitter.setVisibility(View.VISIBLE);
			if (mBtnMms != null)
				mBtnMms.setVisibility(View.VISIBLE);
			if (mBtnKakao != null)
				mBtnKakao.setVisibility(View.VISIBLE);

			if (null != mMDBaseAdapter) {
				mMDBaseAdapter.isCheckBoxVisible = true;
			}
		}
	}

	/**
	 * Runs only when the last visible item is the last one loaded. For example, first 10, visible
	 * 10 and total 20 means the end is reached; if the header reports 50 in phone mode and no
	 * local task is running, getLocalData(20) loads the next page. Phone mode uses the loaded item
	 * count as the next start index, while NAS uses the header's current position. The isRunning
	 * checks stop a second request while one page is still loading.
	 */
	@Override
	protected void moreBrowseData(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
			Logger.d("::moreBrowseData] totalItemCount: " + totalItemCount);
			if (mBrowseHeader != null) {

				int total_Cnt = mBrowseHeader.getTotalContents();
				int cur_pos = mBrowseHeader.getCurrentPosition();
				Logger.d("::moreBrowseData] total_Cnt = " + total_Cnt
						+ " cur_pos: " + cur_pos);

				Logger.v("IN, BrowseTaskManager.isRunning() = "
						+ BrowserTaskManager.isRunning());

				if (mTransferMode == TransferMode.TRANSFER_NAS) {
					if (totalItemCount < total_Cnt
							&& !BrowserTaskManager.isRunning())
						startDownload(mBrowseHeader.getCurrentPosition());
				} else {
					if (totalItemCount < total_Cnt
							&& !LocalTaskManager.isRunning()) {
						getLocalData(totalItemCount);
					}
				}
			}
			// This second pass repeats the NAS total and running checks against the current
			// header; in phone mode it only logs the totals.
			if (mTransferMode == TransferMode.TRANSFER_NAS) {
				if (mBrowseHeader != null) {
					int total_Cnt = mBrowseHeader.getTotalContents();
					Logger.v("IN, browseHeader.getTotalContents() = "
							+ mBrowseHeader.getTotalContents());
					Logger.v("IN, BrowseTaskManager.isRunning() = "
							+ BrowserTaskManager.isRunning());
					if (totalItemCount < total_Cnt
							&& !BrowserTaskManager.isRunning())
						startDownload(mBrowseHeader.getCurrentPosition());
				}
			} else {
				if (mBrowseHeader != null) {
					int total_Cnt = mBrowseHeader.getTotalContents();
					int cur_pos = mBrowseHeader.getCurrentPosition();
					Logger.d("::moreBrowseData] total_Cnt = " + total_Cnt
							+ " cur_pos: " + cur_pos);
				}
			}
		}
	}

	/**
	 * Triggered from onClick by either the top_btn_search or the btnSearch id.
	 */
	protected abstract void searchEvent();

	/**
	 * Registers this activity as the click listener on each button that setUI found. The sort and
	 * more buttons also get bubble popups anchored to them, built from their item arrays and
	 * handlers. Run after setUI, because a button that is still null is skipped and its popup is
	 * never created.
	 */
	protected void setEvent() {
		if (mBtnTopBack != null)
			mBtnTopBack.setOnClickListener(this);

		if (mBtnNas != null)
			mBtnNas.setOnClickListener(this);
		if (mBtnSend != null)
			mBtnSend.setOnClickListener(this);
		if (mBtnSort != null) {
			mBtnSort.setOnClickListener(this);
			mSortPopupWindow = MDBubblePopupWindowManager.addBubblePopupWindow(
					mBtnSort, R.array.group_video_sort, mSortPopupItemClickEvent);

			mSortPopupWindow.setTitleImage(R.drawable.pop_title_sortoption);
		}

		if (mBtnMore != null) {
			mBtnMore.setOnClickListener(this);
			mMorePopupWindow = MDBubblePopupWindowManager.addBubblePopupWindow(
					mBtnMore, R.array.group_video_more, mMorePopupItemClickEvent);
			mMorePopupWindow.setTitleImage(R.drawable.pop_title_more);
		}

		if (mBtnEmail != null)
			mBtnEmail.setOnClickListener(this);
		if (mBtnFacebook != null)
			mBtnFacebook.setOnClickListener(this);
		if (mBtnTwitter != null)
			mBtnTwitter.setOnClickListener(this);
		if (mBtnMms != null)
			mBtnMms.setOnClickListener(this);
		if (mBtnKakao != null)
			mBtnKakao.setOnClickListener(this);

		if (mBtnSearch != null)
			mBtnSearch.setOnClickListener(this);

		if (mBtnTopCancel != null)
			mBtnTopCancel.setOnClickListener(this);

		// viewChange repeats this call, because it replaces mMDBaseAdapter with a new instance.
		if (mMDBaseAdapter != null)
			mMDBaseAdapter.setOnClickListener(this);
	}

	/**
	 * Starts with an empty header and looks up all views. The sort icon follows the sort family:
	 * both subject modes share one icon and both date modes share another. mBtnSort is used
	 * without a null check, so the layout must contain btn_sort.
	 */
	@Override
	protected void setUI() {
		mBrowseHeader = new Header();
		mEmptyMsgTxt = (TextView) findViewById(R.id.EmptyMsgText);
		mTitleView = (TextView) findViewById(R.id.top_title_view);
		mContentLayout = (LinearLayout) findViewById(R.id.ContentLayout);

		// top
		mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);
		mBtnTopCancel = (ImageButton) findViewById(R.id.top_btn_cancel);

		// bottom
		mBtnNas = (ImageButton) findViewById(R.id.btn_nas);
		mBtnSend = (ImageButton) findViewById(R.id.btn_send);
		mBtnSort = (ImageButton) findViewById(R.id.btn_sort);
		mBtnMore = (ImageButton) findViewById(R.id.btn_more);

		mBtnEmail = (ImageButton) findViewById(R.id.btn_email);
		mBtnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
		mBtnTwitter = (ImageButton) findViewById(R.id.btn_twitter);
		mBtnMms = (ImageButton) findViewById(R.id.btn_mms);
		mBtnKakao = (ImageButton) findViewById(R.id.btn_kakao);

		switch (mSortMediaMode) {
			case SORT_SUBJECT :
			case SORT_SUBJECT_DOWN :
				mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_subject);
				break;
			case SORT_DATE :
			case SORT_DATE_UP :
				mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_date);
				break;
			default :
				break;
		};
	}

	/**
	 * Every scroll event is forwarded to moreBrowseData, which decides whether the end is reached
	 * and another page is needed.
	 */
	private OnScrollListener mOnScrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			moreBrowseData(firstVisibleItem, visibleItemCount, totalItemCount);
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	private OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// in coverflow mode, selecting an item may require loading more
			// data

			if (iMDView != null && iMDView instanceof MDCoverFlow) {

				// The visible range is read from the view itself, so moreBrowseData gets the same
				// three numbers that a scroll event would pass.
				int firstVisibleItem = iMDView.getFirstVisiblePosition();
				int visibleItemCount = iMDView.getChildCount();
				int totalItemCount = iMDView.getCount();

				moreBrowseData(firstVisibleItem, visibleItemCount,
						totalItemCount);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Reads the saved view mode, then cancels image loads and detaches the current view. It picks
	 * the matching view and a new adapter built around the current mBrowseHeader and
	 * mTransferMode; an unknown mode falls back to the list. Only coverflow gets the selection
	 * listener that does its paging.
	 */
	protected void viewChange() {
		mMediaViewMode = myDataPreferences.getVideoViewMode(this);

		DownloadImageManager.cancelAll();
		if (iMDView != null) {
			iMDView.setVisibility(View.GONE);
			// Clearing the old view's listeners keeps the hidden view from triggering paging or
			// selection loads.
			iMDView.setOnScrollListener(null);
			iMDView.setOnItemSelectedListener(null);
		}
		switch (mMediaViewMode) {
			case view_grid :
				iMDView = (MDGridView) findViewById(R.id.myGrid);
				mMDBaseAdapter = new GridViewAdapter(getApplicationContext(),
						EnumClass.MenuType.VIDEO, mTransferMode, mBrowseHeader);
				break;
			case view_coverflow :
				iMDView = (MDCoverFlow) findViewById(R.id.coverflow_view);
				mMDBaseAdapter = new CoverflowViewAdapter(
						getApplicationContext(), EnumClass.MenuType.VIDEO,
						mTransferMode, mBrowseHeader);
				iMDView.setOnItemSelectedListener(mOnItemSelectedListener);
				break;
			case view_list :
			default :
				iMDView = (MDListView) findViewById(R.id.myList);
				mMDBaseAdapter = new ListViewAdapter(getApplicationContext(),
						EnumClass.MenuType.VIDEO, mTransferMode, mBrowseHeader);
				break;
		}
		if (iMDView != null) {
			iMDView.setAdapter(mMDBaseAdapter);
			iMDView.setTextFilterEnabled(true);
			iMDView.setOnScrollListener(mOnScrollListener);
			iMDView.setVisibility(View.VISIBLE);
			iMDView.setOnItemClickListener(mItemClickListener);
		}

		if (mMDBaseAdapter != null)
			mMDBaseAdapter.setOnClickListener(this);
	}

	// ////////////////////////////////////////////////////////
	// ::Event
	// ////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {

		// Dispatches on the id of the clicked view. The send buttons read mFileCount, which is
		// only as current as the last checkShareLimit call.
		int id = v.getId();

		if (R.id.top_btn_search == id) {
			searchEvent();

		} else if (R.id.top_btn_cancel == id) {
			// Cancel follows the same steps as Back in send mode: default buttons, every item
			// unchecked, then the counts reset.
			mMenuMode = MenuMode.MODE_DEFAULT_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();
			Data data;
			ArrayList<IData> temp_list = mBrowseHeader.getContentData();
			if (temp_list != null && temp_list.size() > 0) {
				for (int i = 0; i < temp_list.size(); i++) {
					data = (Data) temp_list.get(i);
					data.setChecked(false);
				}
			}
			checkShareLimit();

		} else if (R.id.btnSearch == id) {
			searchEvent();

		} else if (R.id.btn_nas == id) {
			toggleNasLocal();

		} else if (R.id.btn_playmode == id) {

		} else if (R.id.btn_send == id) {
			// Send mode shows the share buttons; the redraw makes the adapter show the checkboxes.
			mMenuMode = MenuMode.MODE_SEND_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();

		} else if (R.id.btn_sort == id) {
			mSortPopupWindow.showAtLocation(true);

		} else if (R.id.btn_more == id) {
			mMorePopupWindow.showAtLocation(true);

		} else if (R.id.top_btn_back == id) {
			finish();
		} else if (R.id.btn_email == id) {

			// Each channel requires at least one checked item and no more than its count limit.
			// Email checks mEmailLimitCount and sends every checked item; the boolean tells
			// OEMSend whether the entries are NAS URIs.
			if (mFileCount == 0 || mFileCount > mEmailLimitCount) {
				application.ToastShow(getApplicationContext(),
						R.string.send_no_file, 0);
				return;
			}

			OEMSend email = new OEMSend();
			if (mTransferMode == TransferMode.TRANSFER_NAS) {
				email.sendEmail(this, makeEmailData(), true);
			} else {
				email.sendEmail(this, makeEmailData(), false);
			}
		} else if (R.id.btn_facebook == id) {
			if (mFileCount == 0 || mFileCount > mFacebookLimitCount) {
				application.ToastShow(getApplicationContext(),
						R.string.send_no_file, 0);
				return;
			}

			Intent intent = new Intent(this, FaceBookSend.class);
			if (putIntentData(intent)) {
				startActivity(intent);
			}
		} else if (R.id.btn_twitter == id) {
			// Twitter is checked against the Facebook count limit, and like Facebook it sends only
			// the first checked item.
			if (mFileCount == 0 || mFileCount > mFacebookLimitCount) {
				application.ToastShow(getApplicationContext(),
						R.string.send_no_file, 0);
				return;
			}

			Intent intent = new Intent(this, TwitterSend.class);
			if (putIntentData(intent)) {
				startActivity(intent);
			}
		} else if (R.id.btn_mms == id) {
			// MMS sends only the first checked item, given by makeMMSData.
			if (mFileCount == 0 || mFileCount > mMMSLimitCount) {
				application.ToastShow(getApplicationContext(),
						R.string.send_no_file, 0);
				return;
			}

			OEMSend mms = new OEMSend();
			if (mTransferMode == TransferMode.TRANSFER_NAS) {
				mms.sendMMS(this, makeMMSData(), true, 2);
			} else {
				mms.sendMMS(this, makeMMSData(), false, 2);

			}
		} else if (R.id.btn_kakao == id) {
			// Kakao is checked against the Facebook count limit. It starts only when the locale
			// exactly equals Korea, Japan or the US, language and country both; otherwise the tap
			// does nothing.
			if (mFileCount == 0 || mFileCount > mFacebookLimitCount) {
				application.ToastShow(getApplicationContext(),
						R.string.send_no_file, 0);
				return;
			}
			Locale locale = getApplicationContext().getResources()
					.getConfiguration().locale;
			if (locale.equals(Locale.KOREA) || locale.equals(Locale.JAPAN)
					|| locale.equals(Locale.US)) {
				Intent intent = new Intent(this, KakaoSend.class);
				if (putIntentData(intent)) {
					startActivity(intent);
				}
			}

		} else if (R.id.checkbox == id) {
			// Checkbox taps count only in send mode. The view's tag must be an Integer row
			// position, and negative positions are ignored.
			if (mMenuMode != MenuMode.MODE_SEND_LIST)
				return;

			int position = ((Integer) v.getTag()).intValue();

			if (position < 0)
				return;
			if (mBrowseHeader != null) {
				ArrayList<IData> data_list = mBrowseHeader.getContentData();
				if (data_list != null && data_list.size() > 0) {
					Data data = (Data) data_list.get(position);
					Logger.d("::onClick] position = " + position);
					Logger.d("::onClick] data.isChecked() = "
							+ data.isChecked());

					if (mTransferMode == TransferMode.TRANSFER_PHONE) {
						LocalData mLocalData = ((LocalData) data);
						double thisItemSize = Double
								.parseDouble(mLocalData.fileSize);

						// Refuses only a new check, never an uncheck. For example, with mFileSize
						// 4000 and an item of 1500, 5500 is over 5000, so the box is reset and the
						// item stays unchecked. fileSize must parse as a number, or parseDouble
						// throws.
						if (mFileSize + thisItemSize > mFacebookLimitSize    && !data.isChecked() ) {
							application.ToastShow(getApplicationContext(),
									getString(R.string.list_size_nochoice), 0);
							((CheckBox) v).setChecked(false);
							data.setChecked(false);
							checkShareLimit();
							return;
						}
					}

					// When the email button is not on screen, new checks are refused and the box
					// is reset, while unchecking still goes through.
					if(mBtnEmail.isShown() != true  && !data.isChecked() ) {
						application.ToastShow(getApplicationContext(),
								getString(R.string.list_nochoice), 0);
						((CheckBox) v).setChecked(false);
						return;
					}
					data.setChecked(!data.isChecked());
				}
			}

			checkShareLimit();
		}

	}

	/**
	 * Resets the count and size, re-enables every share button, then counts the checked items and,
	 * in phone mode only, sums their sizes. NAS limits only by count. Phone mode also disables MMS
	 * over the MMS size cap, and Email, Facebook and Twitter over the Facebook size cap. For
	 * example, two phone items of 600 each total 1200, over 950 but not 5000, so only MMS is
	 * disabled. Must run after every change to checked state.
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
		if (temp_list != null && temp_list.size() > 0) {
			for (int i = 0; i < temp_list.size(); i++) {
				Data data = (Data) temp_list.get(i);
				if (data.isChecked()) {
					mFileCount++;
					if (mTransferMode == TransferMode.TRANSFER_PHONE) {
						LocalData mLocalData = ((LocalData) data);
						mFileSize += Double.parseDouble(mLocalData.fileSize);
					}
				}
			}
			if (mTransferMode == TransferMode.TRANSFER_NAS) {
				if (mFileCount > mFacebookLimitCount) {
					mBtnFacebook.setEnabled(false);
					mBtnTwitter.setEnabled(false);
					mBtnMms.setEnabled(false);
					mBtnKakao.setEnabled(false);

				}
				if (mFileCount > mEmailLimitCount) {
					mBtnEmail.setEnabled(false);
				}
			} else {
				// In phone mode Kakao is hidden whenever the list has items; menuModeChanage makes
				// it visible again each time send mode is entered.
				mBtnKakao.setVisibility(View.GONE);

				if (mFileCount > mFacebookLimitCount) {
					mBtnFacebook.setEnabled(false);
					mBtnTwitter.setEnabled(false);
					mBtnMms.setEnabled(false);

				}
				if (mMMSLimitSize < mFileSize) {
					mBtnMms.setEnabled(false);
				}
				if (mFacebookLimitSize < mFileSize) {
					mBtnEmail.setEnabled(false);
					mBtnFacebook.setEnabled(false);
					mBtnTwitter.setEnabled(false);
				}
				if (mFileCount > mEmailLimitCount) {
					mBtnEmail.setEnabled(false);
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////
	// ::inner class Popup
	// ////////////////////////////////////////////////////////

	private OnPopupItemClickListener mSortPopupItemClickEvent = new OnPopupItemClickListener() {
		// Any sort popup item opens the sort dialog. The tapped position becomes sortModeFrom,
		// which picks the subject family (0) or the date family (1) when OK is pressed.
		@Override
		public void onClick(View v, int pos, int resId) {

			ViewModeAdapter spinnerAdapter = new ViewModeAdapter(
					VideoAbstract.this, R.layout.view_change_item,
					getResources().getStringArray(R.array.sortmode_change));
			SortModeChangeDialog adb = new SortModeChangeDialog(
					VideoAbstract.this, R.string.sort_change_popup_title, pos,
					spinnerAdapter);
			adb.show();

		}
	};

	/**
	 * Single-choice dialog with two rows. The sort family comes from the popup position, and the
	 * row chosen here picks the mode within that family. On OK the mode is saved, the sort icon is
	 * set, and the listing restarts from index 0 with an empty header.
	 */
	public class SortModeChangeDialog extends Dialog {
		ListView mListView;
		int mSortModeFrom = -1;

		ImageButton okButton;
		ImageButton cancelButton;
		final Context mContext;
		int sortMode = -1;

		public SortModeChangeDialog(Context context, int resTitle,
				int sortModeFrom, ListAdapter listAdapter) {
			super(context);
			mContext = context;

			mSortModeFrom = sortModeFrom;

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

			// The initial check maps SORT_SUBJECT and SORT_DATE_UP to row 0, and SORT_SUBJECT_DOWN
			// and SORT_DATE to row 1. Any other mode leaves sortMode at -1 until a row is tapped.
			switch (mSortMediaMode) {
				case SORT_SUBJECT :
				case SORT_DATE_UP :
					mListView.setItemChecked(0, true);
					sortMode = 0;
					break;

				case SORT_SUBJECT_DOWN :
				case SORT_DATE :
					mListView.setItemChecked(1, true);
					sortMode = 1;
					break;

				default :
					break;
			}

			okButton.setOnClickListener(videoClickListener);
			cancelButton.setOnClickListener(videoClickListener);

			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					sortMode = position;
				}
			});
		}

		View.OnClickListener videoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (R.id.dialog_list_buttonOk == id) {
					// Nothing happens and the dialog stays open only when both values are -1. For
					// example, family 1 with row 0 saves SORT_DATE_UP, and family 0 with row 1
					// saves SORT_SUBJECT_DOWN; a family outside 0 and 1 saves nothing but still
					// reloads.
					if (-1 == mSortModeFrom && -1 == sortMode) {
					} else {

						switch (mSortModeFrom) {
							case 0 :
								if (sortMode == 0) {
									myDataPreferences.setVideoSortMode(
											mContext,
											EnumClass.SortMediaMode.SORT_SUBJECT);
								} else {
									myDataPreferences
											.setVideoSortMode(
													mContext,
													EnumClass.SortMediaMode.SORT_SUBJECT_DOWN);
								}
								mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_subject);
								break;

							case 1 :
								if (sortMode == 0) {
									myDataPreferences
											.setVideoSortMode(
													mContext,
													EnumClass.SortMediaMode.SORT_DATE_UP);
								} else {
									myDataPreferences.setVideoSortMode(
											mContext,
											EnumClass.SortMediaMode.SORT_DATE);
								}
								mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_date);
								break;
						}

						// refresh the list
						mBrowseHeader = new Header();
						viewChange();

						// The field is re-read before the reload, so the SortCriteria that
						// getLocalData sends reflects the mode just saved.
						mSortMediaMode = myDataPreferences
								.getVideoSortMode(mContext);
						if (mTransferMode == TransferMode.TRANSFER_NAS) {
							startDownload(0);
						} else {
							getLocalData(0);
						}
						dismiss();
					}

				} else if (R.id.dialog_list_buttonCancel == id) {

					dismiss();
				}
			}
		};
	}

	private OnPopupItemClickListener mMorePopupItemClickEvent = new OnPopupItemClickListener() {
		// Position 0 opens the view-mode dialog. Position 1 reloads the current source from the
		// start, with an empty header and a rebuilt view.
		@Override
		public void onClick(View v, int pos, int resId) {
			if (pos == 0) {
				ViewModeAdapter spinnerAdapter = new ViewModeAdapter(
						VideoAbstract.this, R.layout.view_change_item,
						getResources().getStringArray(R.array.viewlist));
				ViewModeChangeDialog adb = new ViewModeChangeDialog(
						VideoAbstract.this, R.string.view_change_popup_title,
						spinnerAdapter);
				adb.show();
			} else if (pos == 1) {
				mBrowseHeader = new Header();
				viewChange();

				if (mTransferMode == TransferMode.TRANSFER_NAS) {
					startDownload(0);
				} else {

					getLocalData(0);

				}
			}
		}
	};

	/**
	 * Single-choice dialog whose rows map 0 to list, 1 to grid and 2 to coverflow. On OK it saves
	 * the choice, and viewChange reads it back and swaps the view. mBrowseHeader is kept, so the
	 * loaded items carry over into the new view.
	 */
	public class ViewModeChangeDialog extends Dialog implements View.OnClickListener {
		int start;
		TextView body;

		ListView mListView;

		ImageButton okButton;
		ImageButton cancelButton;
		final Context mContext;
		int viewMode = -1;

		public ViewModeChangeDialog(Context context, int resTitle,
				ListAdapter listAdapter) {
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
				case view_grid :
					mListView.setItemChecked(1, true);
					viewMode = 1;
					break;
				case view_coverflow :
					mListView.setItemChecked(2, true);
					viewMode = 2;
					break;
			}

			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);

			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					viewMode = position;
				}
			});
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.dialog_list_buttonOk == id) {
				// viewMode stays -1 only if the current mode matched no row and none was tapped;
				// OK then does nothing and the dialog stays open.
				if (-1 == viewMode) {
				} else {
					switch (viewMode) {
						case 0 :
							myDataPreferences.setVideoViewMode(
									VideoAbstract.this,
									EnumClass.MediaViewMode.view_list);
							break;
						case 1 :
							myDataPreferences.setVideoViewMode(
									VideoAbstract.this,
									EnumClass.MediaViewMode.view_grid);
							break;
						case 2 :
							myDataPreferences.setVideoViewMode(
									VideoAbstract.this,
									EnumClass.MediaViewMode.view_coverflow);
							break;
					}
					viewChange();
					dismiss();
				}

			} else if (R.id.dialog_list_buttonCancel == id) {

				dismiss();
			}
		}
	};

	/**
	 * Created with the activity on its thread, so the runnables posted from onConfigurationChanged
	 * run on that thread's Looper.
	 */
	protected Handler mLoadHandler = new Handler();

	/**
	 * Posted after a configuration change; calls update(0, 0, 0, 0) on whichever of the two popups
	 * is showing.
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
	 * Message dialog for a failed local load. OK retries getLocalData with the failed start index,
	 * so a retry at 0 also resets to phone mode; Cancel only dismisses.
	 */
	public class LocalReloadDialog extends Dialog implements View.OnClickListener {
		int start;
		TextView title;
		ImageButton okButton;

		ImageButton cancelButton;
		final Context mContext;

		public LocalReloadDialog(Context context, int resTitle, int msg,
				int _start) {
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
			int id = v.getId();
			if (R.id.button1 == id) {
				getLocalData(start);
				dismiss();
			} else if (R.id.button2 == id) {
				dismiss();
			}
		}
	}

	/**
	 * Ignores taps beyond the loaded items. In default mode it plays the tapped item; in send mode
	 * it toggles the item's check under the same size and visibility rules as the checkbox branch
	 * of onClick, updating the row's checkbox directly.
	 */
	private OnItemClickListener mItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> aview, View v, int position,
				long id) {
			Logger.d("::OnItemClickListener] position: " + position + " id:"
					+ id);
			ArrayList<IData> data = mBrowseHeader.getContentData();
			if (data != null) {
				int cnt = data.size();
				// This bound is checked only when the data list exists.
				if (cnt <= position) {
					return;
				}
			}

			if (mMenuMode == MenuMode.MODE_DEFAULT_LIST) {
				// genPlayOneData returns one entry whenever the header has a data list, so the
				// error toast appears when the list is missing.
				ArrayList<VideoInfoData> infolist = genPlayOneData(position);
				if (infolist == null || infolist.size() < 1) {
					application.ToastShow(VideoAbstract.this,
							R.string.list_data_error, Toast.LENGTH_LONG);
				} else {

					Data Item = (Data) mMDBaseAdapter.getItem(position);
					if (Item != null) {
						Intent intent = new Intent(VideoAbstract.this,
								VideoPlayer.class);

						// The index is the position in the whole browse list, while the playlist
						// holds only the tapped item.
						intent.putExtra(
								"videoPlayer.play.index",
								position);
						intent.putExtra("videoPlayer.transer.mode",
								mTransferMode);
						intent.putExtra(
								"videoPlayer.browser.total",
								mBrowseHeader.getTotalContents());
						intent.putParcelableArrayListExtra(
								"videoPlayer.playlist.data", infolist);
						startActivity(intent);
					}
				}
			} else {

				if (position < 0)
					return;

				if (mBrowseHeader != null) {
					if (data != null && data.size() > 0) {
						Data temp = (Data) data.get(position);
						Logger.d("::onClick] position = " + position);
						Logger.d("::onClick] data.isChecked() = "
								+ temp.isChecked());

						if (mTransferMode == TransferMode.TRANSFER_PHONE) {
							LocalData mLocalData = ((LocalData) temp);
							double thisItemSize = Double
									.parseDouble(mLocalData.fileSize);

							// Same size cap as the checkbox branch; an item already checked can
							// always be unchecked.
							if (mFileSize + thisItemSize > mFacebookLimitSize &&   ! temp.isChecked() ) {
								application
										.ToastShow(
												getApplicationContext(),
												getString(R.string.list_size_nochoice),
												0);
								return;
							}
						}

						if (mBtnEmail.isShown() != true  && !temp.isChecked() ) {
							application.ToastShow(getApplicationContext(),
									getString(R.string.list_nochoice), 0);
							return;
						}
						temp.setChecked(!temp.isChecked());
						// The row view must contain a view with id R.id.checkbox, which is kept in
						// sync with the new check state.
						CheckBox mCheckBox = ((CheckBox) v
								.findViewById(R.id.checkbox));
						mCheckBox.setChecked(temp.isChecked());
					}
					checkShareLimit();
				}
			}
		}
	};

	/**
	 * Builds a one-item playlist for the given position. Phone items copy the id, title, path,
	 * size and date from LocalData. NAS items take the path and size from the first resource; with
	 * no resources those two stay unset. Returns an empty list when the header has no data list.
	 */
	private ArrayList<VideoInfoData> genPlayOneData(int position) {

		ArrayList<VideoInfoData> playlist = new ArrayList<VideoInfoData>();
		ArrayList<IData> data = mBrowseHeader.getContentData();
		if (data != null) {

			if (TransferMode.TRANSFER_PHONE == mTransferMode) {
				LocalData sendData = (LocalData) data.get(position);

				VideoInfoData sendVideoData = new VideoInfoData();
				sendVideoData.fileId = sendData.id;
				sendVideoData.fileName = sendData.dcTitle;
				sendVideoData.filePath = sendData.filePath;
				sendVideoData.fileSize = sendData.fileSize;
				sendVideoData.modifyDate = sendData.dcDate;

				playlist.add(sendVideoData);
			} else {
				BrowserData sendData = (BrowserData) data.get(position);

				VideoInfoData sendVideoData = new VideoInfoData();
				sendVideoData.fileId = sendData.id;
				sendVideoData.fileName = sendData.dcTitle;

				if (sendData.res != null) {
					int resSize = sendData.res.size();
					if (resSize > 0) {
						sendVideoData.filePath = sendData.res.get(0).importUri;
						sendVideoData.fileSize = sendData.res.get(0).size;
					}
				}
				sendVideoData.modifyDate = sendData.dcDate;
				playlist.add(sendVideoData);
			}
		}
		return playlist;
	}
}
