/*
 * Plays a recorded MJPEG file, named by a MjpegRecData intent extra, by streaming it over HTTP
 * into a MjpegView. onCreate acquires a LockerUtil, starts an MJPEGThread that opens the stream
 * with the application's home monitor cookie store and hands it to the view, and registers a
 * connectivity receiver. mMainHandler does all spinner and notice updates: a self-rescheduling
 * DISMISS_DIALOG poll toggles the spinner, while the view's listener and the receiver send
 * completion or error messages. The first connected network type, plus its Wi-Fi BSSID, becomes a
 * baseline, and a change from it cancels the stream thread.
 */
package com.torvato.ui.homemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.CancelableThread;
import com.torvato.lib.core.util.LockerUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.HomeMonitoringTask;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.lib.xml.vo.CamInfoData;
import com.torvato.lib.xml.vo.MjpegRecData;
import com.torvato.ui.MDActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HomeMonitorPlayer extends MDActivity implements View.OnClickListener{
	public static final String INTENT_REC_DATA = "home_monitor_play.rec.data";
	/**
	 * Message codes handled by mMainHandler; only the what value is read, never arguments.
	 */
	private final int DISMISS_DIALOG = 1000;
	private final int DISMISS_DIALOG_REMOVE_ERROR = 7000;
	private final int REC_FILE_PLAY_COMPLETE = 8000;
	private final int DISMISS_DIALOG_REMOVE = 9000;
	private final int NETWORK_CHANGE_ERROR = 10000;
	
	private View mLayoutTop = null;
	
	private ImageButton mBtnTopBack;
	private MjpegView mMjpegView;
	private ProgressBar mJpegProgressBar;
	private LockerUtil mPlayerLocker;
	private MjpegRecData mMjpegRecData = null;
	private MJPEGThread mMjpegThread = null;
	private int mPlayCurrentPos = 0;
	private TextView mPlayComplete = null;
	private BroadcastReceiver mConnReceiver = null;
	
	/**
	 * Baseline connection type name and Wi-Fi BSSID recorded by currentConnectionUpdate; null
	 * means no baseline yet, and both are cleared whenever a change is reported.
	 */
	private String orgConnName=null,orgWiFiBSSID=null;
	

	private TextView mTitleView;
	
	  /**
	   * Created while the activity is constructed, so its messages run on the main thread,
	   * including those sent from the stream thread and the view listener, and may touch views.
	   */
	  private Handler mMainHandler=  new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg == null){
					return;
				}else{
					switch (msg.what) {
					case NETWORK_CHANGE_ERROR:
						{
							Logger.d("  NETWORK_CHANGE_ERROR  ");
							if(mMjpegThread != null){
								// Cancelling also removes pending DISMISS_DIALOG polls and stops
								// playback, so the spinner loop ends here.
								mMjpegThread.requestCancelAndWait();
								mMjpegThread = null;
							}
							
							mJpegProgressBar.setVisibility(View.GONE);
							
							mPlayComplete.setText(R.string.home_mon_error_net);
							mPlayComplete.setVisibility(View.VISIBLE);
							
							application.ToastShow(HomeMonitorPlayer.this,R.string.home_mon_error_net, Toast.LENGTH_LONG);
							Logger.d("  NETWORK_CHANGE_ERROR 2  ");
							Logger.d("  NETWORK_CHANGE_ERROR 3  ");
						}
						break;
					case DISMISS_DIALOG_REMOVE_ERROR:
						mJpegProgressBar.setVisibility(View.GONE);
						
						mPlayComplete.setText(R.string.home_mon_error_net);
						mPlayComplete.setVisibility(View.VISIBLE);
						
						application.ToastShow(HomeMonitorPlayer.this,R.string.home_mon_error_net, Toast.LENGTH_LONG);
						break;
					// The poll reschedules itself, so the pending DISMISS_DIALOG must be removed
					// to stop it.
					case DISMISS_DIALOG_REMOVE:
						removeMessages(DISMISS_DIALOG);
						mJpegProgressBar.setVisibility(View.GONE);
						
						break;
					case DISMISS_DIALOG:
						// The spinner hides only while the view is playing and its position is
						// past mPlayCurrentPos, e.g. 0 against 3 hides it and 0 against 0 shows
						// it; when not playing it stays visible.
						if(mMjpegView != null && mMjpegView.isPlaying()){
							int newPlayCurrentPos = mMjpegView.getCurrentPos();
	
							if(mPlayCurrentPos < newPlayCurrentPos){
								mJpegProgressBar.setVisibility(View.GONE);
							}else{
								mJpegProgressBar.setVisibility(View.VISIBLE);
							}
						}else{
							mJpegProgressBar.setVisibility(View.VISIBLE);
						}
						
						// Re-posts itself every 500 ms until some path removes DISMISS_DIALOG.
						mMainHandler.sendEmptyMessageDelayed(DISMISS_DIALOG,500);
						break;
					case REC_FILE_PLAY_COMPLETE:
						mJpegProgressBar.setVisibility(View.GONE);
						
						mPlayComplete.setText(R.string.home_mon_rec_play_complete_noti);
						mPlayComplete.setVisibility(View.VISIBLE);
						
						application.ToastShow(HomeMonitorPlayer.this,R.string.home_mon_rec_play_complete_noti, Toast.LENGTH_LONG);
						break;
					default:
						break;
					}
				}
				
			}
		};

	
	@Override
	protected void setEvent() {
		mBtnTopBack.setOnClickListener(this);
		mMjpegView.setHomeMonitorListener(mIHomeMonListener);
	}
	@Override
	protected void setUI() {
		mTitleView = (TextView) findViewById(R.id.top_title_view);
		mTitleView.setText(R.string.recorded_file);
		((ImageView)findViewById(R.id.top_btn_search)).setVisibility(View.INVISIBLE);
		mLayoutTop = findViewById(R.id.menu_top_layout);
		mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);
		
		mMjpegView = (MjpegView)findViewById(R.id.mMJPEGPlayer);
		mJpegProgressBar = (ProgressBar)findViewById(R.id.homemonitoring_player_progress_large);
		
		TextView finNamView = (TextView) findViewById(R.id.fileName);
		TextView createDateView = (TextView) findViewById(R.id.createDate);
		
		finNamView.setText(mMjpegRecData.fileName);
		createDateView.setText(mMjpegRecData.recordingDate);
		
		mPlayComplete = (TextView) findViewById(R.id.playComplete);
		mPlayComplete.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onClick(View v) {
		int item = v.getId();
		if (R.id.top_btn_back == item) {
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_monitoring_player);
		
		// getIntentData must run first because setUI reads fileName and recordingDate from
		// mMjpegRecData, and setUI must precede setEvent, which uses the views it finds.
		getIntentData();
		setUI();
		setEvent();

		mPlayerLocker = new LockerUtil(getBaseContext(), "MyDAta Home Monitoring Player");
		  
		 // Released again in onBackPressed and onDestroy.
		 mPlayerLocker.lock();
		 
		
		// Applies the top-bar rule of onConfigurationChanged to the current system orientation at
		// start; mLayoutTop must already be set by setUI.
		Resources r = Resources.getSystem();
		Configuration config = r.getConfiguration();
		
		onConfigurationChanged(config);

		// Streaming starts before the receiver exists, so the network baseline is recorded only
		// when a connectivity broadcast arrives.
		mJpegRead();
		
 	    /**네트워크 체크를 위한 리시버**/
        mConnReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(
                        ConnectivityManager.CONNECTIVITY_ACTION)){
					currentConnectionUpdate();
                }
			}

		};
		    
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         
		registerReceiver(mConnReceiver, filter);
		
	}
	/**현재 연결 상태 갱신**/
	private void currentConnectionUpdate(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        
        // This block only logs the active and Wi-Fi network states.
        if(activeNetInfo != null){
        	Logger.d("---------------------------------- NETWORK_CHANGE_ERROR --------------------------activeNetInfo.getTypeName():"+activeNetInfo.getTypeName());        	
            Logger.d("--------------------------------------------isConnected:"+activeNetInfo.isConnected());
            Logger.d("--------------------------------------------isFailover:"+activeNetInfo.isFailover());
            Logger.d("--------------------------------------------isAvailable:"+activeNetInfo.isAvailable());
            Logger.d("--------------------------------------------getDetailedState:"+activeNetInfo.getDetailedState().toString());
            
            if(wifiNetInfo != null){
	            Logger.d("--------------------------------------------isConnected:"+wifiNetInfo.isConnected());
	            Logger.d("--------------------------------------------isFailover:"+wifiNetInfo.isFailover());
	            Logger.d("--------------------------------------------isAvailable:"+wifiNetInfo.isAvailable());
	            Logger.d("--------------------------------------------getDetailedState:"+wifiNetInfo.getDetailedState().toString());
            }else{
            	Logger.d("---------------------------------- NETWORK_CHANGE_ERROR --------------------------wifiNetInfo     :null");
            }
        }else{
        	Logger.d("---------------------------------- NETWORK_CHANGE_ERROR --------------------------activeNetInfo:null");
        }
        
        // Without a baseline, a connected active network becomes the baseline (BSSID only for
        // Wi-Fi); otherwise nothing is recorded. With a baseline, playback goes on only when
        // equalData matches the type name and either Wi-Fi is connected to the same BSSID or
        // mobile is connected with Wi-Fi down. Every other case, including no active network even
        // without a baseline, clears the baseline and sends NETWORK_CHANGE_ERROR, so the next
        // connected broadcast records a new one. Example: baseline WIFI, active type becomes
        // MOBILE, names differ, error sent.
        if(activeNetInfo != null){
            if(StringUtil.isNull(orgConnName)){
            	
            	if(activeNetInfo.isConnected()){
            		orgConnName = activeNetInfo.getTypeName();
            		
            		if(StringUtil.equalIgnoreCaseData(orgConnName,"wifi")){
            			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            			orgWiFiBSSID = wifiInfo.getBSSID();
            		}
            		
            	}
            	
            }else{
            	
            	String newConnName = activeNetInfo.getTypeName();
            	
            	if(StringUtil.equalData(orgConnName,newConnName)){
            		
            		if(StringUtil.equalIgnoreCaseData(newConnName,"wifi")){
            			
            			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            			WifiInfo wifiInfo       = wifiManager.getConnectionInfo();
            			String newBSSID         = wifiInfo.getBSSID();
            			
            			if(StringUtil.equalData(orgWiFiBSSID,newBSSID) && activeNetInfo.isConnected()){
            				orgWiFiBSSID = newBSSID;
            				orgConnName  = newConnName;
            			}else{
            				orgWiFiBSSID = orgConnName = null;
                    		mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
            			}
            			
            		}else if(StringUtil.equalIgnoreCaseData(newConnName,"mobile") && activeNetInfo.isConnected()){
            			orgWiFiBSSID = null;
            			orgConnName = newConnName;
            			
            			// Mobile with Wi-Fi also connected is treated as a change.
            			if(wifiNetInfo != null && wifiNetInfo.isConnected()){
            				orgWiFiBSSID = orgConnName = null;
                    		mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
            			}
            			
            		}else{
            			orgWiFiBSSID = orgConnName = null;
                		mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
            		}
            		
            	}else{
            		orgWiFiBSSID = orgConnName = null;
            		mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
            	}
            	
            }
        }else{
        	orgWiFiBSSID = orgConnName = null;
    		mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
        }

	}
	
	/**
	 * intent요청을 통한 전달 데이터를 취득한다.
	 */
	private void getIntentData() {
		// A missing extra leaves mMjpegRecData null, and setUI then throws when reading its
		// fields.
		mMjpegRecData = getIntent().getParcelableExtra(INTENT_REC_DATA);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Only a blocked or waiting view thread, as left by onPause, is resumed: the completion
		// text is hidden, the thread woken and the spinner poll restarted.
		if(mMjpegView != null){
			mMjpegView.setWait(false);
			
			Thread.State state = mMjpegView.getState();
			
			switch(state){
				case BLOCKED:
				case TIMED_WAITING:
				case WAITING:
					mPlayComplete.setVisibility(View.GONE);
					mMjpegView.notifyThread();
					mMainHandler.sendEmptyMessage(DISMISS_DIALOG);
					
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		// The wait flag guard keeps repeated pauses from resending the stop; DISMISS_DIALOG_REMOVE
		// then hides the spinner.
		if(mMjpegView != null && mMjpegView.isWait() == false){
			mMjpegView.setWait(true);
			
			mMainHandler.removeMessages(DISMISS_DIALOG);
			mMainHandler.sendEmptyMessage(DISMISS_DIALOG_REMOVE);
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
            
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	mLayoutTop.setVisibility(View.GONE);
        } else{
        	mLayoutTop.setVisibility(View.VISIBLE);
        }
    }
	
	
	@Override
	public void onBackPressed() {
		
		// The stream thread is cancelled and the locker released before the activity finishes.
		if(mMjpegThread != null){
			mMjpegThread.requestCancelAndWait();
			mMjpegThread = null;
		}
		
		mPlayerLocker.release();
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		// Unregistering stops connectivity callbacks from sending error messages after destroy.
		if(mConnReceiver != null){
			unregisterReceiver(mConnReceiver);
			
			mConnReceiver = null;
		}
		
		if(mMjpegThread != null){
			mMjpegThread.requestCancelAndWait();
			mMjpegThread = null;
		}
		
		mPlayerLocker.release();
		
		super.onDestroy();
	}

	public void mJpegRead(){
		// Any running stream thread is cancelled first so only one connection and one playback
		// exist at a time.
		if(mMjpegThread != null){
			mMjpegThread.requestCancelAndWait();
			mMjpegThread = null;
		}
		
		// Constructed here on the main thread, so the thread's own Handler field is bound to the
		// main looper and its posts run there.
		mMjpegThread = new MJPEGThread();
		mMjpegThread.start();
	}
	/**
	 * Worker thread that opens the recording stream and gives it to mMjpegView;
	 * requestCancelAndWait and shutdown tear down its HTTP client and entity.
	 */
	class MJPEGThread extends CancelableThread{
		Handler mHandler = new Handler();
		MjpegInputStream mMjpegInputStream = null;
		/**
		 * Volatile because read assigns it on the worker thread while requestCancelAndWait reads
		 * it on the main thread.
		 */
		volatile DefaultHttpClient mHttpclient = null;
		HttpEntity        mEntity     = null;
		
		@Override
		public void run() {
			
			if(mMjpegRecData != null){
				// Starts the spinner poll while the request is in flight.
				mMainHandler.sendEmptyMessage(DISMISS_DIALOG);
				
				CookieStore cookieStore = application.getHomeMonitorCookieStore();

				MjpegInputStream mjpegInputStream = read(cookieStore);
				mMjpegInputStream = mjpegInputStream;
				
				// Null means the request failed; the toast and the poll stop are posted to the
				// main thread.
				if(mjpegInputStream == null){
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							application.ToastShow(HomeMonitorPlayer.this,R.string.home_monitor_usbstream_error, Toast.LENGTH_LONG);
							
							mMainHandler.sendEmptyMessage(DISMISS_DIALOG_REMOVE);
						}
					});
					return;
				}
				
				if(mMjpegView != null){
					mMjpegView.setSource(mjpegInputStream);
					
					mMjpegView.setPlayType(1);
					mMjpegView.setDisplayMode(8);
					mMjpegView.showFps(true);
				}
			}
		}
		
		/**
		 * HomeMonitoringTask.isHomeMonitoringHttpPost picks POST or GET; either way the parameters
		 * stay in the URI query, so a POST carries no body.
		 */
		protected HttpUriRequest getMethodType(String uri){
			
			if(HomeMonitoringTask.isHomeMonitoringHttpPost == true){
				return new HttpPost(uri);
			}else{
				return new HttpGet(uri);
			}
		}
		
		public MjpegInputStream read(CookieStore cookieStore) {
    		
    		// Releases any entity and client left from an earlier call before a new client
    		// replaces them.
    		shutdown();
            mHttpclient = new DefaultHttpClient();
            
            try{
            	
            	List <NameValuePair> params = new ArrayList <NameValuePair>();
            	params.add(new BasicNameValuePair("user_action", "download.home_monitoring"));
            	// Joins recordingPath and fileName with a slash, e.g. "rec" and "a.avi" give
            	// "rec/a.avi" before URL encoding.
            	params.add(new BasicNameValuePair("path",mMjpegRecData.recordingPath+"/"+mMjpegRecData.fileName));
            	
            	String urlQuery = URLEncodedUtils.format(params, ConnectInfo.REQUEST_ENCODING);
            	
            	// Yields the command path, "?", then the encoded pairs, e.g.
            	// "...?user_action=download.home_monitoring&path=...".
            	urlQuery = XMLProtocol.RequestHomeMonitorCommand.HOME_MONITOR_REC_DOWN.getCommand() + "?" + urlQuery;
            	
            	HttpUriRequest httpRequest = getMethodType(urlQuery);
            	
        		Logger.d("Stream read:" + httpRequest.getRequestLine().toString());
            	mHttpclient.setCookieStore(cookieStore);
            	
            	HttpResponse res = mHttpclient.execute(httpRequest);
            	
            	mEntity = res.getEntity();
            	
            	Logger.d("httpRequest getRequestLine():"+httpRequest.getRequestLine().toString());
                
                // The stream wraps the live entity content, so mEntity stays open during playback
                // until shutdown consumes it.
                return new MjpegInputStream(mEntity.getContent());                
            } catch (ClientProtocolException e) {
            	Logger.d(e.getMessage());
            	shutdown();
            } catch (IOException e) {
            	Logger.d(e.getMessage());
            	shutdown();
            }

            return null;
            
		}
		
		@Override
		public void requestCancelAndWait() {
			// Touches views, so it is called from the main thread. The connection manager is shut
			// down first so a blocked request returns, then after the base cancel it stops the
			// spinner poll and playback, then closes the connection.
			DefaultHttpClient httpclient = mHttpclient;
			if(httpclient != null){
				httpclient.getConnectionManager().shutdown();
			}
			super.requestCancelAndWait();
			
			HomeMonitorPlayer.this.mMainHandler.removeMessages(DISMISS_DIALOG);
			HomeMonitorPlayer.this.mJpegProgressBar.setVisibility(View.GONE);
			HomeMonitorPlayer.this.mMjpegView.stopPlayback();
			shutdown();
		}
		
		public void shutdown(){
			// An IOException while consuming is printed and ignored so the connection manager is
			// still shut down.
			if(mEntity != null){
				try {
					mEntity.consumeContent();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

    		if(mHttpclient != null){
    			mHttpclient.getConnectionManager().shutdown();
    		}
		}
	}

	/**
	 * Turns playback events from mMjpegView into mMainHandler messages so UI changes happen on the
	 * main thread.
	 */
	private IHomeMonitorListener mIHomeMonListener = new IHomeMonitorListener() {
		
		@Override
		public void onRequestStreamStop(CamInfoData camData) {
		}
		
		@Override
		public void onError(CamInfoData data, int telCode) {
			// Codes 0 and 4 are ignored; any other code stops the poll and shows the network
			// error.
			if(telCode != 0 && 4 != telCode)
			{
				mMainHandler.removeMessages(DISMISS_DIALOG);
				mMainHandler.sendEmptyMessage(DISMISS_DIALOG_REMOVE_ERROR);
			}
		}
		
		@Override
		public void onEOF() {
			// The spinner poll is stopped before the completion notice is shown.
			mMainHandler.removeMessages(DISMISS_DIALOG);
			mMainHandler.sendEmptyMessage(REC_FILE_PLAY_COMPLETE);
			
		}
	};
}
