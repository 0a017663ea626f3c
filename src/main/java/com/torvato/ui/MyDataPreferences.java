/*
 * Stores and reads the app's per-menu settings through a wrapped Preferences instance, one key per
 * setting. Enum settings are saved by their constant name and read back with valueOf. When a read
 * fails, the getter picks a default and, in most getters, writes it back so the next read parses
 * cleanly. Connect modes are keyed per menu type by a switch, while view, play and sort modes have
 * one fixed key per media kind. The slideshow time and the main view flag use int and boolean
 * storage, and the Twitter values are plain keyed strings.
 */
package com.torvato.ui;

import android.content.Context;

import com.torvato.lib.common.EnumClass;
import com.torvato.lib.common.Preferences;

public class MyDataPreferences extends Preferences {

	/**
	 * All reads and writes go through this separate instance rather than the inherited Preferences
	 * methods.
	 */
	protected Preferences preferences = new Preferences(); 
	 
	
	//Preferences
	public boolean setConnecMode( Context context, EnumClass.MenuType menuMode, EnumClass.TransferMode transferMode ) {
		// Returns the setString result for the four handled menu types; any other menu type writes
		// nothing and returns false.
		boolean isReturn = false;
		
		switch( menuMode ) {
			case PHOTO: 
				isReturn = preferences.setString(context, "connect_mode_photo", transferMode.toString());
				break;
			case VIDEO:
				isReturn = preferences.setString(context, "connect_mode_video", transferMode.toString());
				break;
			case MUSIC:
				isReturn = preferences.setString(context, "connect_mode_music", transferMode.toString());
				break;
			case BROWSER:
				isReturn = preferences.setString(context, "connect_mode_browser", transferMode.toString());
				break;
			default:
				break;
		}
		
		return isReturn;
	}

	/**
	 * Defaults to TRANSFER_PHONE in two ways. A missing value, or a menu type outside the four
	 * cases, returns it without writing anything. A stored string that is not a TransferMode name
	 * returns it and overwrites the key through setConnecMode.
	 */
	public EnumClass.TransferMode getConnectMode( Context context, EnumClass.MenuType menuMode ) {
		String viewType = null;
		switch( menuMode ) {
			case PHOTO: 
				viewType = preferences.getString(context, "connect_mode_photo");
				break;
			case VIDEO:
				viewType = preferences.getString(context, "connect_mode_video");
				break;
			case MUSIC:
				viewType = preferences.getString(context, "connect_mode_music");
				break;
			case BROWSER:
				viewType = preferences.getString(context, "connect_mode_browser");
				break;
			default:
				break;
		}

		EnumClass.TransferMode returnView;
	
		if ( viewType != null ) {
			try { 
				returnView = EnumClass.TransferMode.valueOf(viewType);
			} catch ( Exception e ) {
				returnView = EnumClass.TransferMode.TRANSFER_PHONE;
				setConnecMode( context, menuMode, returnView );
			}
		} else {
			returnView = EnumClass.TransferMode.TRANSFER_PHONE;
		}

		return returnView;
	}	
	
	/**
	 * Setters store the enum name via toString, which the matching getter parses back with
	 * valueOf.
	 */
	public void setVideoViewMode(Context context, EnumClass.MediaViewMode mode) {
		preferences.setString(context, "view_mode_video", mode.toString());
	}
	
	/**
	 * If the stored string is null or not a MediaViewMode name, valueOf throws. So a missing key
	 * also falls back to view_list, and that default is written back for the next read.
	 */
	public EnumClass.MediaViewMode getVideoViewMode(Context context) {
		String viewType =  preferences.getString(context, "view_mode_video");

		EnumClass.MediaViewMode returnView;

		try { 
			returnView = EnumClass.MediaViewMode.valueOf(viewType);
		} catch ( Exception e ) {
			returnView = EnumClass.MediaViewMode.view_list;
			preferences.setString(context, "view_mode_video", returnView.toString());
		}
		
		return returnView;		
	}
	
	public void setMusicViewMode(Context context, EnumClass.MediaViewMode mode) {
		preferences.setString(context, "view_mode_music", mode.toString());
	}
	
