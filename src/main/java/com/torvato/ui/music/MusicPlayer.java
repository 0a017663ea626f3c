/*
 * Provides the playback screen that binds to the music playback service, mirrors its current
 * track, position and play state on screen, and forwards button and seek-bar input back to it.
 * onStart binds and registers broadcast receivers, and the connection callback then runs
 * startPlayback, which loads track info and begins a refresh loop on mMusicPlayerHandler. That
 * loop reschedules itself about once a second until paused is set. Album art comes by one of two
 * paths: a low-priority Worker thread decodes local artwork, and getImageTask downloads it for
 * streamed paths. Both deliver the bitmap to the main handler as ALBUM_ART_DECODED. onStop
 * releases an idle service, stops the loop and unbinds; onDestroy ends the worker thread.
 */
package com.torvato.ui.music;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.net.AndroidHttpClient;
import com.torvato.lib.core.net.OnDownloadedImage;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.RepeatingImageButton;
import com.torvato.lib.core.widget.WaitDialog;
import com.torvato.ui.MDActivity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Implements View.OnTouchListener, but onTouch always returns false, so it never consumes a touch.
 */
public class MusicPlayer extends MDActivity implements View.OnTouchListener {
	private static final String TAG = "MusicPlayer";

	public static final String INTENT_CONTENT_INDEX = "CONTENT_INDEX";
	public static final String INTENT_CUR_PLAY_LIST = "CURRENT_PLAY_LIST";
	
	/**
	 * Service position in ms captured when a scan starts (repcnt 0). Each repeat measures from
	 * this fixed point rather than from the live position, and crossing a track boundary shifts it
	 * by that track's duration.
	 */
	private long                      mStartSeekPos = 0;
	
	private LinearLayout              mLayoutTop = null;
	
	/**
	 * Returned by bindToService and handed back to unbindFromService in onStop; a null token means
	 * binding failed and triggers the QUIT error dialog.
	 */
	private MusicUtility.ServiceToken mToken;
    /**
     * Null until onServiceConnected and again after onStop or a disconnect, so every method that
     * touches it checks for null first.
     */
    private IMusicPlaybackService     mService = null;
    private RepeatingImageButton      mPrevButton;
    private ImageButton               mPauseButton;
    private RepeatingImageButton      mNextButton;
    private ImageButton               mBtnTopBack;
    private TextView                  mTrackName;
    private TextView                  mCurrentTime;
    private TextView                  mTotalTime;
    private ProgressBar               mProgress;
    /**
     * -1 means refreshNow reads the live service position; any other value is shown instead, so
     * the display follows a scan or seek target before the service catches up.
     */
    private long                      mPosOverride = -1;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; while set, dragging only previews the
     * time text and the actual seek waits for release.
     */
    private boolean 				  mFromTouch = false;
    /**
     * Track length in ms, refreshed from the service by updateTrackInfo, refreshNow and
     * refreshNow2, and used to turn seek-bar per-mille values into positions.
     */
    private long                      mDuration;
    /**
     * While true, queueNextRefresh schedules nothing, so the refresh loop ends after the next
     * REFRESH it handles.
     */
    private boolean                   paused;
    
    /**
     * GET_ALBUM_ART is handled on the worker thread and ALBUM_ART_DECODED on the main handler;
     * their values differ from REFRESH and QUIT because ALBUM_ART_DECODED shares
     * mMusicPlayerHandler with them.
     */
    private static final int GET_ALBUM_ART = 3;
    private static final int ALBUM_ART_DECODED = 4;
    private AlbumArtHandler mAlbumArtHandler;
    private Worker mAlbumArtWorker;
    
    private static final int REFRESH = 1;
    private static final int QUIT = 2;
	
    /**
     * The dialog currently on screen, or null; each path that shows one first dismisses the
     * previous one, so at most one is referenced at a time.
     */
    WaitDialog	mPlayWaitDialog = null;
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread
	 * after the current callback returns.
	 */
	Handler		mHandler = new Handler();
    
    private ImageView mAlbumImg;

    
    
    /**
     * Packs the album id and the audio id into one object so both fit in a single Message.obj.
     */
    private class AlbumSongIdWrapper {
        public long albumid;
        public long songid;
        AlbumSongIdWrapper(long aid, long sid) {
            albumid = aid;
            songid = sid;
        }
    }
    
    /**
     * Background thread running its own Looper. The constructor does not return until that looper
     * exists, so getLooper is non-null as soon as construction finishes.
     */
    private class Worker implements Runnable {
        private final Object mLock = new Object();
        private Looper mLooper;

        /**
         * Creates a worker thread with the given name. The thread
         * then runs a {@link android.os.Looper}.
         * @param name A name for the new thread
         */
        Worker(String name) {
            // Minimum priority keeps artwork decoding from competing with the UI thread.
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // The loop covers spurious wakeups; an interrupt is swallowed and waiting simply
            // resumes until run has published the looper.
            synchronized (mLock) {
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }
        
        public void run() {
 
            // Preparing and publishing the looper under the same lock used by the constructor,
            // then calling notifyAll, is what releases the waiting constructor.
            synchronized (mLock) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            // Blocks processing AlbumArtHandler messages until quit is called.
            Looper.loop();
        }

        /**
         * Ends the loop and so the thread; called from onDestroy.
         */
        public void quit() {
            mLooper.quit();
        }
    }

    
    @Override
	public void onCreate(Bundle icicle) {
    	// setUI must run before onConfigurationChanged below, because that method dereferences
    	// mLayoutTop, which setUI assigns.
    	super.onCreate(icicle); 
    	Logger.d(TAG + "::onCreate] ");
        
    	// Makes the hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	setUI();

        Resources r = Resources.getSystem();
        Configuration config = r.getConfiguration() ;
        // Applies the current orientation once at startup, so the top bar is hidden when the
        // screen starts in landscape.
        this.onConfigurationChanged(config);
	}
	
