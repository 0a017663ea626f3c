/*
 * Holds one record in public fields only, with no methods.
 */
package com.torvato.ui.vo;

public class DownloadFileData {
    public int id;
    public String FilePath;
    public String FILEURL;
    public String modifyDate;
    public long modifyMills;
    public String regDate;
}
