/*
 * Holds one USB camera's strings and lets Android pass them between components in a Parcel; the
 * bitmap methods required by IData do nothing, so getBitmap always returns null.
 */
package com.torvato.lib.xml.vo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvato.lib.core.IData;
import com.torvato.lib.core.IParcelable;

public class CamInfoData implements IParcelable, IData{
	
	public String usbCamName;
	public String recordingPath;
	public String usbVideoNum;
	public String portNum;
	public String usbCambrand;
	
	public CamInfoData() {
		super();
	}
	
	public CamInfoData(Parcel parcel) {
    	this.readFromParcel(parcel);
    }

    /**
     * Android rebuilds instances through this static CREATOR, which calls the Parcel constructor.
     */
    public static final Parcelable.Creator<CamInfoData> CREATOR = new Parcelable.Creator<CamInfoData>() {

        @Override
        public CamInfoData createFromParcel(Parcel in) {
            return new CamInfoData(in);
        }

        @Override
        public CamInfoData[] newArray(int size) {
            return new CamInfoData[size];
        }
    };
	
	@Override
	public void setBitmap(Bitmap bitmap) {
	}
	
	@Override
	public Bitmap getBitmap(){
		return null;
	}
	
	@Override
	public void recycledBitmap(){
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes (recordingPath, usbCamName, portNum,
	 * usbCambrand, usbVideoNum), not in declaration order; changing one order without the other
	 * swaps field values.
	 */
	private void readFromParcel(Parcel parcel) {
		recordingPath = parcel.readString();
		usbCamName = parcel.readString();
		portNum = parcel.readString();
		usbCambrand = parcel.readString();
		usbVideoNum = parcel.readString();
    }
	
	 @Override
	  public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(recordingPath);
	    dest.writeString(usbCamName);
	    dest.writeString(portNum);
	    dest.writeString(usbCambrand);
	    dest.writeString(usbVideoNum);
	 }
}
