/*
 * Constants shared by the music player code: broadcast action strings, short command names and
 * small integer codes for view mode, play mode, queue position, repeat and shuffle. The dialog
 * code in this package broadcasts OK_DOWNLOAD and CANCEL_DOWNLOAD from these values. The integer
 * groups overlap: for example 1 is BROWSER_MODE, PLAYBACKSERVICE_STATUS, PLAY_ALL, NOW,
 * REPEAT_CURRENT and SHUFFLE_NORMAL. A bare int therefore means nothing without knowing which
 * setting it belongs to.
 */
package com.torvato.ui.music;

public interface IMyDataMusicPlayService {
	// NAS
	public static final String ALBUMART_PROTOCOL = "http-get:*:image/";
	public static final int COMPLETE = 1000;
	public static final int DELAYED_COMPLETE = 2000;
	/**
	 * The three view modes take the values 0, 1 and 2 and are distinct only within this group.
	 */
	public static final int NORMAL_MODE = 0;
	public static final int BROWSER_MODE = 1;
	public static final int SEARCH_MODE = 2;
	public static final int PLAYBACKSERVICE_STATUS = 1;
	public static final String SHOW_WAIT_DIALOG = "com.torvato.ui.music.player.showwaitdialog";
	public static final String CLOSE_WAIT_DIALOG = "com.torvato.ui.music.player.closewaitdialog";

	// MyMusic
	public static final String META_CHANGED = "com.torvato.ui.music.player.metachanged";
	public static final String QUEUE_CHANGED = "com.torvato.ui.music.player.queuechanged";
	public static final String PLAYSTATE_CHANGED = "com.torvato.ui.music.player.playstatechanged";
	public static final String SERVICECMD = "com.torvato.ui.music.player.musicservicecommand";
	public static final String STOP_MUSICPLAY_SERVICE = "com.torvato.ui.music.player.stopmusicplayservice";
	public static final String NO_MORE_PLAYING = "com.torvato.ui.music.player.nomoreplaying";
	/**
	 * 현재 재생중인 음악을 다운로드 관련 값
	 */
	public static final String OK_DOWNLOAD = "com.torvato.ui.music.player.musicservicecommand.download";
	/**
	 * MusicConfirmDialog broadcasts CANCEL_DOWNLOAD on every exit except the download button,
	 * including the internet button and back press.
	 */
	public static final String CANCEL_DOWNLOAD = "com.torvato.ui.music.player.musicservicecommand.canceldownload";
	public static final String CANCEL_PROGRESS = "com.torvato.ui.music.player.musicservicecommand.cancelprogress";
	public static final String SET_PROGRESS = "com.torvato.ui.music.player.musicservicecommand.setprogress";
	public static final String CLOSE_PROGRESS = "com.torvato.ui.music.player.musicservicecommand.closeprogress";
	/**
	 * Unlike the full action strings around it, CMDNAME through CMDPREVIOUS are short bare words.
	 */
	public static final String CMDNAME = "command";
	public static final String CMDNAME_MYDATA = "command.mydata";
	public static final String CMDTOGGLEPAUSE = "togglepause";
	public static final String CMDSTOP = "stop";
	public static final String CMDPAUSE = "pause";
	public static final String CMDNEXT = "next";
	public static final String CMDPREVIOUS = "previous";
	/**
	 * Each of these actions is the SERVICECMD string followed by a dot and the matching command
	 * word. For example, TOGGLEPAUSE_ACTION is SERVICECMD plus ".togglepause".
	 */
	public static final String TOGGLEPAUSE_ACTION = "com.torvato.ui.music.player.musicservicecommand.togglepause";
	public static final String PAUSE_ACTION = "com.torvato.ui.music.player.musicservicecommand.pause";
	/**
	 * This action uses the stock Android music prefix rather than com.torvato, so it names an action
	 * outside this app's own namespace.
	 */
	public static final String PAUSE_OEM_ACTION = "com.android.music.musicservicecommand";
	public static final String NEXT_ACTION = "com.torvato.ui.music.player.musicservicecommand.next";
	public static final String PREVIOUS_ACTION = "com.torvato.ui.music.player.musicservicecommand.previous";

	public static final int PLAY_ONE_SONG = 0; // 한곡만 재생
	public static final int PLAY_ALL = 1; // 전체 재생

	/**
	 * This queue-position group starts at 1, while the play, repeat and shuffle groups start at 0.
	 */
	public static final int NOW = 1;
	public static final int NEXT = 2;
	public static final int LAST = 3;

	public static final int REPEAT_NONE = 0; // 반복
												// 하지않음
	public static final int REPEAT_CURRENT = 1; // 현재 음악 반복
	public static final int REPEAT_ALL = 2; // 전곡 반복

	public static final int SHUFFLE_NONE = 0; // 셔플재생 하지않음.
	public static final int SHUFFLE_NORMAL = 1;
	public static final int SHUFFLE_AUTO = 2;
}
