/*
 * Screens reach the playback service through sService, which the ServiceBinder sets on connect and
 * clears on disconnect. bindToService starts the service, binds it and keeps one connection per
 * wrapped context until unbindFromService removes it. Every request first stores its value in a
 * static field and sends it only when sService is set. sendSettings replays those values and then
 * runs the pending open, either right after a connection or straight from open when already
 * connected. Because of that order, the play mode, sort and search text reach the service before
 * the list does.
 */
package com.torvato.ui.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.util.Logger;
import com.torvato.ui.MyDataPreferences;
import com.torvato.ui.vo.MediaData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static access to the music playback service: binding, and the play, mode and sort requests
 * the screens send it. Requests made before the service has connected are kept and sent once it
 * connects.
 */
public class MusicUtility implements IMyDataMusicPlayService {

	/**
	 * Callers must check for null before each call, since it is null until the first connection
	 * and again after a disconnect or the last unbind.
	 */
	public static IMusicPlaybackService sService = null;
	/**
	 * The token returned by bindToService holds the same wrapper object that is used as the key
	 * here, so unbindFromService can find the connection again.
	 */
	private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
	private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");
	private static String sSortCriteria;
	private static String sSearchText;
	/**
	 * The application context is kept, not the screen, so that sendSettings can rerun setPlayMode
	 * at a later connection.
	 */
	private static Context sPlayModeContext;
	/**
	 * Only the latest open survives: a second open before the service connects replaces the first
	 * one.
	 */
	private static Runnable sPendingPlay;

