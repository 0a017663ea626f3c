/*
 * Adds public media fields to Data; every reference field starts null and localThumbnailID starts
 * at -1, with no checks on assignment.
 */
package com.torvato.ui.vo;

import com.torvato.lib.core.Data;

public class LocalData extends Data {
    public String filePath = null;
    public String fileSize = null;
    public String fixedFileSize = null;
    public String albumId = null;
    public int localThumbnailID = -1;
    public String album = null;
    public String artist = null;
    public String genre = null;
    public String duration = null;
    public String fixedDuration = null;
}
