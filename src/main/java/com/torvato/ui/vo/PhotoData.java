/*
 * Holds one photo's identity, file details and two image variants as public strings, and can be
 * sent through an Android Parcel. The large constructor, readFromParcel and writeToParcel all use
 * one order: id, the large and middle urls, resolutions and sizes, then title, path, size and
 * date. Any new field has to be added at the same position in both parcel methods.
 */
package com.torvato.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvato.lib.core.IParcelable;

public class PhotoData implements IParcelable {
    public String id = null;
    public String title = null;
    public String filePath = null;
    public String fileSize = null;
    public String fileDate = null;
    public String largeImgUrl = null; // 원본 url
    public String middleImgUrl = null; // 중간사이즈 url
    public String largeResolution = null; // 원본 해상도
    public String middleResolution = null; // 중간사이즈 해상도
    public String lirgeImgSize = null; // 원본 사이즈
    public String middleImgSize = null; // 중간사이즈

    /**
     * Leaves every field null.
     */
    public PhotoData() {
    }

    public PhotoData(Parcel in) {
        readFromParcel(in);
    }

    public PhotoData(String _id, String _LRG_img_url, String _MD_img_url, String _LRG_resolution, String _MD_resolution,
            String _LRG_img_size, String _MD_img_size, String _title, String _file_path, String _file_size, String _file_date) {
        id = _id;
        largeImgUrl = _LRG_img_url;
        middleImgUrl = _MD_img_url;
        largeResolution = _LRG_resolution;
        middleResolution = _MD_resolution;
        lirgeImgSize = _LRG_img_size;
        middleImgSize = _MD_img_size;
        title = _title;
        filePath = _file_path;
        fileSize = _file_size;
        fileDate = _file_date;
    }

    @Override
    public String toString() {
        // Prints only id and the six image fields, with no separators between pairs; id "7" and
        // large url "a" give "PhotoData  ==> id :7LRG_img_url :a" and so on, ending with one
        // newline.
        return "PhotoData  ==> " + "id :" + id
                + "LRG_img_url :" + largeImgUrl
                + "MD_img_url :" + middleImgUrl
                + "LRG_resolution :" + largeResolution
                + "MD_resolution :" + middleResolution
                + "LRG_img_size \t:" + lirgeImgSize
                + "MD_img_size :" + middleImgSize
                + "\n"
                ;
    }

    /**
     * Reads by position in the same order writeToParcel writes; a mismatch shifts every later
     * string into the wrong field.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        largeImgUrl = in.readString();
        middleImgUrl = in.readString();
        largeResolution = in.readString();
        middleResolution = in.readString();
        lirgeImgSize = in.readString();
        middleImgSize = in.readString();
        title = in.readString();
        filePath = in.readString();
        fileSize = in.readString();
        fileDate =  in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(largeImgUrl);
        dest.writeString(middleImgUrl);
        dest.writeString(largeResolution);
        dest.writeString(middleResolution);
        dest.writeString(lirgeImgSize);
        dest.writeString(middleImgSize);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeString(fileSize);
        dest.writeString(fileDate);

    }

    /**
     * Android uses this CREATOR to rebuild PhotoData objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel in) {
            return new PhotoData(in);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };

}
