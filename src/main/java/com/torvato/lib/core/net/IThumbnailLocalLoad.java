/*
 * Produces a Bitmap for an item; LocalThumbnailImageTask calls it in the background.
 */
package com.torvato.lib.core.net;

import android.graphics.Bitmap;

import com.torvato.lib.core.IData;

public interface IThumbnailLocalLoad {
	public Bitmap getLocalThumbnail(IData item);
}
