/*
 * Drives a live camera screen: it asks a server for a list of USB cameras, has the server open a
 * stream for the chosen camera, plays that stream in an MjpegView, and lets the user start and
 * stop a server-side recording. The camera list arrives through the OnBrowserListener callbacks,
 * and a successful list plays its first camera by posting START_STREAM to mMainHandler. That
 * handler's worker thread asks the server to open the stream, then posts START_STREAM_PLAY, which
 * starts an MJPEGThread. Recording commands run in SetRecAsyncTask and report to mCommandHandler,
 * which switches mViewMode through setMode. A connectivity receiver compares each network change
 * with the first connected network, and session or network failures end in dialogs that log out
 * and return to MyData.
 */
package com.torvato.ui.homemonitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.util.CancelableThread;
import com.torvato.lib.core.util.LockerUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.OnDialogClickListener;
import com.torvato.lib.core.widget.SelectDialog;
import com.torvato.lib.core.widget.WaitDialog;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.ConnectManager;
import com.torvato.lib.xml.HomeMonitoringTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.ParserException;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.lib.xml.vo.CamInfoData;
import com.torvato.ui.MDActivity;
import com.torvato.ui.MyData;
import com.torvato.ui.adapter.CameraSelectAdapter;
import com.torvato.ui.setting.SettingServerList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

/**
 * Acts as its own click listener for the top bar and the record and cancel buttons, and as the
 * listener for the camera-list download, so list results land in onDownloadSuccess, onDownloadFail
 * and onTotalNoMatches below.
 */
