/*
 * Shows a titleless progress dialog built from the dialog_wait layout, with its title and message
 * given as resource ids or as text. The static show helpers build the dialog, display it and
 * return it, and can hide the title view. The dialog is not cancelable, so the back key does not
 * close it; instead a back press sends a broadcast.
 */
package com.torvato.lib.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torvato.lib.R;

public class WaitDialog extends Dialog {
	final Context mContext;
	TextView dialogTitle, message;
	
	public WaitDialog(Context context, int resTitle, int resMessage) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_wait);
		
		dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		// A resource id of zero or below leaves the layout's own title text in place.
		if(resTitle > 0) dialogTitle.setText(resTitle);
		message = (TextView) findViewById(R.id.message);
		message.setText(resMessage);
		
		// This also blocks back-press cancellation, since Dialog.onBackPressed cancels only
		// cancelable dialogs.
		setCancelable(false);
	}
	
	public WaitDialog(Context context, CharSequence strTitle, CharSequence strMessage) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_wait);
		
		dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		// A null title leaves the layout's own title text in place, while the message is always
		// set as given.
		if(strTitle != null) dialogTitle.setText(strTitle);
		message = (TextView) findViewById(R.id.message);
		message.setText(strMessage);
		
		setCancelable(false);
	}
	
	public static WaitDialog show(Context context, int resTitle, int resMessage) {
		WaitDialog dialog = new WaitDialog(context, resTitle, resMessage);
		dialog.show();
		return dialog;
	}
	
	public static WaitDialog show(Context context, CharSequence title, CharSequence message) {
		WaitDialog dialog = new WaitDialog(context, title, message);
		dialog.show();
		return dialog;
	}
	
	public static WaitDialog show(Context context, int resTitle, int resMessage, boolean notitle) {
		WaitDialog dialog = new WaitDialog(context, resTitle, resMessage);
		// Hiding the title removes the view from the layout, unlike leaving its text unset.
		if(notitle == true)
			dialog.dialogTitle.setVisibility(View.GONE);
		dialog.show();
		return dialog;
	}
	
	public static WaitDialog show(Context context, CharSequence title, CharSequence message, boolean notitle) {
		WaitDialog dialog = new WaitDialog(context, title, message);
		if(notitle == true)
			dialog.dialogTitle.setVisibility(View.GONE);
		dialog.show();
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// Sends a broadcast with a fixed action and a type extra of close_wait. The super call
		// that follows does nothing while the dialog is not cancelable, so the dialog stays up
		// unless a receiver closes it.
		Intent intent = new Intent("com.torvato.ui.music.player.closewaitdialog");
		intent.putExtra("type", "close_wait");
		mContext.sendBroadcast(intent);
		super.onBackPressed();
	}
}
