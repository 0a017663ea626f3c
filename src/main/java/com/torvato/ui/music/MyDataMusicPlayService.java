/*
 * The play queue and the current index decide what MusicPlaybackHandler plays. The binder's open
 * fills them and openCurrent starts the track. The handler's prepared, completion and error
 * callbacks then move playback on: onTrackEnd chooses the next step from the repeat, one-song and
 * shuffle values that setRepeatMode stores. Progress is published two ways, as the app-wide
 * playing state on MyDataApplication and as broadcasts for the wait dialog, metadata, play state
 * and end of queue. mPlayer is created in onCreate, and binder calls use it without a null check.
 */
package com.torvato.ui.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.Logger;
import com.torvato.ui.MyDataApplication;
import com.torvato.ui.vo.MediaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The music playback service. It owns one MusicPlaybackHandler, keeps the play queue, follows the
 * play mode at the end of each track, tells the screens what it does by broadcast and takes their
 * commands the same way. It is started as well as bound, so it plays on after the screens leave.
 */
public class MyDataMusicPlayService extends Service implements IMyDataMusicPlayService {

	/**
	 * Released in onDestroy and on the stop command; the binder calls use it directly.
	 */
	private MusicPlaybackHandler mPlayer;
	/**
	 * Delayed completion checks run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Random mRandom = new Random();
	/**
	 * Holds a copy of the list given to open. In shuffle-once mode each track is removed from it
	 * once it has played.
	 */
	private List<MediaData> mQueue = new ArrayList<MediaData>();
	/**
	 * -1 until open is called; current() returns null for any index out of range.
	 */
	private int mPos = -1;
	/**
	 * This flag picks three things: whether paths get the server prefix, whether the wait dialog
	 * is shown, and whether the state is PHONE or NAS.
	 */
	private boolean mIsLocal = false;
	private String mServerInfo = "";
	/**
	 * The full path of the last opened track, which the delayed completion check compares against.
	 */
	private String mPath = null;
	/**
	 * Until setRepeatMode is called, the whole list plays once in order.
	 */
	private int mRepeat = REPEAT_NONE;
	private int mPlayAll = PLAY_ALL;
	private int mShuffle = SHUFFLE_NONE;
	private String mSortCriteria;
	private String mSearchText;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (OK_DOWNLOAD.equals(action)) {
				// The extras read here match those put on the confirm dialog intent in
				// OnNotSupportMediaError.
				mPlayer.playWithDownload(false, intent.getStringExtra("filePath"), intent.getStringExtra("dcTitle"));
			} else if (CANCEL_DOWNLOAD.equals(action)) {
				stopPlaying();
			} else if (CANCEL_PROGRESS.equals(action)) {
				mPlayer.cancelDownload();
				stopPlaying();
			} else if (STOP_MUSICPLAY_SERVICE.equals(action)) {
				// Stopping first broadcasts the not-playing state and closes the wait dialog
				// before the player is released and the service ends.
				stopPlaying();
				mPlayer.release();
				stopSelf();
			}
		}
	};

	private final IMusicPlaybackService.Stub mBinder = new IMusicPlaybackService.Stub() {
		public void open(List<MediaData> list, int position, boolean isLocal, int mode, String serverInfo) {
			// The copy keeps the caller's list untouched when shuffle-once removes played tracks.
			mQueue = new ArrayList<MediaData>(list);
			// position is not checked; an index out of range makes current() null, and then
			// openCurrent does nothing.
			mPos = position;
			mIsLocal = isLocal;
			mServerInfo = serverInfo == null ? "" : serverInfo;
			openCurrent();
		}

		public void setRepeatMode(int repeat, int playAll, int shuffle) {
			mRepeat = repeat;
			mPlayAll = playAll;
			mShuffle = shuffle;
		}

		public void setSortMode(String sortCriteria) {
			mSortCriteria = sortCriteria;
		}

		public void setSearchInfo(String text) {
			mSearchText = text;
		}

		public long duration() {
			return mPlayer.duration();
		}

		public long position() {
			return mPlayer.position();
		}

		public long seek(long pos) {
			return mPlayer.seek(pos);
		}

		public void play() {
			// A prepared player resumes where it was; otherwise the current track is opened again
			// from the start, for example after a stop or an error.
			if (mPlayer.isPrepared()) {
				mPlayer.start();
				setPlaying(true);
			} else {
				openCurrent();
			}
		}

		public void pause() {
			mPlayer.pause();
			setPlaying(false);
		}

		public void next() {
			// In shuffle mode both next and prev pick a random track.
			move(1);
		}

		public void prev() {
			move(-1);
		}

		public boolean isPlaying() {
			return mPlayer.isPlaying();
		}

		public String getPath() {
			return mPath;
		}

		public long getAudioId() {
			MediaData item = current();
			// Only phone tracks have an audio id, parsed from galleryId; NAS tracks, missing items
			// and non-numeric ids give -1.
			return mIsLocal && item != null ? toLong(item.galleryId) : -1;
		}

		public long getAlbumId() {
			MediaData item = current();
			return item != null ? toLong(item.albumId) : -1;
		}

		public String getTrackImg() {
			MediaData item = current();
			if (item == null) return null;
			// The album art path is used when present, else the thumbnail, with the NAS prefix
			// added by fullPath.
			return fullPath(item.albumArtPath != null ? item.albumArtPath : item.thumbnailPath);
		}

		public String getTrackName() {
			MediaData item = current();
			return item != null ? item.fileName : null;
		}

		public boolean isUseDurationOfMp3() {
			return mPlayer.isUseDurationOfMp3();
		}

		/** After delay ms, a stream still at pos on the same path is taken as finished. */
		public void sendMsgDelayedComplete(int delay, final int pos, int duration, final String path) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// All three conditions must hold: no other track was opened in the meantime,
					// the player is prepared, and it has not moved past pos. For example,
					// pos=30000 with the player still at 30000 after the delay counts as the end
					// of the track.
					if (path.equals(mPath) && mPlayer.isPrepared() && mPlayer.position() <= pos) {
						onTrackEnd();
					}
				}
			}, delay);
		}

		public void release() {
			// Only the player is released; the service keeps running.
			mPlayer.release();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MusicPlaybackHandler(this);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The wait dialog opened by openCurrent for NAS tracks is closed here, once
				// playback starts.
				mPlayer.start();
				setPlaying(true);
				closeWait();
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				onTrackEnd();
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				closeWait();
				// In repeat-current mode onTrackEnd would reopen the same failing track, so the
				// queue is finished instead.
				if (mRepeat == REPEAT_CURRENT) {
					finishQueue();
				} else {
					onTrackEnd();
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		mPlayer.setOnNotSupportMediaErrorListener(new MusicPlaybackHandler.OnNotSupportMediaErrorListener() {
			public boolean OnNotSupportMediaError(MediaPlayer mp, int what, int extra) {
				closeWait();
				Intent i = new Intent(MyDataMusicPlayService.this, MusicConfirmDialog.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The dialog receives the path, the storage state and the title; its answer comes
				// back as the download actions handled by mReceiver.
				i.putExtra("filePath", mPath);
				i.putExtra("IsMediaMounted", Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
				i.putExtra("dcTitle", current() != null ? current().fileName : "");
				startActivity(i);
				return true;
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(OK_DOWNLOAD);
		filter.addAction(CANCEL_DOWNLOAD);
		filter.addAction(CANCEL_PROGRESS);
		filter.addAction(STOP_MUSICPLAY_SERVICE);
		// Registered once per service instance and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops commands from arriving during teardown. The state is reset so
		// the app no longer reports playback after the service ends.
		unregisterReceiver(mReceiver);
		mPlayer.release();
		setState(EnumClass.MusicPlayingState.PLAYING_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service if it is killed; the intent itself is ignored.
		return START_STICKY;
	}

	private MediaData current() {
		return mPos >= 0 && mPos < mQueue.size() ? mQueue.get(mPos) : null;
	}

	private static long toLong(String value) {
		try {
			// A null or non-numeric value throws here and gives -1.
			return Long.parseLong(value);
		} catch (Exception e) {
			return -1;
		}
	}

	/** A NAS playlist keeps paths without scheme and host; they are put behind serverInfo. */
	private String fullPath(String path) {
		// The path is returned unchanged when it is null, when the track is on the phone, or when
		// it already starts with REQUEST_PROTOCOL (compared in lower case); otherwise, for
		// example, mServerInfo + "/music/a.mp3" is built.
		if (path == null || mIsLocal || path.toLowerCase().startsWith(ConnectInfo.REQUEST_PROTOCOL)) {
			return path;
		}
		return mServerInfo + path;
	}

	private void openCurrent() {
		MediaData item = current();
		if (item == null) {
			return;
		}
		mPath = fullPath(item.file_path);
		Logger.i("MyDataMusicPlayService::openCurrent] " + mPath);
		if (!mIsLocal) {
			// The wait dialog is shown only for NAS tracks; the prepared and error callbacks and
			// stopPlaying close it.
			Intent wait = new Intent(SHOW_WAIT_DIALOG);
			wait.putExtra("type", "show_wait");
			sendBroadcast(wait);
		}
		mPlayer.play(mIsLocal, mPath);
		// META_CHANGED is sent as soon as the track is requested, before it is prepared.
		sendBroadcast(new Intent(META_CHANGED));
	}

	private void move(int step) {
		if (mQueue.isEmpty()) {
			return;
		}
		// Shuffle picks any index with equal chance, the current one included, whatever the step.
		if (mShuffle == SHUFFLE_NORMAL) {
			mPos = mRandom.nextInt(mQueue.size());
		} else {
			// Adding the size keeps the result non-negative. For example, with size 5: pos 4 and
			// step 1 gives (4+1+5)%5=0, and pos 0 and step -1 gives 4.
			mPos = (mPos + step + mQueue.size()) % mQueue.size();
		}
		openCurrent();
	}

	/** Follows the play mode: the same track again, the next one, or stop. */
	private void onTrackEnd() {
		// The branches are checked in order, so repeat-current wins over every other setting.
		if (mRepeat == REPEAT_CURRENT) {
			openCurrent();
		} else if (mPlayAll == PLAY_ONE_SONG) {
			finishQueue();
		} else if (mShuffle == SHUFFLE_NORMAL && mRepeat == REPEAT_ALL) {
			move(1);
		} else if (mShuffle == SHUFFLE_NORMAL) {
			// The played track is dropped, so each track plays at most once; a queue of 3 finishes
			// after the third track ends.
			mQueue.remove(mPos);
			if (mQueue.isEmpty()) {
				finishQueue();
			} else {
				move(0);
			}
		} else if (mPos + 1 < mQueue.size() || mRepeat == REPEAT_ALL) {
			move(1);
		} else {
			finishQueue();
		}
	}

	private void finishQueue() {
		stopPlaying();
		Intent i = new Intent(NO_MORE_PLAYING);
		// The extra tells receivers to go back to the list.
		i.putExtra("destination", "list");
		sendBroadcast(i);
	}

	private void stopPlaying() {
		mPlayer.stop();
		setPlaying(false);
		closeWait();
	}

	private void closeWait() {
		Intent i = new Intent(CLOSE_WAIT_DIALOG);
		i.putExtra("type", "close_wait");
		sendBroadcast(i);
	}

	private void setPlaying(boolean playing) {
		// Not playing maps to PLAYING_NONE; playing maps to PHONE or NAS according to mIsLocal.
		setState(!playing ? EnumClass.MusicPlayingState.PLAYING_NONE
				: mIsLocal ? EnumClass.MusicPlayingState.PLAYING_PHONE : EnumClass.MusicPlayingState.PLAYING_NAS);
		sendBroadcast(new Intent(PLAYSTATE_CHANGED));
	}

	private void setState(EnumClass.MusicPlayingState state) {
		((MyDataApplication) getApplication()).setMusicPlayingState(state);
	}
}
