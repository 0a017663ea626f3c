/*
 * Lets the user browse a media server's folders page by page and act on chosen items, either
 * opening them one at a time or sending several through share targets. Folder taps build an
 * ObjectIDInfo and pass it to startSubFolderDownload or to the subclass's startDownload, which
 * queue a MediaBrowserTask on BrowserTaskManager; scrolling to the end of the list calls
 * requestDownload for the next page. A file tap in default mode is routed by extension in
 * checkUrl. Documents go through DownloadDialog to a MultDownloader, whose Observer callbacks in
 * update drive a progress dialog and then open the file; audio, images and video go to their
 * players. In send mode, checkboxes and share buttons appear, and checkShareLimit recomputes which
 * buttons are enabled; mBrowseHeader, mMenuMode and mObjectIdAndParentId are the state all these
 * paths share.
 */
package com.torvato.ui.browser;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.Data;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.MDBubblePopupWindowManager;
import com.torvato.lib.core.net.DownloadImageManager;
import com.torvato.lib.core.net.MultDownloadManager;
import com.torvato.lib.core.net.MultDownloader;
import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.CustomProgressDialog;
import com.torvato.lib.core.widget.MDBubblePopupWindow;
import com.torvato.lib.core.widget.MDGridView;
import com.torvato.lib.core.widget.MDListView;
import com.torvato.lib.core.widget.MDPopupWindow;
import com.torvato.lib.core.widget.NasInfoDialog;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.share.FaceBookSend;
import com.torvato.share.KakaoSend;
import com.torvato.share.OEMSend;
import com.torvato.share.TwitterSend;
import com.torvato.ui.MDBrowseActivity;
import com.torvato.ui.adapter.GridViewAdapter;
import com.torvato.ui.adapter.ListViewAdapter;
import com.torvato.ui.adapter.ViewModeAdapter;
import com.torvato.ui.music.MusicUtility;
import com.torvato.ui.photo.PhotoDetail;
import com.torvato.ui.video.VideoPlayer;
import com.torvato.ui.vo.LocalData;
import com.torvato.ui.vo.MediaData;
import com.torvato.ui.vo.PhotoData;
import com.torvato.ui.vo.VideoInfoData;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses supply page fetching (requestDownload, startDownload), and searchEvent; this class
 * listens for clicks, receives download progress as an Observer of MultDownloader, and binds to
 * the music service as a ServiceConnection.
 */
