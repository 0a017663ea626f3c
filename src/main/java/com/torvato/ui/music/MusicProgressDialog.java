/*
 * Shows a full-screen, untitled progress dialog that is driven entirely by broadcasts. The
 * receiver registered in onCreate updates the dialog's file name, maximum and progress on
 * setprogress intents, and closes the activity on closeprogress. The dialog is built once in
 * onStart. Its cancel button and the back key both broadcast cancelprogress before dismissing and
 * finishing, so the sender learns that the user aborted. The receiver stays registered from
 * onCreate until onDestroy.
 */
package com.torvato.ui.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torvato.lib.R;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.widget.CustomProgressDialog;

public class MusicProgressDialog extends Activity 
{

    /**
     * Created lazily in onStart and reused across restarts; it is null until then, so the receiver
     * ignores updates that arrive before the dialog exists.
     */
    private CustomProgressDialog mProgressDialog = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* set full screen */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	    Logger.i("MusicProgressDialog::onCreate] ");
	    
	    IntentFilter commandFilter = new IntentFilter();
	    
        commandFilter.addAction("com.torvato.ui.music.player.musicservicecommand.setprogress");
        commandFilter.addAction("com.torvato.ui.music.player.musicservicecommand.closeprogress");
        // Registered here and unregistered only in onDestroy, so the registration is made exactly
        // once per activity instance regardless of start/stop cycles.
        registerReceiver(mIntentReceiver, commandFilter);
	}

	@Override
	public void onStart()
	{
	    super.onStart();
	    Logger.i("MusicProgressDialog::onStart] ");

	    /* 다이얼로그가 생성되지 않으면 ... */
	    if (mProgressDialog == null)
	    {
	        View.OnClickListener cancelListener = new View.OnClickListener() 
	        {
                public void onClick(View v) 
                {
                	// Tells the broadcaster the user cancelled, then dismisses the dialog and ends
                	// this activity; the back-key handler below repeats the same three steps.
                	Intent cancelintent = new Intent("com.torvato.ui.music.player.musicservicecommand.cancelprogress");
	                sendBroadcast(cancelintent);

            		mProgressDialog.cancel();
	                finish();
	            }
	        };
	        
            mProgressDialog = new CustomProgressDialog(this, R.string.downloading, cancelListener);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
            { 
               @Override 
               public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
               { 
                  boolean result = false; 
                  // Only the key-down of Back is consumed; the matching key-up and all other keys
                  // return false and get default handling.
                  if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
                  { 
                	  Logger.i("MusicProgressDialog::onBackPressed] ");

                	  Intent cancelintent = new Intent("com.torvato.ui.music.player.musicservicecommand.cancelprogress");
  	                  sendBroadcast(cancelintent);
  	                  mProgressDialog.cancel();
                      finish();
                      result = true;
                  }
                  return result;
               } 
             } );
            
            mProgressDialog.show();
        }
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
        // Must mirror the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mIntentReceiver);
        super.onDestroy();
	}
	
	@Override
	public void onStop() 
	{
	    super.onStop();
	}	
	
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() 
    {
    	
        @Override
        public void onReceive(Context context, Intent intent) 
        {
    		final String action = intent.getAction();

    		// Missing extras default to 0 and null; a max of 0 leaves the previous maximum
    		// untouched, and a null title keeps the name already shown.
    		int progress = intent.getIntExtra("progress", 0);  
    		int max = intent.getIntExtra("max", 0);
    		String dcTitle = intent.getStringExtra("dcTitle"); 

	    	if (action != null)	    
	    	{
		    	if (action.equals("com.torvato.ui.music.player.musicservicecommand.setprogress"))	
				{
		           	if(mProgressDialog != null)
		           	{
						if (dcTitle != null)
							mProgressDialog.setFileName(dcTitle);

		            	// For example, progress=30 with max=120 sets the bar to 30 of 120; a later
		            	// intent carrying only progress=60 keeps the maximum at 120.
		            	if (max > 0)
		            		mProgressDialog.setMax(max);

		            	mProgressDialog.setProgress(progress);
		            }
				}
		    	else if (action.equals("com.torvato.ui.music.player.musicservicecommand.closeprogress"))	
		    	{
		           	if(mProgressDialog != null)
		           	{
		           		// Closing on the broadcaster's request does not send cancelprogress,
		           		// unlike the two user-initiated paths.
		           		mProgressDialog.cancel();
		           		finish();
		            }		    		
		    	}
		    }

        }
    };		
}
