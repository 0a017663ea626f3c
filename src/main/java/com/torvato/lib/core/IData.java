package com.torvato.lib.core;

import android.graphics.Bitmap;

/**
 * An item with an optional bitmap that can be freed through recycledBitmap.
 */
public interface IData {
	
	/**
	 * Setter
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap);
	/**
	 * Getter
	 * @return
	 */
	public Bitmap getBitmap();
	
	/**
	 * Recycled
	 */
	public void recycledBitmap();
}
