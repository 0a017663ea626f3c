package com.torvato.ui.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.torvato.ui.vo.MediaData;

import java.util.List;

/**
 * Interface of the music playback service, in the form aidl gives it. The service runs in the
 * app's own process, so asInterface hands back the service's binder itself.
 */
public interface IMusicPlaybackService extends IInterface {

	abstract class Stub extends Binder implements IMusicPlaybackService {
		private static final String DESCRIPTOR = "com.torvato.ui.music.IMusicPlaybackService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMusicPlaybackService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IMusicPlaybackService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** Plays list from position; mode is NORMAL_MODE, BROWSER_MODE or SEARCH_MODE. */
	void open(List<MediaData> list, int position, boolean isLocal, int mode, String serverInfo) throws RemoteException;
	void setRepeatMode(int repeat, int playAll, int shuffle) throws RemoteException;
	void setSortMode(String sortCriteria) throws RemoteException;
	void setSearchInfo(String text) throws RemoteException;
	long duration() throws RemoteException;
	long position() throws RemoteException;
	long seek(long pos) throws RemoteException;
	void play() throws RemoteException;
	void pause() throws RemoteException;
	void next() throws RemoteException;
	void prev() throws RemoteException;
	boolean isPlaying() throws RemoteException;
	String getPath() throws RemoteException;
	long getAudioId() throws RemoteException;
	long getAlbumId() throws RemoteException;
	String getTrackImg() throws RemoteException;
	String getTrackName() throws RemoteException;
	boolean isUseDurationOfMp3() throws RemoteException;
	void sendMsgDelayedComplete(int delay, int pos, int duration, String path) throws RemoteException;
	void release() throws RemoteException;
}
