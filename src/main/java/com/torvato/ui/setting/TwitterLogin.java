/*
 * Shows whether a Twitter account is linked and lets the user link or unlink it. The screen
 * follows the stored access token: an empty token shows the login button and the logged-out text,
 * and any other token shows the logout button and a text built from the stored id. Login starts
 * TwLogin for a result, and when that screen returns the same token check runs again. Logout
 * clears the stored credentials and switches the screen at once.
 */
package com.torvato.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.share.TwLogin;
import com.torvato.ui.MDActivity;

public class TwitterLogin extends MDActivity implements View.OnClickListener {

	private ImageButton mBtnTwitter_login, mBtnTwitter_logout;

	private ImageButton mBtnTopBack;


	/**
	 * Passed as the request code when TwLogin is started; onActivityResult does not check it.
	 */
	protected final int RESULT_CODE_ACCOUNT = 100;
	
	private TextView mCurrentStateText = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_auth);
		// setUI has to run first because setEvent attaches listeners to the buttons that setUI
		// looks up.
		setUI();
		setEvent();
	}

	@Override
	protected void setEvent() {
		mBtnTopBack.setOnClickListener(this);
		mBtnTwitter_login.setOnClickListener(this);
		mBtnTwitter_logout.setOnClickListener(this);
	}

	@Override
	protected void setUI() {

		mBtnTwitter_login = (ImageButton) findViewById(R.id.twitter_login);
		mBtnTwitter_logout = (ImageButton) findViewById(R.id.twitter_logout);
		
		ImageButton mBtnTopSearch = (ImageButton) findViewById(R.id.top_btn_search);
		mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);
		mBtnTopSearch.setVisibility(View.GONE);
		mCurrentStateText = (TextView) findViewById(R.id.currentText);
		TextView titleView = (TextView)findViewById(R.id.top_title_view);
		titleView.setText(R.string.main_twitter);
		
		String twitterAccessToKen = myDataPreferences.getTwitterAccessToken(this);
		// A null or empty token counts as logged out.
		if(StringUtil.isEmpty(twitterAccessToKen)){
			mBtnTwitter_logout.setVisibility(View.GONE);
			mBtnTwitter_login.setVisibility(View.VISIBLE);
			mCurrentStateText.setText(R.string.current_logout_state_twitter);
		}else{
			mBtnTwitter_logout.setVisibility(View.VISIBLE);
			mBtnTwitter_login.setVisibility(View.GONE);
			
			// The stored Twitter id fills the format slot of the logged-in text.
			String currentStateText = String.format(getString(R.string.current_login_twitter), myDataPreferences.getTwitterId(this));
			mCurrentStateText.setText(currentStateText);
		}
	}

	public void onClick(View v) {
		int viewId = v.getId();
		if (R.id.top_btn_back == viewId) {
			finish();
		} else if (R.id.twitter_login == viewId) {
			Intent intent = new Intent(this, TwLogin.class);
			startActivityForResult(intent, RESULT_CODE_ACCOUNT);
		} else if (R.id.twitter_logout == viewId) {
			// All four stored values are cleared, so the next token check sees the logged-out
			// state.
			myDataPreferences.setTwitterAccessToken(this,null);
			myDataPreferences.setTwitterSecretToken(this,null);
			myDataPreferences.setTwitterId(this,null);
			myDataPreferences.setTwitterPassWd(this,null);
			mBtnTwitter_logout.setVisibility(View.GONE);
			mBtnTwitter_login.setVisibility(View.VISIBLE);
			mCurrentStateText.setText(R.string.current_logout_state_twitter);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs on every return, whatever the request or result code, so the screen shows whatever
		// the login screen left in preferences.
		String twitterAccessToKen = myDataPreferences.getTwitterAccessToken(this);
		if(StringUtil.isEmpty(twitterAccessToKen)){
			mBtnTwitter_logout.setVisibility(View.GONE);
			mBtnTwitter_login.setVisibility(View.VISIBLE);
			mCurrentStateText.setText(R.string.current_logout_state_twitter);
		}else{
			mBtnTwitter_logout.setVisibility(View.VISIBLE);
			mBtnTwitter_login.setVisibility(View.GONE);
			
			String currentStateText = String.format(getString(R.string.current_login_twitter), myDataPreferences.getTwitterId(this));
			mCurrentStateText.setText(currentStateText);
		}
		

	}
}
