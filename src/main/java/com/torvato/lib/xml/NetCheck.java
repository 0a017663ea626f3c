/*
 * Dialog click handler. Button 0 only notifies BrowserTaskManager.mListener. Button 1 stores
 * CONTINUE_3G as true, runs BrowserTaskManager.mTask and then notifies the listener. Other buttons
 * do nothing, and context must be set before a click.
 */
package com.torvato.lib.xml;

import android.content.Context;
import android.content.DialogInterface;

import com.torvato.lib.common.Preferences;

class NetCheck implements DialogInterface.OnClickListener {
	Context context;
	@Override
	public void onClick(DialogInterface dialog, int which){
		
		Preferences preferences = new Preferences(); 
		 
		switch(which) {
		case 0:
			if(BrowserTaskManager.mListener !=null) BrowserTaskManager.mListener.onClick(dialog, 0);
			break;
			
		case 1:
			// 3G 연결 계속 사용을 저장하고 작업 실행
			preferences.setBoolean(context, "CONTINUE_3G" , true);
			BrowserTaskManager.mTask.execute();
			if(BrowserTaskManager.mListener !=null) BrowserTaskManager.mListener.onClick(dialog, 1);
			break;
			
		default:
			break;
		}
	}
}
