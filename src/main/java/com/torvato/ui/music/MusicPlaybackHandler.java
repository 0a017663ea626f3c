/*
 * Plays one music track at a time through a single MediaPlayer, either straight from a path or
 * URL, or after downloading the file into an external-storage cache. play() and playWithDownload()
 * throw away any earlier player. They share mFilePath, mPrepared and isBufferingCompletion with
 * the player callbacks. Those callbacks run their own rules, such as starting early once enough is
 * buffered and routing errors, and then pass each event on to the listener the caller registered.
 * During a download, the listener object keeps status notification id 1 up to date and sends
 * broadcasts to a progress dialog. On completion it plays the local copy and stores the
 * URL-to-file pair in DownloadFileDAO, so play() can reuse that copy later.
 */
package com.torvato.ui.music;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Environment;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.net.IMultDownloaderListener;
import com.torvato.lib.core.net.MultAsyncTaskDownloader;
import com.torvato.lib.core.net.MultDownloadAsyncManager;
import com.torvato.lib.core.net.MultDownloadManager;
import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.ui.dao.DownloadFileDAO;
import com.torvato.ui.vo.DownloadFileData;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Registers itself for all five MediaPlayer callbacks on every player it creates. Each event is
 * handled here first and then forwarded to the matching caller listener field, which may be null.
 */
public class MusicPlaybackHandler implements OnErrorListener, OnInfoListener, OnCompletionListener, OnPreparedListener, OnBufferingUpdateListener{
     
    private MediaPlayer mMediaPlayer;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;    
    private OnInfoListener mOnInfoListener;

    private OnPreparedListener mOnPreparedListener;        
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    /**
     * Last download percent pushed to the notification. It starts at 0 and is never reset between
     * downloads.
     */
    private int mPercent = 0;
    /**
     * Becomes true when onBufferingUpdate starts playback before onPrepared has fired. Only play()
     * clears it, so the early start happens at most once per play() call.
     */
    private boolean isBufferingCompletion = false;
    /**
     * Set by onPrepared and cleared by play, playWithDownload, stop and release. While it is
     * false, duration, position and seek all return 0.
     */
    private boolean mPrepared;
    
	private Context mContext; 
	private String mFilePath;
    private String mDcTitle;   
    // for download
    private NotificationManager notificationManager;
	private Notification notification;	
	/**
	 * The active downloader. Each listener callback fetches it again from MultDownloadAsyncManager
	 * by mUrl, and it is set to null after ERROR or COMPLETED.
	 */
	private MultAsyncTaskDownloader mSelectedDownloader = null;
    private String mUrl = null;
    /**
     * Track length in milliseconds, supplied through setDurationOfMp3. Any value of 0 or below is
     * ignored by duration().
     */
    private long mDurationOfMp3 = 0;
    // for cache file dir
    private String mCacheSubDir;
    // for mp3 playback time
    private boolean bIsUseDurationOfMp3 = false;

	/**
	 * Creates no player; play or playWithDownload must be called first, and until then the player
	 * methods do nothing or return defaults.
	 */
	public MusicPlaybackHandler(Context context){
		mContext = context;  
		mPrepared = false;
	}

	public void setOnCompletionListener(OnCompletionListener onCompletionListener){
		mOnCompletionListener = onCompletionListener;
	}
	
	public synchronized void setOnErrorListener(OnErrorListener onErrorListener){
		mOnErrorListener = onErrorListener;
	}
	
	public void setOnInfoListener(OnInfoListener onInfoListener){
		mOnInfoListener = onInfoListener;
	}

