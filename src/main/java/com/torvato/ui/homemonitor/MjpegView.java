package com.torvato.ui.homemonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.torvato.lib.xml.vo.CamInfoData;

import java.io.IOException;

/**
 * Shows an MJPEG stream: a thread of its own reads the frames of the source set with setSource
 * and the view draws the latest one. While skipping it keeps reading without drawing; while
 * waiting the thread stops until notifyThread. Callbacks come on the main thread.
 */
public class MjpegView extends View {
	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;

	/** isMode codes: 0 nothing played yet, 1 playing, 2 failed, 4 stopped on request. */
	public static final int MODE_NONE = 0;
	public static final int MODE_PLAYING = 1;
	public static final int MODE_ERROR = 2;
	public static final int MODE_STOPPED = 4;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint();
	private IHomeMonitorListener mListener;
	private CamInfoData mCamData;
	private volatile MjpegInputStream mSource;
	private volatile Thread mThread;
	private volatile Bitmap mFrame;
	private volatile boolean mSkip = false;
	private volatile boolean mWait = false;
	private volatile int mMode = MODE_NONE;
	private volatile int mPlayType = 0;
	private volatile int mCurrentPos = 0;
	private int mDisplayMode = SIZE_STANDARD;
	private boolean mShowFps = false;
	private long mStartTime;

	public MjpegView(Context context) {
		super(context);
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHomeMonitorListener(IHomeMonitorListener listener) {
		mListener = listener;
	}

	public void setCamData(CamInfoData camData) {
		mCamData = camData;
	}

	public void setPlayType(int type) {
		mPlayType = type;
	}

	public void setDisplayMode(int mode) {
		mDisplayMode = mode;
	}

	public void showFps(boolean show) {
		mShowFps = show;
	}

	public void setSkip(boolean skip) {
		mSkip = skip;
	}

	public int isMode() {
		return mMode;
	}

	public boolean isPlaying() {
		return mMode == MODE_PLAYING && mThread != null && mThread.isAlive();
	}

	/** Frames shown so far. */
	public int getCurrentPos() {
		return mCurrentPos;
	}

	public void setWait(boolean wait) {
		mWait = wait;
	}

	public boolean isWait() {
		return mWait;
	}

	public Thread.State getState() {
		Thread t = mThread;
		return t == null ? Thread.State.NEW : t.getState();
	}

	public void notifyThread() {
		synchronized (this) {
			notifyAll();
		}
	}

	/** Starts playing the stream on a thread of its own. */
	public void setSource(MjpegInputStream source) {
		mSource = source;
		mCurrentPos = 0;
		mMode = MODE_PLAYING;
		mStartTime = System.currentTimeMillis();
		Thread t = new Thread(new Runnable() {
			public void run() {
				play(Thread.currentThread());
			}
		}, "MjpegView");
		mThread = t;
		t.start();
	}

	/** Stops the thread without waiting for a read in progress, and drops the source. */
	public void stopPlayback() {
		boolean wasPlaying = mMode == MODE_PLAYING;
		mMode = MODE_STOPPED;
		Thread t = mThread;
		mThread = null;
		if (t != null) {
			t.interrupt();
		}
		notifyThread();
		mSource = null;
		if (wasPlaying && mListener != null) {
			final CamInfoData cam = mCamData;
			mListener.onRequestStreamStop(cam);
		}
	}

	private void play(Thread self) {
		MjpegInputStream in = mSource;
		long interval = -1;
		long start = mStartTime;
		int read = 0;
		try {
			while (mThread == self && in != null) {
				synchronized (this) {
					long paused = System.currentTimeMillis();
					while (mWait && mThread == self) {
						wait();
					}
					// time spent paused does not count toward the frames' due times
					start += System.currentTimeMillis() - paused;
				}
				Bitmap frame = in.readMjpegFrame();
				if (frame == null) {
					if (mThread == self) {
						mMode = MODE_STOPPED;
						mHandler.post(new Runnable() {
							public void run() {
								if (mListener != null) mListener.onEOF();
							}
						});
					}
					return;
				}
				if (!mSkip) {
					mFrame = frame;
					mCurrentPos++;
					postInvalidate();
				}
				read++;
				if (mPlayType == 1) {
					// A recording arrives all at once: each frame is due one interval of the
					// recording after the one before it, counted from the start, so frames read
					// before the player set the type are made up for.
					if (interval < 0) interval = in.getFrameInterval();
					long due = start + read * interval - System.currentTimeMillis();
					if (due > 0) Thread.sleep(due);
				}
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException e) {
			if (mThread == self) {
				mMode = MODE_ERROR;
				final CamInfoData cam = mCamData;
				mHandler.post(new Runnable() {
					public void run() {
						if (mListener != null) mListener.onError(cam, MODE_ERROR);
					}
				});
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame == null) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		Rect dst;
		if (mDisplayMode == SIZE_FULLSCREEN) {
			dst = new Rect(0, 0, w, h);
		} else if (mDisplayMode == SIZE_BEST_FIT) {
			float scale = Math.min((float) w / frame.getWidth(), (float) h / frame.getHeight());
			int fw = (int) (frame.getWidth() * scale);
			int fh = (int) (frame.getHeight() * scale);
			dst = new Rect((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
		} else {
			int fw = frame.getWidth();
			int fh = frame.getHeight();
			dst = new Rect((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
		}
		canvas.drawBitmap(frame, null, dst, null);
		if (mShowFps) {
			long ms = Math.max(1000, System.currentTimeMillis() - mStartTime);
			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(24);
			canvas.drawText((mCurrentPos * 1000 / ms) + " fps", 10, 30, mPaint);
		}
	}
}
