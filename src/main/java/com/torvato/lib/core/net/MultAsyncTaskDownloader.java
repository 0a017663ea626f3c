/*
 * Runs a multi-part download as an AsyncTask whose background step is the subclass's download(),
 * while DownloadAsyncTask parts, each covering a byte range of the same URL, are kept in
 * mListDownloadThread. Parts report bytes through downloaded(), which adds to one shared total
 * that the listener receives. State moves only through setState, which notifies the listener on
 * each change. When a part ends uncancelled, innerComplete drops it from the list and counts down
 * mDownloadCnt, and COMPLETED is set once that count reaches zero. cancelExt and onCancelled both
 * cancel every part and set CANCELLED.
 */
package com.torvato.lib.core.net;

import android.os.AsyncTask;

import com.torvato.lib.core.util.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class MultAsyncTaskDownloader extends AsyncTask<Void, Void, Boolean> {

	
	/**
	 * One ranged part of the download, from mStartByte to mEndByte into mOutputFile, whose work is
	 * the subclass's download().
	 */
	protected abstract class DownloadAsyncTask extends AsyncTask<Void, Void, Boolean> {
		protected int mThreadID;

		/**
		 * WebFile URL
		 */
		protected URL mURL;

		protected String mOutputFile;
		protected long mStartByte;
		protected long mEndByte;

		protected boolean mIsFinished;
		protected boolean mIsComplete;

		public DownloadAsyncTask(int threadID, URL url, String outputFile, long startByte,
				long endByte) {
			mThreadID = threadID;
			mURL = url;
			mOutputFile = outputFile;
			mStartByte = startByte;
			mEndByte = endByte;

			mIsFinished = false;
			mIsComplete = false;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return download();
		}

		public abstract boolean download();
		
		@Override
		protected void onPostExecute(Boolean v) {
			// A cancelled part never reaches innerComplete, so it neither leaves the list here nor
			// counts toward COMPLETED; the Boolean result is not consulted.
			if (!isCancelled()) {
				mIsComplete = true;
				innerComplete(this, true);
			}
		}
		
		public boolean isFinished() {
			return mIsFinished;
		}
		
		public boolean isComplete() {
			return mIsComplete;
		}
		
		/**
		 * mIsFinished starts false and is not set true anywhere in this class, so this stays false
		 * until a subclass sets it.
		 */
		public boolean isDownloadComplete() {
			return mIsComplete && mIsFinished;
		}
	}

	public enum DownloadState {
		NONE, PREPARED, DOWNLOADING, COMPLETED, CANCELLED, ERROR
	};

	protected static final int BUFFER_SIZE = 4096;
	protected static final int BLOCK_SIZE = 4096;
	// 240KB
	protected static final int MIN_DOWNLOAD_SIZE = 245760;

	protected URL mURL;
	protected long mFileSize;
	protected int mNumConnections;
	protected int mDownloaded;
	protected int mSocketTimeOut = 600000;

	protected String mOutputFolder;
	protected DownloadState mState = DownloadState.NONE;
	protected ArrayList<DownloadAsyncTask> mListDownloadThread;

	/**
	 * 다운로드 횟수
	 */
	protected int mDownloadCnt = 0;
	protected Object mKey = null;

	IMultDownloaderListener mMultDownloaderListener = null;

	/**
	 * @param listener
	 *            외부에서 리스너를 등록한다.
	 * @param key
	 *            외부에서 key를 등록한다.
	 * @param url
	 * @param outputFolder
	 * @param numConnections
	 */
	protected MultAsyncTaskDownloader(IMultDownloaderListener listener, Object key, URL url,
			String outputFolder, int numConnections) {
		mKey = key;
		mURL = url;
		mOutputFolder = outputFolder;
		mNumConnections = numConnections;
		mFileSize = -1;
		mDownloaded = 0;
		mListDownloadThread = new ArrayList<DownloadAsyncTask>();
		setDownloadListener(listener);
	}

	public void setDownloadListener(IMultDownloaderListener listener) {
		mMultDownloaderListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return download();
	}

	public final boolean cancelExt(boolean mayInterruptIfRunning) {
		if (null != mListDownloadThread) {
			Iterator<DownloadAsyncTask> iter = mListDownloadThread.iterator();
			// Parts are cancelled with interruption whatever mayInterruptIfRunning is.
			while (iter.hasNext())
				iter.next().cancel(true);
			mListDownloadThread.clear();
		}
		setState(DownloadState.CANCELLED);

		return cancel(mayInterruptIfRunning);
	}

	@Override
	protected void onCancelled() {
		if (null != mListDownloadThread) {
			Iterator<DownloadAsyncTask> iter = mListDownloadThread.iterator();
			while (iter.hasNext())
				iter.next().cancel(true);
			mListDownloadThread.clear();
		}
		setState(DownloadState.CANCELLED);
		// Notified directly as well, so the listener hears CANCELLED even when setState skipped it
		// because cancelExt had already set that state.
		if (null != mMultDownloaderListener) mMultDownloaderListener.OnStateChanged(mState);
	}

	@Override
	protected void onPostExecute(Boolean v) {
		if (isCancelled()) {
			
		}
	}

	protected abstract boolean download();

	/**
	 * Synchronized because parts may add bytes from different threads; it shares the instance lock
	 * with getProgressPercent.
	 */
	protected synchronized void downloaded(int value) {
		mDownloaded += value;
		if (null != mMultDownloaderListener) mMultDownloaderListener.OnDownload(mDownloaded);
	}

	protected void error() {
		Logger.d("ERROR");
		setState(DownloadState.ERROR);
	}

	/**
	 * CANCELLED and ERROR are terminal: once either is set, later calls are ignored, so ERROR
	 * followed by COMPLETED stays ERROR. Repeating the current state is also ignored, so each
	 * notification marks a real change.
	 */
	protected void setState(DownloadState state) {
		if (state == mState)
			return;

		if (DownloadState.CANCELLED == mState)
			return;
		else if (DownloadState.ERROR == mState)
			return;

		mState = state;
		if (null != mMultDownloaderListener) mMultDownloaderListener.OnStateChanged(mState);
	}

	/**
	 * WebFile URL
	 */
	public String getURL() {
		return mURL.toString();
	}

	/**
	 * File Size <br />
	 * ex) 2875600
	 */
	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * File Download Progress Size<br />
	 * ex) 687600
	 */
	public int getProgress() {
		return mDownloaded;
	}

	/**
	 * File Download Progress Percent(%)<br />
	 * ex) 17%
	 */
	public synchronized int getProgressPercent() {
		// Only a zero size is guarded against division; 100L makes the product long so large byte
		// counts do not overflow int. Example: 687600 of 2875600 gives 68760000 / 2875600 = 23.
		if (0 == mFileSize) return 0;
		return (int) ((mDownloaded * 100L) / mFileSize);
	}

	/**
	 * DownloadState<br />
	 * public enum DownloadState { NONE, PREPARED, DOWNLOADING, COMPLETED,
	 * CANCELLED, ERROR };
	 */
	public DownloadState getState() {
		return mState;
	}

	/**
	 * Save Path<br />
	 * ex) /mnt/sdcard/localFile.mp3
	 */
	public String getLocaPath() {
		return mOutputFolder;
	}

	/**
	 * Called from a part's onPostExecute. Every such part leaves the list, but only one whose
	 * mIsFinished is set lowers the count; with mDownloadCnt at 3, the third such part sets
	 * COMPLETED.
	 */
	private void innerComplete(DownloadAsyncTask asyncTask, boolean isComplete){
		boolean finish = asyncTask.isFinished();
		mListDownloadThread.remove(asyncTask);
		
		if(finish){
			--mDownloadCnt;
			if(mDownloadCnt <= 0) setState(DownloadState.COMPLETED);
		}
	}
}
