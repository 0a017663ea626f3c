/*
 * A plain data holder that crosses process or screen boundaries as a Parcel. writeToParcel writes
 * eight fields, and the Parcel constructor reads them back in the same order, so both must change
 * together. CREATOR builds instances through that constructor, and arrays as plain sized arrays.
 */
package com.torvato.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvato.lib.core.IParcelable;

/**
 * Playlist header, one row of TBL_PLAYLIST_INFO. serverId starts at -1, the column's default,
 * which marks a phone playlist. isChecked and errorCode are not parceled.
 */
public class PlayListInfo implements IParcelable {
    public int id;
    public int location;
    /**
     * The default -1 lets a newly built header count as a phone playlist until a server id is
     * assigned.
     */
    public int serverId = -1;
    public int errorCode;
    public String playListName;
    public String category;
    public String regDate;
    public String modifyDate;
    public long modifyMills;
    public boolean isChecked = false;

    public PlayListInfo() {
    }

    public PlayListInfo(Parcel in) {
        // The read order must match writeToParcel exactly; a mismatch shifts every later field.
        id = in.readInt();
        location = in.readInt();
        serverId = in.readInt();
        playListName = in.readString();
        category = in.readString();
        regDate = in.readString();
        modifyDate = in.readString();
        // modifyMills is written as a long, so it is read with readLong.
        modifyMills = in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(location);
        dest.writeInt(serverId);
        dest.writeString(playListName);
        dest.writeString(category);
        dest.writeString(regDate);
        dest.writeString(modifyDate);
        dest.writeLong(modifyMills);
    }

    public static final Parcelable.Creator<PlayListInfo> CREATOR = new Parcelable.Creator<PlayListInfo>() {
        @Override
        public PlayListInfo createFromParcel(Parcel in) {
            return new PlayListInfo(in);
        }

        @Override
        public PlayListInfo[] newArray(int size) {
            return new PlayListInfo[size];
        }
    };
}
