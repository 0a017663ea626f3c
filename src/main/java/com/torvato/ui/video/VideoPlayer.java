/*
 * Full-screen video player that takes the first entry of a playlist passed in the launching intent
 * and plays either a locally stored copy or the remote stream. The transfer mode from the intent
 * switches on the NAS-only paths: the stored-download lookup, early start during buffering, and
 * the connectivity watcher. If a non-phone stream fails before playback begins, a dialog offers to
 * download the file; the download runs through MultDownloadAsyncManager with a progress dialog,
 * and on completion the local file is played and recorded in DownloadFileDAO. The flags
 * isPrepared, isBufferingStart and isRetry decide which dialog an error shows. Receivers and the
 * wake lock are set up in onCreate and released in onDestroy.
 */
package com.torvato.ui.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass.TransferMode;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.net.IMultDownloaderListener;
import com.torvato.lib.core.net.MultAsyncTaskDownloader;
import com.torvato.lib.core.net.MultAsyncTaskDownloader.DownloadState;
import com.torvato.lib.core.net.MultDownloadAsyncManager;
import com.torvato.lib.core.net.NetworkCheck;
import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.LockerUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.CustomProgressDialog;
import com.torvato.lib.core.widget.NasInfoDialog;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorCode;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorType;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.ui.MDActivity;
import com.torvato.ui.dao.DownloadFileDAO;
import com.torvato.ui.vo.DownloadFileData;
import com.torvato.ui.vo.VideoInfoData;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoPlayer extends MDActivity implements OnBrowserListener<IHeader>{
	/**
	 * Bound to the thread that builds the activity, so runnables posted here from the receivers
	 * and the download listener touch views on the UI thread.
	 */
	Handler handler	= new Handler();
	protected String searchFilter = "*";
	protected String sortCriteria = "+dc:title";
	
	//Intent video_info
	public static final String INTENT_PLAY_LIST = "videoPlayer.playlist.data";
	public static final String INTENT_PLAY_INDEX = "videoPlayer.play.index";
	public static final String INTENT_PLAY_LIST_TOTAL = "videoPlayer.browser.total";
	/**
	 * Read with getSerializableExtra; if the extra is absent the mode is null, so every NAS
	 * comparison fails and the plain stream URL is played.
	 */
	public static final String INTENT_TRANSFER_MODE = "videoPlayer.transer.mode";

	private VideoViewEx mVideoView					= null;
	/**
	 * Taken from MediaStore.EXTRA_FINISH_ON_COMPLETION (default true) and checked only by
	 * onCompletionListener.
	 */
	private boolean mFinishOnCompletion				= false;
	/**
	 * Reset to 0 in getIntentData and not changed anywhere else here, so the first playlist entry
	 * is always the one played.
	 */
	private int mCurFileIndex						= 0;
	/**
	 * Static, so it is shared across instances; set in onPause, used by onResume and the screen-on
	 * handler, and cleared in onCreate and onDestroy.
	 */
	private static int iSeekTime					= 0;
	private BroadcastReceiver mNetworkReceiver 		= null;
	private AlertDialog mNetworkErrorDialog			= null;
	
	private String mUrl								= null;
	private String mDcTitle							= null;
	/**
	 * Stays -1 unless the mode is NAS; DownloadDialog compares free storage against it, so -1
	 * passes every space check.
	 */
	private long mFileSize							= -1;
	private TransferMode mTransferMode				= TransferMode.TRANSFER_NAS;
	
	private LockerUtil mPlayerLocker;
	/*  OnBrowserListener */
	private Header browseHeader = null;
	/**
	 * Set by onPrepared; setVideo resets it along with isBufferingStart for each new source.
	 */
	private boolean isPrepared = false;
	/**
	 * Set when the NAS buffering listener has already started playback before onPrepared fired.
	 */
	private boolean isBufferingStart = false;
	/**
	 * True once a download has been offered or a stored local copy is playing; the error listener
	 * then shows ErrorDialog instead of DownloadDialog.
	 */
	private boolean isRetry = false;

	//Multiple File download...
    private MultAsyncTaskDownloader mMultDownloader;
    /**
     * Non-null and showing while a download runs; the connectivity receiver skips its popup in
     * that case.
     */
    private CustomProgressDialog mProgressDialog	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Logger.d("::onCreate]");
		setContentView(R.layout.full_video);
		iSeekTime = 0;

		// Must come before the branching below, which depends on mUrl and mTransferMode.
		getIntentData();

		stopAudioPlayback();
		// Must precede every setVideo call, because mVideoView is looked up here.
		setUI();
		if(mTransferMode==TransferMode.TRANSFER_NAS) {
			DownloadFileDAO downFileDAO = new DownloadFileDAO();
			ArrayList<DownloadFileData> downList = downFileDAO.selectAll(getApplicationContext());
			if(downList != null) {
				// The stored download whose URL matches mUrl is played from local storage if its
				// file still exists. isRetry is set so a later error goes straight to
				// ErrorDialog. If the stored file is gone, the whole download table is cleared and
				// the stream URL is used, as it is when no row matches.
				boolean matched = false;
				for(int count=0 ; count<downList.size() && !matched ; count++) {
					if(StringUtil.equalData(downList.get(count).FILEURL, mUrl)) {
						matched = true;
						File testFile = new File(downList.get(count).FilePath);
						if(testFile.exists()) {
							isRetry = true;
							mVideoView.setVideoPath(downList.get(count).FilePath);
							setVideo(downList.get(count).FilePath);
						} else {
							downFileDAO.deleteTable(application);
							setVideo(mUrl);
						}
					}
				}
				if(!matched) {
					setVideo(mUrl);
				}
			} else {
				setVideo(mUrl);
			}
		} else {
			setVideo(mUrl);
		}
		
		// Only NAS playback registers the connectivity receiver; onDestroy unregisters it only
		// when it is non-null.
		if(mTransferMode==TransferMode.TRANSFER_NAS) {
			networkCheck();
		}
		
		// Registered for every mode and always unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
        
        // Full wake lock keeps the screen on while this activity is in front; onPause releases it
        // and onResume takes it again.
        mPlayerLocker = new LockerUtil(getBaseContext(), PowerManager.FULL_WAKE_LOCK, "MyData Video Player");
        mPlayerLocker.lock();
	}

	/** Pause music playback */
	private void stopAudioPlayback() {
		// Broadcasts a pause command to the stock music service so audio does not play over the
		// video.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		sendBroadcast(i);
	}

	@Override
	protected void setUI() {
		mVideoView = (VideoViewEx) findViewById(R.id.VideoView01);
		ProgressBar bar = (ProgressBar) findViewById(R.id.ProgressBar01);
		// Hands the progress bar to VideoViewEx, which manages it from there.
		mVideoView.setProgressBar(bar);

		MediaController mc = new MediaController(this);
		mVideoView.setMediaController(mc);
		mc.setAnchorView(mVideoView);
	}

	@Override
	protected void setEvent() {

		// setEvent runs again on every setVideo call, so these listeners are reinstalled for each
		// new source.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {		
			@Override
			public void onPrepared(MediaPlayer mediaplayer) {
				isPrepared = true;
				start();
				mVideoView.requestFocus();
			}
		});
		
		mVideoView.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if(mTransferMode==TransferMode.TRANSFER_NAS) {
					// NAS only: starts playback before onPrepared once more than 10% is buffered,
					// at most once per source; e.g. a first update of 11% on a fresh stream starts
					// it, later updates do nothing because isBufferingStart is now true.
					if(!mVideoView.isPlaying() && percent>10 && !isPrepared && !isBufferingStart) {
						isBufferingStart = true;
						start();
						mVideoView.requestFocus();
					}
				}

			}
		});
		
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				/*
				 * NOT_VALID_FOR_PROGRESSIVE_PLAYBACK error Dialog...
				 */ 
				int messageId;
				if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) { 
					messageId = R.string.VideoViewEx_error_text_invalid_progressive_playback;
				}else {
					messageId = R.string.VideoViewEx_error_text_unknown;
				}
				
				// Example: the first error on a NAS stream that was neither prepared nor started
				// from buffering shows DownloadDialog and sets isRetry; the next error falls to
				// ErrorDialog, stops playback and clears isRetry.
				if(mTransferMode != TransferMode.TRANSFER_PHONE && !isPrepared && !isBufferingStart && !isRetry) {
					DownloadDialog downloadDialog = new DownloadDialog(VideoPlayer.this, R.string.not_valid_for_streaming, R.string.download_play, mp);
					downloadDialog.show();
					isRetry = true;
				} else {
					ErrorDialog errorDialog = new ErrorDialog(VideoPlayer.this, R.string.VideoViewEx_error_title, messageId, mp);
					errorDialog.show();
					isRetry = false;
					mVideoView.stopPlayback();
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		
		mVideoView.setOnCompletionListener(onCompletionListener);
		
        mVideoView.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener(){
        	@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width,int height) {
        	}				
		});
	}
	
	public void finish() { 
	    super.finish(); 
	} 
	
	BroadcastReceiver mReceiver;
	@Override
	protected void onDestroy() {
		if(mVideoView.isPlaying()) {
			mVideoView.stopPlayback();
		}
		iSeekTime = 0;
		
		// Only NAS mode registered this receiver, so the null check prevents unregistering a
		// receiver that was never registered.
		if(mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
		if(mMultDownloader!=null) {
			mMultDownloader.cancel(true);
		}
		// Cancels every download held by the shared manager, not just the one for this activity's
		// URL.
		MultDownloadAsyncManager.getInstance().cancelAll();
		
		mPlayerLocker.release();
		unregisterReceiver(mReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * True only when the video was playing at onPause; start() clears it, and the screen-on
	 * handler resumes only when it is set.
	 */
	private boolean isOnPause = false;
	@Override
	protected void onPause() {
		// Captured before pause() so onResume and the screen-on handler can seek back to this
		// position.
		iSeekTime = mVideoView.getCurrentPosition();
		Logger.d("::onPause] Video SeekTime: " + iSeekTime);

		if(mVideoView.isPlaying()){
			isOnPause = true;
		}
		mVideoView.pause();
		mPlayerLocker.release();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Logger.d("::onResume] Video SeekTime: " + iSeekTime);
		// A stored position of 0 counts as nothing to restore, so playback stopped at 0 ms is not
		// re-seeked.
		if(iSeekTime != 0){ 
			mVideoView.seekTo(iSeekTime);
			mVideoView.invalidate();
		}
		mPlayerLocker.lock();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("curFileIndex", mCurFileIndex);
		outState.putInt("curFileSeekTime", iSeekTime);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Every programmatic start goes through here so the paused-by-lifecycle flag is cleared.
	 */
	private void start(){ 
		if(mVideoView != null) {
		   isOnPause = false;
		   mVideoView.start(); 
		}
	}
	
	/* Play... Dialog */
	public class ErrorDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnCancelListener {
		final Context mContext;
		MediaPlayer mp;
		ImageButton downloadButton;
		ImageButton cancelButton;
		ImageButton internetButton;
		TextView title;
	
		public ErrorDialog(Context context, int resTitle, int msgId, MediaPlayer _mp) {
			super(context);
			mContext = context;
			mp = _mp;

			requestWindowFeature(Window.FEATURE_NO_TITLE); 

			setContentView(R.layout.dialog_message_down);
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);
			title = (TextView)findViewById(R.id.message);
			downloadButton = (ImageButton)findViewById(R.id.button_download);
			internetButton = (ImageButton)findViewById(R.id.button_internet);
			internetButton.setVisibility(View.VISIBLE);
			cancelButton = (ImageButton)findViewById(R.id.button2);
					
			title.setText(msgId);
			setCancelable(true);
			
			setOnCancelListener(this);
			downloadButton.setVisibility(View.GONE);
			cancelButton.setOnClickListener(this);
			internetButton.setOnClickListener(this);
		}
		
		/**
		 * The browser button opens mUrl through ACTION_VIEW and shows a toast when no activity can
		 * handle it; after that both buttons follow the completion path.
		 */
		public void onClick(View v) {
			int item = v.getId();
			if(R.id.button_internet == item) {
				//Open BROWSE
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(mUrl);
				i.setData(u);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					application.ToastShow(mContext, R.string.browser_cant_excute, Toast.LENGTH_LONG);
				}
				if( onCompletionListener != null ) {
					onCompletionListener.onCompletion(mp);
				}
				dismiss(); 
			} else if(R.id.button2 == item ) {
				if( onCompletionListener != null ) {
					onCompletionListener.onCompletion(mp);
				}
				dismiss();
			}
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if( onCompletionListener != null ) {
				onCompletionListener.onCompletion(mp);
			}
		}
	}
	
	/**
	 * Offered on an early stream failure: download-then-play, open in browser, or cancel; cancel
	 * and browser end through onCompletionListener, just like ErrorDialog.
	 */
	public class DownloadDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnCancelListener {
		
		final Context mContext;
		MediaPlayer mp;
		ImageButton downloadButton;
		ImageButton cancelButton;
		ImageButton internetButton;
		TextView title;
		TextView file_TextView;
	
		public DownloadDialog(Context context, int resTitle, int msgId, MediaPlayer _mp) {
			super(context);
			
			mContext = context;
			mp = _mp;

			requestWindowFeature(Window.FEATURE_NO_TITLE); 

			setContentView(R.layout.dialog_message_down);
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);
			title = (TextView)findViewById(R.id.message);
			downloadButton = (ImageButton)findViewById(R.id.button_download);
			cancelButton = (ImageButton)findViewById(R.id.button2);
			internetButton = (ImageButton)findViewById(R.id.button_internet);
			internetButton.setVisibility(View.VISIBLE);
			file_TextView = (TextView)findViewById(R.id.fileName);
					
			title.setText(msgId);
			// The file-name line is shown only when a title came from the playlist.
			if(mDcTitle != null && mContext != null ){
				file_TextView.setVisibility(View.VISIBLE);
				file_TextView.setText(mContext.getString(R.string.file_name)+" "+mDcTitle);
			}
			setCancelable(true);
			
			downloadButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			internetButton.setOnClickListener(this);
			setOnCancelListener(this);
		}
	
		public void onClick(View v) {
			int item = v.getId();
			if(R.id.button_download == item) {
				// The stream is stopped before any storage checks, so even a refused download
				// leaves playback stopped.
				mVideoView.stopPlayback();
				boolean isDownload = true;
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					if( onCompletionListener != null ) {
						onCompletionListener.onCompletion(mp);
					}
					application.ToastShow(mContext, getString(R.string.can_not_download_no_sdcard), Toast.LENGTH_SHORT);
					dismiss();
				} else {
					// Frees space step by step: clear the video cache, check again, clear the
					// browser cache, check again. Example: a 500 MB file with 300 MB free might
					// reach 450 MB after the first clear and 520 MB after the second, and then the
					// download starts.
					if(FileUtil.getAvailableExternalMemorySize() < mFileSize) {
						FileUtil.clearApplicationExternal(mContext, new File(application.getVideoCachePath()));
					}
					if(FileUtil.getAvailableExternalMemorySize() < mFileSize) {
						FileUtil.clearApplicationExternal(mContext, new File(application.getBrowserCachePath()));
					}
					// Still too little space: NasInfoDialog reports it, and its button runs the
					// completion path.
					if(FileUtil.getAvailableExternalMemorySize() < mFileSize) {
						View.OnClickListener Click_Listener = new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								if( onCompletionListener != null ) {
									onCompletionListener.onCompletion(mp);
								}
							}
						};
						new NasInfoDialog(mContext, R.string.download_canceled, mContext.getString(R.string.can_not_download_by_size), Click_Listener ).show();
					} else {
						isDownload = downloadVideo();
						dismiss();
						// downloadVideo returned false (no storage or a bad URL), so the
						// completion path runs at once instead of waiting for a download.
						if(!isDownload) {
							if( onCompletionListener != null ) {
								onCompletionListener.onCompletion(mp);
								return;
							}
						}
					}
					dismiss();
				}
			} else if(R.id.button2 == item ) {
				if( onCompletionListener != null ) {
					onCompletionListener.onCompletion(mp);
				}
				dismiss();
			} else if(R.id.button_internet == item) {
				//Open BROWSE
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(mUrl);
				i.setData(u);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					application.ToastShow(mContext, R.string.browser_cant_excute, Toast.LENGTH_LONG);
				}
				if( onCompletionListener != null ) {
					onCompletionListener.onCompletion(mp);
				}
				dismiss(); 
			}
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if( onCompletionListener != null ) {
				onCompletionListener.onCompletion(mp);
			}
		}
	}
	/**
	 * Shared by the video view for normal end of playback and by every dialog exit; it finishes
	 * only when mFinishOnCompletion is true.
	 */
	OnCompletionListener onCompletionListener  = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Logger.d("::onCompletion] mFinishOnCompletion: " + mFinishOnCompletion);
			if ( mFinishOnCompletion) {
				finish();
			}			
		}
	};
	
	/**
	 * Starts the background download of mUrl into a temp file under a cache subdirectory and
	 * returns true if the task was started; it returns false, after a toast, when storage is not
	 * mounted or verifyURL rejects the URL.
	 */
	private boolean downloadVideo() {
		boolean isDownload = true;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String subDir = "LG_NAS"+File.separator+".CACHE"+File.separator+"video";
			File cacheFile = FileUtil.getTempFile(this, mUrl, subDir);

			// The progress dialog's cancel button looks the download up again by mUrl and, if it
			// exists, cancels it, shows a toast and closes the player.
			View.OnClickListener Click_Listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mMultDownloader = MultDownloadAsyncManager.getInstance().getDownload(mUrl);
					if(mMultDownloader != null) {
						mMultDownloader.cancelExt(true);
						application.ToastShow(getApplicationContext(), R.string.download_canceled, Toast.LENGTH_LONG);
						finish();
					}
				}
			};
			
			mProgressDialog = new CustomProgressDialog(this, R.string.downloading, Click_Listener);
			// Back cannot close it; the dialog's button or the download listener is the only way
			// it goes away.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			
			String filePath = cacheFile.getAbsolutePath();
			URL verifiedUrl = MultDownloadAsyncManager.verifyURL(mUrl);
			if (verifiedUrl != null) {
				// Progress and state arrive later through iIMultDownloaderListener, which fetches
				// the task again from the manager by mUrl.
				mMultDownloader = MultDownloadAsyncManager.getInstance().createDownload(iIMultDownloaderListener, mUrl, verifiedUrl, filePath);
		        mMultDownloader.execute();
			} else {
				mProgressDialog.dismiss();
				application.ToastShow(this, R.string.download_url_error, Toast.LENGTH_LONG);
				isDownload = false;
			}
		} else {
			application.ToastShow(getWindow().getContext(), getString(R.string.can_not_download_no_sdcard), Toast.LENGTH_LONG);
			isDownload = false;
		}
		return isDownload;
	}
	
	/**
	 * Resets both start flags so buffering and error handling treat the new path as a fresh
	 * source, then reinstalls the listeners and asks for playback.
	 */
	protected void setVideo(String url) {
		isPrepared = false;
		isBufferingStart = false;
		this.mVideoView.setVideoPath(url);
		setEvent();
		
		mVideoView.requestFocus(); 
		start();
	}
	
	private void getIntentData() {
		Intent intent = getIntent();
		browseHeader = new Header();
		
		// Default true: the player closes at end of playback unless the caller asks otherwise.
		mFinishOnCompletion = intent.getBooleanExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
		mCurFileIndex = 0;
		Logger.d("::getIntentData] mCurFileIndex:" + mCurFileIndex + " mFinishOnCompletion:" + mFinishOnCompletion);

		ArrayList<VideoInfoData> videoPlayDataList = intent.getParcelableArrayListExtra(INTENT_PLAY_LIST); 
		
		if(videoPlayDataList != null)
			browseHeader.addContentData((ArrayList)videoPlayDataList);
		
		// The header's position after the playlist is added; a count of 0 leaves mUrl null.
		int curPlayListSize = browseHeader.getCurrentPosition();
		
		mTransferMode = (TransferMode)intent.getSerializableExtra(INTENT_TRANSFER_MODE);
		if (videoPlayDataList != null && curPlayListSize > 0) {
			mUrl = videoPlayDataList.get(mCurFileIndex).filePath;
			mDcTitle = videoPlayDataList.get(mCurFileIndex).fileName;
			if(mTransferMode ==  TransferMode.TRANSFER_NAS )
				mFileSize = Long.parseLong(videoPlayDataList.get(mCurFileIndex).fileSize);
			Logger.d("::getIntentData] Current File url: " + mUrl);
		}
	}
	
	/* Handle on/off mode */
	public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        Logger.e("wasScreenOn = false");
                        wasScreenOn = false;
                		handler.post(new Runnable() {
                            @Override
                            public void run() {
                        		if(mVideoView != null) {
                        			mVideoView.pause();
                        		}
                            }
                        });
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        Logger.e("wasScreenOn = true");
                        wasScreenOn = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                        		if(mVideoView != null) {
                    				if(iSeekTime != 0 && isOnPause) {
                    					mVideoView.seekTo(iSeekTime);
                    					start();
                    				}
                        		}
                            }
                        });
                }
        }
    }
    public boolean wasScreenOn = true;

	/**
	 * Creates the connectivity receiver once and registers it for CONNECTIVITY_ACTION; it shows
	 * the reconnect popup only when neither Wi-Fi nor mobile data is available and no download
	 * progress dialog is showing.
	 */
	private void networkCheck() {
		if(mNetworkReceiver == null) {
			mNetworkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean isWifi = NetworkCheck.wifiAvail(VideoPlayer.this);
					boolean isMobile = NetworkCheck.mobileAvail(VideoPlayer.this);
					Logger.d("::networkCheck] isWifi:" + isWifi + " isMobile:" + isMobile);
					if(!isWifi && !isMobile) {
						//Popup dialog network check
						if(mProgressDialog == null || !mProgressDialog.isShowing()) {
							PopNetworkReConnent();
						}
					}
				}
			};
		}
		IntentFilter networkfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, networkfilter);
	}
	
	/**
	 * A non-null mNetworkErrorDialog means the popup is on screen, so repeated connectivity events
	 * do not stack dialogs; OK and cancel clear the field, OK keeps the player open and Cancel
	 * finishes the activity.
	 */
	private void PopNetworkReConnent() {
		if(mNetworkErrorDialog == null) {
			AlertDialog.Builder Adialog = new AlertDialog.Builder(this);
			Adialog.setMessage(R.string.network_error_retry)
			       .setCancelable(false)
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			                mNetworkErrorDialog = null;
			           }
			       })
			       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
								mNetworkErrorDialog = null;
				                finish();
				           }
				       });
			mNetworkErrorDialog = Adialog.create();

			mNetworkErrorDialog.setTitle(R.string.network_error_title);
			mNetworkErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mNetworkErrorDialog = null;
				}
			});
			mNetworkErrorDialog.show();
		}
	}
	
	@Override
	public void onDownloadFail(NetworkErrorType error, String strError, NetworkErrorCode eErrorCode, int startIndex, int requestCnt, int totalCnt,
			HashMap<String, String> params, Object obj) {
		Logger.d("::onDownloadFail] error: " + strError);
		// Only NETWORK_RETRY is acted on: the same browse request is sent again with the login
		// parameters added and the same tag object; every other error is only logged.
		switch (error) {
		case NETWORK_RETRY: {
			BrowserTask<IHeader> browseTask = new MediaBrowserTask(this, totalCnt, this);
			application.getRequestLoginData(params);
			browseTask.genParams(params);
			browseTask.setObject(obj);
			BrowserTaskManager.startDownload(browseTask);
			break;
		}

		default:
			break;
		}

	}
	
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt,int returnCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		Logger.d("::onDownloadSuccess] startIndex: "+ startIndex + " requestCnt:" + requestCnt);
		Logger.d("::onDownloadSuccess] returnCnt: "+ returnCnt + " totalCnt:" + totalCnt);

		Header addData;
		ArrayList<IData> data;
		if(object != null) {
			addData = (Header)object;
			browseHeader.setTotlaContents(addData.getTotalContents());
			browseHeader.setNumberReturned(addData.getNumberReturned());

			Logger.d("::onDownloadSuccess] getCurrentPosition: " + browseHeader.getCurrentPosition());
			data = addData.getContentData();
			
			if(data != null) {
				Logger.d("::onDownloadSuccess] data size: " + data.size());
				ArrayList<VideoInfoData> videoList = new ArrayList<VideoInfoData>();
				for(int i = 0; i < data.size(); i++) {
					BrowserData browserData = (BrowserData)data.get(i);
	
					VideoInfoData BrowseVideoData = new VideoInfoData();
					BrowseVideoData.fileId   = browserData.id;
					BrowseVideoData.fileName = browserData.dcTitle;
					BrowseVideoData.filePath = browserData.res.get(0).importUri;
					BrowseVideoData.fileSize = browserData.res.get(0).size;
					BrowseVideoData.modifyDate = browserData.dcDate;
					videoList.add(BrowseVideoData);
				}
				browseHeader.addContentData((ArrayList)videoList);
			}
		}
	}

	@Override
	public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> params, Object obj) {
		Logger.d("::onTotalNoMatches] oldTotal: "+ oldTotal + " newTotal:" + newTotal);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}
	
	/**
	 * One runnable reused by both error paths of the download listener, so the toast is posted to
	 * the UI thread.
	 */
	private final Runnable mDownloadErrorToast = new Runnable() {
		public void run() {
			application.ToastShow(VideoPlayer.this, R.string.download_error, Toast.LENGTH_LONG);
		}
	};

	/**
	 * Each callback fetches the current download for mUrl from the manager again and does UI work
	 * only through handler.
	 */
	private IMultDownloaderListener iIMultDownloaderListener = new IMultDownloaderListener() {
		public void OnDownload(int download) {
			mMultDownloader = MultDownloadAsyncManager.getInstance().getDownload(mUrl);
			if(mProgressDialog!=null && mMultDownloader!=null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again inside the runnable, because either field can change
						// between posting and running.
						if(mProgressDialog!=null && mMultDownloader!=null) {
							mProgressDialog.setProgress(mMultDownloader.getProgress());
						}
					}
				});
			}
		}

		@Override
		public void OnStateChanged(DownloadState downloadState) {
			mMultDownloader = MultDownloadAsyncManager.getInstance().getDownload(mUrl);
			if(mMultDownloader != null) {
				switch(downloadState) {
					case PREPARED:
						if(mProgressDialog != null) {
			    			handler.post(new Runnable() {
			    				@Override
			    				public void run() {
					    			if(mProgressDialog != null && mMultDownloader != null) {
					    				mProgressDialog.setFileName(mDcTitle);
										mProgressDialog.setProgress(0);
										// The progress maximum is the file size cast to int, with
										// progress reset to 0 for this file.
										mProgressDialog.setMax((int)(mMultDownloader.getFileSize()));
					    			}
			    				}
			    			});
						}
						break;
					case DOWNLOADING:
						break;
					case COMPLETED:
			    		// Switches playback to the downloaded file 10 ms later on the UI thread
			    		// and closes the progress dialog.
			    		handler.postDelayed( new Runnable() {
			    			@Override
			    			public void run() {
			    				setVideo(mMultDownloader.getLocaPath());
			    				if(mProgressDialog != null) {
									mProgressDialog.cancel();
								}
			    			}
			    		}, 10);
			    		
		    			DownloadFileDAO downFileDAO = new DownloadFileDAO();
		    			DownloadFileData fileData = new DownloadFileData();
						fileData.FilePath = mMultDownloader.getLocaPath();
						fileData.FILEURL = mUrl;
						// Records the URL-to-path row so the next onCreate for the same URL plays
						// the local copy; the task is then removed from the manager.
						downFileDAO.insert(application, fileData);
			    		MultDownloadAsyncManager.getInstance().removeDownload(mUrl);
						break;
					case CANCELLED:
						application.ToastShow(VideoPlayer.this, R.string.download_canceled, Toast.LENGTH_LONG);
						break;
					case ERROR:
						// This runs on the download's worker thread, so the toast goes through the handler.
						handler.post(mDownloadErrorToast);
						break;
					// For any other state, the progress dialog is closed, the task is cancelled
					// and removed, and the download error toast is shown.
					default:
						if(mProgressDialog != null) {
			    			handler.post(new Runnable() {
			    				@Override
			    				public void run() {
									if(mProgressDialog != null) {
										mProgressDialog.cancel();
									}
			    				}
			    			});
						}
						mMultDownloader.cancelExt(true);
						MultDownloadAsyncManager.getInstance().removeDownload(mUrl);
						handler.post(mDownloadErrorToast);
						break;
				}
			} else {
				// No download is registered for mUrl anymore; the progress dialog, if there is
				// one, is closed on the UI thread.
				if(mProgressDialog == null) {
					return; 
				} else {
	    			handler.post(new Runnable() {
	    				@Override
	    				public void run() {
							if(mProgressDialog != null) {
								mProgressDialog.cancel();
							}
	    				}
	    			});
				}
			}
		}
	};
}
