/*
 * Callbacks receiving a progress percentage and a MultAsyncTaskDownloader state.
 */
package com.torvato.lib.core.net;

public interface IMultDownloaderListener {
	void OnDownload(int progressPercentage);
	void OnStateChanged(MultAsyncTaskDownloader.DownloadState state);
}
