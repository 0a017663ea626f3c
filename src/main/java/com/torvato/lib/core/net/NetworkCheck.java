/*
 * Reports whether Wi-Fi or mobile data is connected, and shows a two-button dialog about Wi-Fi
 * use. The dialog passes the pressed button to one static listener. setOnClickListener replaces
 * that listener for every dialog at once, so it must be set before a choice is made.
 */
package com.torvato.lib.core.net;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvato.lib.R;

public class NetworkCheck
{
    public static final int WIFI_CHECK_YES = 100;
    public static final int WIFI_CHECK_NO = 200;
    
    public static final int DIALOG_NO = 0;
    public static final int DIALOG_OK = 1;
    
    /**
     * Shared by all WifiCheckDialog instances; while it is null, a click only dismisses the
     * dialog.
     */
    private static DialogInterface.OnClickListener mListener;
    
    static public boolean wifiAvail(Context context){
    	
    	ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo ni = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	// No Wi-Fi hardware means no Wi-Fi connection
    	boolean isWifiAvail = ni != null && ni.isConnected();
    	
    	return isWifiAvail;
    	
    }
    
    static public boolean mobileAvail(Context context){

    	ConnectivityManager connManager1 = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	NetworkInfo ni = connManager1.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	// No mobile radio means no mobile connection
    	boolean isMobileAvail = ni != null && ni.isConnected();
    	
    	return isMobileAvail;
 
    }
    
    public static void setOnClickListener(DialogInterface.OnClickListener listener){
    	mListener = listener;
    }
    
    public static void wifiCheckPopup(Context context){
    	WifiCheckDialog wifiCheckDialog = new WifiCheckDialog(context, R.string.wifi_check_title, R.string.wifi_check_message);
    	wifiCheckDialog.show();
    }
    
    
    /**
     * The title bar is removed, and the title and message come from the string resources passed
     * in.
     */
    public static class WifiCheckDialog extends Dialog implements View.OnClickListener {
        
        final Context mContext;
        TextView body;
    	ImageButton saveButton;
    	ImageButton cancelButton;
    	
        public WifiCheckDialog(Context context, int resTitle, int msg) {
            super(context);
            mContext = context;
            
            requestWindowFeature(Window.FEATURE_NO_TITLE);
    		// The layout must be set before the findViewById calls below, which would otherwise
    		// return null.
    		setContentView(R.layout.dialog_message);
    		TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
    		dialogTitle.setText(resTitle);
    		body = (TextView) findViewById(R.id.message);
    		saveButton = (ImageButton) findViewById(R.id.button1);
    		cancelButton = (ImageButton) findViewById(R.id.button2);
    		body.setText(msg);
    		
    		saveButton.setOnClickListener(this);
    		cancelButton.setOnClickListener(this);
    		
        }
        
		@Override
		public void onClick(View v) {
			// button1 reports DIALOG_OK and button2 reports DIALOG_NO, with the dialog passed as
			// the DialogInterface. Either button dismisses the dialog whether or not a listener is
			// set, and other views are ignored.
			final int item = v.getId();
			if (R.id.button1== item) {
				
				if(NetworkCheck.mListener != null)
					NetworkCheck.mListener.onClick(this, DIALOG_OK);
				dismiss();
				
			} else if (R.id.button2 == item) {
				
				if(NetworkCheck.mListener != null)
					NetworkCheck.mListener.onClick(this, DIALOG_NO);
				dismiss();
			} 
		}
    }
}