	/**
	 * Same fallback as getVideoViewMode, under the music key.
	 */
	public EnumClass.MediaViewMode getMusicViewMode(Context context) {
		String viewType =  preferences.getString(context, "view_mode_music");

		EnumClass.MediaViewMode returnView;

		try { 
			returnView = EnumClass.MediaViewMode.valueOf(viewType);
		} catch ( Exception e ) {
			returnView = EnumClass.MediaViewMode.view_list;
			preferences.setString(context, "view_mode_music", returnView.toString());
		}
		
		return returnView;		
	}
	
	/**
	 * Same fallback as getVideoViewMode, under the browser key.
	 */
	public EnumClass.MediaViewMode getBrowserViewMode(Context context) {
		String viewType =  preferences.getString(context, "view_mode_browser");

		EnumClass.MediaViewMode returnView;

		try { 
			returnView = EnumClass.MediaViewMode.valueOf(viewType);
		} catch ( Exception e ) {
			returnView = EnumClass.MediaViewMode.view_list;
			preferences.setString(context, "view_mode_browser", returnView.toString());
		}
		
		return returnView;		
	}
	
	public void setBrowserViewMode(Context context, EnumClass.MediaViewMode mode) {
		preferences.setString(context, "view_mode_browser", mode.toString());
	}	
	
	public void setPhotoViewMode(Context context, EnumClass.PhotoViewMode mode) {
		preferences.setString(context, "view_mode_photo", mode.toString());
	}
	
	/**
	 * Same fallback as getVideoViewMode: any value that is not a MediaViewMode name becomes
	 * view_list and is rewritten under the photo key.
	 */
	public EnumClass.MediaViewMode getPhotoViewMode(Context context) {
		String viewType =  preferences.getString(context, "view_mode_photo");

		EnumClass.MediaViewMode returnView;

		try { 
			returnView = EnumClass.MediaViewMode.valueOf(viewType);
		} catch ( Exception e ) {
			returnView = EnumClass.MediaViewMode.view_list;
			preferences.setString(context, "view_mode_photo", returnView.toString());
		}
		
		return returnView;		
	}
	
	public void setVideoPlayMode(Context context, EnumClass.PlayMode mode) {
		preferences.setString(context, "play_mode_video", mode.toString());
	}
	
	/**
	 * A missing or unknown value becomes PLAY_NORMAL_ONCE and is stored, so the default persists.
	 */
	public EnumClass.PlayMode getVideoPlayMode(Context context) {
		String strPlayMode = preferences.getString(context, "play_mode_video");
		
		EnumClass.PlayMode playMode;
		try {
			playMode = EnumClass.PlayMode.valueOf(strPlayMode);
		} catch (Exception e) {
			playMode = EnumClass.PlayMode.PLAY_NORMAL_ONCE;
			preferences.setString(context, "play_mode_video", playMode.toString());
		}
		
		return playMode;
	}
	
	public void setMusicPlayMode(Context context, EnumClass.PlayMode mode) {
		preferences.setString(context, "play_mode_music", mode.toString());
	}
	
	/**
	 * Same rule as getVideoPlayMode, for the music key.
	 */
	public EnumClass.PlayMode getMusicPlayMode(Context context) {
		String strPlayMode = preferences.getString(context, "play_mode_music");
		
		EnumClass.PlayMode playMode;
		try {
			playMode = EnumClass.PlayMode.valueOf(strPlayMode);
		} catch ( Exception e ) {
			playMode = EnumClass.PlayMode.PLAY_NORMAL_ONCE;
			preferences.setString(context, "play_mode_music", playMode.toString());
		}
		
		return playMode;
	}	
	
	public void setVideoSortMode(Context context, EnumClass.SortMediaMode mode) {
		preferences.setString(context, "sort_mode_video", mode.toString());
	}
	
	/**
	 * Sort getters default to the SORT_SUBJECT constant of their own enum when the value is
	 * missing or unknown, and write that default back.
	 */
	public EnumClass.SortMediaMode getVideoSortMode(Context context) {
		String sortType =  preferences.getString(context, "sort_mode_video");

		EnumClass.SortMediaMode sortMode;

		try { 
			sortMode = EnumClass.SortMediaMode.valueOf(sortType);
		} catch ( Exception e ) {
			sortMode = EnumClass.SortMediaMode.SORT_SUBJECT;
			preferences.setString(context, "sort_mode_video", sortMode.toString());
		}
		
		return sortMode;		
	}
	
	public void setPhotoSortMode(Context context, EnumClass.SortMediaMode mode) {
		preferences.setString(context, "sort_mode_photo", mode.toString());
	}
	