    // Layout
    @Override
    protected void setUI() {
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.music_player_layout);
        
        mLayoutTop = (LinearLayout) findViewById(R.id.menu_top_layout);

        mBtnTopBack = (ImageButton)findViewById(R.id.top_btn_back);
        mBtnTopBack.setOnClickListener(mListener);
      
        // Constructing the worker blocks briefly until its looper is ready, which AlbumArtHandler
        // needs for its constructor.
        mAlbumArtWorker = new Worker("album art worker");
        mAlbumArtHandler = new AlbumArtHandler(mAlbumArtWorker.getLooper());
      
        mAlbumImg = (ImageView)findViewById(R.id.track_bgimg);
        
        mTrackName = (TextView) findViewById(R.id.trackname);
        mCurrentTime = (TextView) findViewById(R.id.currenttime);
        mTotalTime = (TextView) findViewById(R.id.totaltime);
        mProgress = (ProgressBar) findViewById(android.R.id.progress);
        
        mPrevButton = (RepeatingImageButton) findViewById(R.id.prev);
        mPrevButton.setOnClickListener(mPrevListener);
        // A tap on previous or next changes track; holding the button fires the repeat listeners
        // every 260 ms to scan through the track.
        mPrevButton.setRepeatListener(mRewListener, 260);
        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mPauseButton.requestFocus();
        mPauseButton.setOnClickListener(mPauseListener);
        mNextButton = (RepeatingImageButton) findViewById(R.id.next);
        mNextButton.setOnClickListener(mNextListener);
        mNextButton.setRepeatListener(mFfwdListener, 260);
        
        // Only a SeekBar accepts user seeks; a plain ProgressBar from the layout would just
        // display progress.
        if (mProgress instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgress;
            seeker.setOnSeekBarChangeListener(mSeekListener);
        }
        // Progress is expressed in thousandths of the track; for example, 61 means 6.1% of the
        // duration.
        mProgress.setMax(1000);
    }    
    
    @Override
    protected void setEvent() {
    }
    
