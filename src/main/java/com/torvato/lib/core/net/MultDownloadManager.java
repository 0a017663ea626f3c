/*
 * Process-wide registry that maps caller-chosen keys to downloaders. createDownload builds one
 * with a fixed connection count and stores it, and getDownload and removeDownload look it up or
 * forget it by the same key.
 */
package com.torvato.lib.core.net;

import java.net.URL;
import java.util.HashMap;

/**
 * Keeps the thread-based downloads by key. A created download starts at once.
 */
public class MultDownloadManager {
	private static MultDownloadManager sInstance = null;
	/**
	 * Number of connections, and so parts, each new download asks for.
	 */
	private static final int DEFAULT_NUM_CONN_PER_DOWNLOAD = 8;
	/**
	 * Putting a key again replaces the earlier downloader. Removing one only drops it from the map
	 * and does not cancel it.
	 */
	private HashMap<Object, MultDownloader> mDownloadList = new HashMap<Object, MultDownloader>();

	protected MultDownloadManager() {
	}

	public static synchronized MultDownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new MultDownloadManager();
		}
		return sInstance;
	}

	public MultDownloader getDownload(Object key) {
		return mDownloadList.get(key);
	}

	public void removeDownload(Object key) {
		mDownloadList.remove(key);
	}

	public MultDownloader createDownload(Object key, URL verifiedURL, String outputFilePath) {
		MultDownloader downloader = new MultHttpDownloader(key, verifiedURL, outputFilePath,
				DEFAULT_NUM_CONN_PER_DOWNLOAD);
		mDownloadList.put(key, downloader);
		return downloader;
	}

	/** Same rule as MultDownloadAsyncManager.verifyURL. */
	public static URL verifyURL(String fileURL) {
		return MultDownloadAsyncManager.verifyURL(fileURL);
	}
}
