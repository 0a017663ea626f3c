/*
 * Keeps one shared registry that maps caller-chosen keys to multi-connection HTTP downloaders.
 * verifyURL screens a URL string before createDownload builds a downloader with the current
 * connections-per-download value and stores it under its key. Entries stay until removeDownload or
 * cancelAll, which cancels every stored downloader and then empties the map.
 */
package com.torvato.lib.core.net;

import android.os.AsyncTask;

import com.torvato.lib.core.ConnectInfo;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MultDownloadAsyncManager {
	private static MultDownloadAsyncManager sInstance = null;
	private static final int DEFAULT_NUM_CONN_PER_DOWNLOAD = 8;

	public static String DEFAULT_OUTPUT_FOLDER = "";
	// Setting
	private int mNumConnPerDownload = DEFAULT_NUM_CONN_PER_DOWNLOAD;
	private HashMap<Object, MultAsyncTaskDownloader> mDownloadList = new HashMap<Object, MultAsyncTaskDownloader>();

	protected MultDownloadAsyncManager() {

	}

	public int getNumConnPerDownload() {
		return mNumConnPerDownload;
	}

	/**
	 * Read only in createDownload, so downloaders already created keep their earlier connection
	 * count.
	 */
	public void setNumConnPerDownload(int value) {
		mNumConnPerDownload = value;
	}

	public MultAsyncTaskDownloader getDownload(Object key) {
		return mDownloadList.get(key);
	}

	public void removeDownload(Object key) {
		mDownloadList.remove(key);
	}
	
	public HashMap<Object, MultAsyncTaskDownloader> getDownloadList() {
		return mDownloadList;
	}
	
	public MultAsyncTaskDownloader createDownload(IMultDownloaderListener listener, Object key,
			URL verifiedURL, String outputFolder) {
		MultAsyncTaskDownloader downloader = new MultHttpAsyncTaskDownloader(
				listener, key, verifiedURL, outputFolder, mNumConnPerDownload);

		// An existing entry under the same key is replaced without being cancelled.
		mDownloadList.put(key, downloader);

		return downloader;
	}

	/**
	 * Returns null when the lower-cased string does not start with ConnectInfo.REQUEST_PROTOCOL,
	 * when URL parsing throws, or when the file part is shorter than two characters, so a bare
	 * host with only "/" as its path is rejected.
	 */
	public static URL verifyURL(String fileURL) {
		if (!fileURL.toLowerCase().startsWith(ConnectInfo.REQUEST_PROTOCOL))
			return null;

		URL verifiedURL = null;
		try {
			verifiedURL = new URL(fileURL);
		} catch (Exception e) {
			return null;
		}

		if (verifiedURL.getFile().length() < 2)
			return null;

		return verifiedURL;
	}

	public void cancelAll() {
		if (!mDownloadList.isEmpty()) {
			synchronized (mDownloadList) {
				Set<Object> taskSet = mDownloadList.keySet();
				if (taskSet != null) {
					Iterator<Object> iter = taskSet.iterator();
					if (iter != null) {
						while (iter.hasNext()) {
							Object object = iter.next();
							if (object != null) {
								MultAsyncTaskDownloader task = mDownloadList.get(object);
								if (task != null) {
									// Plain cancel(); the downloader's onCancelled then cancels
									// its part tasks. A finished task has already started its
									// parts, so cancelExt stops them.
									if (task.getStatus() != AsyncTask.Status.FINISHED) {
										task.cancel(true);
									} else {
										task.cancelExt(true);
									}
								}
							}
						}
					}
				}
				// Cleared after the loop, since removing keys while iterating the key set would
				// throw ConcurrentModificationException.
				mDownloadList.clear();
			}
		}
	}
	
	/**
	 * Created on the first call; each later call returns that same instance.
	 */
	public static MultDownloadAsyncManager getInstance() {
		if (null == sInstance)
			sInstance = new MultDownloadAsyncManager();

		return sInstance;
	}
}
