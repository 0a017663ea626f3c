/*
 * Keeps a lazily created list of IData items for a content page, together with paging counters, a
 * page index and an arbitrary tag. Items are appended one at a time or copied in from another
 * list. resetContentData recycles each item's bitmap and then empties the list, holding a lock on
 * the list itself. getCurrentPosition reports how many items are held.
 */
package com.torvato.lib.core;

import java.util.ArrayList;
import java.util.Iterator;

public class Header implements IHeader{
	
	private ArrayList<IData> contentData;
    private int mHomeMonCurPage = 0;
    private Object mTag = null;

    private int mNumberReturned = 0;
    private int mTotal = 0 ;

    private int mDummyIndex = 0;
    
    public Object getTag() {
    	return mTag;
    }
    public void setTag(Object tag) {
    	mTag = tag;
    }
    
    public Header(){
    	
    }
    
    public ArrayList<IData> getContentData(){
    	return contentData;
    }
    
    /**
     * Clears the list without recycling bitmaps, unlike resetContentData.
     */
    public void contentDataClear(){
    	if(contentData!=null){
    		contentData.clear();
    	}
    }
    /**
     * Stores the caller's list itself, so later changes made through either reference are shared.
     */
    public void setContentData(ArrayList<IData> data){
    	contentData = data;
    }
    
    public void resetContentData(){
    	if(contentData!=null){
    		synchronized(contentData){
    			// Bitmaps are recycled before the clear, because afterwards the items can no
    			// longer be reached from here.
    			for(IData iData : contentData){
                    iData.recycledBitmap();
                }
    			contentData.clear();
        	}
    	}
    }
    
    public int getCurrentPosition(){
    	// Returns 0 while no list exists, for example before the first add.
    	return contentData==null ? 0 : contentData.size();
    }
    
    /**
     * Null input is ignored, but an empty list still causes the backing list to be created.
     */
    public void addContentData(ArrayList<IData> data){

    	if(data == null)
    		return;

    	Iterator<IData> iter = data.iterator();

    	if(contentData == null)
    		contentData = new ArrayList<IData>();

    	while(iter.hasNext())
    		contentData.add(iter.next());
    }
    
    public void addContentData(IData data){
    	if(data == null)
    		return;

    	// The backing list is created only by this overload or the list overload.
    	if(contentData == null)
    		contentData = new ArrayList<IData>();
    	contentData.add(data);
    }
	
	public int getNumberReturned(){
		return mNumberReturned;
	}
	
	public int getTotalContents(){
		return mTotal;
	}
	public void setNumberReturned(int cnt){
		mNumberReturned = cnt; 
	}
	public void setTotlaContents(int cnt){
		mTotal = cnt; 
	}
	public void setDummyIndex(int i) {
		mDummyIndex = i ;
	}
	public int getDummyIndex() {
		return mDummyIndex;
	}

    public void setPage(int i) {
        mHomeMonCurPage = i;
    }

    public int getPage() {
        return mHomeMonCurPage;
    }
}
