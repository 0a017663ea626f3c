/*
 * Turns a long press into a series of RepeatListener calls. performLongClick records the start
 * time and posts a runnable that calls the listener and reposts itself while the button stays
 * pressed. A touch up, cancel or key up ends the series with one last call.
 */
package com.torvato.lib.core.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * ImageButton that, while held down, calls its RepeatListener every interval with the time held
 * and a growing count, and once more with count -1 when released. A short tap is a plain click.
 */
public class RepeatingImageButton extends ImageButton {

    public interface RepeatListener {
        void onRepeat(View v, long howlong, int repcnt);
    }

    private long mStartTime;
    private int mRepeatCount;
    private RepeatListener mListener;
    /**
     * Milliseconds between calls when setRepeatListener has not set another value.
     */
    private long mInterval = 500;

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long interval) {
        mListener = l;
        mInterval = interval;
    }

    @Override
    public boolean performLongClick() {
        // A non-zero start time is the sign that a repeat is running, which stopRepeating tests.
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        // Posted rather than run directly, so the first call, with count 0, comes from the message
        // queue right away.
        post(mRepeater);
        // Returning true consumes the long click, so no long-click listener runs.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // When a repeat ended, the release is consumed and the pressed state cleared, so it
            // does not also count as a click.
            if (stopRepeating()) {
                setPressed(false);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key release ends a repeat too, but still goes on to the normal key handling.
        stopRepeating();
        return super.onKeyUp(keyCode, event);
    }

    /** Ends a running repeat with its final call; false when none was running. */
    private boolean stopRepeating() {
        if (mStartTime == 0) {
            return false;
        }
        removeCallbacks(mRepeater);
        doRepeat(true);
        mStartTime = 0;
        return true;
    }

    private final Runnable mRepeater = new Runnable() {
        public void run() {
            doRepeat(false);
            // Rescheduling stops once the button is no longer pressed.
            if (isPressed()) {
                postDelayed(this, mInterval);
            }
        }
    };

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (mListener != null) {
            // Counts run 0, 1, 2 and so on; the final call passes -1 instead.
            mListener.onRepeat(this, now - mStartTime, last ? -1 : mRepeatCount++);
        }
    }
}
