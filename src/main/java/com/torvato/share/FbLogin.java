package com.torvato.share;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.torvato.lib.R;
import com.torvato.lib.core.util.Logger;
import com.torvato.ui.MDActivity;

public class FbLogin extends MDActivity {
    
	/**
	 * The dialog action appended to the base URL; with this value onCreate sends the user-agent
	 * flow parameters.
	 */
	private static final String LOGIN = "oauth";
	private String mAppId;
	private WebView mWebView;
	private ProgressDialog mSpinner;
	private LinearLayout mContent;
	private TextView mTitle;
	private String mAccessToken = null;
	/**
	 * An expiry of 0 means the token never expires, which is how isSessionValid treats it.
	 */
	private long mAccessExpires = 0;
	
	/**
	 * The full dialog URL, which must be built in onCreate before setUpWebView loads it.
	 */
	String url;
	
	static final int FB_BLUE = 0xFF6D84B4;
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, 
			ViewGroup.LayoutParams.FILL_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mAppId = getString(R.string.facebook_app_id);
		String[] mPermissions = getResources().getStringArray(R.array.PERMISSION);
		
		String action = LOGIN;			
		Bundle parameters = new Bundle();
		
		// With an empty permission array, no scope parameter is sent.
		if(mPermissions.length > 0){
			parameters.putString("scope", TextUtils.join(",", mPermissions));
		}
		// The manager must exist before the WebView client calls getInstance().sync() after login.
		CookieSyncManager.createInstance(this);		
		final String endpoint = Facebook.DIALOG_BASE_URL +  action;
		
		parameters.putString("display", "touch");
		// The dialog redirects here after login, and the WebView client catches this scheme
		// instead of loading it.
		parameters.putString("redirect_uri", "fbconnect://success");
		
		if(action.equals(LOGIN)){
			// "user_agent" asks for the token to be returned in the redirect URL itself, which the
			// client parses.
			parameters.putString("type", "user_agent");
			parameters.putString("client_id", mAppId);		
		} else {
			parameters.putString("app_id", mAppId);
		}
		// mAccessToken starts null, so in onCreate this finds no session and adds no token.
		if(isSessionValid()){
			parameters.putString("access_token", getAccessToken());
		}
	
