/*
 * Each setVideoPath releases the old MediaPlayer and builds a new one. Its callbacks are wrapped
 * so that they forward to the listeners stored by the setters. The surface callback attaches the
 * display whenever a surface exists, whether that happens before or after the player is created.
 * start and seekTo made before preparation are kept in mStartWhenPrepared and mSeekWhenPrepared
 * and applied in onPrepared. The view also serves as the player behind a MediaController, and a
 * touch toggles that controller.
 */
package com.torvato.ui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;

/**
 * Video view over the platform's MediaPlayer, for a URL or a local path. Besides what a VideoView
 * offers it reports buffering and video size, and shows a progress bar while preparing or
 * buffering.
 */
public class VideoViewEx extends SurfaceView implements MediaController.MediaPlayerControl {

	/**
	 * Null before the first setVideoPath and after release.
	 */
	private MediaPlayer mPlayer;
	/**
	 * True from onPrepared until release; it guards every player call that is invalid before
	 * preparation.
	 */
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private int mSeekWhenPrepared = 0;
	/**
	 * Null while no surface exists; setVideoPath attaches the display only when it is set.
	 */
	private SurfaceHolder mHolder;
	private ProgressBar mProgressBar;
	private MediaController mMediaController;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

	public VideoViewEx(Context context) {
		this(context, null);
	}

	public VideoViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				mHolder = holder;
				// A player created before the surface existed gets its display here.
				if (mPlayer != null) mPlayer.setDisplay(holder);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				mHolder = null;
			}
		});
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setProgressBar(ProgressBar bar) {
		mProgressBar = bar;
	}

	/**
	 * The controller must not be null; this view becomes the player it drives.
	 */
	public void setMediaController(MediaController controller) {
		mMediaController = controller;
		controller.setMediaPlayer(this);
	}

	/**
	 * Listeners are read when each event fires, so they can be set before or after setVideoPath.
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
		mOnVideoSizeChangedListener = l;
	}

	private void showProgress(boolean show) {
		if (mProgressBar != null) mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Opens a new source; a failure to open goes to the error listener. */
	public void setVideoPath(String path) {
		// Releasing first also resets mPrepared for the new source.
		release();
		// A start or seek asked for the previous source does not carry over.
		mSeekWhenPrepared = 0;
		mStartWhenPrepared = false;
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				showProgress(false);
				// The pending seek is applied before the caller's listener runs, so the listener
				// sees the new position. A pending value of 0 means no seek.
				if (mSeekWhenPrepared != 0) mp.seekTo(mSeekWhenPrepared);
				if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
				// Starting comes last, after the caller's listener.
				if (mStartWhenPrepared) start();
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showProgress(false);
				// With no listener this returns false, and MediaPlayer then calls the completion
				// listener.
				return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (mMediaController != null) mMediaController.hide();
				if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
			}
		});
		mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// The surface buffer is sized to the video.
				getHolder().setFixedSize(width, height);
				if (mOnVideoSizeChangedListener != null) mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
			}
		});
		showProgress(true);
		try {
			mPlayer.setDataSource(path);
			if (mHolder != null) mPlayer.setDisplay(mHolder);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			showProgress(false);
			// An exception from setDataSource or prepareAsync goes to the listener as
			// MEDIA_ERROR_UNKNOWN with extra 0; the player stays unprepared.
			if (mOnErrorListener != null) mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
	}

	public void stopPlayback() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
		release();
		showProgress(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches do nothing until prepared. Returning false means the touch is not consumed.
		if (mPrepared && mMediaController != null) {
			if (mMediaController.isShowing()) mMediaController.hide();
			else mMediaController.show();
		}
		return false;
	}

	/** Starts now when the video is ready, else as soon as it is. */
	public void start() {
		if (mPrepared) {
			mPlayer.start();
			showProgress(false);
		}
		// A start before preparation sets the flag, and onPrepared calls start again, which clears
		// it. A start before setVideoPath is dropped, because setVideoPath clears the flag.
		mStartWhenPrepared = !mPrepared;
	}

	public void pause() {
		// There is no pending pause; before preparation this does nothing.
		if (mPrepared && mPlayer.isPlaying()) mPlayer.pause();
	}

	public int getDuration() {
		// -1 until prepared.
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int msec) {
		if (mPrepared) {
			mPlayer.seekTo(msec);
		} else {
			// Only the last seek before preparation is applied.
			mSeekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		// Buffering updates go to the listener only and are not stored, so this is always 0.
		return 0;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
	}
}
