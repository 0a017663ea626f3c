/*
 * Groups the enums that name view layouts, sort orders, menu and transfer targets, playback states
 * and modes, and search and settings screens. Each is nested as a static type, so callers reach it
 * through the outer class.
 */
package com.torvato.lib.common;

public class EnumClass {
	/**
	 * Enum List
	 */
	public static enum PhotoViewMode{
		/**
		 * Declaration order fixes each constant's ordinal() and the order values() returns, so
		 * inserting or reordering constants changes both.
		 */
		view_list, view_grid, view_coverflow, view_thumbnail
	};
	public static enum MediaViewMode{
		view_list, view_grid, view_coverflow, view_thumbnail
	};
	public static enum SortMediaMode{
		/**
		 * Subject and date sorting each come as a pair of constants, one per direction.
		 */
		SORT_SUBJECT,
		SORT_SUBJECT_DOWN,
		SORT_DATE,
		SORT_DATE_UP
	};
	public static enum SortMusicMode{
		SORT_SUBJECT,
		SORT_SUBJECT_DOWN,
		SORT_ARTIST,
		SORT_ARTIST_DOWN,
		SORT_ALBUM,
		SORT_ALBUM_DOWN,
		SORT_GENRE,
		SORT_GENRE_DOWN
	};
	public static enum SortBrowserMode{
		SORT_SUBJECT,
		SORT_SUBJECT_DOWN,
		SORT_SIZE,
		SORT_SIZE_DOWN,
		SORT_DATE,
		SORT_DATE_UP,
		SORT_TYPE,
		SORT_TYPE_DOWN
	};
	public static enum MenuType{
		PHOTO, VIDEO, MUSIC, BROWSER
	};
	public static enum MenuMode{
		MODE_DEFAULT_LIST, MODE_SEND_LIST
	};
	public static enum TransferMode{
		TRANSFER_PHONE, TRANSFER_NAS
	};
	public static enum MusicPlayingState{
		PLAYING_NONE, PLAYING_PHONE, PLAYING_NAS
	};
	public static enum PlayMode{
		/**
		 * Of these five modes, only the random one has no repeat variant.
		 */
		PLAY_RANDOM_ONCE, PLAY_NORMAL_REPEAT, PLAY_NORMAL_ONCE, PLAY_ONE_SONG_REPEAT, PLAY_ONE_SONG_ONCE
	};
	public static enum SearchViewMode{
		SEARCH_INPUT, SEARCH_LIST
	};
	public static enum SettingtListViewMode{
		SET_OPT_MAIN, SET_OPT_ACCOUNT, SET_OPT_PHOTO, SET_OPT_MUSIC, SET_OPT_VIDEO, SET_OPT_BROWSER, SET_OPT_SNS
	};
	public static enum SettingtSelectViewMode{
		SET_OPT_PHOTO_VIEW, SET_OPT_MUSIC_VIEW, SET_OPT_VIDEO_VIEW, SET_OPT_BROWSER_VIEW
	};
}