public abstract class BrowserAbstract extends MDBrowseActivity implements OnBrowserListener<IHeader>, View.OnClickListener,
		Observer, ServiceConnection {

	/**
	 * Obtained in onCreate and released in onDestroy. checkUrl only starts audio playback while it
	 * is non-null, and onServiceConnected only sets the play mode while it is non-null.
	 */
	private MusicUtility.ServiceToken mToken;

	protected ImageButton mBtnSend;
	protected ImageButton mBtnSort;
	protected ImageButton mBtnViewChange;
	protected ImageButton mBtnRefresh;

	protected ImageButton mBtnEmail;
	protected ImageButton mBtnFacebook;
	protected ImageButton mBtnTwitter;
	protected ImageButton mBtnMms;
	protected ImageButton mBtnKakao;

	protected ImageButton mBtnTopBack;
	protected ImageButton mBtnTopCancel;
	/**
	 * Created in setEvent only when the sort button exists. onConfigurationChanged and
	 * mPlayingChecker use it without a null check, so they rely on setEvent having built it first.
	 */
	protected MDBubblePopupWindow mSortPopupWindow;

	/**
	 * Created with the activity, so update, which runs on download threads, posts its dialog and
	 * toast work through it.
	 */
	Handler handler = new Handler();
	/**
	 * Title of the last file tapped in default mode, set just before executeFile. DownloadDialog
	 * and the progress dialog display it when it is not null.
	 */
	String mDcTitle = null;
	/**
	 * Index of the tapped item within the filtered audio or image list built for a player.
	 * genPlayData and the image branch of checkUrl set it only when an id matches, so otherwise it
	 * keeps its previous value.
	 */
	int mFindPos = 0;

	CustomProgressDialog mProgressDialog = null;
	/**
	 * Every create, lookup and remove of the browser download in MultDownloadManager uses this one
	 * key, so the dialog, update and the cancel button all find the same downloader.
	 */
	private final int BROWSER_DOWNLOAD_KEY = 1000;
	/**
	 * Refetched by key in update and in the cancel listener, and set to null after an error or a
	 * cancel.
	 */
	MultDownloader mMultDownloader = null;

	/**
	 * Called by moreBrowseData with the header's current position to fetch the next page of
	 * mCurrentObjectID.
	 */
	protected abstract void requestDownload(int dummy_Count, String objectId,
			ObjectIDInfo objectInfo);

	protected abstract void searchEvent();

	/**
	 * Called with a parent ID when leaving a subfolder whose grandparent is unknown or is the top
	 * level, and with "11" by startDownload(int).
	 */
	protected abstract void startDownload(int startingIndex, String objectId,
			Object object);

	/**
	 * Number of checked rows as of the last checkShareLimit call. The share handlers in onClick
	 * read it, so it is only current after that method has run; in default mode it is left at 0.
	 */
	private int mFileCount = 0;
	/**
	 * Byte size of the last document tapped, parsed in checkUrl. DownloadDialog compares free
	 * external space against it; at the initial -1 every space check passes.
	 */
	private long mFileSize = -1;
	/**
	 * Read from integer resources in onCreate. The Facebook limit also gates Twitter and Kakao in
	 * onClick, and gates the MMS button's enabled state in checkShareLimit.
	 */
	private int mFacebookLimitCount = 0;
	private int mMMSLimitCount = 0;
	private int mEmailLimitCount = 0;
	/**
	 * Loaded from preferences in onCreate and reloaded after the sort dialog's OK. It selects the
	 * SortCriteria string, the sort button icon and the SortMode sent to PhotoDetail.
	 */
	protected EnumClass.SortBrowserMode mSortBrowserMode = EnumClass.SortBrowserMode.SORT_SUBJECT;

	/**
	 * Runs mPlayingChecker after a configuration change, delayed by mPopupWindowChangDelay.
	 */
	protected Handler mLoadHandler = new Handler();
	/**
	 * Calls update(0, 0, 0, 0) on the sort popup when it is still showing after the delay, so the
	 * popup is refreshed under the new configuration; a closed popup is left alone.
	 */
	protected Runnable mPlayingChecker = new Runnable() {
		public void run() {
			if (mSortPopupWindow.isShowing()) {
				mSortPopupWindow.update(0, 0, 0, 0);
			}
		}
	};

	/**
	 * Maps each opened subfolder's ID to its parent's ID, so ".." rows can climb more than one
	 * level. Example: open A under "11" gives {A: 11}; open B inside A gives {A: 11, B: A}.
	 * Tapping ".." in B (parentID A) finds 11 under A and rebuilds a ".." row for A; tapping ".."
	 * in A hits the "11" case and clears the map.
	 */
	protected HashMap<String, String> mObjectIdAndParentId = new HashMap<String, String>();
	// Object ID of the top-level container
	protected String mCurrentObjectID = "11";

	/**
	 * Reacts only in NAS mode. The popup row index pos becomes the sort field for
	 * SortModeChangeDialog, whose OK handler reads 0 as subject, 1 as size, 2 as date and 3 as
	 * type; the dialog rows then pick the direction.
	 */
	protected MDPopupWindow.OnPopupItemClickListener mSortPopupItemClickEvent = new MDPopupWindow.OnPopupItemClickListener() {
		@Override
		public void onClick(View v, int pos, int resId) {
			if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
				ViewModeAdapter sortModeAdapter = new ViewModeAdapter(
						BrowserAbstract.this, R.layout.view_change_item,
						getResources().getStringArray(R.array.sortmode_change));
				SortModeChangeDialog sortDialog = new SortModeChangeDialog(
						BrowserAbstract.this, R.string.sort_change_popup_title,
						pos, sortModeAdapter);
				sortDialog.show();
			}
		}
	};

	/**
	 * Handles a tapped row in one of four ways: opening a subfolder, climbing through a ".." row,
	 * opening a file in default mode, or toggling a checkbox in send mode.
	 */
	protected AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long rowId) {
			ArrayList<IData> arrayData = mBrowseHeader.getContentData();
			// A tap that arrives while the data is missing, or at a position past its end, is
			// ignored.
			if (arrayData == null) {
				return;
			}
			if (position >= arrayData.size() || arrayData.isEmpty()) {
				return;
			}
			Data data = (Data) arrayData.get(position);
			// Entering a subfolder. The ".." row built here has the folder's own id and parentID,
			// and travels with the task as its object.
			if (data.isContainer && !data.isUpDepth) {
				// Only shows a notice; the menu mode is not changed here.
				if (mMenuMode == EnumClass.MenuMode.MODE_SEND_LIST) {
					application.ToastShow(BrowserAbstract.this,
							getString(R.string.browser_cancel_list),
							Toast.LENGTH_SHORT);
				}
				ObjectIDInfo objectInfo = new ObjectIDInfo();
				objectInfo.data = new Data();
				objectInfo.data.id = data.id;
				objectInfo.data.parentID = data.parentID;
				objectInfo.data.isContainer = true;
				objectInfo.data.dcTitle = "..";
				objectInfo.data.dcDate = "";
				objectInfo.data.isUpDepth = true;
				objectInfo.objectID = data.id;
				// Remembers the parent so a later ".." tap inside this folder can rebuild the row
				// above it.
				mObjectIdAndParentId.put(objectInfo.objectID, data.parentID);
				Logger.d("\ud558\uc704 \ud3f4\ub354:" + objectInfo.objectID);
				// Stops thumbnail loads for the page being left before the new page is requested.
				DownloadImageManager.cancelAll();
				startSubFolderDownload(0, objectInfo.objectID, objectInfo);
			} else if (data.isUpDepth) {
				if (mMenuMode == EnumClass.MenuMode.MODE_SEND_LIST) {
					application.ToastShow(BrowserAbstract.this,
							getString(R.string.browser_cancel_list),
							Toast.LENGTH_SHORT);
				}
				// The parent is "11", the ID startDownload(int) also uses for the top level, so
				// the top level is reloaded and the ancestor map is no longer needed.
				if (StringUtil.equalData(data.parentID, "11")) {
					ObjectIDInfo objectInfo = new ObjectIDInfo();
					objectInfo.objectID = data.parentID;
					DownloadImageManager.cancelAll();
					startDownload(0, data.parentID, objectInfo);
					mObjectIdAndParentId.clear();
				} else {
					String parentId = mObjectIdAndParentId.get(data.parentID);
					// The grandparent is unknown, for example after the map was cleared, so the
					// parent is loaded through the subclass's startDownload without a ".." row and
					// the map is reset.
					if (StringUtil.isEmpty(parentId)) {
						ObjectIDInfo objectInfo = new ObjectIDInfo();
						objectInfo.objectID = data.parentID;
						DownloadImageManager.cancelAll();
						startDownload(0, data.parentID, objectInfo);
						mObjectIdAndParentId.clear();
						Logger.d("\uc0c1\uc704 \ud3f4\ub354 \uc704\uc5d0 \uc0c1\uc704 \ud3f4\ub354 \uc874\uc7ac X:"
								+ data.parentID);
					} else {
						// The grandparent is known, so a ".." row for the parent is rebuilt,
						// letting the user keep climbing one level per tap.
						ObjectIDInfo objectInfo = new ObjectIDInfo();
						objectInfo.data = new Data();
						objectInfo.data.id = data.parentID;
						objectInfo.data.parentID = parentId;
						objectInfo.data.isContainer = true;
						objectInfo.data.dcTitle = "..";
						objectInfo.data.dcDate = "";
						objectInfo.data.isUpDepth = true;
						objectInfo.objectID = data.parentID;
						DownloadImageManager.cancelAll();
						Logger.d("\uc0c1\uc704 \ud3f4\ub354 \uc704\uc5d0 \uc0c1\uc704 \ud3f4\ub354 \uc874\uc7ac\uc2dc:data.parentID:"
								+ data.parentID + "  data.id" + data.id);
						startSubFolderDownload(0, data.parentID, objectInfo);
					}
				}
			} else if (mMenuMode == EnumClass.MenuMode.MODE_DEFAULT_LIST) {
				try {
					if (data instanceof BrowserData) {
						BrowserData temp = (BrowserData) data;
						// Only the first resource's import URI is used as the file location.
						String url = temp.res.get(0).importUri;
						String upnpClass = temp.upnpClass;
						// checkUrl returns true only for document types, which then need the
						// download dialog; players for media types are started inside checkUrl
						// itself.
						if (checkUrl(upnpClass, url, position)) {
							mDcTitle = data.dcTitle;
							executeFile(BrowserAbstract.this,
									((BrowserData) data).res.get(0).importUri, true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (position >= 0) {
				if (mBrowseHeader != null) {
					Logger.d("::onClick] position = " + position);
					Logger.d("::onClick] data.isChecked() = "
							+ data.isChecked());
					// Checking a new row requires the email button to be on screen; unchecking is
					// always allowed. The row's CheckBox is updated directly, without a notify of
					// the adapter.
					if (!mBtnEmail.isShown() && !data.isChecked()) {
						application.ToastShow(getApplicationContext(),
								getString(R.string.list_nochoice),
								Toast.LENGTH_SHORT);
						return;
					}
					data.setChecked(!data.isChecked());
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
					checkBox.setChecked(data.isChecked());
				}
				// Recounts the checked rows so the share buttons match the new selection.
				checkShareLimit();
			}
		}
	};

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Every scroll event is passed on; moreBrowseData decides whether the end has been
			// reached.
			moreBrowseData(firstVisibleItem, visibleItemCount, totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(1);
		// Every browser screen runs in NAS mode, which many branches below test.
		mTransferMode = EnumClass.TransferMode.TRANSFER_NAS;
		mMediaViewMode = myDataPreferences.getBrowserViewMode(this);
		mSortBrowserMode = myDataPreferences.getFileSortMode(this);

		mFacebookLimitCount = getApplicationContext().getResources()
				.getInteger(R.integer.FaceBookLimitCount);
		mMMSLimitCount = getApplicationContext().getResources().getInteger(
				R.integer.MMSLimitCount);
		mEmailLimitCount = getApplicationContext().getResources().getInteger(
				R.integer.EmailLimitCount);

		// Applies the current menu mode to the buttons; each button is null-checked there, so this
		// works before setUI has found them.
		menuModeChanage();
		mToken = MusicUtility.bindToService(this, this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only an open popup needs the delayed refresh.
		if (mSortPopupWindow.isShowing()) {
			mLoadHandler.postDelayed(mPlayingChecker, mPopupWindowChangDelay);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result refreshes the server line in the title; request code 100 also reloads the
		// top-level listing from index 0.
		if (RESULT_OK == resultCode) {
			if (100 == requestCode) {
				startDownload(0);
			}
			checkNasIp();
		}
	}

	@Override
	protected void onResume() {
		// Redraws the rows before the superclass resumes when the screen comes back from
		// suspension.
		if (isSuspend() && mMDBaseAdapter != null) {
			mMDBaseAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Logger.d("::onDestroy]");
		MusicUtility.unbindFromService(mToken);
		super.onDestroy();
	}

	/**
	 * Sends a ContentDirectory BrowseDirectChildren request for one page of ObjectID, returning
	 * false and queuing nothing when not logged in. iCount is the list position to start from.
	 * StartingIndex subtracts the header's dummy count so that local rows are not counted by the
	 * server: with iCount 40 and one dummy row the server is asked from 39. A count of 0 first
	 * resets the dummy index to 0.
	 */
	protected boolean startSubFolderDownload(int iCount, String ObjectID,
			Object object) {
		String strBrowseFlag = "BrowseDirectChildren";
		int iRequest = ConnectInfo.REQUEST_CONTENTS_COUNT;
		boolean bResult = false;

		if (application.isLoginState()) {
			// Passes this activity as the listener for the results.
			BrowserTask<IHeader> task = new MediaBrowserTask(
					this, 0, this);
			HashMap<String, String> params = new HashMap<String, String>();

			int iDummy_Count = 0;

			if (0 == iCount) {
				mBrowseHeader.setDummyIndex(iCount);
			}

			iDummy_Count = mBrowseHeader.getDummyIndex();

			Logger.d("startSubFolderDownload] dummyIndex:" + iDummy_Count);

			if (object != null && object instanceof ObjectIDInfo) {
				ObjectIDInfo objectInfo = (ObjectIDInfo) object;

				// The ".." entry takes one slot of the requested page
				if (objectInfo.data != null) {
					// Example: when the page holds a ".." row, RequestedCount becomes
					// REQUEST_CONTENTS_COUNT - 1, so the page keeps its usual length.
					iRequest = iRequest - 1;
				}
			}
			Logger.d("startSubFolderDownload] startingIndex:" + iCount);

			params.put("StartingIndex", String.valueOf(iCount - iDummy_Count));
			params.put("RequestedCount", String.valueOf(iRequest));
			params.put("ObjectID", ObjectID);
			params.put("BrowseFlag", strBrowseFlag);
			params.put("Filter", "*");
			params.put("SortCriteria", sortValue());
			params.put("UpdateID", "40");

			// Login fields are merged into params before genParams reads them.
			application.getRequestLoginData(params);
			task.genParams(params);

			task.setObject(object);
			// The task object carries the ".." row or the bare object ID into the result handling.
			BrowserTaskManager.startDownload(task);
			bResult = true;

		} else {
			Logger.d("\ub85c\uadf8\uc778 \uc815\ubcf4 \uc5c6\uc74c");
		}
		return bResult;
	}

		/**
		 * Maps the current sort mode to the SortCriteria string from resources. A mode with no
		 * case leaves the result null.
		 */
		protected String sortValue() {
		String browserSort = null;
		switch (mSortBrowserMode) {
		case SORT_SUBJECT:
			browserSort = getResources().getString(R.string.SORT_SUBJECT);
			break;

		case SORT_SUBJECT_DOWN:
			browserSort = getResources().getString(R.string.SORT_SUBJECT_DOWN);
			break;

		case SORT_SIZE:
			browserSort = getResources().getString(R.string.SORT_SIZE);
			break;

		case SORT_SIZE_DOWN:
			browserSort = getResources().getString(R.string.SORT_SIZE_DOWN);
			break;

		case SORT_DATE:
			browserSort = getResources().getString(R.string.SORT_DATE);
			break;

		case SORT_DATE_UP:
			browserSort = getResources().getString(R.string.SORT_DATE_UP);
			break;

		case SORT_TYPE:
			browserSort = getResources().getString(R.string.SORT_TYPE);
			break;

		case SORT_TYPE_DOWN:
			browserSort = getResources().getString(R.string.SORT_TYPE_DOWN);
			break;
		}
		return browserSort;
	}

	/**
	 * Shows the download confirmation only when MultDownloadManager.verifyURL accepts the string;
	 * otherwise the tap ends with no message.
	 */
	public void executeFile(Context context, String urlString, boolean isNas) {
		URL urlObject = MultDownloadManager.verifyURL(urlString);
		if (null != urlObject) {
			DownloadDialog downDialog = new DownloadDialog(this,
					R.string.browser_download_title,
					R.string.browser_download_alert, urlString);
			downDialog.show();
		}
	}

	/**
	 * Builds and shows the non-cancelable progress dialog for the browser download, so only its
	 * cancel button ends it early.
	 */
	public void createProgressDialog() {
		View.OnClickListener cancelDownloadBtnListener = new View.OnClickListener() {
			public void onClick(View view) {
				// The dialog is closed first. The observer is then removed before the download is
				// unregistered, so no later state change reaches update for it.
				mProgressDialog.cancel();
				mMultDownloader = MultDownloadManager.getInstance().getDownload(BROWSER_DOWNLOAD_KEY);
				if (mMultDownloader != null) {
					mMultDownloader.cancelExt();
					mMultDownloader.deleteObserver(BrowserAbstract.this);
					MultDownloadManager.getInstance().removeDownload(BROWSER_DOWNLOAD_KEY);
				
					application.ToastShow(BrowserAbstract.this, R.string.download_canceled,
							Toast.LENGTH_LONG);
				}
			}
		};

		mProgressDialog = new CustomProgressDialog(this, R.string.downloading,
				cancelDownloadBtnListener);
		mProgressDialog.setCancelable(false);
		if (mDcTitle != null) {
			mProgressDialog.setFileName(mDcTitle);
		}
		mProgressDialog.show();
	}

	/**
	 * Recounts checked rows into mFileCount and re-enables all share buttons before disabling
	 * those over their limit, so a smaller selection turns them back on. In default mode the count
	 * stays 0 and the buttons are untouched. Example with a Facebook limit of 5 and an email limit
	 * of 10: 7 checked rows disable Facebook, Twitter, MMS and Kakao but leave email enabled.
	 */
	public void checkShareLimit() {

		mFileCount = 0;
		if (mMenuMode != EnumClass.MenuMode.MODE_DEFAULT_LIST) {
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
					} else {
						continue;
					}
				}

				// Limits apply only in NAS mode; in any other mode every button stays enabled.
				if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
					if (mFileCount > mFacebookLimitCount) {
						mBtnFacebook.setEnabled(false);
						mBtnTwitter.setEnabled(false);
						mBtnMms.setEnabled(false);
						mBtnKakao.setEnabled(false);
					}
					if (mFileCount > mEmailLimitCount) {
						mBtnEmail.setEnabled(false);
					}
				}
			}
		}

	}

	/**
	 * Puts the first checked row into the intent as SocialData: the title and the URI for NAS, the
	 * file path for local data. The return value only reflects that the list is non-empty; with
	 * nothing checked it is still true and the intent has no SocialData.
	 */
	public boolean putIntentData(Intent it) {
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();
		if (temp_list != null && temp_list.size() > 0) {
			for (int i = 0; i < temp_list.size(); i++) {
				Data data = (Data) temp_list.get(i);
				if (data.isChecked()) {
					if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
						it.putExtra(
								"SocialData",
								((BrowserData) data).dcTitle
										+ "\n"
										+ ((BrowserData) data).res
												.get(0).importUri);
						it.putExtra("ViewMode", "nas");
					} else {
						it.putExtra("SocialData",
								((LocalData) data).filePath);
						it.putExtra("ViewMode", "photo");
					}
					break;
				} else {
					continue;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Collects every checked row in list order, formatted as in putIntentData. Returns an empty
	 * list when nothing is checked or the list is missing.
	 */
	public ArrayList<String> makeEmailData() {
		ArrayList<String> sendList = new ArrayList<String>();

		ArrayList<IData> temp_list = mBrowseHeader.getContentData();
		if (temp_list != null && temp_list.size() > 0) {
			for (int i = 0; i < temp_list.size(); i++) {
				Data data = (Data) temp_list.get(i);
				if (data.isChecked()) {
					if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
						sendList.add(((BrowserData) data).dcTitle
								+ "\n"
								+ ((BrowserData) data).res.get(0).importUri);
					} else {
						sendList.add(((LocalData) data).filePath);
					}
				} else {
					continue;
				}
			}
			return sendList;
		}
		return sendList;
	}

	/**
	 * Returns only the first checked row, formatted as in putIntentData, or null when none is
	 * checked.
	 */
	public String makeMMSData() {
		String send = null;
		ArrayList<IData> temp_list = mBrowseHeader.getContentData();
		if (temp_list != null && temp_list.size() > 0) {

			for (int i = 0; i < temp_list.size(); i++) {
				Data data = (Data) temp_list.get(i);
				if (data.isChecked()) {
					if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
						send = ((BrowserData) data).dcTitle
								+ "\n"
								+ ((BrowserData) data).res.get(0).importUri;
						break;
					} else {
						send = ((LocalData) data).filePath;
						break;
					}

				} else {
					continue;
				}
			}

			return send;
		}
		return send;
	}

	/**
	 * Sets a MIME type on the intent from the URI's path extension for document and text types,
	 * returning false for anything else. A failed extension lookup is treated as an empty
	 * extension, which also gives false.
	 */
	public boolean setIntentDataType(Intent it, Uri uri) {
		boolean bResult = true;
		String strExt = null;

		try {
			strExt = FileUtil.getFileExtension(uri.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}

		strExt = StringUtil.nvl(strExt, "");

		if (strExt.equals("xls") || strExt.equals("xlsx")) {
			it.setDataAndType(uri, "application/vnd.ms-excel");
		} else if (strExt.equals("doc") || strExt.equals("docx")) {
			it.setDataAndType(uri, "application/vnd.ms-word");
		} else if (strExt.equals("ppt") || strExt.equals("pptx")) {
			it.setDataAndType(uri, "application/vnd.ms-powerpoint");
		} else if (strExt.equals("pdf")) {
			it.setDataAndType(uri, "application/pdf");
		} else if (strExt.equals("xml") || strExt.equals("txt")
				|| strExt.equals("smi") || strExt.equals("html")
				|| strExt.equals("htm")) {
			it.setDataAndType(uri, "text/*");
		} else {
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Decides how a tapped file is opened by its extension, and for audio and video also by its
	 * UPnP class. Documents record mFileSize and return true so the caller shows the download
	 * dialog. Audio, images and video start their player here and return false, and any other type
	 * shows a toast and returns false. A null url returns false before any lookup.
	 */
	public boolean checkUrl(String upnpClass, String url, int position) {
		boolean bResult = false;

		if (null == url) {
			return false;
		}

		String strExt = null;

		try {
			strExt = FileUtil.getFileExtension(url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		strExt = StringUtil.nvl(strExt, "");

		if (strExt.equals("xls") || strExt.equals("xlsx")) {
			// Long.parseLong throws on a missing or non-numeric size; mItemClickListener catches
			// it, so the tap then does nothing.
			mFileSize = Long.parseLong(((BrowserData) mBrowseHeader
					.getContentData().get(position)).res.get(0).size);
			bResult = true;
		} else if (strExt.equals("doc") || strExt.equals("docx")) {
			mFileSize = Long.parseLong(((BrowserData) mBrowseHeader
					.getContentData().get(position)).res.get(0).size);
			bResult = true;
		} else if (strExt.equals("ppt") || strExt.equals("pptx")) {
			mFileSize = Long.parseLong(((BrowserData) mBrowseHeader
					.getContentData().get(position)).res.get(0).size);
			bResult = true;
		} else if (strExt.equals("pdf")) {
			mFileSize = Long.parseLong(((BrowserData) mBrowseHeader
					.getContentData().get(position)).res.get(0).size);
			bResult = true;
		} else if (strExt.equals("xml") || strExt.equals("txt")
				|| strExt.equals("smi") || strExt.equals("html")
				|| strExt.equals("htm")) {
			mFileSize = Long.parseLong(((BrowserData) mBrowseHeader
					.getContentData().get(position)).res.get(0).size);
			bResult = true;
		} else if (StringUtil.equalData(upnpClass,
				"object.item.audioItem.musicTrack")
				&& (strExt.equals("mp3") || strExt.equals("mid")
						|| strExt.equals("midi") || strExt.equals("3gp") || strExt
							.equals("wav"))) {
			String SerchValue = null;

			// Builds the queue from every audio item on the current page and sets mFindPos to the
			// tapped track's index in it.
			ArrayList<MediaData> mMediaDataList = genPlayData(position);

			if (mMediaDataList != null && mMediaDataList.size() >= 1) {

				// This item is only checked for null before playback starts.
				Data Item = (Data) mMDBaseAdapter.getItem(mFindPos);

				int totalcnt = mMediaDataList.size();

				if (this instanceof BrowserSearch) {
					SerchValue = ((BrowserSearch) this).mSearchValueData;
				}

				ArrayList<IData> arrayData = mBrowseHeader.getContentData();
				// The tapped item's parent folder ID and the current sort criteria go to the music
				// player together with the queue.
				String ObjectID = ((BrowserData) arrayData.get(position)).parentID;

				if (Item != null && mMediaDataList != null && mToken != null) {
					int downloadMode = 1;
					MusicUtility.playAllFromBrowser(this, false,
							mMediaDataList, mFindPos, totalcnt, downloadMode,
							ObjectID, SerchValue);
					MusicUtility.setSortMode(sortValue());
				}
			} else {
				application.ToastShow(this, R.string.list_data_error,
						Toast.LENGTH_LONG);
			}
			bResult = false;

		}else if (strExt.equals("jpg") || strExt.equals("jpeg")
				|| strExt.equals("gif") || strExt.equals("bmp")
				|| strExt.equals("png")) {
			ArrayList<PhotoData> photoDataList = new ArrayList<PhotoData>();

			Intent intentPhoto = new Intent(BrowserAbstract.this,
					PhotoDetail.class);
			intentPhoto.putExtra("BrowserMode", true);

			if (this instanceof BrowserSearch) {
				intentPhoto.putExtra("SerchValue",
						((BrowserSearch) this).mSearchValueData);
			}

			ArrayList<IData> arrayData = mBrowseHeader.getContentData();
			intentPhoto.putExtra("parentId",
					((BrowserData) arrayData.get(position)).parentID);
			for (int i = 0; i < arrayData.size(); i++) {
				String tempClass = null;
				if (arrayData.get(i) instanceof BrowserData) {
					tempClass = ((BrowserData) arrayData.get(i)).upnpClass;
				}

				if (null != tempClass
						&& tempClass.startsWith("object.item.imageItem")) {
					PhotoData tempPhotoData = new PhotoData();
					BrowserData tempData = (BrowserData) arrayData.get(i);
					tempPhotoData.id = tempData.id;
					// Ids are compared with ==; on a match, the image's index in photoDataList
					// becomes the start position.
					if (tempPhotoData.id == ((BrowserData) arrayData
							.get(position)).id) {
						mFindPos = photoDataList.size();
					}
					tempPhotoData.fileDate = tempData.dcDate;
					tempPhotoData.title = tempData.dcTitle;
					int size = tempData.res.size();

					// Resource 0 fills the large image fields and resource 1, when present, the
					// middle ones.
					if (size > 0) {
						tempPhotoData.largeImgUrl = tempData.res.get(0).importUri;
						tempPhotoData.largeResolution = tempData.res.get(0).resolution;
						tempPhotoData.lirgeImgSize = tempData.res.get(0).size;
					}

					if (size > 1) {
						tempPhotoData.middleImgUrl = tempData.res.get(1).importUri;
						tempPhotoData.middleResolution = tempData.res.get(1).resolution;
						tempPhotoData.middleImgSize = tempData.res.get(1).size;
					}

					photoDataList.add(tempPhotoData);
				}
			}

			// Only four ascending-style modes have codes; for example SORT_DATE gives 1, while
			// SORT_SIZE_DOWN or SORT_DATE_UP fall to default and send 0.
			int sortMode = 0;

			switch (mSortBrowserMode) {
			case SORT_SUBJECT:
				sortMode = 0;
				break;
			case SORT_DATE:
				sortMode = 1;
				break;
			case SORT_SIZE:
				sortMode = 2;
				break;
			case SORT_TYPE:
				sortMode = 3;
				break;
			default:
				break;
			}
			intentPhoto.putExtra("Slidepos", mFindPos);
			intentPhoto.putExtra("totalcount", photoDataList.size());
			intentPhoto.putParcelableArrayListExtra("photoData", photoDataList);
			intentPhoto.putExtra("SortMode", sortMode);

			startActivity(intentPhoto);
			return false;

		} else if (StringUtil.equalData(upnpClass, "object.item.videoItem.movie")
				&& (strExt.equals("avi") || strExt.equals("mp4")
						|| strExt.equals("mkv") || strExt.equals("3dp")
						|| strExt.equals("wmv") || strExt.equals("3gp")
						|| strExt.equals("mpg") || strExt.equals("mts")
						|| strExt.equals("ts") || strExt.equals("m3u8") || strExt
							.equals("flv"))) {

			// The video player gets a one-item playlist with the tapped file, its list position
			// and the header's total count.
			ArrayList<VideoInfoData> tempVideoInfolist = genPlayOneData(position);
			if (tempVideoInfolist == null || tempVideoInfolist.size() < 1) {
				application.ToastShow(this, R.string.list_data_error,
						Toast.LENGTH_LONG);
				bResult = false;
				return bResult;
			}

			Data Item = (Data) mMDBaseAdapter.getItem(position);
			if (Item != null) {
				Intent intent = new Intent(this, VideoPlayer.class);

				intent.putExtra("videoPlayer.play.index", position);
				intent.putExtra("videoPlayer.transer.mode", mTransferMode);
				intent.putExtra("videoPlayer.browser.total",
						mBrowseHeader.getTotalContents());
				intent.putParcelableArrayListExtra(
						"videoPlayer.playlist.data", tempVideoInfolist);
				startActivity(intent);
			}
			bResult = false;
		} else {
			application
					.ToastShow(this, R.string.browser_cant_excute, Toast.LENGTH_LONG);
			bResult = false;
		}
		return bResult;
	}

	/**
	 * In NAS mode the title shows the server path when logged in, or a not-logged-in message
	 * otherwise; other modes leave it unchanged.
	 */
	public void checkNasIp() {
		if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
			if (application.isLoginState()) {
				mTitleIpView.setText(String.format(
						getString(R.string.nasipinfotitle),
						ConnectInfo.SERVER_PATH));
			} else {
				mTitleIpView.setText(getString(R.string.network_not_login));
			}
		}
	}

	/**
	 * Reloads whatever folder is on screen, judging by row 0. A list that does not start with a
	 * ".." row is treated as the top level and reloaded through startDownload(0); otherwise the
	 * ".." row is rebuilt from row 0 and that folder is requested again from index 0. An empty
	 * list is not reloaded at all.
	 */
	public void refreshFolder() {
		ArrayList<IData> arrayData = mBrowseHeader.getContentData();
		if (arrayData == null || arrayData.size() == 0) {
			return;
		}
		Data data = (Data) arrayData.get(0);
		if (data.isUpDepth == false) {
			viewChange();
			startDownload(0);
		} else {
			ObjectIDInfo objectInfo = new ObjectIDInfo();
			objectInfo.data = new Data();
			objectInfo.data.id = data.id;
			objectInfo.data.parentID = data.parentID;
			objectInfo.data.isContainer = true;
			objectInfo.data.dcTitle = "..";
			objectInfo.data.dcDate = "";
			objectInfo.data.isUpDepth = true;
			objectInfo.objectID = data.id;
			// A fresh Header must be in place before viewChange, which binds the new adapter to
			// mBrowseHeader, so the old rows are dropped from the view.
			mBrowseHeader  = new Header();
			DownloadImageManager.cancelAll();
			viewChange();
			
			startSubFolderDownload(0, objectInfo.objectID, objectInfo);
		}
	}

	public void sortRefresh() {
		refreshFolder();
	}

	/**
	 * Does nothing; this screen only pages through server data.
	 */
	@Override
	protected void getLocalData(int pagePosition) {
	}

	@Override
	protected void moreBrowseData(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Acts only when the last loaded row is visible. Example: with 100 server items and one
		// dummy row, total_Cnt is 101, so 40 loaded rows request the next page from the header's
		// current position. Nothing is requested while a browse task is running, which keeps
		// repeated scroll events from queuing the same page twice.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			Logger.d("::moreBrowseData] firstVisibleItem = "
					+ firstVisibleItem);
			Logger.d("::moreBrowseData] visibleItemCount = "
					+ visibleItemCount);
			Logger.d("::moreBrowseData] totalItemCount = " + totalItemCount);

			if (null != mBrowseHeader) {
				int total_Cnt = mBrowseHeader.getTotalContents();
				int dummy_Count = mBrowseHeader.getDummyIndex();
				int cur_pos = mBrowseHeader.getCurrentPosition();

				total_Cnt = total_Cnt + dummy_Count;
				Logger.d("::moreBrowseData] total_Cnt = " + total_Cnt
								+ " cur_pos: " + cur_pos);
				Logger.d("::moreBrowseData] BrowseTaskManager.isRunning() = "
						+ BrowserTaskManager.isRunning());
				if (totalItemCount < total_Cnt
						&& BrowserTaskManager.isRunning() == false) {
					ObjectIDInfo objectInfo = new ObjectIDInfo();
					objectInfo.objectID = mCurrentObjectID;
					requestDownload(cur_pos, mCurrentObjectID, objectInfo);
				}
			}
		}
	}

	@Override
	protected void setUI() {
		// Starts with an empty Header, then looks up the views. The sort and view icons follow the
		// stored modes; each sort field uses one icon for both directions.
		mBrowseHeader = new Header();

		mEmptyMsgTxt = (TextView) findViewById(R.id.EmptyMsgText);
		mTitleView = (TextView) findViewById(R.id.top_title_view);
		mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);
		mBtnTopCancel = (ImageButton) findViewById(R.id.top_btn_cancel);
		mBtnSend = (ImageButton) findViewById(R.id.btn_send);
		mBtnSort = (ImageButton) findViewById(R.id.btn_sort);
		mBtnViewChange = (ImageButton) findViewById(R.id.btn_view_change);
		mBtnRefresh = (ImageButton) findViewById(R.id.btn_refresh);

		mBtnEmail = (ImageButton) findViewById(R.id.btn_email);
		mBtnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
		mBtnTwitter = (ImageButton) findViewById(R.id.btn_twitter);
		mBtnMms = (ImageButton) findViewById(R.id.btn_mms);
		mBtnKakao = (ImageButton) findViewById(R.id.btn_kakao);		

		switch (mSortBrowserMode) {
		case SORT_SUBJECT:
		case SORT_SUBJECT_DOWN:
			mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_subject);
			break;

		case SORT_SIZE:
		case SORT_SIZE_DOWN:
			mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_size);
			break;

		case SORT_DATE:
		case SORT_DATE_UP:
			mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_date);
			break;

		case SORT_TYPE:
		case SORT_TYPE_DOWN:
			mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_type);
			break;

		default:
			break;
		}

		switch (mMediaViewMode) {
		case view_list:
			mBtnViewChange.setBackgroundResource(R.drawable.group_gnb_view_list);
			break;

		case view_grid:
			mBtnViewChange.setBackgroundResource(R.drawable.group_gnb_view_grid);
			break;

		default:
			break;
		}

	}

	/**
	 * Registers this activity as the click handler for every button the layout provides, skipping
	 * absent ones. The sort popup is created here, which onClick, onConfigurationChanged and
	 * mPlayingChecker depend on.
	 */
	@Override
	protected void setEvent() {

		if (mBtnSend != null) {
			mBtnSend.setOnClickListener(this);
		}

		if (mBtnSort != null) {
			mBtnSort.setOnClickListener(this);
			mSortPopupWindow = MDBubblePopupWindowManager.addBubblePopupWindow(
					mBtnSort, R.array.group_browser_sort,
					mSortPopupItemClickEvent);
			mSortPopupWindow.setTitleImage(R.drawable.pop_title_sortoption);
		}

		if (mBtnViewChange != null) {
			mBtnViewChange.setOnClickListener(this);
		}

		if (mBtnRefresh != null) {
			mBtnRefresh.setOnClickListener(this);
		}

		if (mBtnSearch != null) {
			mBtnSearch.setOnClickListener(this);
		}

		if (mBtnTopBack != null) {
			mBtnTopBack.setOnClickListener(this);
		}

		if (mBtnTopCancel != null) {
			mBtnTopCancel.setOnClickListener(this);
		}

		if (mBtnSend != null) {
			mBtnSend.setOnClickListener(this);
		}

		if (mBtnEmail != null) {
			mBtnEmail.setOnClickListener(this);
		}

		if (mBtnFacebook != null) {
			mBtnFacebook.setOnClickListener(this);
		}
		if (mBtnTwitter != null) {
			mBtnTwitter.setOnClickListener(this);
		}
		if (mBtnMms != null) {
			mBtnMms.setOnClickListener(this);
		}
		if (mBtnKakao != null) {
			mBtnKakao.setOnClickListener(this);
		}		

		if (mMDBaseAdapter != null) {
			mMDBaseAdapter.setOnClickListener(this);
		}

	}

	/**
	 * Dispatches every button click, and the row checkbox clicks routed through the adapter, by
	 * view id.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (R.id.top_btn_search == i) {
			searchEvent();
		} else if (R.id.btnSearch == i) {
			searchEvent();
		} else if (R.id.top_btn_back == i) {
			finish();
		} else if (R.id.top_btn_cancel == i) {
			// Leaving send mode restores the default buttons and clears every row's checked flag.
			mMenuMode = EnumClass.MenuMode.MODE_DEFAULT_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();
			ArrayList<IData> temp_list = mBrowseHeader.getContentData();
			if (temp_list != null && temp_list.size() > 0) {
				for (int j = 0; j < temp_list.size(); j++) {
					Data data = (Data) temp_list.get(j);
					data.setChecked(false);

				}
			}
		} else if (R.id.btn_send == i) {
			mMenuMode = EnumClass.MenuMode.MODE_SEND_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();

		} else if (R.id.btn_sort == i) {
			mSortPopupWindow.showAtLocation(true);

		} else if (R.id.btn_view_change == i) {
			// Toggles between list and grid, treating any mode other than list as grid. The choice
			// is saved before viewChange because viewChange reads the mode back from preferences.
			switch (mMediaViewMode) {
			case view_list:
				mMediaViewMode = EnumClass.MediaViewMode.view_grid;
				mBtnViewChange
						.setBackgroundResource(R.drawable.group_gnb_view_grid);
				break;

			default:
				mMediaViewMode = EnumClass.MediaViewMode.view_list;
				mBtnViewChange
						.setBackgroundResource(R.drawable.group_gnb_view_list);
				break;
			}
			myDataPreferences.setBrowserViewMode(this, mMediaViewMode);
			viewChange();

		} else if (R.id.btn_refresh == i) {
			refreshFolder();

		} else if (R.id.btn_email == i) {
			// Each share target needs between 1 and its limit of checked rows, using the count
			// from the last checkShareLimit; otherwise a no-file toast is shown.
			if (mFileCount != 0 && mFileCount <= mEmailLimitCount) {
				OEMSend email = new OEMSend();
				if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
					email.sendEmail(this, makeEmailData(), true);
				} else {
					email.sendEmail(this, makeEmailData(), false);
				}
			} else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file,
						Toast.LENGTH_SHORT);
			}

		} else if (R.id.btn_facebook == i) {
			if (mFileCount != 0 && mFileCount <= mFacebookLimitCount) {
				Intent it = new Intent(this, FaceBookSend.class);
				if (putIntentData(it)) {
					startActivity(it);
				}
			} else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file,
						Toast.LENGTH_SHORT);
			}

		} else if (R.id.btn_twitter == i) {
			// Twitter uses the Facebook limit.
			if (mFileCount != 0 && mFileCount <= mFacebookLimitCount) {
				Intent it = new Intent(this, TwitterSend.class);
				if (putIntentData(it)) {
					startActivity(it);
				}
			} else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file,
						Toast.LENGTH_SHORT);
			}

		} else if (R.id.btn_mms == i) {
			if (mFileCount != 0 && mFileCount <= mMMSLimitCount) {
				OEMSend mms = new OEMSend();
				if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
					mms.sendMMS(this, makeMMSData(), true, 0);
				} else {
					mms.sendMMS(this, makeMMSData(), false, 0);
				}
			} else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file,
						Toast.LENGTH_SHORT);
			}

		} else if (R.id.btn_kakao == i) {
			if (mFileCount != 0 && mFileCount <= mFacebookLimitCount) {
				Locale currentLocale = getApplicationContext().getResources()
						.getConfiguration().locale;
				// Kakao also needs the device locale to be exactly Korea, Japan or US; any other
				// locale does nothing and shows no message.
				if (currentLocale.equals(Locale.KOREA)
						|| currentLocale.equals(Locale.JAPAN)
						|| currentLocale.equals(Locale.US)) {
					Intent it = new Intent(this, KakaoSend.class);
					if (putIntentData(it)) {
						startActivity(it);
					}
				}
			} else {
				application.ToastShow(getApplicationContext(), R.string.send_no_file,
						Toast.LENGTH_SHORT);
			}
		} else if (R.id.checkbox == i) {
			
			
			
			if (mMenuMode == EnumClass.MenuMode.MODE_SEND_LIST) {

				// The row position is read from the checkbox's tag.
				int position = (Integer) v.getTag();
				if (position >= 0) {
					if (mBrowseHeader != null) {
						ArrayList<IData> data_list = mBrowseHeader
								.getContentData();
						if (data_list != null && data_list.size() > 0) {
							Data data = (Data) data_list.get(position);

							Logger.d("::onClick] position = " + position);
							Logger.d("::onClick] data.isChecked() = "
									+ data.isChecked());

							// Same rule as a row tap: a new check needs the email button on
							// screen.
							if (mBtnEmail.isShown() || data.isChecked()) {
								data.setChecked(!data.isChecked());
							} else {

								application.ToastShow(getApplicationContext(),
										getString(R.string.list_nochoice),
										Toast.LENGTH_SHORT);
								((CheckBox) v).setChecked(false);
								return;

							}

						}

					}
					checkShareLimit();
				}
			}
			
		}
	}

	/**
	 * Default mode shows browsing buttons and hides cancel and share buttons and the adapter's
	 * checkboxes; send mode does the reverse and recomputes share limits. Callers notify the
	 * adapter afterwards so the rows redraw.
	 */
	@Override
	protected void menuModeChanage() {
		if (mMenuMode == EnumClass.MenuMode.MODE_DEFAULT_LIST) {
			if (mBtnSend != null) {
				mBtnSend.setVisibility(View.VISIBLE);
			}
			if (mBtnSort != null) {
				mBtnSort.setVisibility(View.VISIBLE);
			}
			if (mBtnViewChange != null) {
				mBtnViewChange.setVisibility(View.VISIBLE);
			}
			if (mBtnRefresh != null) {
				mBtnRefresh.setVisibility(View.VISIBLE);
			}
			if (mBtnTopCancel != null) {
				mBtnTopCancel.setVisibility(View.GONE);
			}
			if (mBtnEmail != null) {
				mBtnEmail.setVisibility(View.GONE);
			}
			if (mBtnFacebook != null) {
				mBtnFacebook.setVisibility(View.GONE);
			}
			if (mBtnTwitter != null) {
				mBtnTwitter.setVisibility(View.GONE);
			}
			if (mBtnMms != null) {
				mBtnMms.setVisibility(View.GONE);
			}
			if (mBtnKakao != null) {
				mBtnKakao.setVisibility(View.GONE);
			}
			if (mMDBaseAdapter != null) {
				mMDBaseAdapter.isCheckBoxVisible = false;
			}
		} else if (mMenuMode == EnumClass.MenuMode.MODE_SEND_LIST) {
			if (mBtnSend != null) {
				mBtnSend.setVisibility(View.GONE);
			}
			if (mBtnSort != null) {
				mBtnSort.setVisibility(View.GONE);
			}
			if (mBtnViewChange != null) {
				mBtnViewChange.setVisibility(View.GONE);
			}
			if (mBtnRefresh != null) {
				mBtnRefresh.setVisibility(View.GONE);
			}
			if (mBtnTopCancel != null) {
				mBtnTopCancel.setVisibility(View.VISIBLE);
			}
			if (mBtnEmail != null) {
				mBtnEmail.setVisibility(View.VISIBLE);
			}
			if (mBtnFacebook != null) {
				mBtnFacebook.setVisibility(View.VISIBLE);
			}
			if (mBtnTwitter != null) {
				mBtnTwitter.setVisibility(View.VISIBLE);
			}
			if (mBtnMms != null) {
				mBtnMms.setVisibility(View.VISIBLE);
			}
			if (mBtnKakao != null) {
				mBtnKakao.setVisibility(View.VISIBLE);
			}
			if (mMDBaseAdapter != null) {
				mMDBaseAdapter.isCheckBoxVisible = true;
			}
			checkShareLimit();
		}
	}

	@Override
	protected void startDownload(int iCount) {
		// Reloads the top level from iCount. The subclass receives "11" as the object ID, while
		// the info object carries mCurrentObjectID.
		ObjectIDInfo objectInfo = new ObjectIDInfo();
		objectInfo.objectID = mCurrentObjectID;
		startDownload(iCount, "11", objectInfo);
	}

	/**
	 * Rebuilds the list or grid for the stored view mode around the current mBrowseHeader. The old
	 * view is hidden and its listeners are removed first. Any mode other than grid uses the list.
	 * The new adapter needs the click listener registered again.
	 */
	@Override
	protected void viewChange() {
		mMediaViewMode = myDataPreferences.getBrowserViewMode(this);
		DownloadImageManager.cancelAll();
		if (iMDView != null) {
			iMDView.setVisibility(View.GONE);
			iMDView.setOnScrollListener(null);
			iMDView.setOnItemSelectedListener(null);
		}

		switch (mMediaViewMode) {
		default:
			iMDView = (MDListView) findViewById(R.id.myList);
			mMDBaseAdapter = new ListViewAdapter(getApplicationContext(),
					EnumClass.MenuType.BROWSER, mTransferMode, mBrowseHeader);
			break;

		case view_grid:
			iMDView = (MDGridView) findViewById(R.id.myGrid);
			mMDBaseAdapter = new GridViewAdapter(getApplicationContext(),
					EnumClass.MenuType.BROWSER, mTransferMode, mBrowseHeader);
			break;
		}

		if (iMDView != null) {

			iMDView.setAdapter(mMDBaseAdapter);
			iMDView.setTextFilterEnabled(true);
			iMDView.setOnScrollListener(mOnScrollListener);
			iMDView.setVisibility(View.VISIBLE);
			iMDView.setOnItemClickListener(mItemClickListener);
		}
		if (mMDBaseAdapter != null) {
			mMDBaseAdapter.setOnClickListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		// In send mode, Back only returns to default mode and clears the checks; the activity
		// stays open.
		if (mMenuMode == EnumClass.MenuMode.MODE_SEND_LIST) {
			Logger.d("::onKeyDown]  MODE_SEND_LIST back to MODE_DEFAULT_LIST");
			mMenuMode = EnumClass.MenuMode.MODE_DEFAULT_LIST;
			menuModeChanage();
			mMDBaseAdapter.notifyDataSetChanged();
			ArrayList<IData> temp_list = mBrowseHeader.getContentData();
			if (temp_list != null && temp_list.size() > 0) {
				for (int i = 0; i < temp_list.size(); i++) {
					Data data = (Data) temp_list.get(i);
					data.setChecked(false);
				}
			}
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Called on download threads whenever the MultDownloader changes state. The state name is read
	 * from STATUSES by the downloader's own state index, and the passed argument is ignored.
	 * Dialog and toast changes are posted to handler.
	 */
	@Override
	public void update(Observable observable, Object data) {
		mMultDownloader = MultDownloadManager.getInstance().getDownload(BROWSER_DOWNLOAD_KEY);
		data = MultDownloader.STATUSES[mMultDownloader.getState()];

		if (((String) data).equals("Complete")) {
			handler.post(new Runnable() {
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			});
			// The observer is removed and the download unregistered before the file is opened, so
			// a later notification does not act on it again.
			mMultDownloader.deleteObserver(this);
			MultDownloadManager.getInstance().removeDownload(BROWSER_DOWNLOAD_KEY);

			Intent executeIntent = new Intent();
			executeIntent.setAction(android.content.Intent.ACTION_VIEW);
			String downloadedPath = mMultDownloader.getLocaPath();
			Uri downloadedFile = Uri.parse(downloadedPath);
			// Only types that setIntentDataType knows are opened. If no app handles the view
			// intent, the market URL from resources is opened instead.
			if (setIntentDataType(executeIntent,
					Uri.parse("file://" + downloadedPath)) == true) {
				try {
					startActivity(executeIntent);
				} catch (Exception e) {
					startActivity(new Intent(
							android.content.Intent.ACTION_VIEW, Uri
									.parse(getString(R.string.config_ThinkFreeMarketUrl))));
				}
			}

		} else if (((String) data).equals("Prepared")) {
			handler.post(new Runnable() {
				public void run() {
					if (mProgressDialog != null && mMultDownloader != null) {
						mProgressDialog.setProgress(1);
						// The file size is cast to int for the dialog's maximum.
						mProgressDialog.setMax((int) mMultDownloader.getFileSize());
					}
				}
			});

		} else if (((String) data).equals("Downloading")) {
			if (mProgressDialog != null && mMultDownloader != null) {
				// Example: progress 40 posts an update while 41 does not, which limits how many
				// posts reach the main thread.
				if (mMultDownloader.getProgress() % 20 == 0) {
					handler.post(new Runnable() {
						public void run() {
							if (mProgressDialog != null && mMultDownloader != null) {
								mProgressDialog.setProgress(mMultDownloader.getProgress());
							}
						}
					});
				}
			}
		} else if (((String) data).equals("Error")) {
			if (mProgressDialog != null) {
				handler.post(new Runnable() {
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}
				});

				mMultDownloader.deleteObserver(this);
				mMultDownloader.cancelExt();
			}
			MultDownloadManager.getInstance().removeDownload(BROWSER_DOWNLOAD_KEY);
			mMultDownloader = null;
			// update runs on the download's threads, so the toast goes through the handler.
			handler.post(new Runnable() {
				public void run() {
					application.ToastShow(BrowserAbstract.this, R.string.download_error, Toast.LENGTH_LONG);
				}
			});
		} else if (((String) data).equals("Cancelled")) {
			if (mProgressDialog != null) {
				handler.post(new Runnable() {
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.cancel();
						}
					}
				});
				// Unlike the error path, the observer is removed after the download is
				// unregistered.
				mMultDownloader.cancelExt();
			}
			MultDownloadManager.getInstance().removeDownload(BROWSER_DOWNLOAD_KEY);
			mMultDownloader.deleteObserver(this);
			mMultDownloader = null;
		}
	}

	/**
	 * Asks for the sort direction after the sort popup has picked the field. mSortModeFrom is the
	 * field index from the popup, and the list row is the direction.
	 */
	public class SortModeChangeDialog extends Dialog {
		final Context mContext;
		ListView listView;
		ImageButton okButton;
		ImageButton cancelButton;
		int mSortModeFrom = -1;
		/**
		 * Starts at 0 or 1 from the current mode. It stays -1 only when the mode matches no case
		 * and no row is tapped; OK then stores the second, descending-style variant, since any
		 * value other than 0 selects it.
		 */
		int sortMode = -1;

		public SortModeChangeDialog(Context context, int id, int sortModeFrom,
				ListAdapter listAdapter) {
			super(context);
			this.mContext = context;
			this.mSortModeFrom = sortModeFrom;
			requestWindowFeature(1);
			setContentView(R.layout.dialog_list);
			TextView title = (TextView) findViewById(R.id.dialog_list_title);
			ListView listView = (ListView) findViewById(R.id.dialog_list_listView);
			title.setText(id);
			okButton = (ImageButton) findViewById(R.id.dialog_list_buttonOk);
			cancelButton = (ImageButton) findViewById(R.id.dialog_list_buttonCancel);
			listView.setAdapter(listAdapter);
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Row 0 is ascending, row 1 is descending
			switch (mSortBrowserMode) {
			// Row 0 is preselected from the current mode, whatever its field. SORT_DATE_UP counts
			// as row 0 and SORT_DATE as row 1.
			case SORT_SUBJECT:
			case SORT_SIZE:
			case SORT_DATE_UP:
			case SORT_TYPE:
				listView.setItemChecked(0, true);
				sortMode = 0;
				break;

			case SORT_SUBJECT_DOWN:
			case SORT_SIZE_DOWN:
			case SORT_DATE:
			case SORT_TYPE_DOWN:
				listView.setItemChecked(1, true);
				sortMode = 1;
				break;

			default:
				break;
			}

			okButton.setOnClickListener(browserClickListener);
			cancelButton.setOnClickListener(browserClickListener);

			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					sortMode = position;

				}
			});
		}

		View.OnClickListener browserClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (R.id.dialog_list_buttonOk == id) {
					// A field index of -1 makes OK do nothing, not even close the dialog.
					if (-1 == mSortModeFrom) {

					} else {
						SortModeChangeDialog.this.dismiss();
						// Example: field 2 with row 0 stores SORT_DATE_UP and shows the date icon.
						// The mode is then read back from preferences and the folder is reloaded
						// so the new SortCriteria takes effect.
						switch (mSortModeFrom) {
						case 0:
							if (sortMode == 0) {
								myDataPreferences
										.setFileSortMode(
												mContext,
												EnumClass.SortBrowserMode.SORT_SUBJECT);
							} else {
								myDataPreferences
										.setFileSortMode(
												mContext,
												EnumClass.SortBrowserMode.SORT_SUBJECT_DOWN);
							}
							mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_subject);
							break;
						case 1:
							if (sortMode == 0) {
								myDataPreferences
										.setFileSortMode(
												mContext,
												EnumClass.SortBrowserMode.SORT_SIZE);
							} else {
								myDataPreferences
										.setFileSortMode(
												mContext,
												EnumClass.SortBrowserMode.SORT_SIZE_DOWN);
							}
							mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_size);
							break;
						case 2:
							if (sortMode == 0) {
								myDataPreferences
										.setFileSortMode(
												mContext,
												EnumClass.SortBrowserMode.SORT_DATE_UP);
							} else {
								myDataPreferences
										.setFileSortMode(
												mContext,
												EnumClass.SortBrowserMode.SORT_DATE);
							}
							mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_date);
							break;
						case 3:
							if (sortMode == 0) {
								myDataPreferences
										.setFileSortMode(
												mContext,
												EnumClass.SortBrowserMode.SORT_TYPE);
							} else {
								myDataPreferences
										.setFileSortMode(
												mContext,
												EnumClass.SortBrowserMode.SORT_TYPE_DOWN);
							}
							mBtnSort.setBackgroundResource(R.drawable.group_gnb_sort_type);
							break;
						}
						mSortBrowserMode = myDataPreferences
								.getFileSortMode(mContext);
						refreshFolder();
					}
				} else {
					if (R.id.dialog_list_buttonCancel == id) {
						SortModeChangeDialog.this.dismiss();
					}
				}
			}
		};
	}

	/**
	 * Confirms the download of urlString into the browser cache. Save runs the space checks, then
	 * starts the observed download and its progress dialog.
	 */
	public class DownloadDialog extends Dialog implements android.view.View.OnClickListener {

		final Context mContext;
		TextView title;
		ImageButton saveButton;
		ImageButton cancelButton;
		TextView file_TextView;
		String urlString;

		public DownloadDialog(Context context, int title_txt, int msgId, String url) {
			super(context);

			// get context object
			mContext = context;

			requestWindowFeature(1);

			setContentView(R.layout.dialog_message);
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(title_txt);

			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			urlString = url;
			title.setText(msgId);

			file_TextView = (TextView) findViewById(R.id.fileName);

			// The file name line appears only when a title was recorded.
			if (mDcTitle != null && mContext != null) {
				file_TextView.setVisibility(View.VISIBLE);
				file_TextView.setText(mContext
						.getString(R.string.file_name) + " " + mDcTitle);
			}

			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			setCancelable(true);
		}

		@Override
		public void onClick(View v) {
			int i = v.getId();
			if (R.id.button1 == i) {

				URL url = null;
				url = MultDownloadManager.verifyURL(urlString);
				// The name keeps its leading slash, so ".../docs/a.pdf" gives "/a.pdf", which is
				// appended directly to the cache path.
				String fileName = urlString.substring(urlString
						.lastIndexOf('/'));
				// Without mounted storage, a toast is shown but the code below still runs.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					application.ToastShow(mContext, getString(
							R.string.can_not_download_no_sdcard), Toast.LENGTH_SHORT);
				}
				// Free cache space before giving up on a large file
				if (FileUtil.getAvailableExternalMemorySize() < mFileSize) {
					FileUtil.clearApplicationExternal(mContext, new File(
							application.getVideoCachePath()));
				}
				// Example: a 50 MB file with 30 MB free clears the video cache, rechecks, then
				// clears the browser cache, and shows the size dialog only if space is still
				// short.
				if (FileUtil.getAvailableExternalMemorySize() < mFileSize) {
					FileUtil.clearApplicationExternal(mContext, new File(
							application.getBrowserCachePath()));
				}

				if (FileUtil.getAvailableExternalMemorySize() < mFileSize) {
					NasInfoDialog nasInfoDialog = new NasInfoDialog(mContext,
							R.string.download_canceled,
							mContext.getString(
									R.string.can_not_download_by_size));
							nasInfoDialog.show();
				} else {
					MultDownloader mMultDownloader = MultDownloadManager
							.getInstance().createDownload(BROWSER_DOWNLOAD_KEY, url,
									application.getBrowserCachePath() + fileName);
					
					// The activity observes the new downloader, and update drives the progress
					// dialog opened next.
					mMultDownloader.addObserver(BrowserAbstract.this);
					createProgressDialog();
				}
				dismiss();
			} else if (R.id.button2 == i) {

				dismiss();
			}
		}
	}

	/**
	 * Registers the scanner receiver each time the music service connects, and sets the play mode
	 * when the bind token exists.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.d("::onServiceConnected]");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		registerReceiver(mScanListener, filter);


		if (mToken != null) {
			MusicUtility.setPlayMode(this);
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.d("::onServiceDisconnected]");
		// The screen closes when the music service goes away.
		finish();
	}

	private BroadcastReceiver mScanListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Scanner start and finish update the music spinner state; the unmount action also
			// reaches this receiver but is ignored.
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)
					|| Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				MusicUtility.setSpinnerState(BrowserAbstract.this);
			}
		}
	};

	/**
	 * Builds a MediaData entry for every audioItem on the page, a wider class test than checkUrl's
	 * musicTrack check, and sets mFindPos to the entry whose id matches the row at iCount.
	 * Resource 0 sets the path and size only when its protocol is audio; resource 1 sets the album
	 * art only when it is an image. Returns an empty list when the data is missing.
	 */
	private ArrayList<MediaData> genPlayData(int iCount) {

		ArrayList<MediaData> tempMusicinfolist = new ArrayList<MediaData>();

		ArrayList<IData> list = mBrowseHeader.getContentData();
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				String tempClass = null;

				if (list.get(i) instanceof BrowserData) {
					tempClass = ((BrowserData) list.get(i)).upnpClass;
				}

				if (null != tempClass && tempClass.startsWith("object.item.audioItem")) {
					BrowserData sendData = (BrowserData) list.get(i);
					MediaData sendMusicData = new MediaData();

					sendMusicData.galleryId = sendData.id;

					if (sendMusicData.galleryId == ((BrowserData) list.get(iCount)).id) {
						mFindPos = tempMusicinfolist.size();
					}

					sendMusicData.fileName = sendData.dcTitle;
					if (sendData.res != null) {
						int iSize = sendData.res.size();
						if (iSize > 0) {
							if (sendData.res.get(0).protocolInfo.startsWith("http-get:*:audio/")) {
								sendMusicData.file_path = sendData.res.get(0).importUri;
								sendMusicData.fileSize = sendData.res.get(0).size;
							}

							if (iSize > 1) {
								if (sendData.res.get(1).protocolInfo
										.startsWith("http-get:*:image/")) {
									sendMusicData.albumArtPath = sendData.res
											.get(1).importUri;
								}
							}
						}
					}
					sendMusicData.modifyDate = sendData.dcDate;
					// Every entry gets albumId "-1".
					sendMusicData.albumId = "-1";
					sendMusicData.album = sendData.upnpAlbum;
					sendMusicData.artist = sendData.upnpArtist;
					sendMusicData.genre = sendData.upnpGenre;

					sendMusicData.thumbnailPath = sendData.upnpIcon;

					tempMusicinfolist.add(sendMusicData);

				}
			}
			return tempMusicinfolist;
		}
		return tempMusicinfolist;
	}

	/**
	 * Wraps only the row at pos in a one-item list: a LocalData in phone mode, a BrowserData
	 * otherwise. The list is empty only when the page data is missing.
	 */
	private ArrayList<VideoInfoData> genPlayOneData(int pos) {
		ArrayList<VideoInfoData> tempVideoinfolist = new ArrayList<VideoInfoData>();
		ArrayList<IData> list = mBrowseHeader.getContentData();
		if (list != null) {
			if (EnumClass.TransferMode.TRANSFER_PHONE == mTransferMode) {
				LocalData sendData = (LocalData) list.get(pos);
				VideoInfoData sendVideoData = new VideoInfoData();

				sendVideoData.fileId = sendData.id;
				sendVideoData.fileName = sendData.dcTitle;
				sendVideoData.filePath = sendData.filePath;
				sendVideoData.fileSize = sendData.fileSize;
				sendVideoData.modifyDate = sendData.dcDate;
				tempVideoinfolist.add(sendVideoData);
			} else {
				BrowserData sendData = (BrowserData) list.get(pos);
				VideoInfoData sendVideoData = new VideoInfoData();

				sendVideoData.fileId = sendData.id;

				sendVideoData.fileName = sendData.dcTitle;

				// Path and size come from resource 0 and stay unset when the item has no
				// resources.
				if (sendData.res != null) {
					int iSize = sendData.res.size();
					if (iSize > 0) {

						sendVideoData.filePath = sendData.res.get(0).importUri;
						sendVideoData.fileSize = sendData.res.get(0).size;
					}
				}

				sendVideoData.modifyDate = sendData.dcDate;
				tempVideoinfolist.add(sendVideoData);

			}
		}
		return tempVideoinfolist;
	}
}
