/*
 * Callback for two-button dialogs. onClick receives OK_BUTTON or CANCEL_BUTTON plus a caller
 * object, and onCancel reports a cancellation.
 */
package com.torvato.lib.core.widget;

import android.content.DialogInterface;
import android.view.View;

public interface OnDialogClickListener {
	public final static int OK_BUTTON		= 100;
	public final static int CANCEL_BUTTON	= 200;
	
	public void onClick(int status,View v,Object Obj);
	public void onCancel(DialogInterface dialog,Object obj);
}
