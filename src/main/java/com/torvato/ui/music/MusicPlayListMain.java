/*
 * Shows the saved music playlists for the current connect mode and lets the user open one, create
 * one, or switch into an edit mode to delete checked playlists or all of them. mPlaylistData is
 * the one list shared by the adapter, the click handlers, the three inner dialogs and the
 * background loader. Each time its contents are cleared, refilled or appended, the code calls
 * menuModeChanage() afterwards on the main thread. That call picks the bottom button set for
 * mMode, shows or hides the row checkboxes and refreshes the adapter. Deletes are posted to
 * mHandler while a WaitDialog is shown, and finish() and onDestroy() dismiss dialogs and cancel
 * the loader.
 */
package com.torvato.ui.music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.WaitDialog;
import com.torvato.ui.MDActivity;
import com.torvato.ui.adapter.PlaylistAdapter;
import com.torvato.ui.dao.MediaPlayListDAO;
import com.torvato.ui.vo.PlayListInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicPlayListMain  extends MDActivity implements View.OnClickListener{

	
	/**
	 * Read once in onCreate from preferences for the MUSIC menu. It chooses the title text,
	 * whether loads query local data (only TRANSFER_PHONE) and where new playlists are stored (NAS
	 * or not).
	 */
	private EnumClass.TransferMode mTransferMode;
	
	/**
	 * The two view modes: MODE_PLAYLIST is 0 and MODE_EDIT is 1. mMode decides what item clicks
	 * and the back key do.
	 */
	final private int MODE_PLAYLIST = 0;
	final private int MODE_EDIT     = MODE_PLAYLIST + 1;
	private int       mMode         = MODE_PLAYLIST;
	
	private ListView  mListView     = null;
	/**
	 * The same object handed to the adapter in setUI. It is only cleared and refilled in place,
	 * never reassigned, so the adapter and this activity keep working on one list.
	 */
	private ArrayList<PlayListInfo> mPlaylistData = new ArrayList<PlayListInfo>();

	private ImageButton   mAddPlayListBtn = null;
	private ImageButton   mEditBtn        = null;
	private ImageButton   mAllDeleteBtn   = null;
	private ImageButton   mAllCancelBtn   = null;
	private ImageButton   mDeleteBtn      = null;
	
	private PlaylistAdapter mPlaylistAdapter = null;
	private MediaPlayListDAO mMedaiPlaylistData = new MediaPlayListDAO();
	
	private LinearLayout mDefaultButtomLayout = null;
	private LinearLayout mEditButtomLayout    = null;
	
	private PlaylistDataSet mPlaylistDataSet = null;
	private AddPlaylistDialog mAddPlaylistDialog = null;
	private DeleteAllPlaylistDialog mDeleteAllPlaylistDialog = null;
	private DeletePlaylistDialog mDeletePlaylistDialog = null;
	/**
	 * Shown while a delete runs. Both delete dialogs, finish() and onDestroy() dismiss it and set
	 * it to null, so at most one is tracked at a time.
	 */
	WaitDialog mDeleteWaitDialog = null;
	private ImageButton mBtnTopBack;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. Delete work runs
	 * here after the confirm dialog has been dismissed.
	 */
	Handler         mHandler          = new Handler();
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.playlist_mainview);
        // Must be set before setUI(), which builds the title from it, and before the loader
        // starts, since loadData() reads it.
        mTransferMode = myDataPreferences.getConnectMode(this, EnumClass.MenuType.MUSIC);
        
        mMode  = MODE_PLAYLIST;
        
        // setUI() has to run first: setEvent() registers listeners on the views it looks up, and
        // the loader's result handler calls menuModeChanage() on those views.
        setUI();
        setEvent();
        
        mPlaylistDataSet = new PlaylistDataSet();
        // Playlists load off the main thread. Until the result arrives, mPlaylistData stays empty
        // and the button states have not been set by menuModeChanage().
        mPlaylistDataSet.execute();
        
    }
    @Override
    protected boolean isSuspend() {
    	return super.isSuspend();
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
		// When returning from suspend, only the buttons and rows are redrawn from the list already
		// held; nothing is reloaded.
		if(isSuspend()) {
			
			menuModeChanage();
			
		}
    	super.onResume();
    }
    
    @Override
    public void finish() {
    	// The wait dialog and the loader are dropped before finishing, so posted runnables that
    	// test isFinishing() do no work afterwards.
    	if(mDeleteWaitDialog != null) {
			mDeleteWaitDialog.dismiss();
			mDeleteWaitDialog = null;
		}

    	if(mPlaylistDataSet != null) {
    		mPlaylistDataSet.cancel(true);
    		mPlaylistDataSet = null;
    	}
    	
    	super.finish();
    }
    
    @Override
    public void onBackPressed() {
    	// In edit mode, back only returns to the normal list. Checked flags on the items are left
    	// as they are.
    	if(MODE_EDIT == mMode) {
    		mMode = MODE_PLAYLIST;
    		menuModeChanage();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// Every dialog is dismissed here. The wait dialog and the loader may already be null if
    	// finish() ran first.
    	if(mAddPlaylistDialog != null) {
    		mAddPlaylistDialog.dismiss();
    		mAddPlaylistDialog = null;
    	}
    	if(mDeleteAllPlaylistDialog != null) {
    		mDeleteAllPlaylistDialog.dismiss();
    		mDeleteAllPlaylistDialog = null;
    	}
    	if(mDeletePlaylistDialog != null) {
    		mDeletePlaylistDialog.dismiss();
    		mDeletePlaylistDialog = null;
    	}
    	if(mDeleteWaitDialog != null) {
			mDeleteWaitDialog.dismiss();
			mDeleteWaitDialog = null;
		}
    	if(mPlaylistDataSet != null) {
    		mPlaylistDataSet.cancel(true);
    		mPlaylistDataSet = null;
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void setUI() {

    	final ImageButton btnSearch	= (ImageButton)findViewById(R.id.top_btn_search);
    	btnSearch.setVisibility(View.GONE);    	

		mListView = (ListView)findViewById(R.id.myPlayList);
		// The adapter renders mPlaylistData with the playlist_main_item row layout. The empty
		// TextView is shown when the list has no items.
		mPlaylistAdapter = new PlaylistAdapter(this, R.layout.playlist_main_item, mPlaylistData);
		mListView.setAdapter(mPlaylistAdapter);
		mListView.setTextFilterEnabled(true);
		mListView.setEmptyView((TextView)findViewById(R.id.empty));
		
		final TextView  titleView =(TextView)findViewById(R.id.top_title_textview);
		final ImageView titleImageView =(ImageView)findViewById(R.id.top_title_imageview);
		
		titleImageView.setBackgroundResource(R.drawable.title_music_icon);
		
        // Title reads as the playlists label followed by ConnectInfo.SERVER_PATH in brackets for
        // NAS, or by the local label for any other mode.
        if(EnumClass.TransferMode.TRANSFER_NAS == mTransferMode) {
        	titleView.setText(getString(R.string.playlists) + 
	        		"(" + ConnectInfo.SERVER_PATH + ")");
        } else {
        	titleView.setText(getString(R.string.playlists) + 
	        		"(" + getString(R.string.playlist_local) + ")");
        }
        
        mBtnTopBack = (ImageButton)findViewById(R.id.top_btn_back);
        mDefaultButtomLayout = (LinearLayout)findViewById(R.id.layout_button_set);
        mEditButtomLayout    = (LinearLayout)findViewById(R.id.layout_button_delete);
        
        mAddPlayListBtn = (ImageButton)findViewById(R.id.addPlayListBtn);
        mEditBtn    = (ImageButton)findViewById(R.id.btn_edit_mode);
        mAllDeleteBtn = (ImageButton)findViewById(R.id.btn_all_delete);
        mAllCancelBtn = (ImageButton)findViewById(R.id.btn_all_cancel);
        mDeleteBtn = (ImageButton)findViewById(R.id.btn_delete);
    }
    @Override
    protected void setEvent() {
    	mAddPlayListBtn.setOnClickListener(this);
    	mListView.setOnItemClickListener(mItemClickListener);
    	mPlaylistAdapter.setOnClickListener(this);
    	
    	mEditBtn.setOnClickListener(this); 
    	mAllDeleteBtn.setOnClickListener(this);
    	mAllCancelBtn.setOnClickListener(this);
    	mDeleteBtn.setOnClickListener(this);
    	mBtnTopBack.setOnClickListener(this);
    }
    
    /**
     * Updates the bottom buttons and the item checkboxes for the current mode.
     */
    protected void menuModeChanage() {
    	// Normal mode: the edit button is enabled only when at least one playlist exists. For
    	// example, after the last playlist is deleted, the size is 0 and the button is disabled.
    	if(mMode == MODE_PLAYLIST){
    		mDefaultButtomLayout.setVisibility(View.VISIBLE);
    		mEditButtomLayout.setVisibility(View.GONE);
    		mPlaylistAdapter.setCheckBoxVisible(false); 
    		
    		if(mPlaylistData == null || mPlaylistData.size() == 0) {
    			mEditBtn.setEnabled(false); 
    		} else {
    			mEditBtn.setEnabled(true); 
    		}
    		
    	} else {
    		mDefaultButtomLayout.setVisibility(View.GONE);
    		mEditButtomLayout.setVisibility(View.VISIBLE);
    		mAllCancelBtn.setVisibility(View.VISIBLE);
    		mPlaylistAdapter.setCheckBoxVisible(true);
    		
    		// Edit mode: delete-all, cancel-all and delete are always enabled or disabled
    		// together, based only on whether the list is empty.
    		if(mPlaylistData == null || mPlaylistData.size() == 0) {
    			mAllDeleteBtn.setEnabled(false);
    			mAllCancelBtn.setEnabled(false);
    			mDeleteBtn.setEnabled(false);
    		} else {
    			mAllDeleteBtn.setEnabled(true);
    			mAllCancelBtn.setEnabled(true);
    			mDeleteBtn.setEnabled(true);
    		}
    	}
    	// Needed so the rows redraw with the new checkbox visibility and any new list contents.
    	mPlaylistAdapter.notifyDataSetChanged();
    }
    
    /**
     * Loads all playlists for the current transfer mode.
     * @return the playlists, or null when there are none
     */
    private ArrayList<PlayListInfo> loadData() {
    	boolean isLocal = false;
    	ArrayList<PlayListInfo> playlistData = null;
    	ArrayList<PlayListInfo> mTmp = null;
    	// Only TRANSFER_PHONE queries local data. NAS and any other mode query the server-side
    	// data for application.getServerID().
    	if(EnumClass.TransferMode.TRANSFER_PHONE == mTransferMode){
    		isLocal = true;
    	} 
    	mTmp = mMedaiPlaylistData.selectPlayListAll(this, isLocal, 0, application.getServerID());
    	// A null result and an empty result both give null, so every caller must treat null as "no
    	// playlists" and not expect an empty list. Results are copied into a new list in the DAO's
    	// order.
    	if(mTmp != null) {
    		int rc = mTmp.size();
        	if(rc > 0) {
        		playlistData = new ArrayList<PlayListInfo>();
	        	Iterator<PlayListInfo> playlistIter = mTmp.iterator();
	        	while(playlistIter.hasNext()) {
	        		PlayListInfo playListInfo = playlistIter.next();
	        		playlistData.add(playListInfo);
	        	}
        	}
    	}
    	return playlistData;
    }

    /**
     * Deletes the given playlists and reloads the list.
     * @param playlistInfoList playlists to delete
     * @return the reloaded playlists, or null when nothing was deleted
     */
    private ArrayList<PlayListInfo> deleteData(List<PlayListInfo> playlistInfoList) {
    	ArrayList<PlayListInfo> mTmp = null;
    	// playlistInfoList must be non-null. An empty list only shows the no-check toast and
    	// returns null.
    	int playlistInfoSize = playlistInfoList.size();
    	if(playlistInfoSize > 0) {	
			{
	    		// If the DAO delete returns false, an error toast is shown and null is returned.
	    		// On success, the reloaded list is returned, which is itself null when no
	    		// playlists remain.
	    		boolean isResult = mMedaiPlaylistData.deletePlayList(this, playlistInfoList);
	    		if(isResult == false) {
					application.ToastShow(this, R.string.playlist_db_delete_error, Toast.LENGTH_LONG); 
				} else {
					mTmp = loadData();
				}
			}
		} else {
			application.ToastShow(this, R.string.no_check_playlist, Toast.LENGTH_LONG); 
		}
    	return mTmp;
    }
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// Normal mode opens the detail screen for the tapped playlist, passing it as the
    		// "playlist.data" extra. Positions beyond the list size are ignored.
    		if(mMode == MODE_PLAYLIST){
    			Logger.d("::OnItemClickListener] position: " + position + " id:" + id);
    			if(mPlaylistData != null) {
    				int size = mPlaylistData.size();
    				if(size > position) {
		    			PlayListInfo playListInfo = mPlaylistData.get(position);
		    			Intent intent = new Intent(MusicPlayListMain.this, MusicPlayListDetail.class);
		    			intent.putExtra("playlist.data", playListInfo);
		    			startActivity(intent);
    				}
    			}
    		} else {
    			// Edit mode flips the item's isChecked flag and copies it straight onto the row's
    			// check_item CheckBox, so only that row changes and the adapter is not notified.
    			if( position >= 0) {
    				if(mPlaylistData != null) {
    					int size = mPlaylistData.size();
    					if(size > position && size > 0) {
			    			PlayListInfo playListInfo = mPlaylistData.get(position);
			    			playListInfo.isChecked = playListInfo.isChecked == true ? false: true;
			    			CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_item);
							checkBox.setChecked(playListInfo.isChecked);
    					}
    				}
    			}
    		}
    	};
    };
	
	@Override
	public void onClick(View v) {
		int item = v.getId();
		// Clicks on a row checkbox arrive through the adapter's listener, with the row position as
		// an Integer tag. Only the model flag is flipped here, because the CheckBox has already
		// toggled itself.
		if(R.id.check_item == item) {
			int position = (Integer)v.getTag();
			if(position >= 0) {
				if(mPlaylistData != null) {
					int size = mPlaylistData.size();
					if(size > position) {
		    			PlayListInfo playListInfo = mPlaylistData.get(position);
		    			playListInfo.isChecked = playListInfo.isChecked == true ? false: true;
					}
				}
			}
		} else if(R.id.addPlayListBtn == item) {
			mAddPlaylistDialog = new AddPlaylistDialog(this);
			mAddPlaylistDialog.show();
		} else if(R.id.btn_edit_mode == item) {
			if (mMode == MODE_PLAYLIST) {
				mMode = MODE_EDIT;
				menuModeChanage();
			}
		}  else if(R.id.btn_all_delete == item) {
			// The confirm dialog appears only when there is something to delete. Otherwise only
			// the cancel-all button is made visible.
			if(mPlaylistData != null && mPlaylistData.size() > 0) {
				mDeleteAllPlaylistDialog = new DeleteAllPlaylistDialog(this,R.string.all_delete,R.string.playlist_delete_massge);
				mDeleteAllPlaylistDialog.show();
			} else {
				mAllCancelBtn.setVisibility(View.VISIBLE);
			}
		} else if(R.id.btn_all_cancel == item) {
			// Clears every checked flag and then redraws all rows. If there is no list at all,
			// nothing happens.
			if(mPlaylistData != null) {
				Iterator<PlayListInfo> iter = mPlaylistData.iterator();
				while(iter.hasNext()) {
					PlayListInfo playlistInfo = iter.next();
					playlistInfo.isChecked = false;				
				}
			}
			else{
				return;
			}
			mPlaylistAdapter.notifyDataSetChanged();
			mAllCancelBtn.setVisibility(View.VISIBLE);
		} else if(R.id.btn_delete == item) {
			// Checked items are collected here only to decide whether to ask for confirmation.
			// DeletePlaylistDialog collects them again when the user confirms.
			if(mPlaylistData != null) {
				int playlistInfoSize = 0; 
				Iterator<PlayListInfo> iter = mPlaylistData.iterator();
				List<PlayListInfo> playlistInfoList = new ArrayList<PlayListInfo>();
				
				while(iter.hasNext()) {
					PlayListInfo playlistInfo = iter.next();
					if(playlistInfo.isChecked == true) {
						playlistInfoList.add(playlistInfo);
					}
				}
				
				playlistInfoSize = playlistInfoList.size();
				if(playlistInfoSize > 0) {	
					mDeletePlaylistDialog = new DeletePlaylistDialog(this,R.string.playlist_delete,R.string.playlist_delete_one_massge);
		    		mDeletePlaylistDialog.show();
				} else {
					application.ToastShow(this, R.string.no_check_playlist, Toast.LENGTH_LONG); 
				}
			}
		} else if(R.id.top_btn_back == item) {
			finish();
		}
	}
	
	/**
	 * Asks for a new playlist name, stores it through the DAO, appends the stored result to the
	 * list and then opens the add screen for it.
	 */
	class AddPlaylistDialog  extends Dialog implements android.view.View.OnClickListener{
		final Context mContext;
		TextView title;
		EditText playlistName;
		ImageButton saveButton;
		ImageButton cancelButton;

		public AddPlaylistDialog(Context context) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.playlist_add_dialog);
	    	title=(TextView)findViewById(R.id.addPlaylistTitle);
	    	playlistName = (EditText)findViewById(R.id.newPlaylistName);
	    	
	    	saveButton=(ImageButton)findViewById(R.id.button1);
	    	cancelButton=(ImageButton)findViewById(R.id.button2);
	    	saveButton.setOnClickListener(this);
	    	cancelButton.setOnClickListener(this);
	    	playlistName.requestFocus();
		}
		
		public void dismiss() {
			super.dismiss();
		}
		
		@Override
		public void onClick(View v) {
			if(v == saveButton) {
				// An empty name shows a toast and keeps the dialog open so the user can retry.
				String newPlaylistName = StringUtil.getEditText2Str(playlistName.getText()); 
				if(TextUtils.isEmpty(newPlaylistName)) {
					application.ToastShow(mContext, R.string.playlist_name_empty, Toast.LENGTH_SHORT);
					return;
				} else {
					int serverId = application.getServerID();
					// Here only NAS counts as non-local; any other mode stores the playlist
					// locally.
					boolean isLocal = true;
	    			if(EnumClass.TransferMode.TRANSFER_NAS == mTransferMode){
	    				isLocal = false;
	    			}

					final PlayListInfo playListInfo = new PlayListInfo();				
					// Category is always "0". NAS playlists get location 1 and the current server
					// ID; all others get location 0 and no server ID.
					playListInfo.category = String.valueOf(0);
					playListInfo.playListName = newPlaylistName;
					if(EnumClass.TransferMode.TRANSFER_NAS == mTransferMode) {
						playListInfo.location = 1;
						playListInfo.serverId = serverId;
					} else {
						playListInfo.location = 0;
					}
					PlayListInfo playListResult =  mMedaiPlaylistData.insertPlayListExt(mContext,isLocal,playListInfo);
					// errorCode 1 shows the duplicate-name toast, and 2 or 3 show the database
					// error toast; in these cases the dialog stays open. Any other code counts as
					// success.
					switch(playListResult.errorCode) {
	        			case 1:
	        				application.ToastShow(mContext, R.string.playlist_name_dup, Toast.LENGTH_SHORT);
	        				break;
	        			case 2:
	        			case 3:
	        				application.ToastShow(mContext, R.string.playlist_name_add_db_error, Toast.LENGTH_SHORT);
	        				break;
	        			default:
	        				dismiss();
	        				// The new playlist is appended and menuModeChanage() redraws the
	        				// list and updates the edit button.
	        				mPlaylistData.add(playListResult);
	        				menuModeChanage();
	        				// After a 50 ms delay, MusicPlayListAdd is started with the inserted
	        				// playlist, which is the result object returned by the DAO, as
	        				// "playlist.data".
	        				Handler handler = new Handler();
	        			    handler.postDelayed(new Runnable() {
	        			       public void run() {
			        				Intent intent = new Intent(mContext, MusicPlayListAdd.class);
			        				intent.putExtra("playlist.data", playListResult);
			        				startActivity(intent);
	        			       }
			        	    }, 50);
		    	        	break;
	    			}
				}

			} else if(v == cancelButton) {
				dismiss();
			}
		}
	}
	
	/**
	 * Confirms and deletes every playlist in mPlaylistData, whether or not it is checked.
	 */
	class DeleteAllPlaylistDialog extends Dialog implements android.view.View.OnClickListener{
		final Context mContext;
		TextView title;
		ImageButton saveButton;
		ImageButton cancelButton;
		
		public DeleteAllPlaylistDialog(Context context,int resTitle,int msg) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);			
			
			TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);
			
			title=(TextView)findViewById(R.id.message);
			saveButton=(ImageButton)findViewById(R.id.button1);
	    	cancelButton=(ImageButton)findViewById(R.id.button2);
	    	
	    	title.setText(msg);
	    	saveButton.setOnClickListener(this);
	    	cancelButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			final int item = v.getId();
			if(R.id.button1 == item) {
				dismiss();
				// Any wait dialog still showing is closed first, so the field only ever tracks the
				// one just created.
				if(mDeleteWaitDialog != null) {
					mDeleteWaitDialog.dismiss();
					mDeleteWaitDialog = null;
				}
				mDeleteWaitDialog = WaitDialog.show(MusicPlayListMain.this, -1, R.string.playlist_deleting_massge, true);
		        // Posting the delete lets the dismissal and the wait dialog be handled first. The
		        // database work itself still runs on the main thread.
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(isFinishing() == false) {
							// The whole list is passed to the DAO, not just the checked items.
							boolean isResult = mMedaiPlaylistData.deletePlayList(mContext,mPlaylistData);
							if(isResult == false) {
								application.ToastShow(mContext, R.string.playlist_db_delete_error, Toast.LENGTH_LONG);
								if(mDeleteWaitDialog != null) {
									mDeleteWaitDialog.dismiss();
									mDeleteWaitDialog = null;
								}
							} else {
								// On success the list is rebuilt from loadData(). That returns
								// null when nothing is left, so the list stays empty and
								// menuModeChanage() disables the edit-mode buttons.
								mPlaylistData.clear();
								ArrayList<PlayListInfo>  searchData = loadData();	
								if(searchData != null) {
									Iterator<PlayListInfo> iter = searchData.iterator();
									while(iter.hasNext()) {
										PlayListInfo playListInfo = iter.next();
										mPlaylistData.add(playListInfo);
									}
								}
								menuModeChanage();
								if(mDeleteWaitDialog != null) {
									mDeleteWaitDialog.dismiss();
									mDeleteWaitDialog = null;
								}
							}
						}
					}
				});
				
		        
			} else if(R.id.button2 == item) {
				dismiss();
			}
		} 
	}

	
	/**
	 * Confirms and deletes only the playlists that are checked at the moment the user confirms.
	 */
	class DeletePlaylistDialog extends Dialog implements android.view.View.OnClickListener{
		final Context mContext;
		TextView title;
		ImageButton saveButton;
		ImageButton cancelButton;
		
		public DeletePlaylistDialog(Context context,int resTitle,int msg) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);			
			
			TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);
			
			title=(TextView)findViewById(R.id.message);
			saveButton=(ImageButton)findViewById(R.id.button1);
	    	cancelButton=(ImageButton)findViewById(R.id.button2);
	    	
	    	title.setText(msg);
	    	saveButton.setOnClickListener(this);
	    	cancelButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			final int item = v.getId();
			if(R.id.button1 == item) {
				dismiss();
				// The checked set is rebuilt at confirm time, so any checks changed while the
				// dialog was open are taken into account.
				if(mPlaylistData != null) {
					Iterator<PlayListInfo> iter = mPlaylistData.iterator();
					final List<PlayListInfo> playlistInfoList = new ArrayList<PlayListInfo>();
					while(iter.hasNext()) {
						PlayListInfo playlistInfo = iter.next();
						if(playlistInfo.isChecked == true) {
							playlistInfoList.add(playlistInfo);
						}
					}
					
					int playlistInfoSize = playlistInfoList.size();
					if(playlistInfoSize > 0) {	
						// If no items are checked, no wait dialog is created and only the no-check
						// toast is shown.
						mDeleteWaitDialog = WaitDialog.show(mContext, -1, R.string.playlist_deleting_massge, true);
				        mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(isFinishing() == false) {
									// deleteData() returns null when the delete fails or nothing
									// remains, so the playlists are reloaded before the refill.
									ArrayList<PlayListInfo> searchData = deleteData(playlistInfoList);
									if(searchData == null) {
										searchData = loadData();
									}
									mPlaylistData.clear();
		    						if(searchData != null) {
		    							Iterator<PlayListInfo> iter = searchData.iterator();
			    						while(iter.hasNext()) {
			    							PlayListInfo playListInfo = iter.next();
			    							mPlaylistData.add(playListInfo);
			    						}
		    						}
		    						menuModeChanage();
		    						if(mDeleteWaitDialog != null) {
										mDeleteWaitDialog.dismiss();
										mDeleteWaitDialog = null;
									}
								}
							}
						});
					} else {
						application.ToastShow(MusicPlayListMain.this, R.string.no_check_playlist, Toast.LENGTH_LONG); 
					}
				}
			} else if(R.id.button2 == item) {
				dismiss();
			}
		} 
	  }
	
	/**
	 * Runs loadData() on a worker thread and applies the result to mPlaylistData on the main
	 * thread.
	 */
	class PlaylistDataSet extends AsyncTask<Void, Void, List<PlayListInfo>> {
	    
	    /**
	     * Created when the task is constructed in onCreate, so its posts run on the main thread.
	     */
	    Handler handler = new Handler();

		@Override
		protected List<PlayListInfo> doInBackground(final Void... params) {
	        return loadData();
		}

	    @Override
	    protected void onCancelled() {
	      handler.post(new Runnable() {
	        @Override
	        public void run() {
	        	if(isFinishing() == false) {
	        		menuModeChanage();
	        	}
	        }
	      });
	    }
	    
		@Override
		protected void onPostExecute(final List<PlayListInfo> result) {
			if(isFinishing() == false) {
				if (isCancelled()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(isFinishing() == false) {
								menuModeChanage();
							}
						}
					});
				}

				final List<PlayListInfo> searchData = result;
				// The result is applied in a posted runnable. It is skipped if the activity
				// started finishing or the task was cancelled in the meantime. A null result
				// leaves the list empty.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(isFinishing() == false && isCancelled() == false) {			
							mPlaylistData.clear();
							if(searchData != null) {
								Iterator<PlayListInfo> iter = searchData.iterator();
								while(iter.hasNext()) {
									PlayListInfo playListInfo = iter.next();
									mPlaylistData.add(playListInfo);
								}
							}
							menuModeChanage();
						}
					}
				});
			}
		}
	}
}
