/*
 * Carries one media item's metadata in public fields, can be sent through an Android Parcel, and
 * can hold a decoded Bitmap through a soft reference. The constructors and readFromParcel fill the
 * fields, while writeToParcel and CREATOR move them in one fixed order. getBitmap, setBitmap and
 * recycledBitmap manage the cached image. The bitmap, isCheck and defaultResID are never written
 * to the parcel, so a rebuilt copy starts with no bitmap, isCheck false and defaultResID -1.
 */
package com.torvato.ui.vo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvato.lib.core.IData;
import com.torvato.lib.core.IParcelable;

import java.lang.ref.SoftReference;

public class MediaData implements IParcelable,IData {
    public int id = 0;
    public int playlistId = 0;
    public String galleryId;
    public String artist;
    public String genre;
    public String albumId;
    public String album;
    public String fileName;
    public String file_path;
    public String fileRegDate;
    public String fileSize;
    public int location;
    public String thumbnailPath;
    public String albumArtPath;
    public String duration;
    public String regDate;
    public String modifyDate;
    public long modifyMills;
    public boolean isCheck = false;
    /**
     * The garbage collector may clear this under memory pressure, so getBitmap can return null
     * even after a successful setBitmap.
     */
    private SoftReference<Bitmap> resBitmap = null;
    public int defaultResID = -1;

    public MediaData() {}

    public MediaData(int _id, int _playlist_id, String _galleryId, String _artist, String _genre, String _albumId,
            String _album, String _file_name, String _file_path, String _modify_date, String _file_size, int _location,
            String _thumbnail_path, String _albumArtPath, String _duration, String _db_reg_date, String _db_modify_date,
            long _db_modify_mills) {
        id = _id;
        playlistId = _playlist_id;
        galleryId = _galleryId;
        artist = _artist;
        genre = _genre;
        albumId = _albumId;
        album = _album;
        fileName = _file_name;
        file_path = _file_path;
        // The parameter named _modify_date fills fileRegDate, while modifyDate comes from
        // _db_modify_date.
        fileRegDate = _modify_date;
        fileSize = _file_size;
        location = _location;
        thumbnailPath = _thumbnail_path;
        albumArtPath = _albumArtPath;
        duration = _duration;
        regDate = _db_reg_date;
        modifyDate = _db_modify_date;
        modifyMills = _db_modify_mills;
    }

    public MediaData(int _id, String _galleryId, String _artist, String _genre, String _albumId, String _album,
            String _file_name, String _file_path, String _modify_date, String _file_size, int _location,
            String _thumbnail_path, String _albumArtPath, String _duration) {
        // Delegates with playlistId 0, empty regDate and modifyDate, and modifyMills 0.
        this(_id, 0, _galleryId, _artist, _genre, _albumId, _album, _file_name, _file_path, _modify_date, _file_size,
                _location, _thumbnail_path, _albumArtPath, _duration, "", "", 0);

    }

    public MediaData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Parcel values are read by position, so this order must match writeToParcel exactly; moving
     * one read shifts every later field.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        playlistId = in.readInt();
        galleryId = in.readString();
        artist = in.readString();
        genre = in.readString();
        albumId = in.readString();
        album = in.readString();
        fileName = in.readString();
        file_path = in.readString();
        fileRegDate = in.readString();
        fileSize = in.readString();
        location = in.readInt();
        thumbnailPath =  in.readString();
        albumArtPath =  in.readString();
        duration =  in.readString();
        regDate =  in.readString();
        modifyDate =  in.readString();
        modifyMills =  in.readLong();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(playlistId);
        dest.writeString(galleryId);
        dest.writeString(artist);
        dest.writeString(genre);
        dest.writeString(albumId);
        dest.writeString(album);
        dest.writeString(fileName);
        dest.writeString(file_path);
        dest.writeString(fileRegDate);
        dest.writeString(fileSize);
        dest.writeInt(location);
        dest.writeString(thumbnailPath);
        dest.writeString(albumArtPath);
        dest.writeString(duration);
        dest.writeString(regDate);
        dest.writeString(modifyDate);
        dest.writeLong(modifyMills);
    }

    /**
     * Android uses this static CREATOR to rebuild MediaData objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<MediaData> CREATOR = new Parcelable.Creator<MediaData>() {
        @Override
        public MediaData createFromParcel(Parcel in) {
            return new MediaData(in);
        }

        @Override
        public MediaData[] newArray(int size) {
            return new MediaData[size];
        }
    };

    @Override
    public Bitmap getBitmap() {
        if (resBitmap == null) {
            return null;
        }

        Bitmap res = resBitmap.get();

        // A cleared reference or a recycled bitmap both yield null, so callers must be ready to
        // reload the image.
        if (res == null || res.isRecycled()) {
            return null;
        }

        return res;
    }
    
    @Override
    public void recycledBitmap() {
        if (resBitmap == null) {
            return;
        }
        
        Bitmap res = resBitmap.get();
        
        // Recycles the bitmap but keeps the reference, so getBitmap returns null afterwards
        // through its isRecycled check.
        if (res != null && !res.isRecycled()) {
            res.recycle();
        }
    }

    @Override
    public void setBitmap(Bitmap res) {
        if (resBitmap != null) {
            Bitmap oldBitmap = resBitmap.get();

            // The old bitmap is recycled only when it is a different object, so passing the
            // current bitmap again does not destroy it.
            if (oldBitmap != null && oldBitmap != res && !oldBitmap.isRecycled()) {

                oldBitmap.recycle();
            }
        }
        // A null or already recycled argument clears the reference instead of storing an unusable
        // bitmap.
        if (res != null && !res.isRecycled()) {
            resBitmap = new SoftReference<Bitmap>(res);
        } else {
            resBitmap = null;
        }
    }

}