	/**
	 * Passing this token to unbindFromService is the only way to end a binding made by
	 * bindToService.
	 */
	public static class ServiceToken {
		ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	private static class ServiceBinder implements ServiceConnection {
		private final ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// sService is set before sendSettings runs, because every send inside it is skipped
			// while sService is null.
			sService = IMusicPlaybackService.Stub.asInterface(service);
			sendSettings();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// The caller's callback still sees sService set; it is cleared only afterwards.
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			sService = null;
		}
	}

	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		// The context must be an Activity, or the cast throws. For an embedded activity the parent
		// is used, so the binding belongs to the top-level screen.
		Activity realActivity = ((Activity) context).getParent();
		if (realActivity == null) {
			realActivity = (Activity) context;
		}
		ContextWrapper cw = new ContextWrapper(realActivity);
		// Starting the service before binding keeps it running after every binding is gone.
		cw.startService(new Intent(cw, MyDataMusicPlayService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		if (cw.bindService(new Intent(cw, MyDataMusicPlayService.class), sb, Context.BIND_AUTO_CREATE)) {
			sConnectionMap.put(cw, sb);
			return new ServiceToken(cw);
		}
		Logger.e("Failed to bind to service");
		// On failure no token is returned; unbindFromService accepts null and does nothing.
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		ServiceBinder sb = sConnectionMap.remove(token.mWrappedContext);
		// An unknown token, or one that was already unbound, finds no entry and is ignored.
		if (sb == null) {
			return;
		}
		token.mWrappedContext.unbindService(sb);
		// sService is cleared only when no binding remains; with two screens bound, unbinding one
		// leaves the service reachable.
		if (sConnectionMap.isEmpty()) {
			sService = null;
		}
	}

	/** Sends what was asked before the service connected. */
	private static void sendSettings() {
		if (sPlayModeContext != null) {
			setPlayMode(sPlayModeContext);
		}
		// Sort and search are sent even when still null.
		setSortMode(sSortCriteria);
		setMusicSearchInfo(sSearchText);
		if (sPendingPlay != null) {
			Runnable r = sPendingPlay;
			// The field is cleared before the run, so a later reconnect does not replay the same
			// open.
			sPendingPlay = null;
			r.run();
		}
	}

	/** The album art of a phone track, or null when it has none. */
	public static Bitmap getArtwork(Context context, long songId, long albumId) {
		// A negative album id means the track has no album, so no lookup is made.
		if (albumId < 0) {
			return null;
		}
		try {
			// Any failure, such as missing art, lands in the catch and yields null; decodeStream
			// also gives null for data it cannot decode.
			InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(ARTWORK_URI, albumId));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** m:ss, or h:mm:ss from an hour on. */
	public static String makeTimeString(Context context, long secs) {
		// For example, 3725 s gives h=1, m=2, s=5, shown as "1:02:05", and 125 s gives "2:05".
		// Under an hour, secs/60 equals m.
		long h = secs / 3600;
		long m = secs / 60 % 60;
		long s = secs % 60;
		return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", secs / 60, s);
	}

	public static void playAll(Context context, boolean isLocal, ArrayList<MediaData> list, int position, int totalCount) {
		open(context, list, position, isLocal, NORMAL_MODE, "");
	}

	public static void playAllFromBrowser(Context context, boolean isLocal, ArrayList<MediaData> list, int position,
			int totalCount, int downloadMode, String objectID, String searchValue) {
		// The search value is stored first, so sendSettings delivers it to the service before the
		// list is opened.
		setMusicSearchInfo(searchValue);
		open(context, list, position, isLocal, BROWSER_MODE, "");
	}

	public static void playPlaylist(Context context, List<MediaData> list, int position, int count, String serverInfo) {
		// An empty or null serverInfo marks a phone playlist, so for example "" gives isLocal
		// true.
		open(context, list, position, serverInfo == null || serverInfo.length() == 0, NORMAL_MODE, serverInfo);
	}

	/** Hands the list to the service, which starts playing, and opens the player screen. */
	private static void open(final Context context, final List<MediaData> list, final int position,
			final boolean isLocal, final int mode, final String serverInfo) {
		// The runnable reads sService only when it runs, and it is run only from sendSettings,
		// which is reached only while sService is set.
		sPendingPlay = new Runnable() {
			public void run() {
				try {
					sService.open(list, position, isLocal, mode, serverInfo);
				} catch (RemoteException e) {
					Logger.e(e.toString());
				}
			}
		};
		if (sService != null) {
			// When already connected, the stored settings are resent and the open runs at once.
			sendSettings();
		}
		// The player screen opens whether or not the service is connected yet. NEW_TASK lets a
		// non-activity context start it.
		Intent i = new Intent("com.torvato.ui.music.player.PLAYBACK_VIEWER");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public static void setMusicSearchInfo(String text) {
		// The value is stored even when it is sent now, so that a reconnected service gets it
		// again.
		sSearchText = text;
		if (sService != null) {
			try {
				sService.setSearchInfo(text);
			} catch (RemoteException e) {
				Logger.e(e.toString());
			}
		}
	}

	/** Sends the stored play mode as repeat, one-or-all and shuffle settings. */
	public static void setPlayMode(Context context) {
		sPlayModeContext = context.getApplicationContext();
		if (sService == null) {
			return;
		}
		// The mode is read from preferences at send time, so each call sends the current setting.
		EnumClass.PlayMode mode = new MyDataPreferences().getMusicPlayMode(context);
		try {
			// Each mode maps to a set of repeat, one-song-or-all and shuffle values; any other
			// mode plays the whole list once in order.
			switch (mode) {
			case PLAY_RANDOM_ONCE:
				sService.setRepeatMode(REPEAT_NONE, PLAY_ALL, SHUFFLE_NORMAL);
				break;
			case PLAY_NORMAL_REPEAT:
				sService.setRepeatMode(REPEAT_ALL, PLAY_ALL, SHUFFLE_NONE);
				break;
			case PLAY_ONE_SONG_REPEAT:
				sService.setRepeatMode(REPEAT_CURRENT, PLAY_ONE_SONG, SHUFFLE_NONE);
				break;
			case PLAY_ONE_SONG_ONCE:
				sService.setRepeatMode(REPEAT_NONE, PLAY_ONE_SONG, SHUFFLE_NONE);
				break;
			default:
				sService.setRepeatMode(REPEAT_NONE, PLAY_ALL, SHUFFLE_NONE);
				break;
			}
		} catch (RemoteException e) {
			Logger.e(e.toString());
		}
	}

	public static void setSortMode(String sortCriteria) {
		// The value is kept for later replay, as in setMusicSearchInfo.
		sSortCriteria = sortCriteria;
		if (sService != null) {
			try {
				sService.setSortMode(sortCriteria);
			} catch (RemoteException e) {
				Logger.e(e.toString());
			}
		}
	}

	/** The screens have no title bar, so there is no progress indicator to show. */
	public static void setSpinnerState(Activity a) {
	}
}
