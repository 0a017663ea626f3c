package com.torvato.lib.core;

import java.util.ArrayList;

/**
 * getContentData returns whatever list was set, which can be null.
 */
public interface IHeader {
	/**
	 * Return ContentData
	 * @return 
	 */
	public ArrayList<IData> getContentData();
	
	/**
	 * Set ContentData
	 * @param <IData>data
	 */
	public void setContentData(ArrayList<IData> data);
	
	/**
	 * reset Content Data
	 */
	public void resetContentData();
	
	/**
	 * currentPosition 
	 * @return int
	 */
	public int getCurrentPosition();
}
