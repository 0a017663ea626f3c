/*
 * Main menu screen. onCreate starts a repeating session-ping message, loads the linear or table
 * layout saved in preferences and binds its buttons. It then shows the NAS address or a
 * not-logged-in notice, copies build and protocol settings from resources into static fields, and
 * warns on unsupported device models. Menu buttons open the photo, music, video, browser,
 * home-monitor and settings screens or an external file manager, while the view-change button
 * flips and saves the layout mode and rebuilds the views. Back and the exit button ask for
 * confirmation, and confirming logs out and finishes; onDestroy stops the ping loop and releases
 * popup windows.
 */
package com.torvato.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.MDBubblePopupWindowManager;
import com.torvato.lib.core.MDBuild;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.widget.IMDView;
import com.torvato.lib.core.widget.NasInfoDialog;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.HomeMonitoringTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.ui.browser.BrowserMain;
import com.torvato.ui.homemonitor.HomeMonitorMain;
import com.torvato.ui.music.MusicMain;
import com.torvato.ui.photo.PhotoMain;
import com.torvato.ui.setting.SettingMain;
import com.torvato.ui.video.VideoMain;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyData extends MDActivity implements View.OnClickListener { 

	/**
	 * Request code for starting the external file manager; onActivityResult has an empty body, so
	 * its result is dropped.
	 */
	private static final int RESULT_DATA_FILE_MANAGER = 1000;
	protected IMDView iMDView = null;
	protected BaseAdapter mdBaseAdapter = null;
	private Intent intent;
	
	/**
	 * True selects the linear layout and its view ids, false the table layout; the value is loaded
	 * from and saved to preferences.
	 */
	private boolean currentView = false;
	private ImageButton mViewChange = null;
	private ImageButton mAappExit = null;
	private ImageButton mBtnPhoto = null;
	private ImageButton mBtnMusic = null;
	private ImageButton mBtnVideo = null;
	private ImageButton mBtnFileMgr = null;
	private ImageButton mBtnBrowser = null;
	private ImageButton mBtnHomeMonitor = null;
	private ImageButton mBtnSetting = null;
	private TextView mViewNasIp = null;
	/**
	 * Message code for the session ping loop; onDestroy removes pending messages that carry this
	 * code.
	 */
	private final int SESSION_CHECK_HANDLER = 100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Starts the ping loop at once, and each run schedules the next one.
		mSessionCheckHandler.sendEmptyMessage(SESSION_CHECK_HANDLER);
		currentView = myDataPreferences.getMainViewMode(MyData.this);
		if(currentView){
			setContentView(R.layout.my_data_linear);
		}else {
			setContentView(R.layout.my_data_table);
		}
		// Order matters: setUI must run after setContentView so that findViewById searches the
		// chosen layout, and checkNasIp and setEvent use the views that setUI found.
		setUI();
		checkNasIp();
		setEvent();
		appInit();
		notSupportCheck();
	}
	
	// Periodically pings the home monitor server to keep its session alive
	Handler mSessionCheckHandler = new Handler(){
		// A ping is sent only when logged in, when home monitoring is enabled and when a cookie
		// store exists. The delayed resend at the end runs in every case, so the loop keeps going
		// until onDestroy removes it.
		public void handleMessage(Message msg) {
			
			CookieStore cookieStore = application.getHomeMonitorCookieStore();
			if(application.isLoginState() && application.isHomeMonitorUseMenu() && cookieStore != null){
				StringBuffer mBuffer = new StringBuffer();
				// The URI is the request protocol, server path, a colon and the home-monitor port,
				// followed by /xml?action=main.checkSession.
				mBuffer.append(ConnectInfo.REQUEST_PROTOCOL).append(ConnectInfo.SERVER_PATH).append(":").append(ConnectInfo.SERVER_HOME_MONITOR_PORT);
				mBuffer.append("/xml?");
				mBuffer.append("action").append("=").append("main.checkSession");
				String strUri = mBuffer.toString();
				Logger.v(strUri);
				final DefaultHttpClient mClient = new DefaultHttpClient();
				// Using the application's cookie store makes the ping carry the cookies already
				// held there.
				mClient.setCookieStore(cookieStore);
				final HttpUriRequest method = new HttpGet(strUri);
				// The ping runs on its own thread, because the main thread may not wait on the
				// network.
				new Thread() {
					public void run() {
						try {
							// The response is never read, and failures are only printed.
							mClient.execute(method);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			// The interval comes from the session_check_delay integer resource.
			mSessionCheckHandler.sendEmptyMessageDelayed(SESSION_CHECK_HANDLER, getApplicationContext().getResources().getInteger(R.integer.session_check_delay));
			Logger.e("============================ SESSION_CHECK_HANDLER ==========================  ");
		};
	};
	
	/**
	 * Listener whose three callbacks all have empty bodies.
	 */
	OnBrowserListener<IHeader> sessionListener = new OnBrowserListener<IHeader>() {

		@Override
		public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError,
				XMLProtocol.NetworkErrorCode eErrorCode, int startIndex, int requestCnt,
				int totalCnt, HashMap<String, String> params, Object obj) {
		}

		@Override
		public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt,
				int returnCnt, int totalCnt, HashMap<String, String> params,
				Object obj) {
		}

		@Override
		public void onTotalNoMatches(int oldTotal, int newTotal,
				HashMap<String, String> params, Object obj) {
		}
		
	};
	
	@Override
	protected void setEvent() {
		// Each button is wired only if setUI found it in the current layout, so a layout without a
		// given button does not throw here.
		if(mViewChange != null){
			mViewChange.setOnClickListener(this);
		}
		if(mAappExit != null){
			mAappExit.setOnClickListener(this);
		}
		if(mBtnPhoto !=null){
			mBtnPhoto.setOnClickListener(this);
		}
		if(mBtnMusic != null){
			mBtnMusic.setOnClickListener(this);
		}
		if(mBtnVideo !=null){
			mBtnVideo.setOnClickListener(this);
		}
		if(mBtnBrowser != null){
			mBtnBrowser.setOnClickListener(this);
		}
		if(mBtnFileMgr != null){
			mBtnFileMgr.setOnClickListener(this);
		}
		if(mBtnHomeMonitor != null){
			mBtnHomeMonitor.setOnClickListener(this);
		}
		if(mBtnSetting != null){
			mBtnSetting.setOnClickListener(this);
		}
	}

	@Override
	protected void setUI() {
		// These two buttons are looked up by the same id whatever the layout. The others use
		// linear or table ids to match currentView.
		mViewChange = (ImageButton) findViewById(R.id.viewChange);
		mAappExit = (ImageButton) findViewById(R.id.appExit);
		if(currentView){
			mBtnPhoto = (ImageButton) findViewById(R.id.linearPhotoBtn);
			mBtnMusic = (ImageButton) findViewById(R.id.linearMusicBtn);
			mBtnVideo = (ImageButton) findViewById(R.id.linearVideoBtn);
			mBtnBrowser = (ImageButton) findViewById(R.id.linearBrowserBtn);
			mBtnFileMgr = (ImageButton) findViewById(R.id.linearFileMgrBtn);
			mBtnHomeMonitor = (ImageButton) findViewById(R.id.linearHomeMtrBtn);
			mBtnSetting = (ImageButton) findViewById(R.id.linearSetBtn);
			mViewNasIp = (TextView) findViewById(R.id.linearNasIp);
		}else{
			mBtnPhoto = (ImageButton) findViewById(R.id.tablePhotoBtn);
			mBtnMusic = (ImageButton) findViewById(R.id.tableMusicBtn);
			mBtnVideo = (ImageButton) findViewById(R.id.tableVideoBtn);
			mBtnBrowser = (ImageButton) findViewById(R.id.tableBrowserBtn);
			mBtnFileMgr = (ImageButton) findViewById(R.id.tableFileMgrBtn);
			mBtnHomeMonitor = (ImageButton) findViewById(R.id.tableHomeMtrBtn);
			mBtnSetting = (ImageButton) findViewById(R.id.tableSetBtn);
			mViewNasIp = (TextView) findViewById(R.id.tableNasIp);
		}
	}

	/**
	 * Runs after currentView flips. It reloads the layout and repeats the onCreate order of setUI,
	 * checkNasIp and setEvent, because the old view fields point into the replaced layout.
	 */
	protected void viewChange() {
		if(currentView){
			setContentView(R.layout.my_data_linear);
		}else {
			setContentView(R.layout.my_data_table);
		}
		setUI();
		checkNasIp();
		setEvent();
	}

	/**
	 * When logged in, puts the server path into the nasipinfo format; otherwise it shows the
	 * not-logged-in text. mViewNasIp must already be set by setUI.
	 */
	public void checkNasIp() {
		if(application.isLoginState()){
			mViewNasIp.setText(String.format(getString(R.string.nasipinfo), ConnectInfo.SERVER_PATH));
		}else{
			mViewNasIp.setText(R.string.not_login_nethard);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the label on each return to this screen, so a login state change made on
		// another screen appears here.
		checkNasIp();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		// Removing pending ping messages ends the self-rescheduling loop; a ping thread that has
		// already started still runs to its end.
		mSessionCheckHandler.removeMessages(SESSION_CHECK_HANDLER);
		MDBubblePopupWindowManager.release();
		super.onDestroy();
	}
	
	/**
	 * Copies the version, company, product name, build date, default port and the post or get
	 * switches from resources into static fields of other classes. Code that reads those fields
	 * sees the resource values only after this activity's onCreate has run.
	 */
	private void appInit(){
		MDBuild.VERSION.APP_VERSION = getResources().getString(R.string.config_currentVersion);
		MDBuild.VERSION.COMPANY = getResources().getString(R.string.config_company);
		MDBuild.VERSION.PRODUCT_NAME = getResources().getString(R.string.config_productName);
		MDBuild.VERSION.BUILDER_DATE = getResources().getString(R.string.config_builderDate);
		ConnectInfo.DEFAULT_SERVER_PORT = getResources().getString(R.string.default_server_port);
		application.setUseSessionId(getResources().getBoolean(R.bool.config_sessionID_login));
		BrowserTask.isHttpPost = getResources().getBoolean(R.bool.config_HttpUriRequestPost);
		HomeMonitoringTask.isHomeMonitoringHttpPost = getResources().getBoolean(R.bool.config_HttpHomemonitoringUriRequestPost);
	}

	/**
	 * Shows a notice if the device model is in the not-supported list.
	 */
	public void notSupportCheck(){
		String[] notSupportModels = getResources().getStringArray(R.array.NOT_SUPPORT_MODEL);
		// Exact string match against the device model; a model listed twice would open two notice
		// dialogs.
		for(String notSupportModel : notSupportModels){
			if(MDBuild.DEVICE_MODEL.equals(notSupportModel)){
				NasInfoDialog notSupportDlg = new NasInfoDialog(getWindow().getContext(), R.string.not_support_model, getString(R.string.not_support_msg));
				notSupportDlg.show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back does not close the screen directly; it opens the same exit confirmation as the exit
		// button.
		showDialog(DIALOG_EXIT_YES_NO_MESSAGE);
	}
	/**
	 * Dialog ids for showDialog and onCreateDialog; any other id goes to the default handling in
	 * the super class.
	 */
	private static final int DIALOG_EXIT_YES_NO_MESSAGE	= 100;
	private static final int DIALOG_NOT_INSTALL_MESSAGE	= 101;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_EXIT_YES_NO_MESSAGE:
			dialog = new ExitDialog(this, R.string.app_exit_question);
			break;
		case DIALOG_NOT_INSTALL_MESSAGE:
			// A single-button dialog with fixed text.
			NotInstallDialog notInstallDialog = new NotInstallDialog(this , "Coming Soon!");
			dialog = notInstallDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Each target screen has one button id per layout, so each branch tests both the table id
		// and the linear id.
		int item = v.getId();
		if(R.id.viewChange == item){
			// Flips the layout mode and saves it so the next launch opens in the same layout, then
			// rebuilds the views.
			currentView = !currentView;
			myDataPreferences.setMainViewMode(MyData.this, currentView);
			viewChange();
		}else if(R.id.appExit == v.getId()){
			showDialog(DIALOG_EXIT_YES_NO_MESSAGE);
		}else if(R.id.tablePhotoBtn == item || R.id.linearPhotoBtn == item ){
			intent = new Intent(MyData.this, PhotoMain.class);
			startActivity(intent);
		}else if(R.id.tableMusicBtn == item || R.id.linearMusicBtn == item ){
			intent = new Intent(MyData.this, MusicMain.class);
			startActivity(intent);
		}else if(R.id.tableVideoBtn == item || R.id.linearVideoBtn == item ){
			intent = new Intent(MyData.this, VideoMain.class);
			startActivity(intent);
		}else if(R.id.tableBrowserBtn == item || R.id.linearBrowserBtn == item ){
			intent = new Intent(MyData.this, BrowserMain.class);
			startActivity(intent);
		}else if(R.id.tableFileMgrBtn == item || R.id.linearFileMgrBtn == item ){
			// Falls back to the market page when the file manager app is not installed
			try {
				intent = new Intent();
				// Package and class names come from resources. The catch takes any exception
				// thrown while starting the activity, not only a missing app.
				intent.setClassName(getString(R.string.config_MercuryPackageName), getString(R.string.config_MercuryClassName));
				startActivityForResult(intent, RESULT_DATA_FILE_MANAGER);
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.config_MercuryMarketUrl))));
			}
		}else if(R.id.tableHomeMtrBtn == item || R.id.linearHomeMtrBtn == item ){
			intent = new Intent(MyData.this, HomeMonitorMain.class);
			startActivity(intent);
		}else if(R.id.tableSetBtn == item || R.id.linearSetBtn == item ){
			intent = new Intent(MyData.this, SettingMain.class);
			// SettingMain receives SET_OPT_MAIN under the setting.create.option key.
			intent.putExtra("setting.create.option" , EnumClass.SettingtListViewMode.SET_OPT_MAIN);
			startActivity(intent);
		}
	}

	/**
	 * Yes/no dialog on the shared dialog_icon layout. button1 dismisses, logs out through the
	 * application and finishes the activity; button2 only dismisses.
	 */
	class ExitDialog extends Dialog implements View.OnClickListener {
		TextView title;
		ImageButton saveButton;
		ImageButton cancelButton;

		final Context mContext;

		public ExitDialog(Context context, int msg) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_icon);
			ImageView dialogIcon = (ImageView) findViewById(R.id.dialog_icon);
			dialogIcon.setImageResource(R.drawable.mydata_icon);

			title = (TextView) findViewById(R.id.dialogTitle);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);

			title.setText(msg);
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int item = v.getId();
			if (R.id.button1 == item) {
				// The dialog is dismissed before the logout and finish, so its window is not left
				// open on a finishing activity.
				dismiss();
				application.logOut();
				MyData.this.finish();
			} else if (R.id.button2 == item) {
				dismiss();
			}
		}
	}	
	
	/**
	 * Uses the same layout as ExitDialog with the second button hidden. The one remaining button
	 * only dismisses the dialog.
	 */
	class NotInstallDialog extends Dialog implements View.OnClickListener {
		TextView title;
		ImageButton saveButton;
		ImageButton cancelButton;

		final Context mContext;

		public NotInstallDialog(Context context, String msg) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_icon);
			ImageView dialogIcon = (ImageView) findViewById(R.id.dialog_icon);
			dialogIcon.setImageResource(R.drawable.mydata_icon);

			title = (TextView) findViewById(R.id.dialogTitle);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			// Hidden with GONE so that it takes no space and only button1 is shown.
			cancelButton.setVisibility(View.GONE);
			title.setText(msg);
			saveButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int item = v.getId();
			if (R.id.button1 == item) {
				dismiss();
			}
		}
	}	
}
