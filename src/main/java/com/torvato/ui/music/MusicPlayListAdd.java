/*
 * Lets the user tick music tracks and add them to a playlist, loading tracks either from a server
 * browse (TRANSFER_NAS) or from a local query (any other transfer mode). onCreate reads the sort
 * and transfer modes, builds the list and requests the first page. Each page, whichever source it
 * comes from, is appended to the shared mBrowseHeader and the adapter is refreshed; scrolling to
 * the bottom asks for the next page. Ticked state lives on each item's own checked flag. On add,
 * the ticked items are either written straight to the playlist store and the screen closes, or,
 * when opened from the playlist detail, they are converted to MediaData and handed back as the
 * activity result.
 */
package com.torvato.ui.music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.common.EnumClass.MenuType;
import com.torvato.lib.common.EnumClass.SortMusicMode;
import com.torvato.lib.common.EnumClass.TransferMode;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.Data;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.MDListView;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.ThumbnailImageUrlHelper;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorCode;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorType;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.ui.MDBrowseActivity;
import com.torvato.ui.adapter.ListViewAdapter;
import com.torvato.ui.dao.MediaPlayListDAO;
import com.torvato.ui.local.LocalTask;
import com.torvato.ui.local.LocalTaskManager;
import com.torvato.ui.local.OnLocalDataListener;
import com.torvato.ui.setting.SettingServerList;
import com.torvato.ui.vo.LocalData;
import com.torvato.ui.vo.MediaData;
import com.torvato.ui.vo.PlayListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MusicPlayListAdd extends MDBrowseActivity implements
		OnBrowserListener<IHeader>, OnLocalDataListener,
		View.OnClickListener {

	protected ImageButton mBtnAdd;
	protected ImageButton mBtnCancel;
 	private ImageButton mBtnTopBack;
    
	/**
	 * Default only; onCreate replaces it with the saved preference before any request builds its
	 * SortCriteria.
	 */
	protected SortMusicMode mSortMusicMode = SortMusicMode.SORT_SUBJECT;

	MediaPlayListDAO mMediaPlayListDAO = new MediaPlayListDAO();

	/**
	 * Filled from the "playlist.data" extra; gives the title and the playlist id used by both add
	 * paths, and when null the title falls back to the generic music label.
	 */
	private PlayListInfo mPlayListInfo = null;

	/**
	 * True selects the return-as-result add path in onClick instead of writing to the store
	 * directly.
	 */
	private boolean mFromDetail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist_add_view);

		// Both modes are read before setUI because the adapter is built with mTransferMode and
		// sortValue reads mSortMusicMode.
		mSortMusicMode = myDataPreferences.getMusicSortMode(this);
		mTransferMode = myDataPreferences.getConnectMode(this,
				EnumClass.MenuType.MUSIC);

		// Order matters: setUI needs mPlayListInfo for the title, and setEvent uses the buttons
		// and list view that setUI looks up.
		getIntentData();
		setUI();
		setEvent();

		// The first page always starts at index 0.
		switch (mTransferMode) {
		case TRANSFER_NAS:
			startDownload(0);
			break;
		default:
			getLocalData(0);
			break;
		}
	}

	private void getIntentData() {
		Intent intent = getIntent();
		mPlayListInfo = (PlayListInfo) intent.getParcelableExtra("playlist.data");
		mFromDetail = intent.getBooleanExtra("playlist.from", false);
		// Set up front so back, cancel and the top back button all return a cancelled result; only
		// a successful add in onClick replaces it with RESULT_OK.
		if (mFromDetail)
			setResult(RESULT_CANCELED);
	}

	@Override
	protected void getLocalData(int startingIndex) {

		// The parameter keys match the server browse request, and each page asks for
		// ConnectInfo.REQUEST_CONTENTS_COUNT items.
		LocalTask localTask = new LocalTask(this, startingIndex, true,
				MenuType.MUSIC, this);
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("StartingIndex", String.valueOf(startingIndex));
		hash.put("RequestedCount", String
				.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
		hash.put("SortCriteria", sortValue());
		localTask.genParams(hash);
		LocalTaskManager.startDownload(localTask);

	}

	@Override
	protected void menuModeChanage() {

	}

	@Override
	protected void moreBrowseData(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		// True only when the last visible row is the last loaded row, e.g. first 5 plus 10 visible
		// equals 15 loaded.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			Logger.d("::moreBrowseData] firstVisibleItem = "
					+ firstVisibleItem);
			Logger.d("::moreBrowseData] visibleItemCount = " + visibleItemCount);
			Logger.d("::moreBrowseData] totalItemCount = " + totalItemCount);

			if (mBrowseHeader != null) {

				int total_Cnt = mBrowseHeader.getTotalContents();
				int cur_pos = mBrowseHeader.getCurrentPosition();

				Logger.d("::moreBrowseData] total_Cnt = " + total_Cnt
						+ " cur_pos: " + cur_pos);
				Logger.d("::moreBrowseData] BrowseTaskManager.isRunning() = "
						+ BrowserTaskManager.isRunning());

				// Paging stops once loaded rows reach the reported total, and is skipped while a
				// task is running so repeated scroll events don't queue the same page twice.
				if (mTransferMode == TransferMode.TRANSFER_NAS) {
					if (totalItemCount < total_Cnt
							&& BrowserTaskManager.isRunning() == false) {
						// The server path resumes from the header's current position, while the
						// local path resumes from the count of rows already loaded.
						startDownload(mBrowseHeader.getCurrentPosition());
					}
				} else {
					if (totalItemCount < total_Cnt
							&& LocalTaskManager.isRunning() == false) {
						getLocalData(totalItemCount);
					}
				}
			}
		}
	}

	/**
	 * Every scroll event is passed on; moreBrowseData decides whether another page is needed.
	 */
	protected OnScrollListener mOnScrollListener = new OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			Logger.d("::mOnScrollListener] totalItemCount: " + totalItemCount);

			moreBrowseData(firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};

	private OnItemClickListener mItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Guards drop clicks outside the loaded data, e.g. position 12 when 12 items are
			// loaded.
			if (position < 0)
				return;
			if (mBrowseHeader == null)
				return;
			ArrayList<IData> data_list = mBrowseHeader.getContentData();
			if (data_list != null) {
				int size = data_list.size();
				if (size <= position || size <= 0)
					return;

				Data data = (Data) data_list.get(position);
				Logger.d("::onClick] position = " + position);
				Logger.d("::onClick] data.isChecked() = " + data.isChecked());

				// The model flag is what the add path later reads; the row's checkbox is updated
				// directly so the view matches without a full refresh.
				data.setChecked(!data.isChecked());

				CheckBox mCheckBox = (CheckBox) view
						.findViewById(R.id.checkbox);

				mCheckBox.setChecked(data.isChecked() ? true : false);
			}
		}
	};

	@Override
	protected void setEvent() {

		// setUI always creates the adapter before this runs, so the listeners are attached on the
		// normal path.
		if (mMDBaseAdapter != null) {

			// The adapter forwards checkbox clicks here, and onClick reads the row position from
			// the view's tag.
			mMDBaseAdapter.setOnClickListener(this);
			iMDView.setOnScrollListener(mOnScrollListener);
			iMDView.setOnItemClickListener(mItemClickListener);
			
		}
		mBtnTopBack.setOnClickListener(this);

		mBtnAdd.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
	}

	@Override
	protected void setUI() {

		// A single header collects every page; the adapter is built on this same instance, so
		// appended items show after notifyDataSetChanged.
		mBrowseHeader = new Header();

		mEmptyMsgTxt = (TextView) findViewById(R.id.EmptyMsgText);
		mTitleView = (TextView) findViewById(R.id.top_title_endview);

		if (mPlayListInfo == null) {
			mTitleView.setText(R.string.main_item_music);
		} else {
			mTitleView.setText(mPlayListInfo.playListName);
		}

		mBtnAdd = (ImageButton) findViewById(R.id.btn_add);
		mBtnCancel = (ImageButton) findViewById(R.id.btn_cancel);
		mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);

		ImageButton top_btn_search = (ImageButton) findViewById(R.id.top_btn_search);
		top_btn_search.setVisibility(View.GONE);

		iMDView = (MDListView) findViewById(R.id.myList);

		mMDBaseAdapter = new ListViewAdapter(getApplicationContext(),
				EnumClass.MenuType.MUSIC, mTransferMode, mBrowseHeader);
		// Turns on per-row checkboxes, which the selection logic depends on.
		mMDBaseAdapter.isCheckBoxVisible = true;
		iMDView.setAdapter(mMDBaseAdapter);

		iMDView.setTextFilterEnabled(true);
		iMDView.setVisibility(View.VISIBLE);
	}

	// Loads the list once the login that startDownload asked for has succeeded.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the one startDownload passes when login is needed; after login the
		// browse restarts from index 0 whatever index was first asked for.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			startDownload(0);
		}
	}

	@Override
	protected void startDownload(int startingIndex) {

		// Without a login no request is sent; the server list opens in login mode and its result
		// comes back through onActivityResult.
		if (application.isLoginState() == true) {
			BrowserTask<IHeader> browseTask = new MediaBrowserTask(this, 0,
					this);
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("StartingIndex", String.valueOf(startingIndex));
			hash.put("RequestedCount", String
					.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));

			// ObjectID "music" = 4,
			hash.put("ObjectID", "4");
			hash.put("BrowseFlag", "BrowseDirectChildren");
			hash.put("Filter", "*");
			hash.put("SortCriteria", sortValue());
			hash.put("UpdateID", "2");

			// Called on the map before genParams, the same order the retry path in onDownloadFail
			// uses.
			application.getRequestLoginData(hash);
			browseTask.genParams(hash);
			BrowserTaskManager.startDownload(browseTask);
		} else {

			// The same request code 100 is checked in onActivityResult.
			SettingServerList.startAccountForResult(this, 100, SettingServerList.LIST_MODE_LOGIN);
		}
	}

	@Override
	protected void viewChange() {

	}

	/**
	 * Shown when a local page fails to load: OK retries that same page from its stored start
	 * index, cancel just closes.
	 */
	public class LocalReloadDialog extends Dialog implements View.OnClickListener {
		final Context mContext;
		ImageButton cancelButton;
		ImageButton okButton;
		TextView title;
		/**
		 * Start index of the page that failed, reused by the retry.
		 */
		int start;

		public LocalReloadDialog(Context context, int resTitle, int msg, int _start) {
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
			int item = v.getId();

			if (R.id.button1 == item) {
				getLocalData(start);
				dismiss();
			} else if (R.id.button2 == item) {
				dismiss();
			}
		}

	}

	@Override
	public void onLocalDataLoadFail(String strError, int startIndex,
			int requestCnt, int totalCnt, HashMap<String, String> params,
			Object obj) {

		LocalReloadDialog localReloadDialog = new LocalReloadDialog(getWindow()
				.getContext(), R.string.warring,
				R.string.localloaderror, startIndex);
		localReloadDialog.show();
	}

	@Override
	public void onLocalDataLoadSuccess(List<IData> object, int startIndex,
			int requestCnt, int returnCnt, int totalCnt,
			HashMap<String, String> params, Object obj) {

		if (object != null) {

			// The cast assumes the local loader hands back an ArrayList.
			ArrayList<IData> list = (ArrayList<IData>) object;

			// The total is refreshed on every page, and moreBrowseData compares loaded rows
			// against it to decide whether to keep paging.
			mBrowseHeader.setTotlaContents(totalCnt);
			mBrowseHeader.setNumberReturned(list.size());
			mBrowseHeader.addContentData(list);

			mMDBaseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDownloadFail(NetworkErrorType error, String strError,
			NetworkErrorCode eErrorCode, int startIndex, int requestCnt,
			int totalCnt, HashMap<String, String> params, Object obj) {

		Logger.d("::onDownloadFail] strError = " + strError);

		switch (error) {

		// Re-sends the failed request with its original params and object, adding the login data
		// again before genParams.
		case NETWORK_RETRY:

			BrowserTask<IHeader> browseTask = new MediaBrowserTask(this,
					totalCnt, this);
			application.getRequestLoginData(params);
			browseTask.genParams(params);
			browseTask.setObject(obj);
			BrowserTaskManager.startDownload(browseTask);

			break;
			
	     case CONNECT3G_NO:
	    	 
				// A refused mobile-data connection is shown in the empty-list text; background
				// colour 0 makes it transparent.
				if ( mEmptyMsgTxt != null )
				{
					mEmptyMsgTxt.setVisibility(View.VISIBLE);
					mEmptyMsgTxt.setBackgroundColor(0);
					mEmptyMsgTxt.setText(getResources().getString(R.string.cancel_3g_connet));
				}            
				break;			

		// Other errors are only logged; whatever rows are already loaded stay in place.
		default:
			break;

		}
	}

	@Override
	public void onDownloadSuccess(IHeader object, int startIndex,
			int requestCnt, int returnCnt, int totalCnt,
			HashMap<String, String> params, Object obj) {

		Logger.d("::onDownloadSuccess] totalCnt = " + totalCnt);

		if (object != null) {

			Header addData = (Header) object;

			// Only the new page's items are appended; earlier pages stay in the header.
			mBrowseHeader.setTotlaContents(addData.getTotalContents());
			mBrowseHeader.setNumberReturned(addData.getNumberReturned());
			mBrowseHeader.addContentData(addData.getContentData());

			mMDBaseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTotalNoMatches(int oldTotal, int newTotal,
			HashMap<String, String> params, Object obj) {

	}

	/**
	 * Maps the sort mode to a resource string used as SortCriteria; a mode outside these four
	 * cases yields null.
	 */
	protected String sortValue() {

		String sortValue = null;

		switch (mSortMusicMode) {
		case SORT_SUBJECT:
			sortValue = getResources().getString(R.string.SORT_SUBJECT);
			break;
		case SORT_ARTIST:
			sortValue = getResources().getString(R.string.SORT_ARTIST);
			break;
		case SORT_ALBUM:
			sortValue = getResources().getString(R.string.SORT_ALBUM);
			break;
		case SORT_GENRE:
			sortValue = getResources().getString(R.string.SORT_GENRE);
			break;

		}
		return sortValue;
	}

	@Override
	public void onClick(View v) {

		int item = v.getId();
		ArrayList<IData> dataList = null;
		// A null list means nothing was ever loaded, so there is nothing to add.
		if (R.id.btn_add == item) {
			dataList = mBrowseHeader.getContentData();
			if (dataList == null) {
				application.ToastShow(this,
						R.string.playlist_no_add_data, Toast.LENGTH_LONG);
			} else {
				
				// Direct path: the ticked items are written to the playlist store here; the
				// boolean tells the store whether they came from the phone.
				if (mFromDetail == false) {
					
					ArrayList<IData> mediaDataArray = new ArrayList<IData>();
					Iterator<IData> iter = dataList.iterator();
					while(iter.hasNext()) {
						Data musicData = (Data)iter.next();
						if (musicData.isChecked()) {
							mediaDataArray.add(musicData);
						}
					}
					// With nothing ticked the screen stays open after the toast.
					if (mediaDataArray != null && mediaDataArray.size() <= 0) {
						application.ToastShow(this,
								R.string.playlist_no_add_data, Toast.LENGTH_LONG);
						return;
					}
					boolean isReuslt = mMediaPlayListDAO.insertPlayListConts(
							this,
							TransferMode.TRANSFER_PHONE == mTransferMode, mPlayListInfo.id,
							mediaDataArray);
					if (isReuslt) {
						finish();
					} else {
						// The playlist name fills the error message's placeholder.
						String message = String.format(
								getString(R.string.playlist_data_add_db_error),
								mPlayListInfo.playListName);
						application.ToastShow(this, message, Toast.LENGTH_LONG);
					}
				}else{
					
					// Detail path: entries are built for the caller to store. Each is inserted at
					// index 0, so ticked rows A, B, C come back as C, B, A.
					ArrayList<MediaData> mediaDataArray = new ArrayList<MediaData>();
					Iterator<IData> iter = dataList.iterator();
					// The cast depends on which loader filled the header: LocalData for phone
					// mode, BrowserData otherwise.
					if (TransferMode.TRANSFER_PHONE == mTransferMode) {
						while (iter.hasNext()) 
						{
							LocalData localData = (LocalData)iter.next();
							if (localData.isChecked()) {
								MediaData mediaData = new MediaData();
								mediaData.id = -100;
								mediaData.playlistId = mPlayListInfo.id;
								mediaData.fileName = localData.dcTitle;
								mediaData.file_path = localData.filePath;
								mediaData.location = 0;
								mediaData.fileRegDate = localData.dcDate;
								mediaData.thumbnailPath = "N/A";
								mediaData.galleryId = localData.id;
								mediaData.artist = localData.artist;
								mediaData.albumId = localData.albumId;
								mediaData.album = localData.album;
								mediaData.genre = localData.genre;
								mediaData.duration = localData.fixedDuration;
								mediaDataArray.add(0, mediaData);
							}
						}
					} else {
						ThumbnailImageUrlHelper thumbnailImageUrlHelper = new ThumbnailImageUrlHelper();
						while (iter.hasNext())
						{
							BrowserData browserData = (BrowserData)iter.next();
							if (browserData.isChecked())
							{
								MediaData mediaData = new MediaData();
								mediaData.id = -100;
								mediaData.playlistId = mPlayListInfo.id;
								mediaData.fileName = browserData.dcTitle;
								if (browserData.res != null)
								{
									int resSize = browserData.res.size();
									if ( resSize > 0 )
									{
										String urlMp3 = browserData.res.get(0).importUri;
										mediaData.file_path = urlMp3;
										// Strip the host part and keep the path of the URL
										if (StringUtil.isTrimEmpty(urlMp3) == false)
										{
											int	startIndex = urlMp3.indexOf('.');
											int	strSize = urlMp3.length();
											if (startIndex >= 0 && startIndex < strSize)
											{
												urlMp3 = urlMp3.substring(startIndex, strSize);
												startIndex = urlMp3.indexOf('/');
												strSize = urlMp3.length();
												if (startIndex >= 0 && startIndex < strSize)
												{
													urlMp3 = urlMp3.substring(startIndex, strSize);
													mediaData.file_path = urlMp3;
												}
											}
										}
										// Duration comes only from the first resource; with no
										// resources it stays unset.
										mediaData.duration = browserData.res.get(0).fixedDuration;
									}
									
									// A second resource becomes album art only if its protocol
									// info marks it as an image.
									if ( resSize > 1)
									{
										String albumArt_Info = browserData.res.get(1).protocolInfo;
										if (albumArt_Info.startsWith("http-get:*:image/"))
											mediaData.albumArtPath = browserData.res.get(1).importUri;
									}
								}
								mediaData.location = 0;
								mediaData.fileRegDate = browserData.dcDate;
								
								// The thumbnail URL is shortened the same way as the track URL,
								// falling back to the full URL when either cut finds nothing.
								String urlThumbnail = thumbnailImageUrlHelper.getImageUrl(EnumClass.MenuType.MUSIC, browserData); 
								mediaData.thumbnailPath = urlThumbnail;
								if (StringUtil.isTrimEmpty(urlThumbnail) == false)
								{
									int	startIndex = urlThumbnail.indexOf('.');
									int	strSize = urlThumbnail.length();
									if (startIndex >= 0 && startIndex < strSize)
									{
										urlThumbnail = urlThumbnail.substring(startIndex, strSize);
										startIndex = urlThumbnail.indexOf('/');
										strSize = urlThumbnail.length();
										if (startIndex >= 0 && startIndex < strSize)
										{
											urlThumbnail = urlThumbnail.substring(startIndex, strSize);
											mediaData.thumbnailPath = urlThumbnail;
										}
									}
								}
								mediaData.galleryId = browserData.id;
								mediaData.artist = browserData.upnpArtist;
								mediaData.album = browserData.upnpAlbum;
								mediaDataArray.add(0, mediaData);
							}
						}
					}
					// The RESULT_OK set here replaces the cancelled result set in getIntentData,
					// and the list goes back under "playlist.contents.data".
					if (mediaDataArray != null && mediaDataArray.size() <= 0) {
						application.ToastShow(this,
								R.string.playlist_no_add_data, Toast.LENGTH_LONG);
					} else {
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("playlist.contents.data",
								mediaDataArray);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		} else if (R.id.btn_cancel == item) {
			finish();
		} else if (R.id.checkbox == item) {
			// The adapter stores the row position in the checkbox tag; only the model flag is
			// toggled here, because the CheckBox view changes its own state when clicked.
			int position = (Integer) v.getTag();
			if (position < 0)
				return;
			if (mBrowseHeader == null)
				return;
			dataList = mBrowseHeader.getContentData();
			if (dataList != null && dataList.size() > 0) {
				Data data = (Data) dataList.get(position);
				Logger.d("::onClick] position = " + position);
				Logger.d("::onClick] data.isChecked() = " + data.isChecked());

				data.setChecked(!data.isChecked());
			}
		} else if ( R.id.top_btn_back == item ) {
			finish();
		}

	}
}
