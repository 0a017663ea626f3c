/*
 * Settings screen that shows whether a Facebook token is stored and lets the user log in or out.
 * setUI reads the stored token once to choose the status text and which button to hide. onClick
 * either finishes, starts FbLogin for a result, or clears the token and ends the Facebook session.
 * onActivityResult re-reads the token after FbLogin returns and redraws both buttons and the text.
 */
package com.torvato.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.torvato.lib.R;
import com.torvato.share.FbLogin;
import com.torvato.ui.MDActivity;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookLogin extends MDActivity implements View.OnClickListener {

    private ImageButton mBtnFacebook_login;
    private ImageButton mBtnFacebook_logout;
    private ImageButton mBtnTopBack;
    private TextView mCurrentStateText = null;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.facebook_auth);
        // setUI must run before setEvent, because setEvent calls methods on the button fields that
        // setUI assigns; in the other order it would hit null fields.
        setUI();
        setEvent();
    }

    @Override
    protected void setEvent() {
        mBtnTopBack.setOnClickListener(this);
        mBtnFacebook_login.setOnClickListener(this);
        mBtnFacebook_logout.setOnClickListener(this);
    }

    @Override
    protected void setUI() {
        mBtnFacebook_login = (ImageButton)findViewById(R.id.facebook_login);
        mBtnFacebook_logout = (ImageButton)findViewById(R.id.facebook_logout);
        ImageButton mBtnTopSearch = (ImageButton) findViewById(R.id.top_btn_search);
        mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);
        mBtnTopSearch.setVisibility(View.GONE);
        mCurrentStateText = (TextView)findViewById(R.id.currentText);
        TextView titleView = (TextView)findViewById(R.id.top_title_view);
        titleView.setText(R.string.main_facebook);

        // Only the null check decides the state, and each branch hides just one button, so the
        // other keeps its visibility from the layout.
        String token = application.getFacebookToken(this);
        if( token == null){
            mBtnFacebook_logout.setVisibility(View.GONE);
            mCurrentStateText.setText(R.string.current_logout_state_facebook);
        }else{
            mBtnFacebook_login.setVisibility(View.GONE);
            String currentStateText = getString(R.string.current_login_facebook);
            mCurrentStateText.setText(currentStateText);
        }
    }

    @Override
    public void onClick(View v) {
        int item = v.getId();
        if (R.id.top_btn_back ==  item) {
            finish();
        } else if(R.id.facebook_login == item) {
            Intent intent = new Intent(this, FbLogin.class);
            // The request code 1 is never checked, because onActivityResult decides the state from
            // the stored token alone.
            startActivityForResult(intent, 1);
        } else if(R.id.facebook_logout == item) {
            // The stored token is cleared before the SDK logout, so the app already reads as
            // logged out if logout throws; the exceptions are only printed and the screen still
            // switches to logged out.
            application.setFacebookToken(this, null);

            Facebook fBook = new Facebook(getString(R.string.facebook_app_id));
            try {
                fBook.logout(this);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBtnFacebook_logout.setVisibility(View.GONE);
            mBtnFacebook_login.setVisibility(View.VISIBLE);
            mCurrentStateText.setText(R.string.current_logout_state_facebook);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored: a cancelled login leaves no token and falls to the
        // logged-out branch, which sets both buttons explicitly.
        if (null != application.getFacebookToken(this)) {
            mBtnFacebook_logout.setVisibility(View.VISIBLE);
            mBtnFacebook_login.setVisibility(View.GONE);
            String currentStateText = getString(R.string.current_login_facebook);
            mCurrentStateText.setText(currentStateText);
        } else {
            mBtnFacebook_logout.setVisibility(View.GONE);
            mBtnFacebook_login.setVisibility(View.VISIBLE);
            mCurrentStateText.setText(R.string.current_logout_state_facebook);
        }
    }
}
