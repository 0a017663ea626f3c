/*
 * Describes one recorded clip and can cache its thumbnail bitmap behind a SoftReference. setBitmap
 * replaces the cached bitmap and recycles the previous one. getBitmap returns the bitmap only
 * while it is still reachable and not recycled, and recycledBitmap frees it. Only the five string
 * fields go into a Parcel.
 */
package com.torvato.lib.xml.vo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvato.lib.core.IData;
import com.torvato.lib.core.IParcelable;

import java.lang.ref.SoftReference;

public class MjpegRecData implements IParcelable, IData{
	public String id;
	public String thumbnailName;
	public String recordingPath;
	public String fileName;
	public String recordingDate;
	/**
	 * Starts at -1 and is not parcelled, so a copy built from a Parcel also has -1.
	 */
	public int defaultResID = -1;
	/**
	 * The garbage collector may clear a soft reference under memory pressure, so getBitmap can
	 * return null even after setBitmap.
	 */
	private SoftReference<Bitmap> resBitmap	 	= null;
	
	public MjpegRecData() {
		super();
	}
	
	public MjpegRecData(Parcel parcel) {
    	this.readFromParcel(parcel);
    }
	
	/**
	 * recordingDate is not set here and stays null.
	 */
	public MjpegRecData(String id, String thumbnailName, String recordingPath, String fileName){
    	this.id = id;
    	this.thumbnailName = thumbnailName;
    	this.recordingPath = recordingPath;
    	this.fileName = fileName;
    }
	
    public static final Parcelable.Creator<MjpegRecData> CREATOR = new Parcelable.Creator<MjpegRecData>() {

        @Override
        public MjpegRecData createFromParcel(Parcel in) {
            return new MjpegRecData(in);
        }

        @Override
        public MjpegRecData[] newArray(int size) {
            return new MjpegRecData[size];
        }
    };
	
	/**
	 * Recycling the old bitmap first means any holder of it must stop drawing it; passing the same
	 * bitmap again recycles it first, and the second step then stores null.
	 */
	@Override
	public void setBitmap(Bitmap bitmap){
		
		//1. 기존의 메모리에 할당 시킨놈 회수 시킴.
		if(resBitmap != null){
			Bitmap oldBitmap = resBitmap.get();
			if(oldBitmap!= null && oldBitmap.isRecycled() == false){
				oldBitmap.recycle();
			}
		}
		
		//2. 새로 메모리 할당해서 bitmap 설정 시킴.
		if(bitmap == null || bitmap.isRecycled()){
			resBitmap = null;
		}else{
			resBitmap = new SoftReference<Bitmap>(bitmap);
		}
	}
	
	/**
	 * Returns null when nothing was set, when the collector cleared the reference, or when the
	 * bitmap was recycled, e.g. after recycledBitmap.
	 */
	@Override
	public Bitmap getBitmap(){
		
		Bitmap bitmap = null;
		if(resBitmap != null){//getBitmap으로 메모리에 할당해 놓은 놈 있다면...
			bitmap = resBitmap.get();	
			if(bitmap != null && bitmap.isRecycled() == false){
				return bitmap;
			}
		}
		
		return null;
	}
	
	@Override
	public void recycledBitmap(){
		// Recycles the bitmap but keeps the reference, so a later getBitmap sees it as recycled
		// and returns null.
		if(resBitmap != null){//getBitmap으로 메모리에 할당해 놓은 놈 있다면...
			Bitmap oldBitmap = resBitmap.get();
			if(oldBitmap!= null && oldBitmap.isRecycled() == false){
				oldBitmap.recycle();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Must read fields in the same order that writeToParcel writes them.
	 */
	private void readFromParcel(Parcel parcel) {
		id = parcel.readString();
    	thumbnailName = parcel.readString();
    	recordingPath = parcel.readString();
    	fileName = parcel.readString();
		recordingDate = parcel.readString();
    }
	
	 @Override
	  public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(id);
	    dest.writeString(thumbnailName);
	    dest.writeString(recordingPath);
	    dest.writeString(fileName);
	    dest.writeString(recordingDate);
	 }
}