	public EnumClass.SortMediaMode getPhotoSortMode(Context context) {
		String sortType =  preferences.getString(context, "sort_mode_photo");

		EnumClass.SortMediaMode sortMode;

		try { 
			sortMode = EnumClass.SortMediaMode.valueOf(sortType);
		} catch ( Exception e ) {
			sortMode = EnumClass.SortMediaMode.SORT_SUBJECT;
			preferences.setString(context, "sort_mode_photo", sortMode.toString());
		}
		
		return sortMode;		
	}
	
	public void setFileSortMode(Context context, EnumClass.SortBrowserMode mode) {
		preferences.setString(context, "sort_mode_file", mode.toString());
	}
	
	/**
	 * Parses a SortBrowserMode, unlike the SortMediaMode getters; its default is that enum's
	 * SORT_SUBJECT.
	 */
	public EnumClass.SortBrowserMode getFileSortMode(Context context) {
		String sortType =  preferences.getString(context, "sort_mode_file");

		EnumClass.SortBrowserMode sortMode;

		try { 
			sortMode = EnumClass.SortBrowserMode.valueOf(sortType);
		} catch ( Exception e ) {
			sortMode = EnumClass.SortBrowserMode.SORT_SUBJECT;
			preferences.setString(context, "sort_mode_file", sortMode.toString());
		}
		
		return sortMode;		
	}
	
	public void setMusicSortMode(Context context, EnumClass.SortMusicMode mode) {
		preferences.setString(context, "sort_mode_music", mode.toString());
	}
	
	/**
	 * Same as the other sort getters, using SortMusicMode.
	 */
	public EnumClass.SortMusicMode getMusicSortMode(Context context) {
		String sortType =  preferences.getString(context, "sort_mode_music");

		EnumClass.SortMusicMode sortMode;

		try { 
			sortMode = EnumClass.SortMusicMode.valueOf(sortType);
		} catch ( Exception e ) {
			sortMode = EnumClass.SortMusicMode.SORT_SUBJECT;
			preferences.setString(context, "sort_mode_music", sortMode.toString());
		}
		
		return sortMode;		
	}

	/**
	 * Stored with setBoolean rather than as an enum name string.
	 */
	public void setMainViewMode(Context context, boolean mode) {
		preferences.setBoolean(context, "main_view_mode", mode );
	}
	
	/**
	 * Returns the wrapped getBoolean result directly; a missing key yields whatever
	 * Preferences.getBoolean gives.
	 */
	public boolean getMainViewMode(Context context) {
		boolean mainViewMode =  preferences.getBoolean(context, "main_view_mode");
		
		return mainViewMode;		
	}	
	
	public void setSlideshowTime(Context context, int time) {
		preferences.setInt(context, "slideshow_time", time);
	}
	
	/**
	 * Defaults to 1 and clamps any stored value of zero or below to 1, without writing back. For
	 * example, a stored 0 or -3 reads as 1, and a stored 5 reads as 5.
	 */
	public int getSlideshowTime(Context context) {		
		int sortType =  preferences.getInt(context, "slideshow_time", 1);
		if(sortType <= 0) {
			sortType = 1;
		} 
		return sortType;
		 
	}

	//Twitter
	public void setTwitterAccessToken(Context context, String token) {
		// Each Twitter value has its own key, and the getters return the raw stored string with no
		// default handling.
		preferences.setString(context, "twitter_access_token", token);
	}
	
	public String getTwitterAccessToken(Context context) {
		return preferences.getString(context, "twitter_access_token");
	}
	
	public void setTwitterSecretToken(Context context, String tokenSecret) {
		preferences.setString(context, "twitter_secret_token", tokenSecret);
	}
	
	public String getTwitterSecretToken(Context context) {
		return preferences.getString(context, "twitter_secret_token");
	}
	
	public void setTwitterId(Context context, String tokenSecret) {
		preferences.setString(context, "twitter_id", tokenSecret);
	}
	
	public String getTwitterId(Context context) { 
		return preferences.getString(context, "twitter_id");
	}
	
	public void setTwitterPassWd(Context context, String tokenSecret) {
		preferences.setString(context, "twitter_passwd", tokenSecret);
	}
	
	public String getTwitterPassWd(Context context) {
		return preferences.getString(context, "twitter_passwd");
	}
	
}
/* eof */
