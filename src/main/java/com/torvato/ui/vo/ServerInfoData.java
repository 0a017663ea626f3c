/*
 * Holds one server entry's address, port, login fields, flags and timestamps, and can be sent
 * through an Android Parcel. Booleans travel as ints, and the parcel order follows neither the
 * declaration order nor toString. isTitle is never parceled, so a rebuilt copy always has it
 * false.
 */
package com.torvato.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IParcelable;

public class ServerInfoData implements IParcelable {
    public int id = 0;
    public String ipDomain;
    public String userId ;
    public boolean isUserIdSave  = false;
    public String userPassword ;
    public boolean isUserPwdSave = false;
    public boolean isChecked = false;
    public boolean isAutoDetector = false;
    /**
     * Starts true, unlike the other flags, which start false.
     */
    public boolean isUseYN = true;
    public boolean isLoginData = false;
    /**
     * Starts from the shared ConnectInfo default and is kept as a string.
     */
    public String serverPort = ConnectInfo.DEFAULT_SERVER_PORT;
    public String regDate ;
    public String modifyDate ;
    public long modifyMills;
    public String refServerInfo ;

    public boolean isTitle = false;
    public ServerInfoData() {
    }

    public ServerInfoData(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String toString() {
        return "ServerInfoData  ==> "
                + "id :" + id
                + "\nIP or Domain :" + ipDomain
                + "\nuser_id :" + userId
                + "\nuser_id_save :" + isUserIdSave
                + "\nuser_password :" + userPassword
                + "\nkeep_me_logged_in:" + isUserPwdSave
                + "\nreg_date :" + regDate
                + "\nmodify_date: " + modifyDate
                + "\nmodify_mills: " + modifyMills
                ;
    }

    /**
     * The order must mirror writeToParcel exactly, with ipDomain last. Each flag reads as true
     * only when its int is 1, so any other value becomes false.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        userId = in.readString();
        isUserIdSave = (in.readInt() == 1) ? true : false;
        userPassword = in.readString();
        isUserPwdSave = (in.readInt() == 1) ? true : false;
        regDate = in.readString();
        modifyDate =  in.readString();
        modifyMills = in.readLong();
        isChecked = (in.readInt() == 1) ? true : false;
        isAutoDetector = (in.readInt() == 1) ? true : false;
        isUseYN = (in.readInt() == 1) ? true : false;
        refServerInfo = in.readString();
        isLoginData = (in.readInt() == 1) ? true : false;
        serverPort = in.readString();
        ipDomain = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags are written as 1 or 0 to match the checks in readFromParcel.
        dest.writeInt(id);
        dest.writeString(userId);
        dest.writeInt(isUserIdSave ? 1 : 0);
        dest.writeString(userPassword);
        dest.writeInt(isUserPwdSave ? 1 : 0);
        dest.writeString(regDate);
        dest.writeString(modifyDate);
        dest.writeLong(modifyMills);
        dest.writeInt(isChecked ? 1 : 0);
        dest.writeInt(isAutoDetector ? 1 : 0);
        dest.writeInt(isUseYN ? 1 : 0);
        dest.writeString(refServerInfo);
        dest.writeInt(isLoginData ? 1 : 0);
        dest.writeString(serverPort);
        dest.writeString(ipDomain);
    }

    /**
     * Android uses this CREATOR to rebuild ServerInfoData objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ServerInfoData> CREATOR = new Parcelable.Creator<ServerInfoData>() {
        @Override
        public ServerInfoData createFromParcel(Parcel in) {
            return new ServerInfoData(in);
        }

        @Override
        public ServerInfoData[] newArray(int size) {
            return new ServerInfoData[size];
        }
    };

}
