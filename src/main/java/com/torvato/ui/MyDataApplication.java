/*
 * Holds the app-wide login session for a NAS server and tears it down on logout. setUserInfo
 * stores the server and credentials and asks ConnectManager for a session id and a crypto
 * password. It then calls homeMonitorLogin to fill a cookie store and a menu flag, and any failure
 * clears the stored user state again. logOut wipes that state, resets the four menus' transfer
 * mode through MyDataPreferences, broadcasts a music-stop intent, and empties the download table
 * and three cache folders, except while NAS music is playing. getRequestLoginData turns the stored
 * session into request parameters, and a single Toast is reused for all messages.
 */
package com.torvato.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.ConnectManager;
import com.torvato.lib.xml.ParserCommonResult;
import com.torvato.lib.xml.ParserException;
import com.torvato.ui.dao.DownloadFileDAO;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class MyDataApplication extends Application {

	/**
	 * -1 marks no selected server; logOut and both failed-login paths set it back to -1.
	 */
	private int mServerId = -1;
	private String mUserId = null;
	private String mUserPassword = null; 
	private String mUserCryptoPassword = null;
	private String mUserSessionId = null;
	/**
	 * Chooses which credential form getRequestLoginData sends: the session id when true, the user
	 * id and crypto password when false.
	 */
	private boolean isUserSessionId = true;
	private Toast mToast = null;
	private String mFacebookToken = null;
	private CookieStore mHomeMonitorCookieStore = null;
	private boolean isHomeMonitorUseMenu = false;
	/**
	 * While this is PLAYING_NAS, logOut returns at once without clearing anything.
	 */
	private EnumClass.MusicPlayingState mMusicPlayState = EnumClass.MusicPlayingState.PLAYING_NONE;
	
	public MyDataApplication() {
		super();		
		
		Logger.d("MyDataApplication");		
	}
	
	@Override
	public void onCreate() {
		Logger.d("MyDataApplication onCreate");
		
	}

	/**
	 * Returns a fresh, untouched ParserCommonResult when the server address, user id or password
	 * is blank after trimming, so isLoginOk keeps its default. Otherwise it returns the object
	 * from ConnectManager.getSessionId, which may be null, and sets isLoginOk only on the success
	 * path.
	 */
	public ParserCommonResult setUserInfo(Context context, String serverIp, 
			 String port, String strUserId, String password) { 
		ParserCommonResult resultObj = new ParserCommonResult();

		if(StringUtil.isTrimEmpty(serverIp)) { // no server address
		} else if(StringUtil.isTrimEmpty(strUserId) || StringUtil.isTrimEmpty(password)) { // no user id or password
		} else {
			// A different server or user triggers a full logOut first, dropping the old account's
			// cached files and download table; logging in again with the same server and user
			// keeps them.
			if(!serverIp.equals(ConnectInfo.SERVER_PATH) || !strUserId.equals(mUserId))
				logOut();
			
			// Old session values are cleared before the request, so a failure cannot leave the
			// previous session attached to the new user.
			mUserCryptoPassword = null;
			mUserSessionId = null;
			mUserId = strUserId;
			mUserPassword = password;						
			ConnectInfo.SERVER_PORT = port;
			
			try {
				ConnectInfo.SERVER_PATH = serverIp;
				resultObj = ConnectManager.getSessionId( context, strUserId, password);				
			} catch (ParserException e) {
				// The exception text is matched by prefix against the localized host-not-found
				// string, so the caller can tell an unreachable host from other parse errors.
				if(StringUtil.startsWithData(e.getLocalizedMessage(), context.getString(R.string.HOST_NOT_FOUND))) {
					resultObj.isHostNotFound = true;
				}
				mUserCryptoPassword = null;
				mUserSessionId = null;
				mUserId = null;
				mUserPassword = null;
				mServerId = -1;
				ConnectInfo.SERVER_PATH = null;
				return resultObj;
			}
			// A null or error result undoes the stored credentials and server path, just as the
			// exception path does, and the caller gets the result unchanged.
			if( resultObj == null || resultObj != null && resultObj.isError() ) {
				mUserCryptoPassword = null;
				mUserSessionId = null;
				mUserId = null;
				mUserPassword = null;
				mServerId = -1;
				ConnectInfo.SERVER_PATH = null;
				return resultObj;
			} 
			
			// successMsg1 carries the session id and successMsg2 the crypto password, which later
			// requests and homeMonitorLogin use.
			mUserSessionId = resultObj.successMsg1;
			mUserCryptoPassword = resultObj.successMsg2;

			//connect CookieStore for use mobile web page 
			homeMonitorLogin(context, mUserId, mUserCryptoPassword);
				
			// Login counts as successful even when homeMonitorLogin returns false; its outcome is
			// kept only in the cookie store and the menu flag.
			resultObj.isLoginOk = true;
		}
		return resultObj;
	}

	/**
	 * Returns false without a request when isLoginState fails, and that check itself runs logOut.
	 * Otherwise the cookie store and flag are reset first, so a ParserException from the login
	 * call leaves both empty and returns false. The menu check runs only when the login produced
	 * at least one cookie.
	 */
	public boolean homeMonitorLogin(Context context, String strUserId, String strCryptoPwd) {
		
		if(isLoginState()) {
			try {
				mHomeMonitorCookieStore = null;
				isHomeMonitorUseMenu = false;
				
				mHomeMonitorCookieStore = ConnectManager.getHomeMonitoringLogin(strUserId, strCryptoPwd);
				List<Cookie> cookie = null;
				if(mHomeMonitorCookieStore != null) {
					cookie = mHomeMonitorCookieStore.getCookies();
				}
								
				if(cookie !=null && !cookie.isEmpty()) {
					isHomeMonitorUseMenu = ConnectManager.getHomeMonitorUseMenuCheck(context, mHomeMonitorCookieStore, 
							getApplicationContext().getString(R.string.config_HomeMonitorAuthTag));
				}
				
			} catch (ParserException e) {
				e.printStackTrace();
				return this.isHomeMonitorUseMenu;
			}
			return this.isHomeMonitorUseMenu;
		}
		return false;
	}

	public void setMusicPlayingState (EnumClass.MusicPlayingState playState) {
		Logger.e("MyDataApplication::setMusicPlayingState] playState: " + playState);
		mMusicPlayState = playState;
	}
	
	/**
	 * Because of the early return, nothing is cleared while NAS music is playing, not even the
	 * credentials.
	 */
	public void logOut() {
		//if music from the NAS is playing, return;
		if(EnumClass.MusicPlayingState.PLAYING_NAS == mMusicPlayState) {
			Logger.e("MyDataApplication::logOut]music is playing from Nas, return!! ");
			return;
		}
		
		// Resets the four menus to TRANSFER_NAS before the session fields are cleared.
		initTransferMode(); 
		
		mUserCryptoPassword = null; 
		mUserSessionId = null;
		mUserId = null;
		mUserPassword = null;
		mServerId = -1;
		
		mHomeMonitorCookieStore = null;
		isHomeMonitorUseMenu = false;
		
		//MusicPlayer stop
		Intent i = new Intent("com.torvato.ui.music.player.stopmusicplayservice");
		sendBroadcast(i);

		DownloadFileDAO downloadDAO = new DownloadFileDAO();
		downloadDAO.deleteTable(
			getApplicationContext() 
		);
		
		// The cache paths are rebuilt from external storage on each call, so they match what the
		// path getters return.
		FileUtil.clearApplicationExternal(MyDataApplication.this, new File(getMusicCachePath()));
		FileUtil.clearApplicationExternal(MyDataApplication.this, new File(getBrowserCachePath()));
		FileUtil.clearApplicationExternal(MyDataApplication.this, new File(getVideoCachePath()));		
	}
	public void initTransferMode() {
		Logger.i("MyDataApplication::initTransferMode] current MusicPlayState: " + mMusicPlayState);
		
		// A new MyDataPreferences is created on every call and kept in the field, and all four
		// writes go through it.
		myDataPreferences = new MyDataPreferences();
		myDataPreferences.setConnecMode(this, EnumClass.MenuType.PHOTO, EnumClass.TransferMode.TRANSFER_NAS);
		myDataPreferences.setConnecMode(this, EnumClass.MenuType.VIDEO, EnumClass.TransferMode.TRANSFER_NAS);											
		myDataPreferences.setConnecMode(this, EnumClass.MenuType.MUSIC, EnumClass.TransferMode.TRANSFER_NAS);
		myDataPreferences.setConnecMode(this, EnumClass.MenuType.BROWSER, EnumClass.TransferMode.TRANSFER_NAS);
	}
	
	public void setServerID(int uid) {
		this.mServerId = uid;
	}
	
	public int getServerID() {
		return this.mServerId;
	}	
	
	/**
	 * Not a pure query: when the user id or password is empty it calls logOut, so checking the
	 * state can wipe the caches and the download table.
	 */
	public boolean isLoginState() {
		boolean isState = true;
		if(StringUtil.isEmpty(mUserId) || StringUtil.isEmpty(mUserPassword)) {
			logOut();
			isState = false;
		}
		return isState;
	}
	
	
	public String getUserId_2() {
		return this.mUserId;
	}
	
	public String getCryptoPassword() {
		return this.mUserCryptoPassword;
	}
	
	public String getSessionId() {
		return this.mUserSessionId;
	}
	
	public boolean isUseSessionId() {
		return this.isUserSessionId;
	}
	public void setUseSessionId(boolean isSessionId) {
		this.isUserSessionId = isSessionId;
	}
	
	public CookieStore getHomeMonitorCookieStore() {
		return this.mHomeMonitorCookieStore;
	}
	
	public void setHomeMonitorCookieStore(CookieStore store) {
		this.mHomeMonitorCookieStore = store;
	}
	
	public boolean isHomeMonitorUseMenu() {
		return this.isHomeMonitorUseMenu;
	}
	
	public void setHomeMonitorUseMenu(boolean isUse) {
		this.isHomeMonitorUseMenu = isUse;
	}
	
	

	/**
	 * Fills the caller's map in place and returns it. The keys not used in the current mode are
	 * set to null, so a map reused across modes carries no stale credentials. For example, with
	 * isUseSessionId true the map ends with SessionID set and User and Password null.
	 */
	public HashMap<String, String> getRequestLoginData(HashMap<String, String> hash) {
		if(isUseSessionId()) {
			hash.put("SessionID", getSessionId());
			hash.put("User", null);
			hash.put("Password", null);
		} else {
			hash.put("User", getUserId_2());
			hash.put("Password", getCryptoPassword());
			hash.put("SessionID", null);
		}
		return hash;
	}
	
	/**
	 * One Toast is shared. The first call creates it with the given context and duration. Later
	 * calls cancel the visible toast and swap only the text, so their context and duration are not
	 * used.
	 */
	public void ToastShow(Context context, CharSequence string, int duration) {
		if(mToast == null)
			mToast = Toast.makeText(context, string, duration);
		else {
			mToast.cancel();
			mToast.setText(string);
		}
		mToast.show();
	}
	
	/**
	 * Same reuse as the text overload, but takes a string resource id.
	 */
	public void ToastShow(Context context, int resId, int duration) {
		if(mToast == null)
			mToast = Toast.makeText(context, resId, duration);
		else {
			mToast.cancel();
			mToast.setText(resId);
		}
		mToast.show();
	}
	
	public void setFacebookToken(Context context, String token) {
		mFacebookToken = token;
	}
	
	public String getFacebookToken(Context context) {
		return mFacebookToken;
	}
	
	/**
	 * The three cache getters build sibling folders named video, music and browser under a hidden
	 * cache folder in external storage, and logOut empties all three.
	 */
	public String getVideoCachePath() {
		return FileUtil.getExternalStorageDir().getAbsolutePath() + File.separator + "LG_NAS" + File.separator + ".CACHE" + File.separator + "video";
	}
	
	public String getMusicCachePath() {
		return FileUtil.getExternalStorageDir().getAbsolutePath() + File.separator + "LG_NAS" + File.separator + ".CACHE" + File.separator + "music";
	}
	
	public String getBrowserCachePath() {
		return FileUtil.getExternalStorageDir().getAbsolutePath() + File.separator + "LG_NAS" + File.separator + ".CACHE" + File.separator + "browser";
	}
	
	//Preferences
	private MyDataPreferences myDataPreferences;
}

/* eof */