    /**
     * The bind completes asynchronously, so mService may still be null for the rest of this
     * method.
     */
    @Override
	protected void onStart() {
		super.onStart();

		paused = false;
		Logger.i(TAG + "::onStart] ");
        
        mToken = MusicUtility.bindToService(this, osc);
        if (mToken == null) {
        	// Shows the service-start error dialog through the main handler; the activity is not
        	// finished here.
        	mMusicPlayerHandler.sendEmptyMessage(QUIT);
        }
        
        IntentFilter f = new IntentFilter();
        f.addAction("com.torvato.ui.music.player.playstatechanged");
        f.addAction("com.torvato.ui.music.player.metachanged");
        f.addAction("com.torvato.ui.music.player.nomoreplaying");
        // Both receivers registered here are unregistered in onStop, keeping registration balanced
        // across start and stop cycles.
        registerReceiver(mStatusListener, new IntentFilter(f));
        
        IntentFilter waitDialogf = new IntentFilter();
        waitDialogf.addAction("com.torvato.ui.music.player.showwaitdialog");
        waitDialogf.addAction("com.torvato.ui.music.player.closewaitdialog");
        registerReceiver(mWaitDialogListener, new IntentFilter(waitDialogf));
        
        Intent intent = getIntent();
        
        String action = intent.getAction();
        Logger.i(TAG + "::onStart] action: " + action);

        // For a showwaitdialog launch intent, any existing dialog is dismissed first; with type
        // show_wait a new one follows. Both steps are posted in order to mHandler, so the
        // dismissal always runs before the show.
        if (action != null && action.equals("com.torvato.ui.music.player.showwaitdialog")) {
        	String type = intent.getStringExtra("type");
        	Logger.i(TAG + "::onStart] SHOW_WAIT_DIALOG  type: " + type);
        	mHandler.post(
					new Runnable() {
						public void run() {
			                if(mPlayWaitDialog != null) { 
           		            	mPlayWaitDialog.dismiss();
           		            	mPlayWaitDialog = null;
           		            }
						}
					});
        	if (type != null && type.equals("show_wait")) {

            	mHandler.post(
    					new Runnable() {
    						public void run() {
    			                // If the service is not bound yet the dialog is shown anyway; if
    			                // the service is already playing, no wait dialog is needed.
    			                if (mService != null) {
    			                	try {
										if (mService.isPlaying()) {
											return;
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
    			                }
    							mPlayWaitDialog = WaitDialog.show(MusicPlayer.this, -1, R.string.wait_play_browser_file, true);
    						}
    					});
        	}
        }

	}
    
    @Override
	public void onStop() {
		paused = true;
		
		Logger.e(TAG + "::onStop] ");
		
		try {
			// The service is released only when idle, so audio that is playing keeps going after
			// this screen stops.
			if (mService != null && ! mService.isPlaying()) {
				mService.release();
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		mMusicPlayerHandler.removeMessages(REFRESH);
		unregisterReceiver(mStatusListener);
		unregisterReceiver(mWaitDialogListener);
		MusicUtility.unbindFromService(mToken);
		// Cleared after unbinding so callbacks arriving later skip every service call.
		mService = null;
		
		super.onStop();
	}
    
    @Override
    public void onNewIntent(Intent intent) {
    	// Stores the new intent so that later getIntent calls, such as the one in onStart, see its
    	// action and extras.
    	setIntent(intent);
    }
    
    @Override
    public void onBackPressed() {
    	Logger.i(TAG + "::onBackPressed]");
        
    	super.onBackPressed();
    }
    
    @Override
    protected boolean isSuspend() {
    	Logger.i(TAG + "::isSuspend]");
    	return super.isSuspend();
    }
 
    @Override
	protected void onPause() {
		Logger.i(TAG + "::onPause]");
		// Setting paused stops queueNextRefresh from scheduling, ending the refresh loop while the
		// screen is hidden.
		paused = true;
		
		super.onPause();
	}
    
    @Override
    protected void onResume() {
    	Logger.i(TAG + "::onResume]");
    	// The flag must be cleared before queueNextRefresh below, or the loop would not restart.
    	// If the service is not bound yet, refreshNow returns 500 and the loop keeps polling until
    	// it connects.
    	paused = false;
    	super.onResume();
        	
    	updateTrackInfo();
        long next = refreshNow();
        queueNextRefresh(next);
        setPauseButtonImage();
    }
    
    @Override
	public void onDestroy() {
		Logger.e(TAG + "::onDestroy]");
	
		// Dismissing here avoids leaking the dialog window after the activity goes away.
		if(mPlayWaitDialog != null) { 
        	mPlayWaitDialog.dismiss();
        	mPlayWaitDialog = null;
        }
		
	    mAlbumArtWorker.quit();
		super.onDestroy();		
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape hides the top bar with the back button, and any other orientation shows it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	mLayoutTop.setVisibility(View.GONE);
        }
        else {        	
        	mLayoutTop.setVisibility(View.VISIBLE);
        }        

        super.onConfigurationChanged(newConfig);
    }    
    
    
    /**
     * On connect the display is refreshed, and then the activity finishes unless the service
     * reports an audio id of 0 or more, is playing, or has a path. A RemoteException also falls
     * through to finish.
     */
    private ServiceConnection osc = new ServiceConnection() {
            public void onServiceConnected(ComponentName classname, IBinder obj) {
            	Logger.e(TAG + "::onServiceConnected] ");
                mService = IMusicPlaybackService.Stub.asInterface(obj);
                startPlayback();
                try {
                    // Assume something is playing when the service says it is, 
                    // but also if the audio ID is valid but the service is paused.
                    if (mService.getAudioId() >= 0 || mService.isPlaying() ||
                            mService.getPath() != null) {
                        // something is playing now, we're done
                        return;
                    }
                } catch (RemoteException ex) {
                }
                // Service is dead or not playing anything.
                finish();
            }
            public void onServiceDisconnected(ComponentName classname) {
            	Logger.e(TAG + "::onServiceDisconnected] ");
                mService = null;
            }
    };
    
    /**
     * Starts the UI side only: it loads track info and begins the refresh loop, but issues no play
     * command to the service.
     */
    private void startPlayback() {
		Logger.i(TAG + "::startPlayback] ");
		
        if (mService != null) {
        	updateTrackInfo();
	        long next = refreshNow();
	        queueNextRefresh(next);
        }
    }
    
    /**
     * metachanged means a new track, so info, button and position are reloaded, with the next
     * refresh in 1 ms. playstatechanged only swaps the play/pause image. nomoreplaying leaves the
     * screen only when the destination extra is list.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.e(TAG + "::mStatusListener] action: " + action);
            if (action != null) {
            	if (action.equals("com.torvato.ui.music.player.metachanged")) {
            		
            		updateTrackInfo();
            		setPauseButtonImage();
                    queueNextRefresh(1);
            		
            	}else if(action.equals("com.torvato.ui.music.player.playstatechanged")) {
                    setPauseButtonImage();
                }
            	else if (action != null && action.equals("com.torvato.ui.music.player.nomoreplaying")) {
            		String destination = intent.getStringExtra("destination");
                    if (destination != null && destination.equals("list")) {
                    	onBackPressed();
                    }                	
            	}           	
            	
            }
        }
    };
    
    /**
     * Both the action and a matching type extra are required. Showing is posted to mHandler and
     * skipped if the service is already playing; closing dismisses right away in onReceive.
     */
    private BroadcastReceiver mWaitDialogListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            Logger.i(TAG + "::mWaitDialogListener] action: " + action);
            if (action != null) {
            	String type = intent.getStringExtra("type");
            	Logger.i(TAG + "::mWaitDialogListener]  type: " + type);
            	if (type != null) {
            		if (action.equals("com.torvato.ui.music.player.showwaitdialog")) {
            			if (type != null && type.equals("show_wait")) {

            	        	mHandler.post(
            						new Runnable() {
            							public void run() {
            				                if(mPlayWaitDialog != null) { 
                       		            	mPlayWaitDialog.dismiss();
                       		            	mPlayWaitDialog = null;
                       		            }
            				                if (mService != null) {
            				                	try {
													if (mService.isPlaying()) {
														return;
													}
												} catch (RemoteException e) {
													e.printStackTrace();
												}
            				                }
            								mPlayWaitDialog = WaitDialog.show(MusicPlayer.this, -1, R.string.wait_play_browser_file, true);
            							}
            						});
            	        	
            			}
            		}
            		else if (action.equals("com.torvato.ui.music.player.closewaitdialog")) {
            			if (type != null && type.equals("close_wait")) {
                			if( mPlayWaitDialog != null ) {
                				mPlayWaitDialog.dismiss();
                				mPlayWaitDialog = null;
                			}
            			}
            		}
            	}
            }            
        }
    };
    
    /**
     * A null path means nothing is loaded, so the screen finishes. Paths that start with
     * ConnectInfo.REQUEST_PROTOCOL, compared in lower case, get their art through getImageTask;
     * other paths go through the worker thread.
     */
    private void updateTrackInfo() {
    	
    	Logger.d(TAG + "::updateTrackInfo] ");
    	
        if (mService == null) {
            return;
        }
        try {
            String path = mService.getPath();
            long songid;            
            if (path == null) {
                finish();
                return;
            } else {
            	Logger.i(TAG + "::updateTrackInfo] File Path: " + path);
            	
            	if( path.toLowerCase().startsWith(ConnectInfo.REQUEST_PROTOCOL) ) {
            		String imgurl = mService.getTrackImg();
            		if (imgurl != null) {
            			new getImageTask().execute(imgurl);
            		}
            		else {
            			// An empty URL makes downloadBitmap return null without any network
            			// access, so the default background is shown.
            			new getImageTask().execute("");
            		}
            	}
            	else {
            		// The variable named songid receives the album id and is passed as the
            		// wrapper's album id, while sid carries the audio id.
            		songid = mService.getAlbumId();
            		long sid = mService.getAudioId();
                	// Dropping queued requests means that after rapid track changes only the
                	// newest one is decoded.
                	mAlbumArtHandler.removeMessages(GET_ALBUM_ART);
                    mAlbumArtHandler.obtainMessage(GET_ALBUM_ART, new AlbumSongIdWrapper(songid, sid)).sendToTarget();
            	}
            	
                mTrackName.setText(mService.getTrackName());
            }
            
            mDuration = mService.duration();
            // makeTimeString takes seconds, so the ms duration is divided by 1000.
            mTotalTime.setText(MusicUtility.makeTimeString(this, mDuration / 1000));
            
        } catch (RemoteException ex) {
        	Logger.e(TAG + "::updateTrackInfo] RemoteException e: " + ex.toString());
            finish();
        }
    }
    
    /**
     * Returns the ms until the next refresh. For example, position 12,345 gives remaining 655, so
     * the next update lands on 13,000; with duration 200,000, the bar value is 1000*12345/200000 =
     * 61.
     */
    private long refreshNow() {
    	Logger.d(TAG + "::refreshNow]  paused: " + paused);
    	long delay = 500;
        if(mService == null) {
        	return delay;
        }        
        try {
            // A pending scan or seek target in mPosOverride takes priority over the service's own
            // position.
            long pos = mPosOverride < 0 ? mService.position() : mPosOverride;
            long remaining = 1000 - (pos % 1000);
            long check_pos = -1;
            long new_pos = -1; 
            
            mDuration = mService.duration();
        	mTotalTime.setText(MusicUtility.makeTimeString(this, mDuration / 1000));
        	
            if ((pos >= 0) && (mDuration > 0)) {
            	mCurrentTime.setText(MusicUtility.makeTimeString(this, pos / 1000));
            	new_pos = (1000 * pos) / mDuration;
                if (mService.isPlaying()) {
                	mCurrentTime.setVisibility(View.VISIBLE);
                    check_pos = mProgress.getProgress(); 
                } else {
                    int vis = mCurrentTime.getVisibility();
                    // While not playing, each 500 ms call toggles the current time between visible
                    // and invisible, so it blinks once a second.
                    mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);					
                    remaining = 500;
                }
                
                // Detects stalled streams near the end. check_pos stays -1 when not playing, so a
                // stall is counted only when the bar value is unchanged during playback.
                if (mService.isUseDurationOfMp3()) {
	                if(new_pos == check_pos) {
	                	// The count must already exceed 10 before this check, so the first trigger
	                	// comes on the twelfth stalled refresh in a row. It then requires less
	                	// than 5 s left and a streamed path with a positive position and duration.
	                	if( EXIT_MEDIA_SERVICE_TIME < exitMediaPosCheckCount ) {
	                		if( (mDuration - mService.position()) < 5 * 1000 ) {
	                			try {
	                        		int pos1 = (int)mService.position();
	                        		int duration = (int)mService.duration();
	                        		String filePath = mService.getPath();
	                        		
	                        	    if( 0 < pos1 && 0 < duration && filePath != null
	                        	    		&& filePath.toLowerCase().startsWith(ConnectInfo.REQUEST_PROTOCOL) ) {
	                        	    	// Asks the service for completion messages 1 s and 2 s
	                        	    	// later with the current position and duration, then
	                        	    	// restarts the stall count.
	                        	    	mService.sendMsgDelayedComplete(1000, pos1, duration, filePath);
	                        	    	mService.sendMsgDelayedComplete(2000, pos1, duration, filePath);
	                            	    exitMediaPosCheckCount = 0;
	                            	}
	        					} catch (RemoteException e) {
	        						e.printStackTrace();
	        					}
	                		}
	                	} 
	                	exitMediaPosCheckCount++;
	                }
	                else {
	                	exitMediaPosCheckCount = 0;
	                }
                }
                else {
                	exitMediaPosCheckCount = 0;
                }
                
            	mProgress.setProgress((int) new_pos); 
            } else {
            	// Covers a negative position or an unknown duration of 0, where the division above
            	// would be impossible.
            	mCurrentTime.setText("0:00");
            	mProgress.setProgress(0);
            }
            // return the number of milliseconds until the next full second, so
            // the counter can be updated at just the right time
            
            delay = remaining;
            
        } catch (RemoteException ex) {
        	Logger.e(TAG + "::refreshNow] RemoteException e: " + ex.toString());
        }
        return delay;
    }
    