public class HomeMonitorView extends MDActivity 
implements View.OnClickListener, OnBrowserListener<IHeader>  {

	/**
	 * Built on the first camera-list click and reused afterwards, so later list refreshes only
	 * call notifyDataSetChanged on its adapter.
	 */
	private CamChangeDialog  mCameraListDialog = null;
	private View mLayoutTop = null;
	/**
	 * Records in onPause whether the view was playing, so onResume knows whether to restart. It is
	 * reset to false after every resume.
	 */
	private boolean mMjpegPausePlaying=false;
	private HomeMonitorUtil mHmonHomeMonitorUtil = new HomeMonitorUtil();
	private MJPEGThread mMJpegThread = null;
	/**
	 * Last camera passed to mJpegRead. onResume replays it when the stream was cancelled in
	 * onPause.
	 */
	private CamInfoData mCurrentPlayCam = null;
	private ProgressBar mJpegProgressBar = null;

	private WaitDialog mWaitDialog = null;

	/**
	 * Holds the camera list from the last download. Every download callback clears it first, and
	 * an empty list makes the camera button show a toast instead of the picker.
	 */
	private Header mCameraHeader = new Header();
	/**
	 * Baseline for the DISMISS_DIALOG tick. A view position above it hides the spinner: for
	 * example, position 0 keeps the spinner shown and position 5 hides it.
	 */
	private int mPlayCurrentPos = 0;

    private CameraSelectAdapter mCameraSelectAdapter = null;
    private SelectDialog mSelectDialog = null;
    /**
     * Delay in milliseconds between RECORD_STATUS polls. The 3000 default is replaced in onCreate
     * by the config_homeMonitorRecordStatus integer resource.
     */
    private int mHomeMonitorRecordStatusTime = 3000;
    
    private BroadcastReceiver mConnReceiver = null;
    
	/**
	 * Wake lock taken in onCreate and released in onDestroy, so the screen stays on for the whole
	 * life of the player.
	 */
	private LockerUtil mPlayerLocker;
	protected final int RESULT_CODE_ACCOUNT = 100;
	
	/**
	 * Message codes for mMainHandler. allMainHandlerRemoveMessages clears all of them except
	 * DISMISS_DIALOG_REMOVE and NETWORK_CHANGE_ERROR.
	 */
	private final int DISMISS_DIALOG = 1000;
	private final int SET_RECORD_TIME = 2000;
	private final int START_STREAM = 3000;
	private final int START_STREAM_PLAY = 4000;
	private final int START_RE_LOGIN = 5000;
	private final int RECORD_STATUS = 6000;
	private final int DISMISS_DIALOG_REMOVE = 7000;
	private final int NETWORK_CHANGE_ERROR = 10000;
	
	/**
	 * Codes passed to SetRecAsyncTask.execute, which come back as msg.what on mCommandHandler.
	 * They go to a different handler than the codes above.
	 */
	private final int REC_START =100;
	private final int REC_STOP =200;
	private final int REC_ERROR =300;
	private final int REC_CLOSE =400;
	
	/**
	 * In REC mode the camera and cancel buttons are hidden, and the back button, Back key and
	 * cancel button ask before stopping the recording.
	 */
	private final int  VIEW_MODE_NORMAL = 0;
	private final int VIEW_MODE_REC = 1;
	
	private int mViewMode = VIEW_MODE_NORMAL;

	private ImageButton mCamSelect,mBtnRecordH,mBtnCancelH;

	private MjpegView mMjpegView;
	/**
	 * Starts at -1 because the record timer fires at once, and that first tick raises it to 0. The
	 * shown time then counts 0, 1, 2 seconds.
	 */
	private int mRecordTime=-1;
	private TextView mTitleView,mRecordTimeView;
	private ImageView mBtnTopBack, mRecordImageView;
	/**
	 * Exists only in REC mode. It is cancelled on every mode change and in finish and onDestroy.
	 */
	private Timer mTimer;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.home_monitoring_view);
		Logger.d("::::onCreate]");
		mHomeMonitorRecordStatusTime = getResources().getInteger(R.integer.config_homeMonitorRecordStatus);
		getDisplaySize();
    	setUI();
    	setEvent();
    	Resources r = Resources.getSystem();
    	Configuration config = r.getConfiguration();
    	// Applies the current orientation once at start, because mLayoutTop's visibility is
    	// otherwise only set when the configuration changes.
    	onConfigurationChanged(config);
    	
		mPlayerLocker = new LockerUtil(getBaseContext(), PowerManager.FULL_WAKE_LOCK, "MyDAta Home Monitoring Player");
		mPlayerLocker.lock();
		mMjpegPausePlaying = false;
		// Either starts the camera-list request or, when not logged in, opens the login screen.
		getUsbCamList();
		
    	// Each CONNECTIVITY_ACTION broadcast runs currentConnectionUpdate. The first one seen with
    	// a connected network sets the baseline that later broadcasts are compared with.
    	mConnReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			if( intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    				currentConnectionUpdate();
    			}
    		}
    	};
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mConnReceiver, filter);
	}

    /**
     * The baseline network's type name and, for Wi-Fi, its BSSID. Null means there is no baseline
     * yet. Every path that reports a change resets both fields to null, so the next connected
     * broadcast starts a new baseline.
     */
    private String orgConnName = null;
    private String orgWiFiBSSID = null;

    /**
     * Posts NETWORK_CHANGE_ERROR whenever the active network no longer matches the baseline.
     * Example: the baseline is type "WIFI" at BSSID A. A broadcast for "WIFI" at BSSID B fails the
     * BSSID check, and a broadcast for "mobile" fails the type-name check, so both reset the
     * baseline and post the error.
     */
    private void currentConnectionUpdate() {
    	ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    	NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    	// No active network at all counts as a change.
    	if( activeNetInfo != null ) {
    		// With no baseline, a network is only recorded once it is connected. Until then,
    		// broadcasts are ignored.
    		if( StringUtil.isNull(orgConnName) ) {
    			if( activeNetInfo.isConnected()) {
    				orgConnName = activeNetInfo.getTypeName();
    				if( StringUtil.equalIgnoreCaseData(orgConnName, "wifi") ) {
    					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    					orgWiFiBSSID = wifiInfo.getBSSID();
    				}
    			}
    		}
    		else {
    			String newConnName = activeNetInfo.getTypeName();
    			// Same type name as the baseline; each type then gets its own check.
    			if( StringUtil.equalData(orgConnName, newConnName) ) {
    				if( StringUtil.equalIgnoreCaseData(newConnName, "wifi") ) {
    					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    					String newBSSID = wifiInfo.getBSSID();
    					
    					// The baseline is kept only for the same access point while it is still
    					// connected. A disconnect on the same access point is reported too.
    					if(StringUtil.equalData(orgWiFiBSSID, newBSSID) && activeNetInfo.isConnected()) {
    						orgWiFiBSSID = newBSSID;
    						orgConnName = newConnName;
    					}
    					else {
    						orgConnName = null;
    						orgWiFiBSSID = null;
    						mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
    					}
    				}
    				else if( StringUtil.equalIgnoreCaseData(newConnName, "mobile") ) {
    					if( activeNetInfo.isConnected()) {
    						orgWiFiBSSID = null;
    						orgConnName = newConnName;
    						
    						if( wifiNetInfo != null && wifiNetInfo. isConnected() ) {
    							orgConnName = null;
    							orgWiFiBSSID = null;
    							mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
    						}
    					}
    					else {
    						// 현재 3G 접속 끊김.
    						orgConnName = null;
    						orgWiFiBSSID = null;
    						mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
    					}
    				}
    				else {
    					orgConnName = null;
    					orgWiFiBSSID = null;
    					mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
    				}
    			}
    			else {
    				orgConnName = null;
    				orgWiFiBSSID = null;
    				mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
    			}
    		}
    	}
    	else {
    		orgConnName = null;
    		orgWiFiBSSID = null;
			mMainHandler.sendEmptyMessage(NETWORK_CHANGE_ERROR);
    	}
    }

	private void getDisplaySize() {
	}
	
	public void onStart() {
		super.onStart();
	}

	/**
	 * In REC mode the stream thread keeps running and only setSkip(true) is set. Otherwise the
	 * thread is cancelled and its connection closed, and onResume restarts it through mJpegRead.
	 */
	public void onPause() {
		super.onPause();
		// Read before the thread is cancelled, because requestCancelAndWait calls stopPlayback.
		if( mMjpegView != null)
			mMjpegPausePlaying = mMjpegView.isPlaying();

		if( VIEW_MODE_REC == mViewMode) {
			if( mMjpegView!= null )mMjpegView.setSkip(true);
		}
		else {
			if( mMJpegThread != null ) {
				mMJpegThread.requestCancelAndWait();
				mMJpegThread = null;
			}
		}
	}

	/**
	 * Both branches require mMjpegPausePlaying, so a screen that was paused while not playing
	 * stays stopped.
	 */
	public void onResume() {
		super.onResume();
		if( VIEW_MODE_REC == mViewMode && mMjpegView != null && mMjpegPausePlaying) {
			mMjpegView.setSkip(false);
		}
		else if( mMjpegView != null && mMjpegPausePlaying) {
			// Goes through START_STREAM, so the server is asked to open the stream again before
			// playback restarts.
			mJpegRead(mCurrentPlayCam);
		}
		mMjpegPausePlaying = false;
	}

	/**
	 * Performs the same steps as finish. The null checks on the receiver, timer, dialog and thread
	 * skip whatever finish has already torn down, which avoids unregistering the receiver twice.
	 */
	protected void onDestroy() {
		if( mConnReceiver != null) {
			unregisterReceiver(mConnReceiver);
			mConnReceiver = null;
		}
		allMainHandlerRemoveMessages();
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
		if( mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
		if( mMJpegThread != null ) {
			mMJpegThread.requestCancelAndWait();
			mMJpegThread = null;
		}
		// Pairs with the lock taken in onCreate.
		mPlayerLocker.release();
		super.onDestroy();
	}
	
	/**
	 * Tears down before finishing: the receiver, timer, stream thread and wait dialog go, queued
	 * handler messages are dropped, and BrowserTaskManager.cancel stops any camera-list download
	 * still in flight.
	 */
	public void finish() {
		if( mConnReceiver != null) {
			unregisterReceiver(mConnReceiver);
			mConnReceiver = null;
		}
		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
		if( mMJpegThread != null ) {
			mMJpegThread.requestCancelAndWait();
			mMJpegThread = null;
		}
		if( mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}

		allMainHandlerRemoveMessages();

		BrowserTaskManager.cancel();
		super.finish();
    }

	/**
	 * Landscape hides the top bar; any other orientation shows it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLayoutTop.setVisibility(View.GONE);
		}
		else {
			mLayoutTop.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the login screen returns RESULT_OK, the camera list is fetched again. Any other result
	 * leaves the screen with no list.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_CODE_ACCOUNT == requestCode) {
			if(Activity.RESULT_OK == resultCode)
			{
				getUsbCamList();
			}
		}
	}

	/**
	 * When logged in, it shows a cancellable wait dialog and starts a HomeMonitoringTask with
	 * action homeMon.getUsbList; the results arrive in the onDownload callbacks. Otherwise it
	 * opens the server list in login mode, whose result returns to onActivityResult.
	 */
	protected void getUsbCamList() {
		if( application.isLoginState() ) {
			// Dismisses any earlier dialog, so that only one wait dialog is tracked.
			// onDownloadSuccess uses that field to decide whether to start playback.
			if(mWaitDialog != null) 
			{
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			mWaitDialog = WaitDialog.show(this, -1, R.string.home_camera_receive, true);
			mWaitDialog.setCancelable(true);
			mWaitDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the wait dialog cancels the download through BrowserTaskManager.
					BrowserTaskManager.cancel();
				}
			});

			HomeMonitoringTask browseTask = new HomeMonitoringTask(this, 0 , this, false);

			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("action", "homeMon.getUsbList");

			// Uses the same cookie store as the stream and recording requests, so they all share
			// one session.
			browseTask.setCookieStore(application.getHomeMonitorCookieStore());
			browseTask.genParams(hash);

			BrowserTaskManager.startDownload(browseTask);
		}
		else {
			SettingServerList.startAccountForResult(this, RESULT_CODE_ACCOUNT, SettingServerList.LIST_MODE_LOGIN);
		}
	}
	
	/**
	 * Requires setUI to have run first, because every field used here is found there.
	 */
	protected void setEvent(){
		mBtnTopBack.setOnClickListener(this);
		mCamSelect.setOnClickListener(this);
		mBtnRecordH.setOnClickListener(this);
		mBtnCancelH.setOnClickListener(this);
		mMjpegView.setHomeMonitorListener(mIHomeMonListener);
	}
    
	protected void setUI() {
		mTitleView = (TextView) findViewById(R.id.top_title_view);
		mTitleView.setText(R.string.main_item_homemonitor);
		mBtnTopBack = (ImageView) findViewById(R.id.top_btn_back);

		ImageView btnSearch = (ImageView) findViewById(R.id.top_btn_search);
		btnSearch.setVisibility(View.INVISIBLE);
		mLayoutTop = findViewById(R.id.menu_top_layout);
		mCamSelect = (ImageButton) findViewById( R.id.cameralist );
		mRecordImageView = (ImageView) findViewById(R.id.icon_homemonitoring_rec);
		mRecordTimeView = (TextView) findViewById(R.id.home_monitoring_record_time);
		mRecordImageView.setVisibility(View.GONE);
		mRecordTimeView.setVisibility(View.GONE);

		mBtnRecordH = (ImageButton) findViewById( R.id.btn_homemonitoring_recordHorizontal );
		mBtnCancelH = (ImageButton) findViewById( R.id.btn_homemonitoring_cancelHorizontal );

		// When ConnectManager.isRecorderable is false, recording can't be started from this
		// screen.
		if( !ConnectManager.isRecorderable) mBtnRecordH.setEnabled(false);
		
		mMjpegView = (MjpegView) findViewById(R.id.mMJPEGPlayer);

		mJpegProgressBar = (ProgressBar) findViewById(R.id.homemonitoring_progress_large); 
	}

	@Override
	public void onClick(View v) {
		int item = v.getId();
		
		if( R.id.top_btn_search == item) {}
		else if( R.id.top_btn_back == item) {
			if( VIEW_MODE_REC == mViewMode ) {
				if(mSelectDialog != null)
				{
					mSelectDialog.cancel();
					mSelectDialog = null;
				}
				// The confirmation's positive click, type 100 in mOnDialogClickListener, sends the
				// stop-recording request.
				mSelectDialog = new SelectDialog(this, R.string.home_mon_rec_stop, R.string.home_mon_rec_stop_yn, mOnDialogClickListener);
				mSelectDialog.show();
			}
			else {
				finish();
			}
		}
		else if(R.id.cameralist == item) {
			if( mViewMode == VIEW_MODE_NORMAL ) {
				// With no cameras loaded, a toast is shown and the picker does not open.
				if( mCameraHeader == null || mCameraHeader.getContentData() == null || mCameraHeader.getContentData().size() == 0)
				{
					application.ToastShow(this, R.string.usb_camlist_empty, 1);
					return;
				}
				
				// The dialog is created once, with item 0 checked. Later clicks show the same
				// instance.
				if(mCameraListDialog == null)
				{
					mCameraSelectAdapter = new CameraSelectAdapter(this, R.layout.view_change_item, mCameraHeader.getContentData());
					mCameraListDialog = new CamChangeDialog(this, R.string.camera_list, mCameraSelectAdapter);
					mCameraListDialog.setItemChecked(0);
					mCameraListDialog.setCamChangeListener(camChangeListener);
				}
				mCameraListDialog.show();
			}
		}
		else if( R.id.btn_homemonitoring_recordHorizontal == item) {
			if( mViewMode == VIEW_MODE_NORMAL ) {
				// Recording can only start while the view is playing a stream.
				if( !mMjpegView.isPlaying() ){
					application.ToastShow(HomeMonitorView.this, R.string.home_mon_support_rec, Toast.LENGTH_LONG);
					return;
				}
				if(mWaitDialog != null) {
					mWaitDialog.cancel();
					mWaitDialog = null;
				}
				mWaitDialog = WaitDialog.show(this, -1, R.string.home_mon_rec_start,true);
				
				// Takes the camera from the running stream thread, so the recording is requested
				// for the camera being shown.
				CamInfoData mCamData = mMJpegThread.mCamData;
				CookieStore cookieStore = application.getHomeMonitorCookieStore();

				// With isRecStart true, the task returns the server's Boolean result to REC_START,
				// which decides whether the mode switches.
				SetRecAsyncTask setRecAsyncTask = new SetRecAsyncTask(true, cookieStore,mCamData);
				setRecAsyncTask.execute(REC_START);
				
			}
			else {
				// In REC mode this button acts as stop, after a confirmation.
				if(mSelectDialog != null)
				{
					mSelectDialog.cancel();
					mSelectDialog = null;
				}
				mSelectDialog = new SelectDialog(this, R.string.home_mon_rec_stop, R.string.home_mon_rec_stop_yn, mOnDialogClickListener);
				mSelectDialog.setObject(1);
				mSelectDialog.show();
			}
		}
		else if( R.id.btn_homemonitoring_cancelHorizontal == item) {
			if( VIEW_MODE_REC == mViewMode ) {
				if(mSelectDialog != null)
				{
					mSelectDialog.cancel();
					mSelectDialog = null;
				}
				mSelectDialog = new SelectDialog(this, R.string.home_mon_rec_stop, R.string.home_mon_rec_stop_yn, mOnDialogClickListener);
				mSelectDialog.show();
			}
			else {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if( VIEW_MODE_REC == mViewMode) {
			if(mSelectDialog != null)
			{
				mSelectDialog.cancel();
				mSelectDialog = null;
			}
			mSelectDialog = new SelectDialog(this, R.string.home_mon_rec_stop, R.string.home_mon_rec_stop_yn, mOnDialogClickListener);
			mSelectDialog.show();
		}
		else {
			super.onBackPressed();
		}
	}
	
	private void allMainHandlerRemoveMessages() {
		mMainHandler.removeMessages(DISMISS_DIALOG);
		mMainHandler.removeMessages(SET_RECORD_TIME);
		mMainHandler.removeMessages(START_STREAM);
		mMainHandler.removeMessages(START_STREAM_PLAY);
		mMainHandler.removeMessages(START_RE_LOGIN);
		mMainHandler.removeMessages(RECORD_STATUS);
	}

	/**
	 * Does nothing when the mode is unchanged. mViewMode is assigned last, but the RECORD_STATUS
	 * message sent here is only handled after this method returns on the main thread, so the poll
	 * already sees REC mode.
	 */
	private void setMode(int mode) {
		if( mViewMode != mode) {
			if( mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			if( VIEW_MODE_REC == mode ) {
				// Starts status polling at once. Later polls are rescheduled only from the
				// RECORD_STATUS result.
				mMainHandler.sendEmptyMessage(RECORD_STATUS);
				mRecordImageView.setVisibility(View.VISIBLE);
				mRecordTimeView.setVisibility(View.VISIBLE);
				mBtnRecordH.setBackgroundResource(R.drawable.group_btn_stoprecording_long);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0,0,0,0);
				mBtnRecordH.setLayoutParams(params);
				mCamSelect.setVisibility(View.GONE);
				mBtnCancelH.setVisibility(View.GONE);
				mTimer = new Timer();
				// The first tick runs immediately and then one runs every 1000 ms. Each tick only
				// posts SET_RECORD_TIME, because TimerTask runs on the timer's own thread and
				// views may only change on the main thread.
				mTimer.scheduleAtFixedRate(new MyTimerTask(), new Date(), 1000);
				application.ToastShow(HomeMonitorView.this, R.string.home_mon_rec_start_msg, Toast.LENGTH_LONG);
			}
			else {
				// Stops the polling, and resets the time so the next recording shows 0 again.
				mMainHandler.removeMessages(RECORD_STATUS);
				mRecordTime=-1;
				application.ToastShow(HomeMonitorView.this, R.string.home_mon_rec_stop_msg, Toast.LENGTH_LONG);
				mCamSelect.setVisibility(View.VISIBLE);
				mRecordImageView.setVisibility(View.GONE);
				mRecordTimeView.setVisibility(View.GONE);
				mBtnCancelH.setVisibility(View.VISIBLE);
				mBtnRecordH.setBackgroundResource(R.drawable.group_btn_recording);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				// Restores the left margin that REC mode set to zero.
				int left = getResources().getDimensionPixelOffset(R.dimen.dip_3btn_margin);
				params.setMargins(left,0,0,0);
				mBtnRecordH.setLayoutParams(params);
			}
			mViewMode = mode;
		}
	}

	public class MyTimerTask extends TimerTask {
        public void run() {
			mMainHandler.sendEmptyMessage(SET_RECORD_TIME);
        }
    }

	/**
	 * mCurrentPos starts at -1, so the first pick always plays, even item 0, which is already
	 * playing after the list loads. Picking the current position again does nothing.
	 */
	private CamChangeDialog.CamChangeListener camChangeListener = new CamChangeDialog.CamChangeListener() {
		private int mCurrentPos = -1;
		@Override
		public void onCancel() {
		}
		@Override
		public void onChanage(int pos) {
			if( mCurrentPos != pos) {
				mCurrentPos = pos;
				IData data = mCameraSelectAdapter.getItem(mCurrentPos);
				if( data != null) {
					CamInfoData camListData = (CamInfoData) data;
					Logger.d(camListData.recordingPath);
					mTitleView.setText(camListData.usbCambrand);
					mJpegRead(camListData);
				}
			}
		}
	};
	
	/**
	 * Receives the results of SetRecAsyncTask on the main thread and updates the mode and the wait
	 * dialog.
	 */
	private Handler mCommandHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REC_START:
				// REC_START carries the server's Boolean answer. False shows a toast and leaves
				// the mode unchanged.
				boolean result =(Boolean) msg.obj;
				if( result ) {
					setMode(VIEW_MODE_REC);
				}
				else {
					application.ToastShow(HomeMonitorView.this, R.string.home_mon_rec_error_net, Toast.LENGTH_LONG);
				}
				if( mWaitDialog != null) {
					mWaitDialog.cancel();
					mWaitDialog = null;
				}
				break;

			case REC_STOP:
				// REC_STOP always returns to normal mode, whatever the server answered. The screen
				// also finishes, but only when the message carries Boolean true.
				setMode(VIEW_MODE_NORMAL);
				if( msg.obj != null && msg.obj instanceof Boolean) {
					boolean is = ((Boolean) msg.obj) ;
					if(is){
						finish();
					}
				}
				
				if( mWaitDialog != null) {
					mWaitDialog.dismiss();
					mWaitDialog = null;
				}
				break;

			case REC_ERROR:
				// The mode defaults to 2 when no Integer was attached. For example, a null obj
				// gives 2, which stops spinner polling and shows the network error dialog, while 0
				// or 4 only close the wait dialog.
				int mode = 2;
				if( msg.obj != null && msg.obj instanceof Integer)
					mode = ((Integer) msg.obj).intValue();

				if( (mode != 0) && (4 != mode) ){
					mMainHandler.removeMessages(DISMISS_DIALOG);
					mMainHandler.sendEmptyMessage(DISMISS_DIALOG_REMOVE);
				}
				if( mWaitDialog != null) {
					mWaitDialog.dismiss();
					mWaitDialog = null;
				}
				break;

			// REC_CLOSE only closes the wait dialog.
			case REC_CLOSE:
				if( mWaitDialog != null) {
					mWaitDialog.dismiss();
					mWaitDialog = null;
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Type 100 is the confirmation of the stop dialog. It shows a wait dialog and sends
	 * setUsbRec(false) for the playing camera, and the dialog's object is passed through to
	 * REC_STOP.
	 */
	private OnDialogClickListener mOnDialogClickListener = new OnDialogClickListener() {
		@Override
		public void onClick(int type, View v, Object obj) {
			if( 100 == type) {
				if( mWaitDialog != null) {
					mWaitDialog.dismiss();
					mWaitDialog = null;
				}
				mWaitDialog = WaitDialog.show(HomeMonitorView.this, -1, R.string.home_mon_rec_stop_req, true);
				
				CookieStore cookieStore = application.getHomeMonitorCookieStore();
				CamInfoData mCamData = mMJpegThread.mCamData;
				SetRecAsyncTask setRecAsyncTask = new SetRecAsyncTask(false, cookieStore,mCamData);
				setRecAsyncTask.setObject(obj);
				setRecAsyncTask.execute(REC_STOP);
				
			}
		}

		@Override
		public void onCancel(DialogInterface dialog, Object obj) {}
	};

	/**
	 * Callbacks from MjpegView. onError and onRequestStreamStop first send setUsbRec(false) for
	 * the given camera and then report REC_ERROR with the mode or REC_CLOSE. onEOF goes straight
	 * to the network error dialog.
	 */
	private IHomeMonitorListener mIHomeMonListener = new IHomeMonitorListener() {
		@Override
		public void onError(CamInfoData camData, int mode) {
			CookieStore cookieStore = application.getHomeMonitorCookieStore();
			CamInfoData mCamData = camData;
			SetRecAsyncTask setRecAsyncTask = new SetRecAsyncTask(false, cookieStore,mCamData);
			setRecAsyncTask.setObject(mode);
			setRecAsyncTask.execute(REC_ERROR);
		}

		@Override
		public void onRequestStreamStop(CamInfoData camData) {
			CookieStore cookieStore = application.getHomeMonitorCookieStore();
			CamInfoData mCamData = camData;
			SetRecAsyncTask setRecAsyncTask = new SetRecAsyncTask(false, cookieStore,mCamData);
			setRecAsyncTask.execute(REC_CLOSE);
		}

		@Override
		public void onEOF() {
			mMainHandler.sendEmptyMessage(DISMISS_DIALOG_REMOVE);
		}
	};
	
	/**
	 * Runs on the main thread, since it is created while the activity is built. The cookieStore
	 * field holds the value read at the latest START_STREAM or RECORD_STATUS, and the worker
	 * threads read that field when they run.
	 */
	private Handler mMainHandler = new Handler() {
		private CookieStore cookieStore = null;
		public void handleMessage(Message msg) {
			if( msg == null) return;
			switch (msg.what) {
			// Repeats every 500 ms from the moment MJPEGThread hands a source to the view. It
			// keeps the spinner shown until playback moves past mPlayCurrentPos, and stops only
			// when DISMISS_DIALOG is removed.
			case DISMISS_DIALOG:
				if( mMjpegView != null && mMjpegView.isPlaying() ) {
					int newPlayCurrentPos = mMjpegView.getCurrentPos();
					if( mPlayCurrentPos < newPlayCurrentPos ) {
						mJpegProgressBar.setVisibility(View.GONE);
					} else {
						mJpegProgressBar.setVisibility(View.VISIBLE);
					}
				} else {
					mJpegProgressBar.setVisibility(View.VISIBLE);
				}
				mMainHandler.sendEmptyMessageDelayed(DISMISS_DIALOG, 500);
				break;
			// Example: mRecordTime is -1 on the first tick, so 0 is formatted, then 1 a second
			// later.
			case SET_RECORD_TIME:
				mRecordTime++;
				mRecordTimeView.setText(mHmonHomeMonitorUtil.secondToTimeView(mRecordTime));
				break;
			// Stops any running stream before asking the server to open a new one, so two threads
			// never read at once.
			case START_STREAM:
				if( mMJpegThread != null ) {
					mMJpegThread.requestCancelAndWait();
					mMJpegThread = null;
				}
				if( msg.obj != null && msg.obj instanceof CamInfoData ) {
					final CamInfoData camData = (CamInfoData)msg.obj;
					cookieStore = application.getHomeMonitorCookieStore();
					// The server is asked on a worker thread, because the main thread may not wait
					// on the network. The answer comes back through this handler, unless the
					// screen has closed meanwhile.
					new Thread() {
						public void run() {
							boolean isStartUsbStream = false;
							try {
								isStartUsbStream = HomeMonitorNet.setUsbStream(true, cookieStore, camData);
							} catch (ParserException e) {
								Logger.d(e.getLocalizedMessage());
							}
							if(isFinishing()) {
							}
							else if(isStartUsbStream) {
								Message playMsg = mMainHandler.obtainMessage(START_STREAM_PLAY);
								playMsg.obj = camData;
								mMainHandler.sendMessage(playMsg);
							}
							else {
								mMainHandler.post(new Runnable() {
									public void run() {
										application.ToastShow(HomeMonitorView.this, R.string.home_monitor_usbstream_start_error, Toast.LENGTH_LONG);
									}
								});
							}
						}
					}.start();
				}
				else {
					application.ToastShow(HomeMonitorView.this,R.string.usbstream_camdata_invalid, Toast.LENGTH_LONG);
				}
				break;
			// Cancels again because another thread may have started between the request and this
			// message, then starts a reader for the confirmed camera.
			case START_STREAM_PLAY:
				if( msg.obj != null && msg.obj instanceof CamInfoData ) {
					CamInfoData camData = (CamInfoData)msg.obj;
					if( mMJpegThread != null ) {
						mMJpegThread.requestCancelAndWait();
						mMJpegThread = null;
					}
					mMJpegThread = new MJPEGThread();
					mMJpegThread.mCamData = camData;
					mMJpegThread.start();
				}
				else {
					application.ToastShow(HomeMonitorView.this,R.string.usbstream_camdata_invalid, Toast.LENGTH_LONG);
				}
				break;
			// Logs in again with the stored user id and crypto password, and reloads the camera
			// list on success.
			case START_RE_LOGIN:
				boolean isLogin = application.homeMonitorLogin(HomeMonitorView.this, application.getUserId_2(), application.getCryptoPassword());
				if( isLogin ) {
					getUsbCamList();
				}
				else {
					application.ToastShow(HomeMonitorView.this,R.string.home_mon_error_receive,Toast.LENGTH_LONG);
				}
				break;
			// Example: with no stream thread, statusCamData is null, so both server calls are
			// skipped and isRecording stays false. The main thread then shows the error and leaves
			// REC mode. On success the next poll runs mHomeMonitorRecordStatusTime ms later, 3000
			// by default.
			case RECORD_STATUS:
				cookieStore = application.getHomeMonitorCookieStore();
				final CamInfoData statusCamData = mMJpegThread != null ? mMJpegThread.mCamData : null;
				// The server calls run on a worker thread, because the main thread may not wait on
				// the network. The result is applied on the main thread, and only while the screen
				// is still recording, as a queued RECORD_STATUS is.
				new Thread() {
					public void run() {
						boolean isRecStatus = false;
						try {
							if( statusCamData != null )
								isRecStatus = HomeMonitorNet.setUsbRecStatus(cookieStore, statusCamData);
						} catch (ParserException e) {
						}
						if(!isRecStatus) {
							try {
								if( statusCamData != null )
									HomeMonitorNet.setUsbRec(false, cookieStore, statusCamData);
							} catch (ParserException e) {
								e.printStackTrace();
							}
						}
						final boolean isRecording = isRecStatus;
						mMainHandler.post(new Runnable() {
							public void run() {
								if( VIEW_MODE_REC != mViewMode || isFinishing() ) {
								}
								else if(!isRecording) {
									application.ToastShow(HomeMonitorView.this, R.string.home_mon_error_rec, Toast.LENGTH_LONG);
									setMode(VIEW_MODE_NORMAL);
								}
								else {
									Logger.d("RECORD_STATUS");
									mMainHandler.sendEmptyMessageDelayed(RECORD_STATUS, mHomeMonitorRecordStatusTime);
								}
							}
						});
					}
				}.start();
				break;
			// Hides the spinner and shows a FinishDialog. Both of its exits log out and return to
			// MyData.
			case DISMISS_DIALOG_REMOVE:
				mJpegProgressBar.setVisibility(View.GONE);
				application.ToastShow(HomeMonitorView.this, R.string.home_mon_error_net, Toast.LENGTH_LONG);
				FinishDialog finishDialog = new FinishDialog(HomeMonitorView.this, R.string.network_error_title, getString(R.string.network_session_error));
				finishDialog.show();
				break;

			// Spinner polling stops in every case. When the view reports mode 0 or 4, the stream
			// is left running; any other mode stops the stream and shows the FinishDialog.
			case  NETWORK_CHANGE_ERROR:
				Logger.d("  NETWORK_CHANGE_ERROR  ");
				int mode = mMjpegView.isMode();
				mJpegProgressBar.setVisibility(View.GONE);
				mMainHandler.removeMessages(DISMISS_DIALOG);
				if( (mode == 0) || (4  == mode) ){
				}
				else {
					if( mMJpegThread != null ) {
						mMJpegThread.requestCancelAndWait();
						mMJpegThread = null;
					}
					FinishDialog finishConnDialog = new FinishDialog(HomeMonitorView.this, R.string.network_error_title, getString(R.string.network_session_error));
					finishConnDialog.show();
				}
				break;
			}
		}
	};

	/**
	 * Opens the stream connection off the main thread and hands it to the view. mHandler is
	 * created when the thread object is built inside mMainHandler, so its posts run on the main
	 * thread.
	 */
	class MJPEGThread extends CancelableThread {
		CamInfoData mCamData = null;
		Handler mHandler = new Handler();
		MjpegInputStream mMjpegInputStream = null;
		DefaultHttpClient mHttpclient = null;
		HttpEntity mEntity = null;
		public void run() {
			if(mCamData != null)
			{
				CookieStore cookieStore  = application.getHomeMonitorCookieStore();
				MjpegInputStream mjpegInputStream = read( cookieStore, mCamData);
				mMjpegInputStream = mjpegInputStream;
				if( mjpegInputStream == null ) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							application.ToastShow(HomeMonitorView.this, R.string.home_monitor_usbstream_error, Toast.LENGTH_LONG);
						}
					});
				}
				else {
					// The view gets the camera and the source first, and only then does
					// DISMISS_DIALOG start the spinner polling.
					if( mMjpegView != null ) {
						mMjpegView.setCamData(mCamData);
						mMjpegView.setSource(mjpegInputStream);
						mMjpegView.setDisplayMode(8);
						mMjpegView.showFps(true);
					}
					mMainHandler.sendEmptyMessage(DISMISS_DIALOG);
				}
			}
		}

		/**
		 * HomeMonitoringTask.isHomeMonitoringHttpPost picks POST or GET for the stream request.
		 */
		protected HttpUriRequest getMethodType(String uri) {
			return HomeMonitoringTask.isHomeMonitoringHttpPost ? (HttpUriRequest) new HttpPost(uri) : new HttpGet(uri);
		}

		/**
		 * Releases any earlier connection held by this thread, then builds
		 * ConnectInfo.REQUEST_PROTOCOL + SERVER_PATH + ":" + port + "?action=stream". For example,
		 * portNum 8080 gives a URL ending in ":8080?action=stream". A protocol or IO error closes
		 * the client and returns null, and run then shows a toast.
		 */
		public MjpegInputStream read( CookieStore cookieStore , CamInfoData camData) {

			shutdown();

			mHttpclient = new DefaultHttpClient();
			try {
				List <NameValuePair> params = new ArrayList <NameValuePair>();
				String urlQuery = "action";
				String urlValue = "stream";
				params.add(new BasicNameValuePair(urlQuery, urlValue));

				String paramString = URLEncodedUtils.format(params, ConnectInfo.REQUEST_ENCODING);
				String urlPath = ConnectInfo.REQUEST_PROTOCOL + ConnectInfo.SERVER_PATH + ":"+camData.portNum+"?"+paramString;

				HttpUriRequest httpRequest = getMethodType(urlPath);
				mHttpclient.setCookieStore(cookieStore);

				HttpResponse res = mHttpclient.execute(httpRequest);
				mEntity = res.getEntity();
				Logger.d("httpRequest getRequestLine():"+httpRequest.getRequestLine().toString());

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

		/**
		 * Also clears the spinner and status polling and stops the view's playback. It touches
		 * views, so the callers here run it on the main thread.
		 */
		public void requestCancelAndWait() {
			super.requestCancelAndWait();
			mMainHandler.removeMessages(DISMISS_DIALOG);
			mJpegProgressBar.setVisibility(View.GONE);
			mMainHandler.removeMessages(RECORD_STATUS);
			mMjpegView.stopPlayback();
			shutdown();
		}

		/**
		 * Consuming the entity releases the response stream, and shutting down the connection
		 * manager closes its connections. The stream request and the read error paths both call
		 * it.
		 */
		public void shutdown() {
			if( mEntity != null) {
				try {
					mEntity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( mHttpclient != null ) {
				mHttpclient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Records the camera for onResume, and then starts through START_STREAM rather than reading
	 * directly.
	 */
	public void mJpegRead(CamInfoData camData) {
		Message msg = mMainHandler.obtainMessage(START_STREAM);
		mCurrentPlayCam = camData;
		msg.obj = camData;
		mMainHandler.sendMessage(msg);
	}

	/**
	 * Shows one button. Pressing OK dismisses the dialog, and Back goes through cancel; both log
	 * out and start MyData with FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above it in
	 * the task.
	 */
	public class FinishDialog extends Dialog implements android.view.View.OnClickListener {
		final Context mContext;
		TextView title;
		ImageButton saveButton,cancelButton;


		public FinishDialog(Context context, int resTitle, String msg) {
			super(context);
			mContext = context;
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);
			
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);
			
			title 			= (TextView) findViewById(R.id.message);
			saveButton 		= (ImageButton) findViewById(R.id.button1);
			cancelButton	= (ImageButton) findViewById(R.id.button2);

			setCancelable(true);
			title.setText(msg);
			saveButton.setOnClickListener(this);
			cancelButton.setVisibility(View.GONE);
		}

		public FinishDialog(Context context, int resTitle, String msg,int gravity) {
			this( context,  resTitle, msg);
			title.setGravity(gravity);
		}

		@Override
		public void onClick(View v) {
			int item = v.getId();
			if( R.id.button1 == item) {	
				dismiss();
				application.logOut();
				Intent intent = new Intent(mContext, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if( R.id.button2 == item) {
			}
		}
		
		/**
		 * onClick uses dismiss rather than cancel, so the logout and restart run only once per
		 * exit path.
		 */
		public void cancel() {
			application.logOut();
			Intent intent = new Intent(mContext, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			super.cancel();
		}
	};

	/**
	 * Offers retry and cancel for a failed download. It carries every argument of the failure back
	 * into listener.onDownloadFail as NETWORK_RETRY or CANCELLED. With this activity as listener,
	 * retry fetches the list again and cancel finishes the screen.
	 */
	public class InfoDialog extends Dialog implements android.view.View.OnClickListener {
		OnBrowserListener<IHeader> listener = null;
		String mErrorString = null;
		int startIndex = 0, requestCnt = 0,oldTotalCnt = 0;
		Object mObj = null;
		final Context mContext;
		XMLProtocol.NetworkErrorCode eErrorCode;
		HashMap<String, String> paramsHash;
		TextView title;
		ImageButton saveButton,cancelButton;

		public InfoDialog(Context context, int msgId, OnBrowserListener<IHeader> listener, String errorString, 
				XMLProtocol.NetworkErrorCode errorCode,int startIndex, int requestCnt, int oldTotalCnt, HashMap<String, String> paramsHash, Object obj) {
			super(context);

			mContext = context;
			this.listener = listener;
			mErrorString = errorString;
			eErrorCode = errorCode;
			this.startIndex = startIndex;
			this.requestCnt = requestCnt;
			this.oldTotalCnt = oldTotalCnt;
			this.paramsHash = paramsHash;
			mObj = obj;
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);

			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setVisibility(View.GONE);
			
			title 			= (TextView) findViewById(R.id.message);
			saveButton 		= (ImageButton) findViewById(R.id.button1);
			saveButton.setBackgroundResource(R.drawable.group_btn_retry);
			cancelButton	= (ImageButton) findViewById(R.id.button2);

			title.setText(msgId);
			saveButton.setOnClickListener(this);

			cancelButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int item = v.getId();
			if( R.id.button1 == item) {
				dismiss();
				listener.onDownloadFail(XMLProtocol.NetworkErrorType.NETWORK_RETRY, mErrorString, eErrorCode,startIndex, requestCnt, oldTotalCnt, paramsHash, mObj);
			}
			else if( R.id.button2 == item) {
				dismiss();
				listener.onDownloadFail(XMLProtocol.NetworkErrorType.CANCELLED, mErrorString, eErrorCode, startIndex, requestCnt, oldTotalCnt, paramsHash, mObj);
			}
		}
	};

	/**
	 * Every failure first empties the camera list, refreshes the picker if it exists and closes
	 * the wait dialog. Errors not listed below are ignored after that.
	 */
	@Override
	public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError, XMLProtocol.NetworkErrorCode eErrorCode,
			int startIndex, int requestCnt, int oldTotalCnt, HashMap<String, String> paramsHash, Object obj) {
		mCameraHeader.contentDataClear();
		mCameraHeader.setTotlaContents(0);
		mCameraHeader.setNumberReturned(0);
		if( mCameraSelectAdapter != null && mCameraListDialog != null) {
			mCameraSelectAdapter.notifyDataSetChanged();
			mCameraListDialog.setItemChecked(0);
		}
		
		if(mWaitDialog != null)
		{
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}

		switch( error ) {
		case CANCELLED:
			finish();	
			break;

		case NETWORK_RETRY:
			getUsbCamList();
			break;

		// Client errors become a retry prompt whose buttons call back into this method.
		case CLIENT_ERROR:
			InfoDialog infoDialog = new InfoDialog(this, R.string.network_connected_error, this, strError, eErrorCode,startIndex, requestCnt, oldTotalCnt, paramsHash, obj);
			infoDialog.show();
			break;
		case CONNECT3G_NO:
			application.ToastShow(HomeMonitorView.this, R.string.home_mon_3g_cancel_msg, Toast.LENGTH_LONG);
			finish();
			break;
		// Both server error types use a non-cancellable dialog that ends in logout.
		case SERVER_400_ERROR:
		case SERVER_ERROR_CODE:
			ServerErrorDialog serverErrorDialog = new ServerErrorDialog(this, strError);
			serverErrorDialog.show();
			break;

		case HOME_MONITOR_SESSION_ERROR:
			FinishDialog finishDialog = new FinishDialog(this, R.string.network_error_title, getString(R.string.network_session_error));
			finishDialog.show();
			break;

		default :		
			break;
		}
	}

	/**
	 * Replaces the camera list with the download. Playback of the first camera starts only while
	 * mWaitDialog is still set, and getUsbCamList sets it for each request.
	 */
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex,int requestCnt, int returnCnt, int totalCnt, HashMap<String, String> paramsHash, Object obj) {

		if( object != null ) {
			Header addData = (Header) object;
			ArrayList<IData> data = addData.getContentData();
			mCameraHeader.contentDataClear();
			if ( data != null && data.size() <= 0 ) {
				mCameraHeader.setTotlaContents(0);
				mCameraHeader.setNumberReturned(0);
			} else {
				mCameraHeader.setTotlaContents(addData.getTotalContents());
				mCameraHeader.setNumberReturned(addData.getNumberReturned());
	            mCameraHeader.addContentData(data);
			}
		}
		else {
			mCameraHeader.contentDataClear();
			mCameraHeader.setTotlaContents(0);
			mCameraHeader.setNumberReturned(0);
		}
		// Unlike the failure path, the picker is refreshed here only while it is showing.
		if( mCameraSelectAdapter != null && mCameraListDialog != null && mCameraListDialog.isShowing()) {
			mCameraSelectAdapter.notifyDataSetChanged();
			mCameraListDialog.setItemChecked(0);
		}
		
		if(mWaitDialog != null)
		{
			mWaitDialog.dismiss();
			mWaitDialog = null;

			// The first camera is played and its usbCambrand is shown as the title. An empty list
			// shows a short toast instead.
			if( mCameraHeader != null && mCameraHeader.getContentData() != null && mCameraHeader.getContentData().size() > 0) {
				IData data = mCameraHeader.getContentData().get(0);
				if( data != null) {
					CamInfoData camListData = (CamInfoData) data;
					Logger.d(camListData.recordingPath);
					mTitleView.setText(camListData.usbCambrand);
					mJpegRead(camListData);
				}
			}
			else {
				application.ToastShow(HomeMonitorView.this, R.string.usb_camlist_empty_info, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Acts only when oldTotal is not 0. Example: oldTotal 3 clears the list and closes the wait
	 * dialog, while oldTotal 0 leaves both as they are.
	 */
	@Override
	public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> paramsHash, Object obj){
		if( oldTotal != 0) {
			mCameraHeader.contentDataClear();
			mCameraHeader.setTotlaContents(0);
			mCameraHeader.setNumberReturned(0);
			if( mCameraSelectAdapter != null && mCameraListDialog != null && mCameraListDialog.isShowing()) {
				mCameraSelectAdapter.notifyDataSetChanged();
				mCameraListDialog.setItemChecked(0);
			}
			if(mWaitDialog != null)
			{
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		}
	}
	/**
	 * Calls setUsbRec(isRecStart, cookieStore, mCamData) in the background, and a ParserException
	 * counts as false. onPostExecute sends msg.what equal to the executed REC_* code. A start
	 * sends the server's Boolean; the other uses drop that result and send the setObject value,
	 * for example the Integer mode for REC_ERROR.
	 */
	class SetRecAsyncTask extends AsyncTask<Integer, Void, Boolean>
	{
		int mode;
		CamInfoData mCamData =null;
		CookieStore cookieStore=null;
		boolean isRecStart = false;
		Object obj = null;

		public SetRecAsyncTask(boolean isRecStart, CookieStore cookieStore ,CamInfoData mCamData ) {
			super();
			this.cookieStore = cookieStore;
			this.mCamData = mCamData;
			this.isRecStart = isRecStart;
		}
		public void setObject(Object obj) {
			this.obj = obj;
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			Logger.d("doInBackground ");
			mode = params[0];
			boolean isRec = false;
			try {
				isRec = HomeMonitorNet.setUsbRec(isRecStart, cookieStore, mCamData);
			} catch (ParserException e) {
			}
			return isRec;
		}

		protected void onPostExecute(Boolean result) 
		{
			Message msg;
			if ( isRecStart ) {
				msg = mCommandHandler.obtainMessage(mode);
				msg.obj = result;
			} else {
				msg = mCommandHandler.obtainMessage(mode);
				msg.obj = obj;
			}

			mCommandHandler.sendMessage(msg);
		}
	}

	/**
	 * Not cancellable, so OK is its only exit, which logs out and starts MyData with
	 * FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public class ServerErrorDialog extends Dialog implements android.view.View.OnClickListener {
		final Context mContext;
		TextView title;
		ImageButton saveButton,cancelButton;

		public ServerErrorDialog(Context context, String msg) {
			super(context);
			mContext = context;
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);
			
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(R.string.network_error_title);
			
			title 			= (TextView) findViewById(R.id.message);
			saveButton 		= (ImageButton) findViewById(R.id.button1);
			cancelButton	= (ImageButton) findViewById(R.id.button2);
			cancelButton.setVisibility(View.GONE);
			title.setText(msg);
			setCancelable(false);
			saveButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int item = v.getId();
			if( R.id.button1 == item) {	
				dismiss();
				application.logOut();
				Intent intent = new Intent(mContext, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if( R.id.button2 == item) {
			}
		}
	};

}
