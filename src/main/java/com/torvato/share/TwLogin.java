/*
 * Login screen that trades a Twitter id and password for an access token through twitter4j's xAuth
 * call and stores the result. A click on the login button runs checkIdPassword, which copies the
 * fields into mID and mPassword, then shows a progress dialog and runs xauthLogin on an AsyncTask
 * background thread; onPostExecute on the main thread dismisses the dialog and either toasts and
 * finishes or shows errerDialog. mID and mPassword are the only state passed from the main thread
 * to the background work, so checkIdPassword must succeed before xauthLogin runs.
 */
package com.torvato.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.ui.MDActivity;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwLogin extends MDActivity {
	//xauth
	private String mID = null;
	private String mPassword = null;
	
	//id, password
	private EditText mIDText;
	private EditText mPassWordText;
	private ImageButton mLoginBtn;
	
	private TextView mTitleView;
	private ImageButton mBtnSearch;
	private ImageButton mBtnTopBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        //타이틀을 없애고
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_login_page);
		
		setUI();
		
		setEvent();
	}

	
	@Override
	protected void setEvent() {
		mLoginBtn.setOnClickListener(mClickListener);
		mBtnTopBack.setOnClickListener(mClickListener);
		
		
	}
	
	/**
     * UI를 본 객체에서 사용하는 레이아웃으로 부터 가져와 설정하는 메소드
     */
	@Override
    protected void setUI() {
    	mTitleView = (TextView)findViewById(R.id.top_title_view);
	 	mTitleView.setText(R.string.main_twitter);
	 	
	 	mBtnSearch = (ImageButton)findViewById(R.id.top_btn_search);
	 	mBtnSearch.setVisibility(View.INVISIBLE);
	 	
	 	mBtnTopBack = (ImageButton)findViewById(R.id.top_btn_back);

    	mIDText = (EditText)findViewById(R.id.login_id_settext);
    	mPassWordText = (EditText)findViewById(R.id.login_password_settext);
    	mLoginBtn = (ImageButton)findViewById(R.id.login_button);
    	
    	mIDText.requestFocus();

    	// The id field's keyboard action moves to the password field, and the password field's
    	// action closes the keyboard.
    	mIDText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    	mPassWordText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
    
    private boolean xauthLogin()
    {
    	try
    	{
    		ConfigurationBuilder cb = new ConfigurationBuilder();
    		// debug logging would write the request parameters (including the password) to the log
    		cb.setDebugEnabled(false)
    		.setOAuthConsumerKey(getString(R.string.twitter_consumerkey))
    		.setOAuthConsumerSecret(getString(R.string.twiter_consumersecret));

    		Configuration conf = cb.build();
    		OAuthAuthorization oauth = new OAuthAuthorization(conf);
    		// The consumer key and secret from resources plus the user's id and password yield a
    		// token pair; only TwitterException is caught and turned into false, while other
    		// runtime exceptions escape doInBackground.
    		AccessToken at = oauth.getOAuthAccessToken(mID, mPassword);
    		
    		// These writes happen only after the token request succeeds, so on a failed login this
    		// method stores nothing.
    		myDataPreferences.setTwitterAccessToken(this, at.getToken());
        	myDataPreferences.setTwitterSecretToken(this, at.getTokenSecret());
        	
    		myDataPreferences.setTwitterId(this, mID);
    		myDataPreferences.setTwitterPassWd(this, mPassword);
    	}
    	catch (TwitterException te)
    	{
    		te.printStackTrace();
    		Logger.i("TwitterException:" + te.getExceptionCode());

    		return false;
    	}  	
    	
    	return true;
    }
    
    private void errerDialog() {
  	   AlertDialog.Builder ad = new AlertDialog.Builder(this);
  	   
  	   ad.setTitle(getString(R.string.twitter_login_fail_title));
  	   ad.setMessage(getString(R.string.twitter_login_fail));
  	   
  	   // A null listener makes the button just close the dialog.
  	   ad.setNegativeButton(getString(R.string.twitter_login_fail_button), null);
  	   
  	   ad.show();
     }
    
    View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(R.id.top_btn_back == id) {
				finish();
				
		 	}else if(R.id.login_button == id) {

	    		if(checkIdPassword() == false)
	    			return;
	    		
	    		// The dialog is held in a final local so the anonymous task can dismiss it in
	    		// onPostExecute.
	    		final ProgressDialog dialog = ProgressDialog.show(TwLogin.this, "", getString(R.string.login_loading));
	    		
	    		// The login waits on the network, so it runs off the main thread, and the result is
	    		// handled back on it.
	    		new AsyncTask<Void, Void, Boolean>() {
	    			protected Boolean doInBackground(Void... params) {
	    				return xauthLogin();
	    			}
	    			
	    			protected void onPostExecute(Boolean res) {
	    				dialog.dismiss();
	    				
	    				// res is the unboxed result of xauthLogin, true only when the token was
	    				// obtained and saved.
	    				if(res) {
	    					Logger.d("::onClick] login success!" );
	    					application.ToastShow(TwLogin.this, getString(R.string.twitter_login_success), 0);
	    					finish();
	    				}
	    				else {
	    					Logger.d("::onClick] login fail!" );
	    					errerDialog();
	    				}
	    			}
	    		}.execute();
		 	}

		}
    	
    };

   
  //input data check
	 private boolean checkIdPassword() {
	    	//id
	    	mID = StringUtil.getEditText2Str(mIDText.getText());
	    	// A blank or whitespace-only id, e.g. "  ", clears the field and mID, refocuses it and
	    	// returns false; the password is read only once the id passes.
	    	if(StringUtil.isTrimEmpty(mID)){
	    		mID = "";
	    		mIDText.setText("");
	    		mIDText.requestFocus();
	    		application.ToastShow(this, R.string.user_id_null, 1);
	    		return false;
	    	}else
	    	{
	    		//password
	    		mPassword = StringUtil.getEditText2Str(mPassWordText.getText());
	    		// Same rule for the password, leaving mID as read.
	    		if(StringUtil.isTrimEmpty(mPassword)){
	    			mPassword = "";
	    			mPassWordText.setText("");
	    			mPassWordText.requestFocus();
	    			application.ToastShow(this, R.string.password_null, 1);
	    			return false;
	    		}
	    	}
	    	
	    	return true;
	    }

}
