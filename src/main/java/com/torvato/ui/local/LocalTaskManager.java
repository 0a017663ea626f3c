/*
 * Keeps at most one LocalTask at a time in a static field. startDownload cancels the previous task
 * if it is running, wires the overlay's close button to cancel, and executes the new task; each
 * call needs a fresh task because an AsyncTask executes only once.
 */
package com.torvato.ui.local;

import android.os.AsyncTask;

import com.torvato.lib.xml.OnLoadingCloseListener;

public class LocalTaskManager {

	static LocalTask mTask;

	public static void startDownload(LocalTask task) {
		cancel();
		mTask = task;
		mTask.setOnLoadingCloseListener(new OnLoadingCloseListener() {
			@Override
			public void OnLoadingClose() {
				cancel();
			}
		});
		task.execute();
	}

	public static void cancel() {
		if (mTask != null) {
			if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
				// Interrupts the background work and removes the overlay at once rather than
				// waiting for onCancelled.
				mTask.cancel(true);
				mTask.destroyProgressBar();
			}
		}
	}
	
	public static boolean isRunning() {
		if (mTask != null) {
			// A task that was cancelled but has not yet finished counts as not running.
			if (mTask.getStatus() == AsyncTask.Status.RUNNING
					&& !mTask.isCancelled()) {
				return true;
			}
		}
		return false;
	}
}
