/*
 * Holds the key strings used with shared preferences. The base settings file name and a 3G
 * continuation key sit at top level, and nested classes group keys for per-media view, sort, play
 * and connect modes, for a date range, and for Twitter credentials.
 */
package com.torvato.lib.common;

/**
 * Preferences 에 저장할 Key값들을 정의(일단 저장될 파일명도 이곳에서 정의함)
 * 
 *
 */
public class PreferencesCon {
	/**
	 * 기본 환경설정 정보
	 */
	public static final String MYDATA_SHARED_PREFERENCES_FILE = "mydata_setting";
	public static final String CONTINUE_3G = "CONTINUE_3G";
	
	/**
	 * 사진/음악/비디오/탐색기 부분의 뷰 모드
	 */
	public class UISharedPreferences {
		/**
		 * The nested classes are inner (non-static), yet these compile-time constant fields are
		 * still read through the class name with no enclosing instance.
		 */
		public static final String VIEW_MODE_VIDEO = "view_mode_video";
		public static final String VIEW_MODE_MUSIC = "view_mode_music";
		public static final String VIEW_MODE_PHOTO = "view_mode_photo";
		public static final String VIEW_MODE_BROWSER = "view_mode_browser";
		
		public static final String SORT_MODE_VIDEO = "sort_mode_video";
		public static final String SORT_MODE_MUSIC = "sort_mode_music";
		public static final String SORT_MODE_PHOTO = "sort_mode_photo";
		/**
		 * Browser sorting is keyed as sort_mode_file, unlike the per-media naming of the other
		 * three sort keys.
		 */
		public static final String SORT_MODE_FILE = "sort_mode_file";

		public static final String PLAY_MODE_VIDEO = "play_mode_video";
		public static final String PLAY_MODE_MUSIC = "play_mode_music";
		/**
		 * Kept with the play keys, but it has no video counterpart.
		 */
		public static final String PHONE_MODE_MUSIC = "phone_mode_music";
		
		public static final String CONNECT_MODE_VIDEO = "connect_mode_video";
		public static final String CONNECT_MODE_MUSIC = "connect_mode_music";
		public static final String CONNECT_MODE_PHOTO = "connect_mode_photo";
		public static final String CONNECT_MODE_BROWSER = "connect_mode_browser";

		/**
		 * Slideshow time and the main view mode are grouped here with the media view keys.
		 */
		public static final String SLIDESHOW_TIME = "slideshow_time";
		public static final String MAIN_VIEW_MODE = "main_view_mode";
	}
	
	/**
	 *  Date Picker
	 */
	public class DateSharedPreferences {
		/**
		 * The start and end of the date range are stored under separate keys, so each must be
		 * written on its own.
		 */
		public static final String START_DATE = "start_date";
		public static final String END_DATE = "end_date";
	}
	
	/**
	 * 트위터 인증키 저장
	 */
	public class TwitterSharedPreferences {
		public static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
		public static final String TWITTER_SECRET_TOKEN = "twitter_secret_token";
		public static final String TWITTER_ID = "twitter_id";
		public static final String TWITTER_PASSWD = "twitter_passwd";
	}
}
