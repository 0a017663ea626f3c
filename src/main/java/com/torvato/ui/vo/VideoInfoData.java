/*
 * Holds five strings describing one video file, and can be sent through an Android Parcel in the
 * order fileId, fileName, filePath, modifyDate, fileSize. It also implements IData, but its bitmap
 * methods keep nothing: getBitmap always returns null, and setBitmap and recycledBitmap do
 * nothing. Callers that depend on IData images therefore always see no image for this type.
 */
package com.torvato.ui.vo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvato.lib.core.IData;
import com.torvato.lib.core.IParcelable;

public class VideoInfoData implements IParcelable,IData {
    public String fileId;
    public String fileName;
    public String filePath;
    public String modifyDate;
    public String fileSize;

    public VideoInfoData() {

    }

    public VideoInfoData(Parcel in) {
        readFromParcel(in);
    }

    public VideoInfoData(String _file_id, String _file_name, String _file_path, String _modify_date, String _file_size) {
        fileId = _file_id;
        fileName = _file_name;
        filePath = _file_path;
        modifyDate = _modify_date;
        fileSize = _file_size;
    }

    @Override
    public String toString() {
        // Puts each field on its own labeled line; with fileId "3" and fileName "a" the output
        // starts "file_id :3" then "file_name :a".
        return "file_id :" + fileId + "\nfile_name :" + fileName + "\nfile_path :" + filePath + "\nmodify_date :" + modifyDate + "\nfile_size :" + fileSize;
    }

    /**
     * Reads by position in the same order writeToParcel writes; both methods must change together.
     */
    private void readFromParcel(Parcel in) {
        fileId = in.readString();
        fileName = in.readString();
        filePath = in.readString();
        modifyDate = in.readString();
        fileSize = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileId);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(modifyDate);
        dest.writeString(fileSize);
    }

    /**
     * Android uses this CREATOR to rebuild VideoInfoData objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<VideoInfoData> CREATOR = new Parcelable.Creator<VideoInfoData>() {
        @Override
        public VideoInfoData createFromParcel(Parcel in) {
            return new VideoInfoData(in);
        }

        @Override
        public VideoInfoData[] newArray(int size) {
            return new VideoInfoData[size];
        }
    };

    /**
     * Always returns null, because setBitmap stores nothing.
     */
    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void setBitmap(Bitmap res) {

    }

    @Override
    public void recycledBitmap() {
        
    }

}
