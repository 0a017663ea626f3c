/*
 * Keeps at most one bubble popup per parent view in a shared static map. Adding a popup for a view
 * dismisses and drops any earlier one, then builds a new popup from a typed array resource of
 * drawables and a click listener and stores it. release dismisses and removes either one entry or
 * every entry.
 */
package com.torvato.lib.core;

import android.content.res.TypedArray;
import android.view.View;

import com.torvato.lib.core.widget.MDBubblePopupWindow;
import com.torvato.lib.core.widget.MDPopupWindow;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MDBubblePopupWindowManager {
	/**
	 * Keys are the parent views, so each entry keeps a strong reference to its view until it is
	 * released.
	 */
	static HashMap<View, MDBubblePopupWindow> mSet = new HashMap<View, MDBubblePopupWindow>();
	
	/**
	 * Bubble Popup 추가
	 * @param parent
	 * @param drawableArrayID
	 * @param nasPopupItemClickEvent
	 * @return MDBubblePopupWindow
	 */
	public static MDBubblePopupWindow addBubblePopupWindow(View parent, int drawableArrayID, MDPopupWindow.OnPopupItemClickListener nasPopupItemClickEvent){
        MDBubblePopupWindow popupWindow = mSet.get(parent);
	
        // 기존에 등록한 팝업이 있으면 반납해 준다.
    	if(popupWindow!=null){
    		// Dismissed before replacement so the earlier popup does not stay on screen untracked.
    		popupWindow.dismiss();
    	}
    	mSet.remove(parent);
        
        
    	// Resolved through the parent's context, so drawableArrayID must name an array resource
    	// available there.
    	TypedArray typeedArray = parent.getContext().getResources().obtainTypedArray(drawableArrayID);
        popupWindow  = new MDBubblePopupWindow(parent);
        popupWindow.setImageDrawableData(typeedArray);
        popupWindow.setOnPopupItemClickListener(nasPopupItemClickEvent);
        
        
        mSet.put(parent, popupWindow);
        return popupWindow;
	}
	
	/**
	 * Bubble Popup 제거
	 * @param parent(View)
	 */
	public static void release(View parent){
        MDBubblePopupWindow popupWindow = mSet.get(parent);
    	if(popupWindow!=null) {
    		popupWindow.dismiss();
    	}
    	mSet.remove(parent);
    }
    
	/**
	 * Bubble Popup 제거
	 */
    public static void release(){
    	// 기존에 등록한 팝업이 있으면 반납해 준다.
    	Set<View> viewSet = mSet.keySet();
    	MDBubblePopupWindow popupWindow = null;
    	// Every popup is dismissed first and the map is cleared after the loop, because removing
    	// entries while iterating the key set would invalidate the iterator.
    	for (Iterator<View> iter = viewSet.iterator(); iter.hasNext();) {
			View view = iter.next();
			popupWindow = mSet.get(view);
			if(popupWindow!=null){
	    		popupWindow.dismiss();
	    	}
		} 
    	mSet.clear();
    }
    
    /**
     * Bubble Popup 반환
     * @param parent
     * @return MDBubblePopupWindow
     */
    public static MDBubblePopupWindow getBubblePopupWindow(View parent){
        // Returns null when no popup was added for that view or it has since been released.
        return mSet.get(parent);
    }
}
