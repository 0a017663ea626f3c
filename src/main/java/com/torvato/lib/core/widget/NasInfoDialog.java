/*
 * Shows a titleless message dialog with a single confirm button, built from the shared
 * dialog_message layout. The title comes from a string resource and the message from text, and the
 * second button is hidden. The extra constructors set the message gravity or replace the confirm
 * button's click handler.
 */
package com.torvato.lib.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvato.lib.R;

public class NasInfoDialog extends Dialog  implements View.OnClickListener{
	final Context mContext;
	ImageButton cancelButton, saveButton;
	TextView title;
	
	public NasInfoDialog(Context context, int restitle, String message) {
		super(context);
		this.mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		dialogTitle.setText(restitle);
		title = (TextView) findViewById(R.id.message);
		saveButton = (ImageButton) findViewById(R.id.button1);
		cancelButton = (ImageButton) findViewById(R.id.button2);
		title.setText(message);
		saveButton.setOnClickListener(this);
		cancelButton.setVisibility(View.GONE);
	}

	public NasInfoDialog(Context context, int restitle, String message, int gravity) {
		this(context, restitle, message);
		title.setGravity(gravity);
	}
	
	/**
	 * The given listener replaces this dialog as the button's handler, so pressing the button no
	 * longer dismisses the dialog unless the listener does so.
	 */
	public NasInfoDialog(Context context, int restitle, String message,View.OnClickListener listener) {
		this(context, restitle, message);
		saveButton.setOnClickListener(listener);
	}

	@Override
	public void onClick(View v) {
		int viewID=v.getId();
		
		if (R.id.button1 == viewID){
			dismiss();
		}
		
	}
	
}
