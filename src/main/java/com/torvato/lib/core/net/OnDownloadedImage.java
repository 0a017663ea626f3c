/*
 * Callbacks reporting an image download's bitmap or its failure, each one tagged with the caller's
 * key.
 */
package com.torvato.lib.core.net;

import android.graphics.Bitmap;

public interface OnDownloadedImage {
    void onDownloadedImage(Object key, Bitmap bitmap);
    void onDownloadedUrlError(Object key);
    void onOutOfMemory(Object key);
    void onRejectedExecutionException(Object key);
}
