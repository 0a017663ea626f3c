package com.torvato.lib.core.net;

import android.graphics.Bitmap;

/**
 * Wraps the caller's listener and drops the item from DownloadImageManager.mSet when the task
 * ends. On rejection the manager has already removed the entry.
 */
class DownloadImage implements OnDownloadedImage {
	OnDownloadedImage mListenerFinished;//이미지 다운로드 완료 후 리스너
	
	@Override
	public void onDownloadedImage(Object item, Bitmap bm) {
			if( mListenerFinished != null ) {
				mListenerFinished.onDownloadedImage(item, bm);
			}
			DownloadImageManager.mSet.remove(item);
	}

	@Override
	public void onDownloadedUrlError(Object item) {
			if( mListenerFinished != null ) {
				mListenerFinished.onDownloadedUrlError(item);
			}
			DownloadImageManager.mSet.remove(item);
	}
	
	@Override
	public void onRejectedExecutionException(Object item) {
	}

	@Override
	public void onOutOfMemory(Object item) {
		// Called on the task's worker thread, so it waits for cancelAll's walk of the map.
		synchronized (DownloadImageManager.mSet) {
			DownloadImageManager.mSet.remove(item);
		}
	}
	
}