    /**
     * Shows a given position rather than the service's. It leaves the progress bar and the stall
     * counter untouched, so the time text can follow a finger drag without feedback into the bar.
     */
    private long refreshNow2(long posData) {
    	Logger.d(TAG + "::refreshNow]  paused: " + paused);
    	long delay = 500;
        if(mService == null) {
        	return delay;
        }        
        try {
            long pos = posData;
            long remaining = 1000 - (pos % 1000);
            
            mDuration = mService.duration();
        	mTotalTime.setText(MusicUtility.makeTimeString(this, mDuration / 1000));
        	
            if ((pos >= 0) && (mDuration > 0)) {
            	mCurrentTime.setText(MusicUtility.makeTimeString(this, pos / 1000));
                if (mService.isPlaying()) {
                	mCurrentTime.setVisibility(View.VISIBLE);
                } else {
                    int vis = mCurrentTime.getVisibility();
                    mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);					
                    remaining = 500;
                }
            } else {
            	mCurrentTime.setText("0:00");
            }
            // return the number of milliseconds until the next full second, so
            // the counter can be updated at just the right time
            
            delay = remaining;
            
        } catch (RemoteException ex) {
        	Logger.e(TAG + "::refreshNow] RemoteException e: " + ex.toString());
        }
        return delay;
    }
    
    private RepeatingImageButton.RepeatListener mRewListener = 
        new RepeatingImageButton.RepeatListener() {
    	    // scanBackward treats repcnt 0 as the start of a hold and a negative repcnt as the
    	    // final event; howlong is the hold time in ms.
    	    public void onRepeat(View v, long howlong, int repcnt) {
    	    	Logger.i(TAG + "::mRewListener] onRepeat");
    	    	scanBackward(repcnt, howlong);
    	    }
    };
    
    private RepeatingImageButton.RepeatListener mFfwdListener = 
        new RepeatingImageButton.RepeatListener() {
    	    public void onRepeat(View v, long howlong, int repcnt) {
    	    	Logger.i(TAG + "::mFfwdListener] onRepeat");
    	    	scanForward(repcnt, howlong);
    	    }
    };
    
    /**
     * Scan distance grows with hold time. A 3 s hold gives 30,000 ms, and a 7 s hold gives 50,000
     * + 2000*40 = 130,000 ms, measured back from mStartSeekPos.
     */
    private void scanBackward(int repcnt, long delta) {
        if(mService == null) return;
        try {

        	Logger.i(TAG + "::scanBackward] repcnt: " + repcnt + " delta: " + delta);
        	
            if(repcnt == 0) {
                mStartSeekPos = mService.position();
                mLastSeekEventTime = 0;
            } else {
                if(delta < 5000) {
                    // seek at 10x speed for the first 5 seconds
                    delta = delta * 10; 
                } else { 
                    // seek at 40x after that
                    delta = 50000 + (delta - 5000) * 40;
                }
                long newpos = mStartSeekPos - delta;
                // Passing the start of the track moves to the previous one and adds its duration
                // to both positions, so the scan continues back from near its end.
                if (newpos < 0) {
                    // move to previous track
                    mService.prev();
                    long duration = mService.duration();
                    mStartSeekPos += duration;
                    newpos += duration;
                }
                // Seeks are sent only after the scan has advanced more than 250 ms past the last
                // seek, or on the final event, which limits service calls during a long hold.
                if (((delta - mLastSeekEventTime) > 250) || repcnt < 0){
                    mService.seek(newpos);
                    mLastSeekEventTime = delta;
                }
                // While the button is held the display shows the target; the final event clears
                // the override so the live position takes over.
                if (repcnt >= 0) {
                    mPosOverride = newpos;
                } else {
                    mPosOverride = -1;
                }
                refreshNow();
            }
        } catch (RemoteException ex) {
        	Logger.e(TAG + "::scanBackward] RemoteException e: " + ex.toString());
        }
    }
    
    private void scanForward(int repcnt, long delta) {
        if(mService == null) return;
        try {
        	
        	Logger.i(TAG + "::scanForward] repcnt: " + repcnt + " delta: " + delta);
        	
            if(repcnt == 0) {
                mStartSeekPos = mService.position();
                mLastSeekEventTime = 0;
            } else {
                if(delta < 5000) {
                    // seek at 10x speed for the first 5 seconds
                    delta = delta * 10; 
                } else { 
                    // seek at 40x after that
                    delta = 50000 + (delta - 5000) * 40;
                }
                // Mirrors scanBackward but moves forward from mStartSeekPos with the same 10x and
                // then 40x speeds.
                long newpos = mStartSeekPos + delta;
                long duration = mService.duration();
                // Reaching the duration moves to the next track, and the old duration is
                // subtracted so the scan carries over into the new track.
                if (newpos >= duration) {
                    // move to next track
                    mService.next();
                    mStartSeekPos -= duration; // is OK to go negative
                    newpos -= duration;
                }
                if (((delta - mLastSeekEventTime) > 250) || repcnt < 0){
                    mService.seek(newpos);
                    mLastSeekEventTime = delta;
                }
                if (repcnt >= 0) {
                    mPosOverride = newpos;
                } else {
                    mPosOverride = -1;
                }
                refreshNow();
            }
        } catch (RemoteException ex) {
        	Logger.e(TAG + "::scanForward] RemoteException e: " + ex.toString());
        }
    }
    
    /**
     * Throttle reference shared by the scans, which store a scaled scan distance in it, and by the
     * seek listener, which stores elapsedRealtime ms.
     */
    private long mLastSeekEventTime;
    
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
    	
    	public void onStartTrackingTouch(SeekBar bar) {
    		Logger.d(TAG + "::mSeekListener] onStartTrackingTouch");
			// Stamping the time here means a release within 150 ms of touching does not seek.
			mLastSeekEventTime = SystemClock.elapsedRealtime();
			mFromTouch = true;
	    }
		
	    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
	    	
	    	Logger.d(TAG + "::mSeekListener] onProgressChanged");
	    	
	        // Programmatic setProgress calls arrive with fromuser false and are ignored, so
	        // refreshNow updating the bar never causes a seek.
	        if (!fromuser || (mService == null)) return;
	        
	        long now = SystemClock.elapsedRealtime();
	        
	        // During a drag only the time label is previewed, at duration*progress/1000 ms.
	        if (mFromTouch) {
	        	refreshNow2((mDuration * progress) / 1000);
	        }
	        else {
		        // Seeks that do not come from touch, such as key input, are limited to one per 250
		        // ms.
		        if ((now - mLastSeekEventTime) > 250) {
		            mLastSeekEventTime = now;
		            mPosOverride = (mDuration * progress) / 1000;
		            
		            Logger.d("------------------------------- onProgressChanged  mDuration:" 
		            		+ mDuration + "  progress:" + progress);
		            try {
		            	if (mService.isUseDurationOfMp3()) {
				            // Clamps seeks short of the end: 5 s when the service uses the MP3
				            // duration, otherwise 1.5 s. For example, with duration 180,000 and
				            // progress 1000, the 180,000 target becomes 175,000.
				            if(mPosOverride >= (mDuration - 5000)) {
				            	mPosOverride = mDuration - 5000;
				            }
		            	}
		            	else {
				            if(mPosOverride >= (mDuration - 1500)) {
				            	mPosOverride = mDuration - 1500;
				            }
		            	}
		            	mService.seek(mPosOverride);
		        	} catch (RemoteException ex) {
		        	}
		        	
		        	if (! mFromTouch) {
			            refreshNow();
			            mPosOverride = -1;
		        	}
		        }
	        }
	    }
	
	    public void onStopTrackingTouch(SeekBar bar) {
    		Logger.e(TAG + "::mSeekListener] onStopTrackingTouch");
	        
    		long now = SystemClock.elapsedRealtime();
	        
	        // The seek from a drag is applied once, on release, using the bar's final value and
	        // the same end clamps.
	        if ((now - mLastSeekEventTime) > 150) {
	        	mLastSeekEventTime = now;
	            mPosOverride = (mDuration * mProgress.getProgress()) / 1000;
	            
	            Logger.d("------------------------------- onProgressChanged  mDuration:" 
	            		+ mDuration + "  progress:" + mProgress.getProgress());
	            try {
	            	if (mService.isUseDurationOfMp3()) {
			            if(mPosOverride >= (mDuration - 5000)) {
			            	mPosOverride = mDuration - 5000;
			            }
	            	}
	            	else {
			            if(mPosOverride >= (mDuration - 1500)) {
			            	mPosOverride = mDuration - 1500;
			            }
	            	}
	            	mService.seek(mPosOverride);
	        	} catch (RemoteException ex) {
	        	}
	            refreshNow();	        	
	        }
	        
	        // Cleared on every release, even when no seek was made, so refreshNow goes back to the
	        // live position and drags stop previewing.
	        mPosOverride = -1;
	        mFromTouch = false;
	        
	        if (mService != null) {
	        	try {
					int pos = (int)mService.position();
					int duration = (int)mService.duration();
					String filePath = mService.getPath();
					
        		    // After a drag on a streamed path with a positive position and duration, the
        		    // same pair of delayed completion requests as in refreshNow is sent.
        		    if( 0 < pos && 0 < duration && filePath != null 
        		    		&& filePath.toLowerCase().startsWith(ConnectInfo.REQUEST_PROTOCOL) ) {
        		    	mService.sendMsgDelayedComplete(1000, pos, duration, filePath);
        		    	mService.sendMsgDelayedComplete(2000, pos, duration, filePath);
                	}
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
	        }
	    }
    };

    /**
     * Consecutive stalled refreshes counted by refreshNow; it resets whenever the bar moves,
     * playback stops, or the MP3-duration mode is off.
     */
    private int exitMediaPosCheckCount = 0;
    private static final int EXIT_MEDIA_SERVICE_TIME	= 10;

    /**
     * Toggles by the service's current state, then redraws the time and button at once instead of
     * waiting for the refresh loop or a broadcast.
     */
    private void doPauseResume() {
    	
    	Logger.i(TAG + "::doPauseResume] ");
    	
        try {
            if(mService != null) {
                if (mService.isPlaying()) {
                	Logger.i(TAG + "::doPauseResume] service is Playing ");
                    mService.pause();
                } else {
                    mService.play();
                }
                refreshNow();
                setPauseButtonImage();
            }
        } catch (RemoteException ex) {
        	Logger.e(TAG + "::doPauseResume] RemoteException e: " + ex.toString());
        }
    }
    
    private void setPauseButtonImage() {
        try {
    		// A null service or a RemoteException leaves or shows the play image.
    		if(mService != null && mService.isPlaying()) {
    			mPauseButton.setBackgroundResource(R.drawable.music_pause);
    		} else {
    			mPauseButton.setBackgroundResource(R.drawable.music_play);
    		}
        } catch (RemoteException ex) {}
    }

    private View.OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Logger.i(TAG + "::mPrevListener] onClick");
            if (mService != null) {
                try {
                    // Within the first 2 s the button goes to the previous track; later it
                    // restarts the current track from 0 and plays.
                    if(mService.position() < 2000) {
                        mService.prev();
                    } else {
                        mService.seek(0);
                        mService.play();
                    }
                } catch (RemoteException ex) {
                }
            }
        }
    };
    
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Logger.i(TAG + "::mNextListener] onClick");
            if (mService != null) {
                try {
                	mService.next();
                } catch (RemoteException ex) {
                }
            }
        }
    };
    
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Logger.i(TAG + "::mPauseListener] onClick");
            doPauseResume();
        }
    };
    
    private View.OnClickListener mListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Logger.i(TAG + "::back OnClickListener] onClick");
			onBackPressed();
        }
    };
    
    /**
     * Keeps at most one REFRESH pending. The message is obtained before removeMessages, but that
     * is safe because it is not queued until sendMessageDelayed.
     */
    private void queueNextRefresh(long delay) {
    	
    	Logger.d(TAG + "::queueNextRefresh] delay: " + delay + " paused: " + paused);
    	
    	if (!paused) {
	        Message msg = mMusicPlayerHandler.obtainMessage(REFRESH);
	        mMusicPlayerHandler.removeMessages(REFRESH);
	        mMusicPlayerHandler.sendMessageDelayed(msg, delay);
    	}
    }
    
    /**
     * Main-thread handler that drives the refresh loop, shows the service-start error and applies
     * decoded album art.
     */
    private final Handler mMusicPlayerHandler = new Handler() {
    	
    	@Override
        public void handleMessage(Message msg) {
    		if( msg == null ) return;
        	
            switch (msg.what) {
                case REFRESH:
                	long next = refreshNow();
                    queueNextRefresh(next);
                break;
                case QUIT:
            	    InfoDialog infoDialog = new InfoDialog(MusicPlayer.this, R.string.service_start_error_title, R.string.service_start_error_msg);
            	    infoDialog.show();
                    break;
                case ALBUM_ART_DECODED:
                    // A null obj clears the image; this is how the 300 ms clear scheduled by the
                    // art loaders takes effect.
                    mAlbumImg.setImageBitmap((Bitmap)msg.obj);
                    mAlbumImg.getDrawable().setDither(true);
                    break;
                default:
                	break;
            }
        }
    };
    
    /**
     * Runs on the worker thread. mAlbumId remembers the last album decoded, so a repeat request
     * for the same non-negative album id is skipped.
     */
    public class AlbumArtHandler extends Handler {
        private long mAlbumId = -1;
        
        public AlbumArtHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        	
        	if( msg == null ) return;
        	
            long albumid = ((AlbumSongIdWrapper) msg.obj).albumid;
            long songid = ((AlbumSongIdWrapper) msg.obj).songid;
            if (msg.what == GET_ALBUM_ART && (mAlbumId != albumid || albumid < 0)) {
            	// clear the album art if decoding the new image takes longer than 300 ms
                Message numsg = mMusicPlayerHandler.obtainMessage(ALBUM_ART_DECODED, null);
                mMusicPlayerHandler.removeMessages(ALBUM_ART_DECODED);
                mMusicPlayerHandler.sendMessageDelayed(numsg, 300);
                Bitmap bm = MusicUtility.getArtwork(MusicPlayer.this, songid, albumid);
                
                // Without artwork the bundled background is used and the album id is recorded as
                // -1, so the next request always decodes again.
                if (bm == null) {
                    albumid = -1;
                    BitmapDrawable dbitmap = (BitmapDrawable) getResources().getDrawable(R.drawable.musicplay_bg);
                    bm = dbitmap.getBitmap();
                }
                if (bm != null) {
                    numsg = mMusicPlayerHandler.obtainMessage(ALBUM_ART_DECODED, bm);
                    mMusicPlayerHandler.removeMessages(ALBUM_ART_DECODED);
                    mMusicPlayerHandler.sendMessage(numsg);
                }
                mAlbumId = albumid;
            }
        }
    }
    
    /**
     * One-button message dialog: the cancel button is hidden, and it cannot be cancelled, so only
     * the first button dismisses it.
     */
    public class InfoDialog extends Dialog implements android.view.View.OnClickListener
    {
    	final Context mContext;
        TextView title;
        ImageButton cancelButton;
        ImageButton saveButton;
        
	    public InfoDialog(Context context, int resTitle, int msgId)
	    {
	    	super(context);
	    	mContext = context;
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.dialog_message);
	        TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
	        dialogTitle.setText(resTitle);

	        title = (TextView)findViewById(R.id.message);
	        saveButton = (ImageButton)findViewById(R.id.button1);
	        cancelButton = (ImageButton)findViewById(R.id.button2);
	        
	        title.setText(msgId);
	        
	        setCancelable(false);
	        
	        saveButton.setOnClickListener(this);
	        cancelButton.setVisibility(View.GONE);
    	}

		public void onClick(View v)
		{
			int item = v.getId();
			if(R.id.button1 == item) {
				dismiss();
			}
		}
    }
    

    public boolean onTouch(View v, MotionEvent event) {
    	return false;
    }

    /**
     * Downloads art on a background thread; onPostExecute then runs on the UI thread and hands the
     * result to mMusicPlayerHandler.
     */
    public class getImageTask extends AsyncTask<String, Void, Bitmap> {
		
		protected IData item = null;
		protected OnDownloadedImage mListenerFinished;
	    private String url;

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return downloadBitmap(url);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// A cancelled task is treated like a failed download and shows the default background.
			if (isCancelled()) {
				bitmap = null;
			}
			
			// Both branches below remove this delayed clear at once and send their own bitmap, so
			// here the 300 ms clear never shows.
			Message numsg = mMusicPlayerHandler.obtainMessage(ALBUM_ART_DECODED, null);
            mMusicPlayerHandler.removeMessages(ALBUM_ART_DECODED);
            mMusicPlayerHandler.sendMessageDelayed(numsg, 300);
			
			if(bitmap != null) {
				// Downloaded art is scaled to 300 by 300 px before display; the bundled background
				// is used at its own size.
				Bitmap resized = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
				
				numsg = mMusicPlayerHandler.obtainMessage(ALBUM_ART_DECODED, resized);
	            mMusicPlayerHandler.removeMessages(ALBUM_ART_DECODED);
	            mMusicPlayerHandler.sendMessage(numsg);
			}
			else {
				BitmapDrawable dbitmap = (BitmapDrawable) getResources().getDrawable(R.drawable.musicplay_bg);
                bitmap = dbitmap.getBitmap();
                
				numsg = mMusicPlayerHandler.obtainMessage(ALBUM_ART_DECODED, bitmap);
                mMusicPlayerHandler.removeMessages(ALBUM_ART_DECODED);
                mMusicPlayerHandler.sendMessage(numsg);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		Bitmap downloadBitmap(String url) {
			// A blank or whitespace-only URL returns null without creating a client.
			if( !StringUtil.isTrimEmpty(url) ) {
		    	HttpClient webClient = AndroidHttpClient.newInstance("Android");
		        final HttpGet getRequest = new HttpGet(url);
		        
				try {
		            HttpResponse response = webClient.execute(getRequest);
		            final int statusCode = response.getStatusLine().getStatusCode();
		            // Any status other than 200 counts as no image.
		            if (statusCode != HttpStatus.SC_OK) { 
		                Logger.i("MusicPlayer Error " + statusCode + " while retrieving bitmap from " + url); 
		                return null;
		            }
		            
		            final HttpEntity entity = response.getEntity();
		            if (entity != null) {
		                InputStream inputStream = null;
		                try {
		                    inputStream = entity.getContent(); 
		    		        // decodeStream returns null when the data is not a decodable image;
		    		        // the stream is closed and the entity consumed in either case.
		    		        return BitmapFactory.decodeStream(inputStream);
		                } finally {
		                    if (inputStream != null) {
		                        inputStream.close();  
		                    }
		                    entity.consumeContent();
		                }
		            }
		        } catch (IOException e) {
		            // Each failure aborts the request and falls through to return null, so callers
		            // see only a bitmap or null.
		            getRequest.abort();
		            Logger.i("MusicPlayer I/O error while retrieving bitmap from " + url); 
		        } catch (IllegalStateException e) {
		        	getRequest.abort();
		            Logger.i("MusicPlayer Incorrect URL(IllegalStateException): " + url);
		        } catch (Exception e) {
		            getRequest.abort();
		            Logger.i("MusicPlayer Error while retrieving bitmap from " + url); 
		        } finally {
		            // The client is closed in every case, including early returns, which releases
		            // its connections.
		            if ((webClient instanceof AndroidHttpClient)) {
		                ((AndroidHttpClient) webClient).close();
		            }
		        }
			}
	        return null;
		}
	}
    
}
