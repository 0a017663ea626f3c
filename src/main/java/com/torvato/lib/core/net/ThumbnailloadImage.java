/*
 * Forwards image download results to an optional listener, mListenerFinished, and after a success
 * or URL error removes the item from the static set mSet on LocalThumbnailLoadManager. A rejected
 * execution is forwarded without removal, and out-of-memory is ignored.
 */
package com.torvato.lib.core.net;

import android.graphics.Bitmap;

class ThumbnailloadImage implements OnDownloadedImage {
	
	OnDownloadedImage mListenerFinished;
	
	public void onDownloadedImage(Object item, Bitmap bitmap) {
		if (mListenerFinished != null) {
			mListenerFinished.onDownloadedImage(item, bitmap);
		}
		LocalThumbnailLoadManager.mSet.remove(item);
	}

	public void onDownloadedUrlError(Object item) {
		if (mListenerFinished != null) {
			mListenerFinished.onDownloadedUrlError(item);
		}
		LocalThumbnailLoadManager.mSet.remove(item);
	}

	public void onRejectedExecutionException(Object item) {
		if (mListenerFinished != null) {
			mListenerFinished.onRejectedExecutionException(item);
		}
	}

	public void onOutOfMemory(Object item) {
	}

}