		url = endpoint + "?" + Util.encodeUrl(parameters);
		
		
		// Without Internet permission only an alert is shown, and no views are added.
		if(checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)
	        != PackageManager.PERMISSION_GRANTED) {
			Util.showAlert(this, "Error", "Application requires permission to access the Internet");			
		} else {						
			mSpinner = new ProgressDialog(this);				
			
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);				
			mSpinner.setMessage("Loading...");
			mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mSpinner != null) {			        
						mSpinner = null;
					}
					finish();
				}
			});	
			mContent = new LinearLayout(this);
			mContent.setOrientation(LinearLayout.VERTICAL);
			// setUpTitle runs first so the title is the top child of mContent, and both calls need
			// mContent to exist already.
			setUpTitle();
			setUpWebView();		
			Display display = 	getWindow().getWindowManager().getDefaultDisplay(); 
			
			// Sizes the content to the full width and height of the display.
			addContentView(mContent, new LinearLayout.LayoutParams(display.getWidth(), display.getHeight()));
			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on pause keeps the dialog from outliving the window.
		if (mSpinner != null) {
            mSpinner.dismiss();
        }
		
	}
	
	 /**
	  * For example, a token with expiry 0 stays valid, while one given an expiry from expires_in
	  * is valid only until that time passes.
	  */
	 public boolean isSessionValid() {
	        return getAccessToken() != null &&
	               (getAccessExpires() == 0 ||
	                       System.currentTimeMillis() < getAccessExpires());
	    }
	 
	 public String getAccessToken() {
	        return mAccessToken;
	    }

	    public long getAccessExpires() {
	        return mAccessExpires;
	    }

	    public void setAccessToken(String token) {
	        mAccessToken = token;
	    }

	    public void setAccessExpires(long time) {
	        mAccessExpires = time;
	    }

	@Override
	protected void setUI() {		
	}

	@Override
	protected void setEvent() {
	}
	
	private void setUpTitle() {		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable icon = getResources().getDrawable(R.drawable.facebook_icon);
		mTitle = new TextView(this);
		mTitle.setText("Facebook");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(FB_BLUE);
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);		
		mContent.addView(mTitle);
		
	}
	
	private void setUpWebView() {
		mWebView = new WebView(this);	
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new FbWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
		mWebView.setLayoutParams(FILL);
		
		mContent.addView(mWebView);		
	}
	
	 public void setAccessExpiresIn(String expiresIn) {
	        // For example, expires_in "3600" sets the expiry to now plus 3,600,000 ms, while null
	        // or "0" leaves it at 0. The long literal keeps the multiplication out of int range,
	        // and a non-numeric value throws NumberFormatException.
	        if (expiresIn != null && !expiresIn.equals("0")) {
	            setAccessExpires(System.currentTimeMillis() +
	                         Integer.parseInt(expiresIn) * 1000L);
	        }
	    }	
	
	
	 private class FbWebViewClient extends WebViewClient {
		 
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 Logger.d("Redirect URL: " + url);
			 if(url.startsWith("fbconnect://success")){
				 Bundle values = Util.parseUrl(url);

					// The error may arrive as "error" or "error_type", and either one marks the
					// login as failed.
					String error = values.getString("error");
					if (error == null) {
						error = values.getString("error_type");
					}

					if (error == null) {
						// Flushes the dialog's cookies to storage.
						CookieSyncManager.getInstance().sync();
						setAccessToken(values.getString("access_token"));
						setAccessExpiresIn(values.getString("expires_in"));
						Intent i = new Intent();						
						// Saves the token where FaceBookSend reads it back. The result intent
						// carries no data, and FaceBookSend checks only that one is present.
						application.setFacebookToken(FbLogin.this, getAccessToken());
						setResult(RESULT_CANCELED, i);
						
						if (isSessionValid()) {
							Logger.d("Login Success! expires="+ getAccessExpires());							
							application.ToastShow(getApplicationContext(), getString(R.string.login_success),Toast.LENGTH_LONG);
							finish();
						} else {
							// With no valid token, the screen stays open on the blocked redirect.
							Logger.d("FacebookError Failed to receive access token.");
							
						}

					} else if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {						
						application.ToastShow(getApplicationContext(), getString(R.string.login_fail),Toast.LENGTH_LONG);
						finish();
					} else {	
						// Other errors show the error text but keep the dialog open.
						application.ToastShow(getApplicationContext(), new StringBuilder(getString(R.string.login_fail)).append("\n").append(error).toString(),Toast.LENGTH_LONG);
					}
				 	
				 return true;
			 }else if(url.startsWith("fbconnect://cancel")){
				 finish();
				 
				 return true;				 
			 }else if (url.contains("touch")) {
		         return false;
			 }
		 return true;
		 }
		 
		 @Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			 
			 super.onReceivedError(view, errorCode, description, failingUrl);
		 }
		 
		 @Override
		 public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 Logger.d("Webview loading URL: " + url);
			 super.onPageStarted(view, url, favicon);
			 // mSpinner is null when the spinner was cancelled or never built.
			 if(mSpinner != null){
				 mSpinner.show(); 
			 }
		 }
		 @Override
		 public void onPageFinished(WebView view, String url) {			 
			 super.onPageFinished(view, url);	
			 String title = mWebView.getTitle();
			 
			 // Replaces the "Facebook" title with the page title when the page has one.
			 if(mTitle != null && title != null && title.length() > 0){
				 mTitle.setText(title);
			 }
			 if(mSpinner != null && mSpinner.isShowing()){				 
				 mSpinner.dismiss();
			 }
		 }
	 }	
}
