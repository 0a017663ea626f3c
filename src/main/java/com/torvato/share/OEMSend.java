/*
 * Builds send intents aimed at particular compose activities and starts them from the caller's
 * activity; the class holds no state of its own. sendMMS picks text or file content by isNas,
 * picks the target component by device model, and on a launch failure retries with a looser
 * intent. sendEmail puts all paths into one intent, either as a text list or as file URIs, for the
 * Gmail compose screen, and shows a toast if that cannot start.
 */
package com.torvato.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torvato.lib.R;
import com.torvato.lib.core.MDBuild;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.ui.MyDataApplication;

import java.util.ArrayList;

public class OEMSend {
	
	
	
	/**
	 * send명령중 MMS 부분 
	 * isNas 이면 링크 문자를, 아니면 파일을 보낸다
	 * */
	public void sendMMS(Activity activity, String urlString, boolean isNas, int viewMode){
		//보내기용 Intent
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// Lets the receiving app read the file URIs placed in the intent.
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		if(isNas){//Send Text
			//For LGE 2.2
			if(StringUtil.equalData(MDBuild.DEVICE_MODEL, "LU2300")) {
				sendIntent.setType("text/plain");
				sendIntent.setComponent(new ComponentName("com.lge.message", "com.lge.message.activity.compose.ComposeMessageActivity"));
				sendIntent.putExtra(Intent.EXTRA_TEXT, urlString);
			}else{//SMS , MMS application
				sendIntent.setType("text/*");
				sendIntent.setComponent(new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity"));
				sendIntent.putExtra("sms_body", urlString);
			} 
		}else{//Send Files
			//For LGE 2.2
			if(StringUtil.equalData(MDBuild.DEVICE_MODEL, "LU2300")) {
				sendIntent.setType("image/jpg");
				sendIntent.setComponent(new ComponentName("com.lge.message", "com.lge.message.activity.compose.ComposeMessageActivity"));
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+urlString));
			}else{
				// Modes other than 0, 1 and 2 leave the type unset.
				switch(viewMode){
					case 0: // picture
						sendIntent.setType("image/png");
						break;
					case 1: // music
						sendIntent.setType("audio/*");
						break;
					case 2: // video
						sendIntent.setType("video/*");
						break;
				}
				sendIntent.setComponent(new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity"));
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+urlString));
			}
		}
		
		try {
			activity.startActivity(sendIntent);
		} catch (Exception e) {
			Logger.v(e.toString());
			
			if(isNas){
				//문자를 보낸다.
				Uri smsUri = Uri.parse("smsto:");
				Intent it = new Intent(Intent.ACTION_SENDTO, smsUri);
				it.putExtra("sms_body", urlString);	//message
				activity.startActivity(it);
			}else{
				Context con = activity.getApplicationContext();
				String mms_Uri = null;
				if(con != null) {
					mms_Uri = con.getString(R.string.MMS_Uri);
				}
				Uri mmsUri = Uri.parse(mms_Uri); 
				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_STREAM, mmsUri);
				it.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+urlString));
				switch(viewMode){
					case 0: // picture
						it.setType("image/png");
						break;
					case 1: // music
						it.setType("audio/*");
						break;
					case 2: // video
						it.setType("video/*");
						break;
				}
				activity.startActivity(it);
			}
		}
	}
	
	/**
	 * send명령중 Email 부분 
	 * isNas 이면 링크 문자를, 아니면 파일을 보낸다
	 * */
	public void sendEmail(Activity activity, ArrayList<String> urlStrings, boolean isNas){
		
		//보내기용 Intent
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sendIntent.setType("plain/text");
		
		//문자열 만들기
		StringBuffer messageTxt = new StringBuffer();
		
		// For the list ["a", "b"] the text built is "\n-----Public Link----\na\nb\n".
		messageTxt.append("\n");
    	messageTxt.append("-----Public Link----\n");
    	for(int i =0; i<urlStrings.size();i++){
			messageTxt.append(urlStrings.get(i));
			messageTxt.append("\n");
		}
    	
    	if(isNas){//Send Text
    		sendIntent.putExtra(Intent.EXTRA_TEXT, messageTxt.toString());
    	}else{//Send Files
			//리스트값을 담는다
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for(int i =0; i<urlStrings.size();i++){
				uris.add(Uri.parse("file://"+urlStrings.get(i)));
			}
			// ACTION_SEND_MULTIPLE takes the files as a parcelable ArrayList under EXTRA_STREAM;
			// an empty input list gives an empty attachment list.
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    	}
		
		sendIntent.setComponent(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"));
		
		try {
			activity.startActivity(sendIntent);
		} catch (Exception e) {
			// The cast throws ClassCastException if the activity's application is not a
			// MyDataApplication.
			MyDataApplication application = (MyDataApplication) activity.getApplication(); 
			application.ToastShow(activity, R.string.send_failed, 1);
			e.printStackTrace();
		}
	}
}
