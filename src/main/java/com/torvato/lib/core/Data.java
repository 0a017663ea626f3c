package com.torvato.lib.core;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class Data implements IData{
    public String id = null;
 	public String parentID = null;
 	public String restricted = null;
 	public boolean isContainer = false;
 	public boolean isUpDepth = false;
 	public String  dcTitle = null;
 	public String  dcDate = null;
	public int defaultResID = -1;
 	/**
 	 * A soft reference lets the collector drop the bitmap under memory pressure, so getBitmap may
 	 * return null.
 	 */
 	private SoftReference<Bitmap> resBitmap = null;
    private boolean isChecked = false;
 	
	/**
	 * Setter
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap){
		
		//현재 등록된 Bitmap 을 recycle 해야 한다.
		if(resBitmap != null){
			// The previous bitmap is always recycled, so nothing else may keep drawing it; passing
			// the stored bitmap again recycles it and then stores null.
			Bitmap oldBitmap = resBitmap.get();
			if(oldBitmap!=null){
				if(!oldBitmap.isRecycled())
					oldBitmap.recycle();
			}
		}
		
		//전달된 파라미터가 없거나 이미 recycled 된 경우에는 null처리
		if(bitmap==null)
			resBitmap = null;
		else{
			if(bitmap.isRecycled())
				resBitmap = null;
			else
				resBitmap = new SoftReference<Bitmap>(bitmap);
		}
	}
	
	/**
	 * Getter
	 * @return
	 */
	public Bitmap getBitmap(){
		Bitmap retBitmap = null;
		if(resBitmap != null){
			// Null if never set, collected, or recycled.
			retBitmap = resBitmap.get();
			if(retBitmap!=null)
				if(retBitmap.isRecycled())
					retBitmap = null;
		}
		
		return retBitmap;
	}
	
	/**
	 * Recycled
	 */
	public void recycledBitmap(){
		// The reference is kept after recycling; getBitmap then returns null through its
		// isRecycled check.
		if(resBitmap != null){
			Bitmap oldBitmap = resBitmap.get();
			if(oldBitmap!=null){
				if(!oldBitmap.isRecycled())
					oldBitmap.recycle();
			}
		}
	}

    /**
     * selected 여부 반환
     * @return boolean
     */
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * selected 여부 설정
     * @param checked
     */
    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }
}
