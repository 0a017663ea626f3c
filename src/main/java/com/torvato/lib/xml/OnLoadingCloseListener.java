/*
 * Single-method callback interface: OnLoadingClose takes no arguments and returns nothing.
 */
package com.torvato.lib.xml;

public interface OnLoadingCloseListener {
	
	public void OnLoadingClose();
	
}
