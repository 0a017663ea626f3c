/*
 * Gathers shared constants: names for an external storage root with a cache folder and its
 * per-media subfolders, two download size limits, and home monitoring camera labels.
 */
package com.torvato.lib.common;

public interface Constant {
	
	 public static final String EXTERNAL_ROOT = "LG_NAS";
	 public static final String EXTERNAL_CACHE = ".CACHE";
	 public static final String EXTERNAL_CACHE_SUB_VIDEO = "video";
	 public static final String EXTERNAL_CACHE_SUB_MUSIC = "music";
	 public static final String EXTERNAL_CACHE_SUB_BROWSER = "browser";
	 
	 public static final String MUSIC_ARTIST_UNKNOWN = "";
	 
	 /**
	  * Both limits are doubles; the unit they are measured in is not stated here.
	  */
	 public static final double FACEBOOK_DOWNLOAD_LIMIT = 5000.0;
	 public static final double MMS_DOWNLOAD_LIMIT = 950.0;
	 public static final String HOMEMONITORING_ALL_CAMERA = "Null";
	 public static final String HOMEMONITORING_CAMERA = "Cam";
}
