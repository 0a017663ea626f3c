/*
 * Tracks one BrowserTask at a time in static fields. Starting a download cancels the previous task
 * and registers a close listener that cancels the current one. The task runs only when Wi-Fi is
 * available or the CONTINUE_3G preference is set. Otherwise a Wi-Fi popup is shown with a NetCheck
 * as its click handler.
 */
package com.torvato.lib.xml;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.torvato.lib.common.Preferences;
import com.torvato.lib.core.net.NetworkCheck;

public class BrowserTaskManager {
	static BrowserTask<?>	mTask;
	static DialogInterface.OnClickListener mListener;
	
	public static void startDownload(BrowserTask<?> task) {
		
		// Cancelling first means the new task replaces any earlier one in mTask.
		cancel();

		mTask = task;
		mTask.setOnLoadingCloseListener(new OnLoadingCloseListener() {

			@Override
			public void OnLoadingClose() {
				BrowserTaskManager.cancel();
			}
		});
		setOnClickListener(task);
		// On a failed check the task is kept but never executed, so it stays PENDING until
		// cancelled.
		if (checkNetwork(task.getContext())) {
			task.execute();
		}
	}

	public static void cancel() {
		if (mTask != null) {
			// Only pending or running tasks are cancelled and lose their progress bar; finished
			// ones are just dropped.
			switch (mTask.getStatus()) {
			case PENDING:
			case RUNNING:
				mTask.cancel(true);
				mTask.destroyProgressBar();
				break;
			default:
				break;
			}

			mTask = null;
		}
	}

	public static boolean isRunning() {

		return ((mTask != null) && 
				(mTask.getStatus() == AsyncTask.Status.RUNNING) && 
				(!mTask.isCancelled()));
	}
	
	private static void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}
	
	private static boolean checkNetwork(Context context) {
		boolean result = true;
		Preferences PREF = new Preferences();
		if (!NetworkCheck.wifiAvail(context) && !PREF.getBoolean(context, "CONTINUE_3G")) {
			result = false;
			NetworkCheck.wifiCheckPopup(context);
			NetCheck netCheck = new NetCheck();
			netCheck.context = context;
			NetworkCheck.setOnClickListener(netCheck);
		}
		return result;
	}
}
