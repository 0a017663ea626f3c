/*
 * Activity for sharing to Twitter: it posts a text status through twitter4j, or uploads an image
 * or other file with a caption through TwitPic. onCreate reads the "SocialData" and "ViewMode"
 * extras before setUI, which needs them, and setEvent runs after setUI because it wires the views
 * and the progress dialog that setUI creates. If no access token is stored, TwLogin is started and
 * onActivityResult either finishes or loads the credentials. The send button shows a spinner and
 * starts DialogThread, which picks an upload method by mode and posts what=0 (success) or 1
 * (failure) to mHandler on the UI thread, which stops the thread, dismisses the spinner and shows
 * a toast.
 */
package com.torvato.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.harrison.lee.twitpic4j.TwitPic;
import com.harrison.lee.twitpic4j.TwitPicResponse;
import com.harrison.lee.twitpic4j.exception.TwitPicException;
import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.CancelableThread;
import com.torvato.lib.core.util.Logger;
import com.torvato.ui.MDActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterSend extends MDActivity implements OnClickListener,TextWatcher{
	
	private TextView mTitleView;
	private EditText mTxtView_social_message;
	private ImageView mSocialClip;
	private TextView  mTxtView_filepath;
	private ImageButton  mBtn_SendOk;
	private ImageButton  mBtn_SendCancel;
	private Button mBtn_AddCancel;
	private TextView mTxtView_counter;
	private ImageButton mBtnTopBack;
	/**
	 * Holds the incoming intent after getIntentData, and is then reused for the TwLogin intent
	 * when no token is stored.
	 */
	private Intent intent;
	private ProgressDialog mSpinner;
	private DialogThread mDialogThread;
	

	/**
	 * Text to post in "nas" mode; in any other mode, a file path shown in mTxtView_filepath.
	 */
	private String mShareData;
	private String mShareMode;

	/**
	 * The access and secret tokens feed twitter4j in sendMessage, while the id and password feed
	 * TwitPic in the image and video uploads.
	 */
	private String mTwitterAccessToken = null;
	private String mTwitterSecretToken = null;
	private String mTwitterId = null;
	private String mTwitterPassWd = null;
	/**
	 * Media URL from the last TwitPic response; a non-null value is what the upload methods report
	 * as success.
	 */
	private String mTwitPicUrl = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set main UI
		requestWindowFeature(Window.FEATURE_NO_TITLE);;
		setContentView(R.layout.social_share);
		
		getIntentData();
	
		setUI();
		setEvent();
		
		mTwitterAccessToken = myDataPreferences.getTwitterAccessToken(TwitterSend.this);
	
		// An empty stored token counts as not logged in, so login is started with request code 1
		// and the credentials are read in onActivityResult instead.
		if(mTwitterAccessToken.length() == 0){
			intent = new Intent(TwitterSend.this,TwLogin.class);
			startActivityForResult(intent, 1);
		}else{
			mTwitterSecretToken = myDataPreferences.getTwitterSecretToken(TwitterSend.this);;
			mTwitterId = myDataPreferences.getTwitterId(TwitterSend.this);;
			mTwitterPassWd = myDataPreferences.getTwitterPassWd(TwitterSend.this);;
		}
		
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard using the message field's window token so it does not stay open
		// when the activity leaves the foreground.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTxtView_social_message.getWindowToken(), 0);
		super.onPause();
	}

	private void getIntentData() {
		intent = getIntent();

		mShareData = intent.getStringExtra("SocialData");
		mShareMode = intent.getStringExtra("ViewMode");
	}

	@Override
	protected void setUI() {
		mTitleView = (TextView)findViewById(R.id.top_title_view);
		mTitleView.setText(R.string.main_twitter);

		mTxtView_social_message = (EditText)findViewById(R.id.social_message);
		mTxtView_social_message.setImeOptions(EditorInfo.IME_ACTION_NONE);
		mTxtView_social_message.requestFocus();
		
		mSocialClip = (ImageView)findViewById(R.id.social_clip);
		mTxtView_filepath = (TextView)findViewById(R.id.txtView_filepath);
		mBtn_SendOk = (ImageButton)findViewById(R.id.btn_send_ok);
		mBtn_SendCancel = (ImageButton)findViewById(R.id.btn_send_cancel);
		mBtn_AddCancel = (Button)findViewById(R.id.btn_fileadd_cancel);
		mBtnTopBack = (ImageButton)findViewById(R.id.top_btn_back);
		mTxtView_counter = (TextView)findViewById(R.id.social_text_count);

		ImageButton mBtnTopSearch = (ImageButton)findViewById(R.id.top_btn_search);
		mBtnTopSearch.setVisibility(View.GONE);

		mTxtView_counter.setVisibility(View.VISIBLE);

		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getString(R.string.twitter_facebook_sending));
		
		// If either extra is missing, neither branch runs and the field keeps no length filter or
		// preset counter.
		if(mShareData != null && mShareMode != null )
		{
			// Plain-text mode: the shared text is put in the field with the cursor at its end, the
			// image preview and file-remove button are hidden, and the length cap comes from the
			// TwitterLimitTextSize resource.
			if( mShareMode.compareTo("nas") == 0 )
			{
		   		mTxtView_social_message.setText(mShareData);
		   		mTxtView_social_message.setSelection(mShareData.length());
		   		mTxtView_counter.setText(String.format(getString(R.string.twitter_text_size),mShareData.length()));
		   		mSocialClip.setVisibility(View.GONE);
		   		
		   		InputFilter[] FilterArray = new InputFilter[1];
		   		FilterArray[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.TwitterLimitTextSize));
		   		mTxtView_social_message.setFilters(FilterArray);
		   		mBtn_AddCancel.setVisibility(View.GONE);
			}
			else
			{
		   		// File modes: 26 characters are counted on top of the message and input is capped
		   		// at 140-26=114, so a 10-character message shows 36 and a full one shows 140.
		   		mTxtView_filepath.setText(mShareData);
		   		mTxtView_counter.setText(String.format(getString(R.string.twitter_text_size),(26 + mTxtView_social_message.length())));
		   		mSocialClip.setVisibility(View.VISIBLE);
		   		InputFilter[] FilterArray = new InputFilter[1];
		   		FilterArray[0] = new InputFilter.LengthFilter(140-26);
		   		mTxtView_social_message.setFilters(FilterArray);
			}	
		}

		
		

	}

	/**
	 * Reads the token from preferences whatever the request or result code was; if it is still
	 * empty, login did not store one and the activity closes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		
		mTwitterAccessToken = myDataPreferences.getTwitterAccessToken(TwitterSend.this);

		if(mTwitterAccessToken.length() == 0){
			this.finish();
		}else{
			mTwitterSecretToken = myDataPreferences.getTwitterSecretToken(TwitterSend.this);
			mTwitterId = myDataPreferences.getTwitterId(TwitterSend.this);
			mTwitterPassWd = myDataPreferences.getTwitterPassWd(TwitterSend.this);
		}
	}
	
	
	@Override
	protected void setEvent() {
		mBtn_SendOk.setOnClickListener(this);
		mBtn_SendCancel.setOnClickListener(this);
		mBtn_AddCancel.setOnClickListener(this);
		mBtnTopBack.setOnClickListener(this);
		mTxtView_social_message.addTextChangedListener(this);
		
		// Cancelling the spinner, for example with the back key, drops the dialog reference and
		// closes the activity.
		mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dg) {
				if (mSpinner != null) {
					mSpinner = null;
				}
				TwitterSend.this.finish();
			}
		});
	}
	
    /**
     * Created when the activity is constructed on the UI thread, so handleMessage runs there even
     * though DialogThread sends the messages.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            // Stops and forgets the worker before showing the result, so the next send press
            // builds a fresh DialogThread.
            if (mDialogThread != null) {
                mDialogThread.requestCancelAndWait();
                mDialogThread = null;
            }

            if ((mSpinner != null) && mSpinner.isShowing()) {
                mSpinner.dismiss();
            }

            if (msg == null)  return;

            // 0 means the post or upload succeeded and 1 means it failed; other codes only dismiss
            // the spinner.
            switch (msg.what) {
                case 0:
                	application.ToastShow(getApplicationContext(), R.string.twitter_upload_success, Toast.LENGTH_SHORT);
                	break;
                case 1:
                	application.ToastShow(getApplicationContext(), R.string.twitter_upload_fail, Toast.LENGTH_SHORT);
                    break;
             }
        }
    };

    /**
     * Runs the upload off the UI thread: "nas" posts a status, "photo" uploads an image, and any
     * other mode is sent as raw file bytes. On success the activity is finished right after the
     * success message is queued.
     */
    class DialogThread extends CancelableThread {
        public void run()
        {
        	if( mShareMode.compareTo("nas") == 0 )
        	{
        		if( sendMessage() == true )
        		{
        			mHandler.sendEmptyMessage(0);
        			TwitterSend.this.finish();
        		}
        		else
        		{
        			mHandler.sendEmptyMessage(1);
        		}
        	}
        	else if( mShareMode.compareTo("photo") == 0 )
        	{
        		if( sendImageMessage() == true )
        		{
        			mHandler.sendEmptyMessage(0);
        			TwitterSend.this.finish();
        		}
        		else
        		{
        			mHandler.sendEmptyMessage(1);
        		}
        	}
        	else
        	{
        		if( sendVideoMessage() == true )
        		{
        			mHandler.sendEmptyMessage(0);
        			TwitterSend.this.finish();
        		}
        		else
        		{
        			mHandler.sendEmptyMessage(1);
        		}
        	}
        }
    }
    
    
    /**
     * Decodes the file at the displayed path, re-encodes it in memory as JPEG at quality 100 and
     * uploads it to TwitPic with the message text as caption; returns true only when mTwitPicUrl
     * is non-null afterwards.
     */
    public boolean sendImageMessage() { 

        boolean bResult = false;
         
        if( mTxtView_filepath.getText() != null )
		{
			
			// BitmapFactory.decodeFile returns null for a file it cannot decode, such as an empty
			// path after the file-add cancel button, and then false is returned without uploading.
			Bitmap bitmapImage = BitmapFactory.decodeFile(mTxtView_filepath.getText().toString());
			
			if(bitmapImage != null)
			{
				ByteArrayOutputStream baos = null;
				byte[] bytesImage =  null;
				try { 
					baos = new ByteArrayOutputStream();
					bitmapImage.compress(CompressFormat.JPEG, 100, baos);
					bytesImage = baos.toByteArray();
					baos.close();
				}
				catch(IOException ex){
					ex.printStackTrace();					
				}

				finally { 
					if( baos != null ) try { baos.close(); } catch(IOException ex){ex.printStackTrace();}
				}
				
				TwitPic tp = new TwitPic();
				tp.setUsername(mTwitterId);
				tp.setPassword(mTwitterPassWd);

				try {
					// Network or TwitPic errors are printed and leave mTwitPicUrl as it was.
					TwitPicResponse response = tp.uploadAndPost(bytesImage, mTxtView_social_message.getText().toString());
					mTwitPicUrl = response.getMediaUrl();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (TwitPicException e) {
					e.printStackTrace();
				}
				
				if(mTwitPicUrl != null )
				{
					bResult = true;
					Logger.v(mTwitPicUrl);
				}
			}
		}
		return bResult;	
    }
    
    /**
     * Reads the whole file at the displayed path into memory and uploads the bytes unchanged;
     * returns false at once if opening or reading the file throws.
     */
    public boolean sendVideoMessage() { 
    	byte[] bytebuffer = null;
    	FileInputStream fis = null;
    	
    	try {
    		File file = new File(mTxtView_filepath.getText().toString());
    		    		
    		fis = new FileInputStream(file);
    		// The buffer is sized from File.length() cast to int and filled by a single read call.
    		bytebuffer = new byte[(int) file.length()]; 
    		fis.read(bytebuffer);
    	}
    	catch(IOException ex){
    		ex.printStackTrace();
    		return false;
    	}
    	finally { 
    		if(fis != null)		try { fis.close(); } catch(IOException ex){ex.printStackTrace();}
    	}
    	TwitPic tp = new TwitPic();
    	tp.setUsername(mTwitterId);
    	tp.setPassword(mTwitterPassWd);
    	
    	try {
			TwitPicResponse response = tp.uploadAndPost(bytebuffer, mTxtView_social_message.getText().toString());
			mTwitPicUrl = response.getMediaUrl();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TwitPicException e) {
			e.printStackTrace();
		}
		
		boolean bResult = false;
		
		// As in sendImageMessage, success is judged only by mTwitPicUrl being set.
		if(mTwitPicUrl == null )
		{
			bResult = false;
		}
		else
		{
			bResult = true;
			Logger.v(mTwitPicUrl);
		}
		return bResult;
     }
    
    
    
    /**
     * Re-reads both tokens from preferences, builds a twitter4j configuration with the consumer
     * key and secret from string resources, and posts the message text as a status; returns true
     * when a Status comes back and false when TwitterException is thrown.
     */
    public boolean sendMessage() 
   {
   	boolean bResult = false;
   	
   	mTwitterAccessToken = myDataPreferences.getTwitterAccessToken(TwitterSend.this);
   	mTwitterSecretToken = myDataPreferences.getTwitterSecretToken(TwitterSend.this);
   	
   	ConfigurationBuilder builder = new ConfigurationBuilder();
   	builder.setOAuthConsumerKey(getString(R.string.twitter_consumerkey));
   	builder.setOAuthConsumerSecret(getString(R.string.twiter_consumersecret));

       // Access Token 
   	String access_token = mTwitterAccessToken;
       // Access Token Secret
   	String access_token_secret = mTwitterSecretToken;

   	Configuration conf = builder.build();
   		    
   	TwitterFactory facrory = new TwitterFactory(conf);
   	AccessToken accessToken = new AccessToken(access_token, access_token_secret);
   	Twitter twitter = facrory.getInstance(accessToken);
   	Status status = null;
   	try {
		status = twitter.updateStatus(mTxtView_social_message.getText().toString());
	} catch (TwitterException e) {
		e.printStackTrace();
	}
   	
   	bResult = (status == null ? false : true);
   	
   	return bResult;
   }

	@Override
	public void onClick(View v) {
		int id;
		id = v.getId();
		
		// Each send press starts a new DialogThread; the spinner is only shown if it is not
		// already visible.
		if (R.id.btn_send_ok == id) {
			if (mSpinner != null && !mSpinner.isShowing()) {
				mSpinner.show();
			}
			
			mDialogThread = new DialogThread();
			mDialogThread.start();
		} else if (R.id.btn_send_cancel == id) {
			finish();
		} else if (R.id.btn_fileadd_cancel == id) {
			// Clearing the path makes a later photo or video send fail, since the empty path
			// cannot be decoded or opened.
			mTxtView_filepath.setText("");
		} else if (R.id.top_btn_back == id) {
			finish();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Using "nas".equals keeps a null mode safe here and sends it to the else branch, which
		// adds the same 26 reserved characters as setUI so the counter tops out at 140.
		if( "nas".equals(mShareMode) ) {
			mTxtView_counter.setText(String.format(getString(R.string.twitter_text_size), s.length()));
			Logger.v(String.valueOf(s.length()));
		} else {
			mTxtView_counter.setText(String.format(getString(R.string.twitter_text_size),26+s.length()));
		}
	}
    
}
