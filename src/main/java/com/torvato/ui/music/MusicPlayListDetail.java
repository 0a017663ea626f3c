/*
 * Shows the media items of the one playlist passed in the launching intent and lets the user play,
 * edit, add to or clear them. onCreate reads the playlist, builds the views and an adapter over
 * the shared mPlaylistContents list, starts a background load from the database and binds to the
 * music service. Every path (the loader, the add screen's result, row delete buttons, Cancel and
 * clear-all) changes that one list and then notifies the adapter. Row edits and additions stay in
 * memory until Done writes the whole list back. Clear-all deletes from the database at once and
 * then reloads.
 */
package com.torvato.ui.music;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.WaitDialog;
import com.torvato.ui.MDActivity;
import com.torvato.ui.adapter.PlaylistContentAdapter;
import com.torvato.ui.dao.MediaPlayListDAO;
import com.torvato.ui.dao.ServerInfoDAO;
import com.torvato.ui.vo.MediaData;
import com.torvato.ui.vo.PlayListInfo;
import com.torvato.ui.vo.ServerInfoData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicPlayListDetail extends MDActivity  implements View.OnClickListener, ServiceConnection
{
	/**
	 * Extra keys: CONTENTS is read from the add screen's result, DATA carries the PlayListInfo in
	 * and out to the add screen, and FROM is sent as true when launching that screen.
	 */
	public static final String INTENT_PLAYLIST_CONTENTS = "playlist.contents.data";
	public static final String INTENT_PLAYLIST_DATA = "playlist.data";
	public static final String INTENT_PLAYLIST_FROM = "playlist.from";

	/**
	 * Request code for launching the add screen; onActivityResult only handles results carrying
	 * this code.
	 */
	private static final int RESULT_ADD_CONTENTS = 200;

	/**
	 * The two values mMode takes; menuModeChanage maps them to which button bar is visible and
	 * whether rows show a delete button.
	 */
	private final int MODE_PLAYLIST = 0;
	private final int MODE_EDIT = 1;
	private int mMode = 0;


	private PlaylistContentAdapter mPlaylistContentsAdapter;
	private PlayListInfo mPlayListInfo = null;
	/**
	 * The adapter is built over this same instance, so it must be changed in place and never
	 * reassigned, or the list view stops reflecting it.
	 */
	private List<MediaData> mPlaylistContents = new ArrayList<MediaData>();
	protected  EnumClass.SortMusicMode mSortMusicMode = EnumClass.SortMusicMode.SORT_SUBJECT;
	/**
	 * Set by bindToService and released in onDestroy; item clicks and setPlayMode only act while
	 * it is non-null.
	 */
	protected MusicUtility.ServiceToken mToken;


	ImageButton mTopRightButton = null;

	LinearLayout mLayoutDeafult = null;
	LinearLayout mLayoutDone = null;


	ImageButton mBtnEdit = null;
	ImageButton mBtnClear = null;
	ImageButton mBtnInsert = null;
	ImageButton mBtnDone = null;
	ImageButton mBtnCancel = null;
	private ImageButton mBtnTopBack;


	private MediaPlayListDAO mMedaiPlaylistData = new MediaPlayListDAO();
	private PlaylistContentsDataSet mPlaylistContentsDataSet = null;

	private ListView mPlaylistView;
	private DeleteAllPlaylistDialog mDeleteAllPlaylistDialog = null;
	private ServerInfoDAO mDbHandler = new ServerInfoDAO();

	/**
	 * Kept in a field so the clear-all dialog and onDestroy can both dismiss it.
	 */
	WaitDialog mDeleteWaitDialog = null;
	/**
	 * Created with the activity, so its posts run on the main thread; clear-all work is posted
	 * here.
	 */
	Handler mHandler = new Handler();



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
       
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist_detail_list);
		mSortMusicMode=myDataPreferences.getMusicSortMode(this);
		mMode = MODE_PLAYLIST;
		// The order matters: setUI reads mPlayListInfo, setEvent registers on the adapter that
		// setUI creates, and the loader notifies that adapter when it finishes.
		getIntentData();
		setUI();
		setEvent();
		mPlaylistContentsDataSet = new PlaylistContentsDataSet();
		mPlaylistContentsDataSet.execute();


		// Binding completes asynchronously; onServiceConnected runs later.
		mToken = MusicUtility.bindToService(this, this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Logger.d("::onServiceConnected]");

		// The receiver is registered only once the service connects, and the flag tells onDestroy
		// whether it needs unregistering.
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media scanner broadcasts carry file URIs, and a filter with no data scheme would match
		// only intents without data.
		f.addDataScheme("file");
		registerReceiver(mScanListener, f);
		mScanListenerRegistered = true;

		if (mToken != null) {
			MusicUtility.setPlayMode(MusicPlayListDetail.this);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Logger.d("::onServiceDisconnected]");
		// Without the service, playback from this screen cannot work, so the screen closes.
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void setEvent()
	{
		mBtnTopBack.setOnClickListener(this);
		mBtnEdit.setOnClickListener(this);
		mBtnClear.setOnClickListener(this);
		mBtnInsert.setOnClickListener(this);
		mBtnDone.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mPlaylistContentsAdapter.setOnClickListener(this);
	}

	@Override
	protected void setUI()
	{
		mPlaylistView = (ListView) findViewById(R.id.myList);
		TextView title = (TextView) findViewById(R.id.top_title_endview);
		mTopRightButton = (ImageButton) findViewById(R.id.top_btn_search);
		mLayoutDeafult = (LinearLayout) findViewById(R.id.layout_button_set);
		mLayoutDone = (LinearLayout) findViewById(R.id.layout_button_done);

		mBtnEdit = (ImageButton) findViewById(R.id.btn_edit);
		mBtnClear = (ImageButton) findViewById(R.id.btn_clear);
		mBtnInsert = (ImageButton) findViewById(R.id.btn_insert);
		mBtnDone = (ImageButton) findViewById(R.id.btn_done);
		mBtnCancel = (ImageButton) findViewById(R.id.btn_cancel);
		mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);

		mTopRightButton.setVisibility(View.GONE);
		mLayoutDone.setVisibility(View.GONE);

		// The adapter starts without delete buttons, matching the initial MODE_PLAYLIST.
		mPlaylistContentsAdapter = new PlaylistContentAdapter(this, R.layout.playlist_detail_view, mPlaylistContents, mPlayListInfo.serverId);
		mPlaylistContentsAdapter.setDeleteBtnView(false);

		if (mPlayListInfo != null) {
			title.setText(mPlayListInfo.playListName);
			boolean isLocal = false;
			// location 0 means a local playlist
			if (mPlayListInfo.location == 0)
				isLocal = true;
			mPlaylistContentsAdapter.setLocalYN(isLocal);
		}

		mPlaylistView.setAdapter(mPlaylistContentsAdapter);
		mPlaylistView.setOnItemClickListener(mItemClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Each returned item is inserted at index 0 in turn, so the added items end up at the top
		// in reverse order: returning [A, B, C] onto [X] gives [C, B, A, X]. Nothing is saved
		// until Done.
		if (RESULT_ADD_CONTENTS == requestCode) {
			if (RESULT_OK == resultCode
					&& data != null) {
				// Contents Data 추가
				ArrayList<MediaData> mediaDataArray = data.getParcelableArrayListExtra(INTENT_PLAYLIST_CONTENTS);
				if (mediaDataArray != null) {

					Logger.d(mediaDataArray.toString());
					if (mediaDataArray.size() > 0) {
						Iterator<MediaData> iter = mediaDataArray.iterator();
						while (iter.hasNext()) {
							MediaData mediaData = iter.next();
							mPlaylistContents.add(0 ,mediaData);
						}
						mPlaylistContentsAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void getIntentData()
	{
		mPlayListInfo = (PlayListInfo) getIntent().getParcelableExtra(INTENT_PLAYLIST_DATA);
	}

	/**
	 * Called on the loader's background thread and, from clear-all, on the main thread; returns
	 * null when no playlist was passed.
	 */
	private List<MediaData> getPlayListData()
	{
		List<MediaData> playListData = null;
		if (mPlayListInfo != null)
			playListData = mMedaiPlaylistData.selectPlayListConts(this, mPlayListInfo.id);

		return playListData;
	}

	/**
	 * Notifying the adapter makes rows already on screen rebind and show or hide their delete
	 * buttons.
	 */
	private void menuModeChanage()
	{
		if (MODE_PLAYLIST == mMode) {
			mLayoutDeafult.setVisibility(View.VISIBLE);
			mLayoutDone.setVisibility(View.GONE);
			mPlaylistContentsAdapter.setDeleteBtnView(false);

		} else {
			mLayoutDeafult.setVisibility(View.GONE);
			mLayoutDone.setVisibility(View.VISIBLE);
			mPlaylistContentsAdapter.setDeleteBtnView(true);
		}
		mPlaylistContentsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();

		if (R.id.deleteBtn == id) { // delete button
			// The adapter tags each row's delete button with its position; removal only changes
			// the in-memory list.
			int position = (Integer) v.getTag();
			if (position >= 0) {
				mPlaylistContents.remove(position);
				mPlaylistContentsAdapter.notifyDataSetChanged();
			}
		} else if (R.id.btn_edit == id) {
			// edit mode
			mMode = MODE_EDIT;
			menuModeChanage();
		} else if (R.id.btn_clear == id) { // clear all btn
			// delete play list all data
			if (mPlaylistContents != null && mPlaylistContents.size() > 0) {
				mDeleteAllPlaylistDialog = new DeleteAllPlaylistDialog(this, R.string.all_delete, R.string.playlist_delete_massge);
				mDeleteAllPlaylistDialog.show();
			} else {
				application.ToastShow(this, R.string.clearall_no_playlist_data, 1);
			}
		} else if (R.id.btn_insert == id) { // insert button
			// go to add activity
			Intent intent = new Intent(this, MusicPlayListAdd.class);
			// The result comes back to onActivityResult under RESULT_ADD_CONTENTS.
			intent.putExtra(INTENT_PLAYLIST_DATA, mPlayListInfo);
			intent.putExtra(INTENT_PLAYLIST_FROM, true);
			startActivityForResult(intent, RESULT_ADD_CONTENTS);
		} else if (R.id.btn_done == id) {
			// update play list data
			boolean isUpdate = false;
			if (mPlaylistContents != null) {
				// Replaces the stored contents of this playlist id with the whole in-memory list.
				// Edit mode is left only on success, so after a failure the user can retry or
				// cancel.
				isUpdate = mMedaiPlaylistData.playlistContsAllUpdate(this, mPlayListInfo.id, mPlaylistContents);
			}
			if (isUpdate) {
				mMode = MODE_PLAYLIST;
				menuModeChanage();
			} else {
				application.ToastShow(this, R.string.playlist_update_error_massge, 1);
			}
		} else if (R.id.btn_cancel == id) {
			// cancel button
			if (MODE_EDIT == mMode) {
				mMode = MODE_PLAYLIST;
				mPlaylistContents.clear();

				mPlaylistContentsDataSet = new PlaylistContentsDataSet();
				mPlaylistContentsDataSet.execute();

				menuModeChanage();
			} else
				finish();
		} 
		else if (R.id.top_btn_back ==  id)
		{
			finish();
		}


	}

	@Override
	public void onBackPressed()
	{
		// Leaves edit mode with the in-memory list as edited; unlike Cancel it does not reload.
		if (MODE_EDIT == mMode) {
			mMode = MODE_PLAYLIST;
			menuModeChanage();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling stops the loader's callbacks, and dismissing the wait dialog keeps it from
		// outliving the window.
		if (mPlaylistContentsDataSet != null) {
			mPlaylistContentsDataSet.cancel(true);
			mPlaylistContentsDataSet = null;
		}

		if (mDeleteWaitDialog != null) {
			mDeleteWaitDialog.dismiss();
			mDeleteWaitDialog = null;
		}

		// The receiver exists only if the service ever connected.
		if (mScanListenerRegistered) unregisterReceiver(mScanListener);
		MusicUtility.unbindFromService(mToken);
		super.onDestroy();
	}
	@Override
	public void finish()
	{
		// The loader's callbacks check isFinishing and isCancelled, so cancelling here stops them
		// from filling the list of a closing screen.
		if (mPlaylistContentsDataSet != null) {
			mPlaylistContentsDataSet.cancel(true);
		}
		super.finish();
	}



	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Logger.d("::OnItemClickListener] position: " + position + " id:" + id);
			// Server playlists (location 1) need a base address, built from the matching server
			// record as REQUEST_PROTOCOL plus ipDomain, with ":" and the port appended when the
			// port is non-empty; for ipDomain "host" and port "8080" that is REQUEST_PROTOCOL +
			// "host:8080". Local playlists pass an empty string.
			if (mPlaylistContents == null || mPlaylistContents.size() < 1) {
				application.ToastShow(MusicPlayListDetail.this, R.string.list_data_error, 1);
				return;
			}

			if ((mPlaylistContents != null) && mToken != null) {

	    		String serverInfo="";
				// location 1 means a playlist stored on a server
				if(1 == mPlayListInfo.location)
				{
					Logger.d("::OnItemClickListener] serverId: " + mPlayListInfo.serverId);
					if (mDbHandler != null) {

						ArrayList<ServerInfoData> ServerInfoList = mDbHandler.selectServer(MusicPlayListDetail.this, mPlayListInfo.serverId);

						if (ServerInfoList != null && ServerInfoList.size() > 0) {
							Iterator<ServerInfoData> iter = ServerInfoList.iterator();
							while (iter.hasNext()) {
								// Stops scanning server records once the screen is closing.
								if (isFinishing())
									return;
								ServerInfoData serverInfoData = iter.next();

				    			if(mPlayListInfo.serverId == serverInfoData.id)
				    			{
				    				Logger.d("::OnItemClickListener] ipDomain: " + serverInfoData.ipDomain + " serverPort:" + serverInfoData.serverPort );
				    				if(StringUtil.isEmpty(serverInfoData.serverPort))
				    					serverInfo = ConnectInfo.REQUEST_PROTOCOL + serverInfoData.ipDomain;
				    				else
				    					serverInfo = ConnectInfo.REQUEST_PROTOCOL + serverInfoData.ipDomain +":"+ serverInfoData.serverPort;
				    			}
							}
						}
					}


				}

				// Hands over the whole list with the tapped position as the starting item.
				MusicUtility.playPlaylist(MusicPlayListDetail.this,  mPlaylistContents , position, mPlaylistContents.size(),serverInfo);

			}
		}
	};

	private boolean mScanListenerRegistered = false;
	private  BroadcastReceiver mScanListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only scanner start and finish update the spinner; unmount is received but ignored
			// here.
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action) || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				MusicUtility.setSpinnerState(MusicPlayListDetail.this);
			}
		}
	};



	/**
	 * Reads the playlist contents off the main thread, then appends them on the main thread. It
	 * appends rather than replaces, so callers clear the list first when reloading.
	 */
	class PlaylistContentsDataSet extends AsyncTask<Void, Void, List<MediaData>>
	{
		/**
		 * Each task is constructed on the main thread, so this handler posts there.
		 */
		Handler handler = new Handler();

		@Override
		protected List<MediaData> doInBackground(Void... arg0)
		{
			return getPlayListData();
		}

		@Override
		protected void onPostExecute(final List<MediaData> result)
		{
			if (isFinishing() || isCancelled())
				return;
			final List<MediaData> searchData = result;
			if (searchData != null) {
				handler.post(new Runnable() {
					public void run()
					{
						// Re-checked because the screen may close or the task be cancelled between
						// onPostExecute and this post running.
						if (isFinishing() || isCancelled())
							return;

						Iterator<MediaData> iter = searchData.iterator();
						while (iter.hasNext()) {
							MediaData mediaData = iter.next();
							mPlaylistContents.add(mediaData);
						}
						boolean isLocal = false;
						if (mPlayListInfo.location == 0)
							isLocal = true;
						mPlaylistContentsAdapter.setLocalYN(isLocal);
						mPlaylistContentsAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Confirmation dialog for clear-all: button1 deletes all of the playlist's contents from the
	 * database, button2 only closes the dialog.
	 */
	class DeleteAllPlaylistDialog extends Dialog implements View.OnClickListener
	{
		final Context mContext;
		TextView title;
		ImageButton saveButton;
		ImageButton cancelButton;

		public DeleteAllPlaylistDialog(Context context, int resTitle, int msg)
		{
			super(context);
			this.mContext = context;

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);

			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);

			title = (TextView) findViewById(R.id.message);

			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			title.setText(msg);
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);

		}

		@Override
		public void onClick(View v)
		{
			final int id = v.getId();

			if (R.id.button1 == id) {
				dismiss();
				if (mDeleteWaitDialog != null) {
					mDeleteWaitDialog.dismiss();
					mDeleteWaitDialog = null;
				}
				// Any earlier wait dialog is dismissed first so only one is showing; the delete
				// itself is posted to run in a later message on the main thread rather than inside
				// this click.
				mDeleteWaitDialog = WaitDialog.show(MusicPlayListDetail.this, -1, R.string.playlist_deleting_massge, true);
				mHandler.post(new Runnable() {
					public void run()
					{
						if (!isFinishing()) {

							// On success the list is reloaded from the database synchronously; the
							// wait dialog is dismissed on both the success and failure paths.
							boolean isResult = mMedaiPlaylistData.deletePlayListConts(mContext, mPlayListInfo.id);
							if (!isResult) {
								application.ToastShow(mContext, R.string.playlist_db_delete_error, 1);
								if (mDeleteWaitDialog != null) {
									mDeleteWaitDialog.dismiss();
									mDeleteWaitDialog = null;
								}
							} else {
								mPlaylistContents.clear();
								List<MediaData> mediaSearchData = getPlayListData();
								if (mediaSearchData != null) {
									Iterator<MediaData> iter = mediaSearchData.iterator();
									while (iter.hasNext()) {
										MediaData mediaData = iter.next();
										mPlaylistContents.add(mediaData);
									}
								}
								boolean isLocal = false;
								if (mPlayListInfo.location == 0)
									isLocal = true;
								mPlaylistContentsAdapter.setLocalYN(isLocal);
								mPlaylistContentsAdapter.notifyDataSetChanged();
								if (mDeleteWaitDialog != null) {
									mDeleteWaitDialog.dismiss();
									mDeleteWaitDialog = null;
								}
							}
						}
					}
				});
			} else if (R.id.button2 == id) {
				dismiss();
			}
		}
	}
}
