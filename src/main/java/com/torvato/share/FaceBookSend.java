/*
 * Posts a text message, a picture or a video to the signed-in user's Facebook account, choosing
 * which by the view mode in the starting intent. onCreate reads the intent, builds the views and
 * wires the listeners. It then either builds the Facebook client from a stored token, or starts
 * FbLogin first and builds the client in onActivityResult. The send button picks one of three send
 * methods; each shows the shared spinner, fills the shared message Bundle and hands it to
 * AsyncFacebookRunner. The request callbacks post back through the handler to toast, dismiss the
 * spinner and finish.
 */
package com.torvato.share;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.ui.MDActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookSend extends MDActivity implements View.OnClickListener,TextWatcher {

    private TextView 			mTitleView;
	private EditText			mTxtView_social_message;
	private TextView 			mTxtView_filepath;
	private ImageButton 		mBtn_SendOk;
	private ImageButton 		mBtn_SendCancel;
	private Button 				mBtn_AddCancel;
	private ImageButton 		mBtnTopBack;
	private TextView 			mTxtView_counter;
	private ImageView 			mSocialClip;
	private ProgressDialog		mSpinner;
	
	/**
	 * Reused: it first holds the starting intent, then the login intent when no token is stored.
	 */
	private Intent				intent;
	/**
	 * Request parameters shared by all three send methods. It is created in setUI and filled just
	 * before each request, so keys put by an earlier attempt remain in it for a later one.
	 */
	private Bundle				message = null;
	/**
	 * Built only once a token exists, either in onCreate or in onActivityResult, and null until
	 * then.
	 */
	private Facebook 			facebook;	
	
	/**
	 * The text to post in "nas" mode, or the path of the file to upload in any other mode.
	 */
	private String 				mShareData;
	/**
	 * Selects the send path: "nas" posts to the feed, "photo" uploads a picture, and any other
	 * value, including null, uploads a video.
	 */
	private String 				mShareMode;
	
	private AsyncFacebookRunner mAsyncEasyRunner;
	
	/**
	 * Created with the activity on the UI thread, so runnables posted from request callbacks run
	 * there.
	 */
	Handler handler = new Handler();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_share);
		// Must run before setUI, which reads mShareData and mShareMode to decide what to show.
		getIntentData();		
		setUI();		
		// Must follow setUI, because it attaches listeners to the views and the spinner that setUI
		// creates.
		setEvent();
		
		// With no stored token, the login screen opens with request code 1, and no request can be
		// made until onActivityResult builds the client.
		if(application.getFacebookToken(this) ==null){			
			intent = new Intent(this,FbLogin.class);
			startActivityForResult(intent,1);			
		}else{
			facebook = new Facebook(getString(R.string.facebook_app_id));
			facebook.setAccessToken(application.getFacebookToken(this));			
			mAsyncEasyRunner = new AsyncFacebookRunner(facebook);
		}
	}
	@Override
	protected void onPause() {									
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);		
		// Hides the keyboard so it does not stay up after the activity leaves the screen.
		imm.hideSoftInputFromWindow(mTxtView_social_message.getWindowToken(), 0);
		super.onPause();
		
	}
	
	private void getIntentData(){
		intent = getIntent();
		mShareData = intent.getStringExtra(IShare.INTENT_SHARE_SOCIAL_DATA);
		mShareMode = intent.getStringExtra(IShare.INTENT_SHARE_VIEW_MODE);
	}

	@Override
	protected void setUI() {		
		mTitleView = (TextView) findViewById(R.id.top_title_view);
    	
		mTitleView.setText(R.string.main_facebook);
		mTxtView_social_message				=  (EditText)findViewById(R.id.social_message);
		mTxtView_social_message.setImeOptions(EditorInfo.IME_ACTION_NONE);
		mTxtView_filepath					=  (TextView)findViewById(R.id.txtView_filepath);
		mBtn_SendOk							=  (ImageButton)findViewById(R.id.btn_send_ok);
		mBtn_SendCancel						=  (ImageButton)findViewById(R.id.btn_send_cancel);
		mBtn_AddCancel						=  (Button)findViewById(R.id.btn_fileadd_cancel);
		mBtnTopBack							=  (ImageButton)findViewById(R.id.top_btn_back);
		mTxtView_counter					=  (TextView)findViewById(R.id.social_text_count);
		mSocialClip							=  (ImageView)findViewById(R.id.social_clip);
		message = new Bundle();		
		
		ImageButton mBtnTopSearch				=  (ImageButton)findViewById(R.id.top_btn_search);
		// The shared title bar's search button has no use on this screen.
		mBtnTopSearch.setVisibility(View.GONE);			
		
		// If either extra is missing, the layout defaults stay: no prefilled text, counter, length
		// filter or file path.
		if(mShareData != null && mShareMode != null){
			if(mShareMode.compareTo("nas") == 0){
				mTxtView_social_message.setText(mShareData);
				// Puts the cursor after the prefilled text.
				mTxtView_social_message.setSelection(mShareData.length());
				mTxtView_counter.setVisibility(View.VISIBLE);
				// For a 20-character message the counter shows the resource format filled with 20;
				// onTextChanged keeps it current as the user types.
				mTxtView_counter.setText(String.format(getString(R.string.facebook_text_size), mShareData.length()));
				mBtn_AddCancel.setVisibility(View.GONE);
				mSocialClip.setVisibility(View.GONE);
				//글자 수 제한
				InputFilter[] FilterArray = new InputFilter[1]; FilterArray[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.FacebookLimitTextSize)); 
				// Replaces any filters on the field. Because it is set after setText, only later
				// edits are held to the limit, and the prefilled text keeps its full length.
				mTxtView_social_message.setFilters(FilterArray);				
			}else{
				// In any other mode the path is shown here, and the send methods read the path
				// back from this view rather than from mShareData.
				mTxtView_filepath.setText(mShareData);
				mSocialClip.setVisibility(View.VISIBLE);
			}
		}
		
		// One spinner serves every send, and its message is set only here.
		mSpinner = new ProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getString(R.string.twitter_facebook_sending));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	    
	    super.onActivityResult(requestCode, resultCode, data);	    
	    // Only the presence of result data is checked, not resultCode, and the token is read back
	    // from where FbLogin stored it. When FbLogin finishes without setting a result, as on
	    // cancel or access denial, data is null and this screen closes too.
	    if(data != null){	
	    	facebook = new Facebook(getString(R.string.facebook_app_id));
			facebook.setAccessToken(application.getFacebookToken(this));			
			mAsyncEasyRunner = new AsyncFacebookRunner(facebook);
	    }else{
	    	finish();
	    }
	}
	
	@Override
	protected void setEvent() {							
		mBtn_SendOk.setOnClickListener(this);
		mBtn_SendCancel.setOnClickListener(this);
		mBtn_AddCancel.setOnClickListener(this);
		mBtnTopBack.setOnClickListener(this);
		mTxtView_social_message.addTextChangedListener(this);
		// Cancelling the spinner closes the screen, and nulling the field makes the later dismiss
		// checks skip it.
		mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mSpinner != null) {
                    mSpinner = null;
                }
                finish();
            }
        });
	}		
	
	public void sendImageMessage(){
				
		// The spinner is shown only when it exists and is hidden, so a repeated tap does not show
		// it again.
		if (mSpinner != null && !mSpinner.isShowing()) {
            mSpinner.show();
        }
		// The photo upload takes the caption under "message".
		message.putString("message", mTxtView_social_message.getText().toString());
		// Decodes the whole file into memory and re-encodes it as PNG. PNG is lossless, so the
		// quality value 100 has no effect. A file that is not a picture sends the message alone.
		Bitmap image  = BitmapFactory.decodeFile(mTxtView_filepath.getText().toString());
		if(image != null){
			ByteArrayOutputStream picdata = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, picdata);
			byte[] byteImage = picdata.toByteArray();
			// "source" is the field the photos endpoint reads the image bytes from.
			message.putByteArray("source", byteImage);
		}
		try {
			// The final argument is the state object passed back to each callback; none is needed
			// here.
			mAsyncEasyRunner.request("me/photos", message, "POST", new AsyncFacebookRunner.RequestListener() {			
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					// Failures toast and dismiss the spinner but leave the screen open, so the
					// user can tap send again.
					onSendFailed(e);
				}
				
				@Override
				public void onIOException(IOException e, Object state) {
					onSendFailed(e);
				}
				
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					onSendFailed(e);
				}
				
				@Override
				public void onFacebookError(FacebookError e, Object state) {
					onSendFailed(e);
				}
				@Override
				public void onComplete(String response, Object state) {
					// Posted to the UI thread, because toasts, dialogs and finish must run there.
					handler.post(new Runnable(){
						public void run(){
							application.ToastShow(FaceBookSend.this, getString(R.string.facebook_send_success), Toast.LENGTH_SHORT);
							if (mSpinner != null && mSpinner.isShowing()) {
					            mSpinner.dismiss();
					        }
							finish();							
						}
					});
				}
			}, null);			
		} catch (Exception e) {
			Logger.e(e.toString());
			application.ToastShow(this, new StringBuilder(getString(R.string.send_failed)).append("\n").append(e.toString()).toString(), Toast.LENGTH_SHORT);
		}
	}
	
	public void sendVideoMessage(){
		
		if (mSpinner != null && !mSpinner.isShowing()) {
            mSpinner.show();
        }
		// Video uploads take the text as "description" rather than "message".
		message.putString("description", mTxtView_social_message.getText().toString());
		FileInputStream input = null;
		try {
			File file = new File(mTxtView_filepath.getText().toString());
			input = new FileInputStream(file);
			// The buffer is sized to the whole file, so the upload goes out as one byte array.
			byte[] buffer = new byte[(int) file.length()];
			input.read(buffer);
			// The bytes are keyed by the file name from FileUtil, not by "source" as in the photo
			// path.
			message.putByteArray(FileUtil.getFileName(mTxtView_filepath.getText().toString()), buffer);
		} catch (IOException e) {
		    e.printStackTrace();
		    onSendFailed(e);
		    return;
		} finally {
		    if (input != null) {
		        try {
		            input.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
		
		try {
			mAsyncEasyRunner.request("me/videos", message, "POST", new AsyncFacebookRunner.RequestListener() {
  			  public void onComplete(final String response, final Object state) { 
  				  Logger.v("facebook send complete" + response);
  				  handler.post(new Runnable() {
      				  @Override
      				  public void run() {
      					  JSONObject	jobj = null;
      					try {
      						 // A response without an "error" object, or one that is not JSON,
      						 // throws here and leaves jobj null, which counts as success. For
      						 // example, a response holding only an id gives the success toast,
      						 // while one with an error message "X" toasts "X".
      						 jobj = new JSONObject(response).getJSONObject("error");
      					} catch (JSONException e) {
      						e.printStackTrace();
      					}
      					if(jobj != null){
      						String errMessage = null;
      						try {
      							errMessage = jobj.getString("message");
      						} catch (JSONException e) {
      							e.printStackTrace();
      						}
      						// An error object without a message shows no toast, but the screen
      						// still closes below.
      						if(errMessage != null){
      							application.ToastShow(FaceBookSend.this, errMessage , Toast.LENGTH_SHORT);
      						}
      					}else{
      						application.ToastShow(FaceBookSend.this, getString(R.string.facebook_send_success), Toast.LENGTH_SHORT);
      					}
      					if (mSpinner != null && mSpinner.isShowing()) {
      			            mSpinner.dismiss();
      			        }
      					finish();
      					
  					}
  				  });
  				  
  			  }
  			  public void onMalformedURLException(MalformedURLException e, Object state) {          
  				  onSendFailed(e);
  			  }
  			  public void onIOException(IOException e, Object state) {          
  				  onSendFailed(e);
  			  }
  			  public void onFileNotFoundException(FileNotFoundException e, Object state) {          
  				  onSendFailed(e);
  			  }
  			  public void onFacebookError(FacebookError e, Object state) {          
  				  onSendFailed(e);
  			  }
  						
			}, null);
		}catch (Exception e) {
			// Exceptions from queuing the request are only logged here.
			Logger.v("facebook error" + e.toString());
		}
		
		
	}
	
	
	
	public void sendMessage(){
		
		if (mSpinner != null && !mSpinner.isShowing()) {
            mSpinner.show();
        }
		
		// Text posts go to the feed under "message"; no file is attached on this path.
		message.putString("message", mTxtView_social_message.getText().toString());
		
		if(mTxtView_filepath.getText() != null){
			
		}
		try {
			mAsyncEasyRunner.request("me/feed", message, "POST", new AsyncFacebookRunner.RequestListener() {
				
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					onSendFailed(e);
				}
				
				@Override
				public void onIOException(IOException e, Object state) {
					onSendFailed(e);
				}
				
				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					onSendFailed(e);
				}
				
				@Override
				public void onFacebookError(FacebookError e, Object state) {					
					onSendFailed(e);
				}
				
				@Override
				public void onComplete(String response, final Object state) {										
					Logger.v(response);
					handler.post(new Runnable() {
						
						@Override
						public void run() {														
							application.ToastShow(FaceBookSend.this, getString(R.string.facebook_send_success), Toast.LENGTH_SHORT);
							if (mSpinner != null && mSpinner.isShowing()) {
					            mSpinner.dismiss();
					        }
							finish();														
						}
					});														
				}
			},null);
		} catch (Exception e) {			
			Logger.v(e.toString());
		}
	}
	
	/**
	 * Can be called from any thread: it logs at once, then posts the toast and the spinner
	 * dismissal to the UI thread. Unlike the success paths, it does not finish the screen.
	 */
	private void onSendFailed(final Throwable e) {
		Logger.e(e.toString());
		handler.post(new Runnable() {
			public void run() {
				application.ToastShow(FaceBookSend.this, new StringBuilder(getString(R.string.send_failed)).append("\n").append(e.toString()).toString(), Toast.LENGTH_SHORT);
				if (mSpinner != null && mSpinner.isShowing()) {
					mSpinner.dismiss();
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The mode is fixed by the starting intent, so every tap of send takes the same path.
		if (R.id.btn_send_ok == id) {
			
			if("nas".equals(mShareMode)){
				sendMessage();
			}else if("photo".equals(mShareMode)){
				sendImageMessage();
			}else{
				sendVideoMessage();
			}			
			
		} else if (R.id.btn_send_cancel == id) {			
			
			finish();
			
		} else if (R.id.btn_fileadd_cancel == id) {
			
			// After the path is cleared, a photo send decodes nothing and posts only the message.
			// A video send fails to open the empty path and reports through onSendFailed.
			mTxtView_filepath.setText("");
			
		} else if(R.id.top_btn_back == id){
			
			finish();
		}

	}
	/**
	 * Of the TextWatcher callbacks, only onTextChanged does any work.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
				
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		// A link share ("nas") counts the message; an upload does not.
		if("nas".equals(mShareMode)){
			mTxtView_counter.setText(String.format(getString(R.string.facebook_text_size), s.length()));
			Logger.v(String.valueOf(s.length()));
		}		
	}	
}
