/*
 * Holds one record in public fields only, with no behavior, defaults or validation.
 */
package com.torvato.ui.vo;

public class CacheFileData {
    public int id;
    public String saveFileName;
    public int serverId;
    public String subURL;
    public int category;
    public String regDate;
    public String modifyDate;
    public long modifyMills;
}
