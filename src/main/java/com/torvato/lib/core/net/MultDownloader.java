package com.torvato.lib.core.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;

/**
 * Thread-based downloader that fetches one file in ranged parts. Observers are told of every
 * state change and of each block written until the download is cancelled or fails. Cancelled and
 * Error are final.
 */
public abstract class MultDownloader extends Observable implements Runnable {

	/** Parts run on their own threads, started as they are created. */
	protected abstract class DownloadThread implements Runnable {
		protected int mThreadID;
		protected URL mURL;
		protected String mOutputFile;
		protected long mStartByte;
		protected long mEndByte;
		protected boolean mIsFinished;
		private Thread mThread;

		public DownloadThread(int threadID, URL url, String outputFile, long startByte, long endByte) {
			mThreadID = threadID;
			mURL = url;
			mOutputFile = outputFile;
			mStartByte = startByte;
			mEndByte = endByte;
			mIsFinished = false;
			download();
		}

		public boolean isFinished() {
			return mIsFinished;
		}

		public void download() {
			mThread = new Thread(this);
			mThread.start();
		}

		public void waitFinish() throws InterruptedException {
			mThread.join();
		}
	}

	public static final String[] STATUSES = { "Downloading", "Prepared", "Complete", "Cancelled", "Error" };
	private static final int PREPARED = 1;
	private static final int CANCELLED = 3;
	private static final int ERROR = 4;

	protected Object mKey;
	protected URL mURL;
	protected String mOutputFolder;
	protected int mNumConnections;
	protected long mFileSize;
	protected volatile int mState;
	protected int mDownloaded;
	protected int mSocketTimeOut = 600000;
	protected ArrayList<DownloadThread> mListDownloadThread;

	protected MultDownloader(Object key, URL url, String outputFolder, int numConnections) {
		mKey = key;
		mURL = url;
		mOutputFolder = outputFolder;
		mNumConnections = numConnections;
		mFileSize = -1;
		mDownloaded = 0;
		mState = PREPARED;
		mListDownloadThread = new ArrayList<DownloadThread>();
	}

	protected void download() {
		new Thread(this).start();
	}

	protected synchronized void downloaded(int value) {
		mDownloaded += value;
		if (mState != CANCELLED && mState != ERROR)
			stateChanged();
	}

	protected synchronized void setState(int state) {
		if (state == mState || mState == CANCELLED || mState == ERROR)
			return;
		mState = state;
		stateChanged();
	}

	protected void stateChanged() {
		setChanged();
		notifyObservers();
	}

	public int getState() {
		return mState;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public int getProgress() {
		return mDownloaded;
	}

	/** The full path of the output file. */
	public String getLocaPath() {
		return mOutputFolder;
	}

	/**
	 * Stops the parts. Observers are not told: the caller cancels from its own observer code and
	 * cleans up itself.
	 */
	public synchronized void cancelExt() {
		if (mState != ERROR) {
			mState = CANCELLED;
		}
	}
}