	public void setOnPreparedListener(OnPreparedListener onPreparedListener){
		mOnPreparedListener = onPreparedListener;
	}
	
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener){
		mOnBufferingUpdateListener = onBufferingUpdateListener;
	}
	
	/**
	 * Receives the errors that onError sends here instead of to mOnErrorListener: errors on a
	 * remote path before preparation, and errors after an early buffered start.
	 */
	public interface OnNotSupportMediaErrorListener{
		
		boolean OnNotSupportMediaError(MediaPlayer mp, int what, int extra);
	}	
	
	private OnNotSupportMediaErrorListener mOnNotSupportMediaErrorListener;
	
	public synchronized void setOnNotSupportMediaErrorListener(OnNotSupportMediaErrorListener onNotSupportMediaErrorListener){
		mOnNotSupportMediaErrorListener = onNotSupportMediaErrorListener;
	}	

    /**
     * isLocal is not read. The local, downloaded or remote source is chosen from the download
     * table and path alone, and a null path returns without touching the current player.
     */
    public synchronized void play(final boolean isLocal, final String path){
    	Logger.i("MusicPlaybackHandler::play] path: " + path);
    	
    	if(path == null){
    		return;
    	}
    	
		mFilePath = path;
		
		// Releases the old player first, so only one MediaPlayer exists and callbacks from the
		// previous track stop.
		if(mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;		
			mPrepared = false;
		}

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);                

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Reset for each new player so onBufferingUpdate may start it early again.
        isBufferingCompletion = false;
        
        try{
            Logger.i("MusicPlaybackHandler::setDataSource] mFilePath: " + mFilePath);

        	DownloadFileDAO downFileDAO = new DownloadFileDAO();
        	ArrayList<DownloadFileData> downList  =  downFileDAO.selectAll(mContext);                	
        	
        	// play an already downloaded copy of this URL when it still exists
        	if(downList != null){
        		for(int count = 0; count < downList.size(); count++){
            		// Looks for a stored download whose URL matches this path, so the cached file
            		// is played instead of streaming again.
            		if(StringUtil.equalData(downList.get(count).FILEURL, mFilePath)){
            			File testFile = new File(downList.get(count).FilePath);        		
            			if (testFile.exists()) {
            				mMediaPlayer.setDataSource(downList.get(count).FilePath);
            				// The cached file is prepared synchronously, and the method returns
            				// before the streaming fallback below runs.
            				mMediaPlayer.prepare(); 
            				return;
            			} else {
            				// When a matching row points to a missing file, the whole download
            				// table is cleared and the loop carries on. Playback then falls back
            				// to the original path.
            				downFileDAO.deleteTable(mContext);
            			}
            		}
            	}        		
        	}   
        	
            mMediaPlayer.setDataSource(mFilePath);            
            // Prepares asynchronously, so playback begins either from onBufferingUpdate's early
            // start or when the caller reacts to onPrepared.
            mMediaPlayer.prepareAsync();             
        }
        catch(IllegalArgumentException e){
            Logger.e("MusicPlaybackHandler::play] IllegalArgumentException e: " + e.toString());
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        catch(IllegalStateException e){
            Logger.e("MusicPlaybackHandler::play] IllegalStateException e: " + e.toString());
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        catch(IOException e){
            Logger.e("MusicPlaybackHandler::play] IOException e: " + e.toString());
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }
    
    public synchronized void start(){
    	Logger.i("MusicPlaybackHandler::start");
    	
    	// Does nothing unless the player is prepared and idle, so calling it before onPrepared
    	// does not start playback.
    	if(mPrepared && !mMediaPlayer.isPlaying()){
    		try {
	    		// wait() releases this object's lock for up to one second, which lets other
	    		// synchronized methods such as release run in the meantime.
	    		wait(1000);
	    	} catch (InterruptedException e) {
	    		e.printStackTrace();
	    	} finally {
	    		// Checked again after the wait, because release or play may have cleared the
	    		// player or mPrepared while the lock was free.
	    		if(mPrepared && mMediaPlayer != null){
	    			mMediaPlayer.start();
	    		}
	    	}    		
    	}
    	
    	Logger.i("MusicPlaybackHandler::start] duration" + duration());
    }
    
    /**
     * Returns false when no player exists instead of failing.
     */
    public boolean isPlaying(){
    	boolean ret = false;
    	
    	if(mMediaPlayer != null){
    		ret = mMediaPlayer.isPlaying();
    	}
    	
    	return ret;
    }
    
    /**
     * Not synchronized. Pause, stop and reset return the player to its idle state, so it needs a
     * new data source before it can play again. The object itself is kept, unlike in release.
     */
    public void stop(){
    	Logger.i("MusicPlaybackHandler::stop");
    	
    	if(mMediaPlayer != null){
			Logger.i("MusicPlaybackHandler::stop --1");
    		mMediaPlayer.pause();
			Logger.i("MusicPlaybackHandler::stop --");
			mMediaPlayer.stop();
			Logger.i("MusicPlaybackHandler::stop --2");
			mMediaPlayer.reset();
			mPrepared = false;
		}
    }
    
    /**
     * Runs stop first, then frees the native player and drops the reference, so a later call needs
     * play or playWithDownload to build a new one.
     */
    public synchronized void release(){
    	Logger.i("MusicPlaybackHandler::release");
    	
    	stop();
		mPrepared = false;
		
    	if(mMediaPlayer != null){
			Logger.i("MusicPlaybackHandler::release --");
    		mMediaPlayer.release();
    	}

    	mMediaPlayer = null;    	
    } 
    
    public void pause(){
    	Logger.i("MusicPlaybackHandler::pause");
    	
        if(mMediaPlayer != null){
            mMediaPlayer.pause();
        }
    }

    /**
     * Returns 0 until the player is prepared. Otherwise it returns the player's duration, or
     * mDurationOfMp3 when that value is set and at least 3 seconds shorter; it also refreshes the
     * flag read by isUseDurationOfMp3.
     */
    public synchronized long duration(){
    	long getDuration = 0;
    	
        if(mPrepared)
        {
	        getDuration = mMediaPlayer.getDuration();
	    	long getCurrentPosition = mMediaPlayer.getCurrentPosition();    	
	        
	    	Logger.i("MusicPlaybackHandler::duration] getCurrentPosition: " + getCurrentPosition);
	    	Logger.i("MusicPlaybackHandler::duration] getDuration: " + getDuration + " mDurationOfMp3: " + mDurationOfMp3);

	    	// prefer the externally supplied mp3 duration when the player reports a much longer one
	    	if(mDurationOfMp3 > 0 && (getDuration - mDurationOfMp3) > 3000)
	    	{
	    		bIsUseDurationOfMp3 = true;
	        }
	    	else
	    	{
	    		bIsUseDurationOfMp3 = false;
	    	}
	    	
	    	Logger.i("MusicPlaybackHandler::duration] bIsUseDurationOfMp3: " + bIsUseDurationOfMp3);
	    	
	    	if(bIsUseDurationOfMp3)
	    	{
	    		getDuration = mDurationOfMp3;
	    	}
        }
        
        return getDuration;
    }

    /**
     * Reflects only the last duration() call made while prepared, and stays false before any such
     * call.
     */
    public boolean isUseDurationOfMp3()
    {
    	return bIsUseDurationOfMp3;
    }
    
    /**
     * Returns the position in milliseconds, or 0 until prepared.
     */
    public long position(){
    	long ret = 0;
    	
        if(!mPrepared)
        {
        	ret = 0;
        }
        else
        {
        	ret = mMediaPlayer.getCurrentPosition();
        }
                
        return ret;
    }
    
    /**
     * Returns the position actually requested: 0 when not prepared (no seek happens), otherwise
     * whereto unchanged. The value is cast to int, so values above Integer.MAX_VALUE wrap.
     */
    public long seek(long whereto){
        if(!mPrepared)
        {
    		whereto = 0;
        }
        else
        {
        	Logger.i("MusicPlaybackHandler::seek] whereto: " + whereto);
        	
        	mMediaPlayer.seekTo((int) whereto);
        }
        
        return whereto;
    }

    /**
     * Sets the same level on both channels. The value is not stored, so a player created later
     * starts at its default volume.
     */
    public void setVolume(float vol) {
    	if(mMediaPlayer != null){
        	mMediaPlayer.setVolume(vol, vol);
    	}
    }
	
    /**
     * Returns early when path or dcTitle is null. Otherwise it releases the current player and, if
     * external storage is mounted, downloads the file into the cache; playback starts later in the
     * COMPLETED state of the listener.
     */
    public synchronized void playWithDownload(final boolean isLocal, final String path, final String dcTitle){
    	Logger.i("MusicPlaybackHandler::playWithDownload] path: " + path);
    	
    	if(path == null || dcTitle == null){
    		return;
    	}
    	
		mFilePath = path;
		
		mDcTitle = dcTitle;

		if(mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;		
			mPrepared = false;
		}

    	String subDir = "LG_NAS" + File.separator + ".CACHE" + File.separator + "music";
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File cacheFile = FileUtil.getTempFile(mContext, path, subDir);
			mCacheSubDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + subDir;
			
			Logger.i("::playWithDownload] MusicProgressDialog.class.getName(): " + MusicProgressDialog.class.getName()); 
			
			String localPath = cacheFile.getAbsolutePath();
			
			// When verifyURL returns null, no notification, download or dialog is created, and
			// mUrl keeps its old value.
			URL verifiedUrl = MultDownloadManager.verifyURL(path);
			
			if(verifiedUrl != null){
				mUrl = path;
				
				// Downloads into the cache file's absolute path. The listener finds this
				// downloader again by the same path string that is stored in mUrl.
				mSelectedDownloader = MultDownloadAsyncManager.getInstance().createDownload(iIMultDownloaderListener, path, verifiedUrl, localPath);
	    		
	    		// The notification is complete before the download starts, because the download's
	    		// listener updates it from the first bytes on.
	    		notification = new Notification(android.R.drawable.stat_sys_download, mContext.getString(R.string.downloading), System.currentTimeMillis());
	            notification.flags |= Notification.FLAG_ONGOING_EVENT;
	            notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress);
	            notification.contentIntent = notification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent("com.torvato.ui.music.MusicProgressDialog.DIALOG_VIEWER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);        
	            notification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.stat_sys_download);
	            notification.contentView.setTextViewText(R.id.status_text, mContext.getString(R.string.downloading));
	            notification.contentView.setTextColor(R.id.status_text, mContext.getResources().getColor(R.color.black)); 
	            notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
	            notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	            // Every later update, cancel and the ERROR and COMPLETED handling reuse
	            // notification id 1.
	            notificationManager.notify(1, notification);
	            mSelectedDownloader.execute();
	            
	            // The progress dialog is opened only when the confirmation dialog is the top
	            // activity; otherwise the download continues with the notification alone.
	            if(IsTopActivity(MusicConfirmDialog.class.getName())){
					Intent popupIntent = new Intent();
					popupIntent.setClass(mContext, MusicProgressDialog.class);
					
					PendingIntent pi = PendingIntent.getActivity(mContext, 0,
							popupIntent, PendingIntent.FLAG_ONE_SHOT);

					try {
						Logger.i("::playWithDownload] SHOW_PROGRESS ");
						pi.send();
					} catch (Exception e) {
						Logger.e("::playWithDownload]show MusicProgressDialog error: " + e.toString());
					}
	            }				
			}
		} else {
			if(mContext != null){
				// Shown only when external storage is not mounted; the download table and player
				// state are left as they are.
				Toast.makeText(mContext, mContext.getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
			}
		}    	
    }  
    
    /**
     * Does nothing when no downloader is held, for example after ERROR or COMPLETED has set it to
     * null.
     */
    public synchronized void cancelDownload(){
    	Logger.i("MusicPlaybackHandler::cancelDownload] mSelectedDownloader: " + " " + mSelectedDownloader);
    	
		if (null != mSelectedDownloader) {
			Logger.i("::cancelDownload] mSelectedDownloader cancel ");
			mSelectedDownloader.cancelExt(true);
			NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears every notification this app has posted, not just id 1.
			nm.cancelAll();									
		}
    }
    
	/**
	 * Compares the class name of the top activity in the first running task. Any exception, such
	 * as an empty task list, leaves the name null and returns false.
	 */
	private boolean IsTopActivity(String className){
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		String topActivityName = null;
		
		try {
			ComponentName topActivity = (am.getRunningTasks(1)).get(0).topActivity;

			topActivityName = topActivity.getClassName();
		} catch(Exception e){
			Logger.e("::IsTopActivity] error: " + e.toString());
		}
		
		boolean ret = false;
		
		if (null != topActivityName && topActivityName.equals(className)){
			ret = true;
		}
		
		return ret;
	}
	
	private IMultDownloaderListener iIMultDownloaderListener = new IMultDownloaderListener() {   
		
		@Override
		public void OnDownload(int download) {
			// Fetched again by URL on every callback instead of using the field as it stands, so
			// the notification follows whatever the manager currently holds for mUrl.
			mSelectedDownloader = MultDownloadAsyncManager.getInstance().getDownload(mUrl);
			
			if(mSelectedDownloader != null && notification != null){
		        int percent = mSelectedDownloader.getProgressPercent();	        

				// refresh the notification only in steps of 10 percent
				if(percent != mPercent) {
					// Example: with mPercent at 20, a report of 23 is skipped, 30 updates the
					// notification and sets mPercent to 30, and a second report of 30 is skipped
					// as equal.
					if(percent % 10 == 0)
					{
						notification.contentView.setProgressBar(R.id.status_progress, 100, percent, false);
						notification.contentView.setTextViewText(R.id.status_text, percent + mContext.getString(R.string.downloading_percent2));
						notification.contentView.setTextColor(R.id.status_text, mContext.getResources().getColor(R.color.black));
											
						if(IsTopActivity(MusicProgressDialog.class.getName())){
							if (null != mSelectedDownloader) {
								Intent popupIntent = new Intent("com.torvato.ui.music.player.musicservicecommand.setprogress");
								
								// The broadcast carries raw progress, the file size cast to int as
								// max, and the track title, so the progress dialog can show its
								// own counter.
								popupIntent.putExtra("progress", mSelectedDownloader.getProgress());
								popupIntent.putExtra("max", (int)mSelectedDownloader.getFileSize());
								popupIntent.putExtra("dcTitle", mDcTitle);				
								
								PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
										popupIntent, PendingIntent.FLAG_ONE_SHOT);
	
								try {
									Logger.i("::playWithDownload] OnDownload SET_PROGRESS : " + percent);
									pi.send();
								} catch (Exception e) {
									Logger.e("::playWithDownload]show MusicProgressDialog error: " + e.toString());
								}
							}
						}
		
						mPercent = percent;
						notificationManager.notify(1, notification);	            
					}
				}
			}
		}

		@Override
		public void OnStateChanged(MultAsyncTaskDownloader.DownloadState downloadState) {
			mSelectedDownloader = MultDownloadAsyncManager.getInstance().getDownload(mUrl);
			
			if(mSelectedDownloader != null){
				switch(downloadState){
					case PREPARED: {
						if(notification != null){
							notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
							notificationManager.notify(1, notification);
						}
					
						if(IsTopActivity(MusicProgressDialog.class.getName())){
							Intent popupIntent = new Intent("com.torvato.ui.music.player.musicservicecommand.setprogress");
							popupIntent.putExtra("progress", mSelectedDownloader.getProgress());
							popupIntent.putExtra("max", (int)mSelectedDownloader.getFileSize());
							popupIntent.putExtra("dcTitle", mDcTitle);    			
							
							PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
		        					popupIntent, PendingIntent.FLAG_ONE_SHOT);
	
							try {
		        				pi.send();
		        			} catch (Exception e) {
		        				Logger.e("::playWithDownload]show MusicProgressDialog error: " + e.toString());
		        			}
						}
					} break;

					// Removes the notification, closes the dialog if it is on top, and drops the
					// download. Nothing is played and the download table is not changed.
					case ERROR: {
						Logger.i("::playWithDownload] ERROR");
						if(notificationManager != null){
							notificationManager.cancel(1);
						}
						if(IsTopActivity(MusicProgressDialog.class.getName())){
							Intent errorCloseIntent = new Intent("com.torvato.ui.music.player.musicservicecommand.closeprogress");
							PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
									errorCloseIntent, PendingIntent.FLAG_ONE_SHOT);
							try {
								pi.send();
							} catch (Exception e) {
								Logger.e("::playWithDownload]show MusicProgressDialog error: " + e.toString());
							}
						}
						MultDownloadAsyncManager.getInstance().removeDownload(mUrl);
						mSelectedDownloader = null;
					} break;

					case DOWNLOADING: {
	
					} break;

					// Order matters here: the notification is filled to 100 and then cancelled,
					// and play() must run before mSelectedDownloader is set to null because its
					// local path is read from it.
					case COMPLETED: {
						if(notificationManager != null){
							notification.contentView.setProgressBar(R.id.status_progress, 100, 100, false);
							notificationManager.notify(1, notification);
							notificationManager.cancel(1);
						}
						
						// play() sets mFilePath to the local path, so from here on mFilePath holds
						// the cached file's path rather than the URL.
						play(true, mSelectedDownloader.getLocaPath());			    		
					
						MultDownloadManager.getInstance().removeDownload(mFilePath);
						mSelectedDownloader = null;
						
						if(IsTopActivity(MusicProgressDialog.class.getName())){
							Intent completedIntent = new Intent("com.torvato.ui.music.player.musicservicecommand.closeprogress");
							PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
									completedIntent, PendingIntent.FLAG_ONE_SHOT);
		
							try {
								pi.send();
							} catch (Exception e) {
								Logger.e("::playWithDownload]show MusicProgressDialog error: " + e.toString());
							}				     		
						}				
						
						MultDownloadAsyncManager.getInstance().removeDownload(mUrl);
					
						// remember the downloaded file for this URL
						DownloadFileDAO downFileDAO = new DownloadFileDAO();					
						DownloadFileData fileData = new DownloadFileData();
						
						// FilePath holds the local file path set by play() just above and FILEURL
						// holds the original URL, which is the pair play() searches for later.
						fileData.FilePath = mFilePath;
						fileData.FILEURL = mUrl;

						downFileDAO.insert(mContext, fileData);
					} break;

					case CANCELLED: {
						Logger.i("::playWithDownload] CANCELLED");
					} break;

					default: {
						// Any other state closes the dialog, cancels the download and removes it
						// from the manager.
						if(IsTopActivity(MusicProgressDialog.class.getName())){
							Intent closeIntent = new Intent("com.torvato.ui.music.player.musicservicecommand.closeprogress");
							
							PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
									closeIntent, PendingIntent.FLAG_ONE_SHOT);
		
							try {
								pi.send();
							} catch (Exception e) {
								Logger.e("::playWithDownload]show MusicProgressDialog error: " + e.toString());
							}
						}	
						
						mSelectedDownloader.cancelExt(true);
						MultDownloadAsyncManager.getInstance().removeDownload(mUrl);
					} break;
				}		
			} else {
				if(IsTopActivity(MusicProgressDialog.class.getName())){
					Intent closeIntent = new Intent("com.torvato.ui.music.player.musicservicecommand.closeprogress");
					
					PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
							closeIntent, PendingIntent.FLAG_ONE_SHOT);

					try {
						pi.send();
					} catch (Exception e) {
						Logger.e("::playWithDownload]show MusicProgressDialog error: " + e.toString());
					}
				}
			}
		}
  	};	
	
    /**
     * Stays false after an early buffered start until onPrepared actually arrives.
     */
    public boolean isPrepared(){
    	return mPrepared;
    }
    
    /**
     * Always returns false after logging and forwarding.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (MediaPlayer.MEDIA_INFO_UNKNOWN == what) {
			Logger.i("MusicPlaybackHandler::MyOnInfoListener onInfo] info: " + what + "," + extra);

		} else {
			Logger.i("MusicPlaybackHandler::MyOnInfoListener onInfo] Got unknown info");
		}

		if(mOnInfoListener != null){
			mOnInfoListener.onInfo(mp, what, extra);
		}
		
		return false;
	}
    
    @Override
    public void onCompletion(MediaPlayer mp) { 	
    	Logger.e("MusicPlaybackHandler onCompletion  isBufferingCompletion:" + isBufferingCompletion + " mPrepared:" + mPrepared);

		if (mPrepared || !isBufferingCompletion) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
    }

    @Override
    public void onPrepared(MediaPlayer mp) { 
    	Logger.i("MusicPlaybackHandler onPrepared === mPrepared:" +mPrepared + "  isBufferingCompletion:" + isBufferingCompletion);
    	
		mPrepared = true;
		
		if(mOnPreparedListener != null){
			mOnPreparedListener.onPrepared(mp);
		}				
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {   
    	Logger.i("MusicPlaybackHandler onBufferingUpdate   percent:" + percent + "     mPrepared:" + mPrepared + "        isBufferingCompletion:" + isBufferingCompletion);
    	
    	// start playback early once enough of the stream is buffered
    	if(10 <= percent && !mPrepared && !isBufferingCompletion){
    			mMediaPlayer.start();
    			Logger.d("onBufferingUpdate  start");
			isBufferingCompletion = true;
			Logger.d("onBufferingUpdate   mMediaPlayer.start()");
		}    	
    	
    	if(mOnBufferingUpdateListener != null){
    		mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
    	}
    }	
  
	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) { 
		Logger.i("MusicPlaybackHandler onError   what:" + what + "  extra:" + extra);

		if(isPrepared() == false && StringUtil.startsWithData(mFilePath, ConnectInfo.REQUEST_PROTOCOL)){
			Logger.d("onError mFilePath:" + mFilePath + "  what:" + what);
				
			if(mOnNotSupportMediaErrorListener != null){
				mOnNotSupportMediaErrorListener.OnNotSupportMediaError(mp, what, extra);
			}
		} else if(isBufferingCompletion){
			Logger.d("onError isBufferingCompletion=true  what:" + what + "  extra:" + extra);

			if(mOnNotSupportMediaErrorListener != null){
				mOnNotSupportMediaErrorListener.OnNotSupportMediaError(mp, what, extra);
			}
		} else {
			if(mOnErrorListener != null){
				mOnErrorListener.onError(mp, what, extra);
			}	
		}
		
		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion.
		return true;
	}
	
    /**
     * The value is only read the next time duration() runs while prepared; it is not reset between
     * tracks.
     */
    public synchronized void  setDurationOfMp3(long durationOfMp3)
    {
    	mDurationOfMp3 = durationOfMp3;
    	
    	Logger.i("::setDurationOfMp3] mDurationOfMp3: " + mDurationOfMp3);
    }	
}
