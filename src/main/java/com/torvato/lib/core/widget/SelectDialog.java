/*
 * Shows a titleless confirm dialog with OK and Cancel buttons and reports the outcome to an
 * OnDialogClickListener. A caller may attach an object with setObject before showing it. That
 * object is passed back with the click or cancel report and then cleared, so it covers one
 * outcome. The two constructors differ only in taking resource ids or strings for the title and
 * message.
 */
package com.torvato.lib.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvato.lib.R;

public class SelectDialog extends Dialog  implements View.OnClickListener,DialogInterface.OnCancelListener{
	final Context mContext;
	ImageButton okButton, cancelButton;
	TextView title;
	OnDialogClickListener listener = null;
	private Object mObj = null;

	
	public SelectDialog(Context context, int restitle, int resMessage, OnDialogClickListener l) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		dialogTitle.setText(restitle);
		title = (TextView) findViewById(R.id.message);
		okButton = (ImageButton) findViewById(R.id.button1);
		cancelButton = (ImageButton) findViewById(R.id.button2);
		title.setText(resMessage);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		setCancelable(true);
		// Pressing back cancels the dialog, which routes to onCancel. Dismissing through the
		// buttons does not call onCancel.
		setOnCancelListener(this);
		listener = l;
	}
	
	public SelectDialog(Context context, String resTitle, String resMessage, OnDialogClickListener l) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		dialogTitle.setText(resTitle);
		title = (TextView) findViewById(R.id.message);
		okButton = (ImageButton) findViewById(R.id.button1);
		cancelButton = (ImageButton) findViewById(R.id.button2);
		title.setText(resMessage);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		setCancelable(true);
		setOnCancelListener(this);
		listener = l;
	}
	
	public void onClick(View v) {
		int viewID=v.getId();
		
		if (R.id.button1 == viewID){
			if(listener!=null){
				listener.onClick(OnDialogClickListener.OK_BUTTON,v,mObj);
				// The object is cleared only when a listener received it. With no listener, it
				// stays for the next outcome.
				mObj = null;
			}
			dismiss();
		}else if(R.id.button2 == viewID){
			if(listener!=null){
				listener.onClick(OnDialogClickListener.CANCEL_BUTTON,v,mObj);
				mObj = null;
			}
			this.dismiss();
		}
		
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(listener!=null){
			listener.onCancel(dialog,mObj);
			mObj = null;
		}
	}

	public void setObject(Object obj){
		mObj = obj;
	}

}
