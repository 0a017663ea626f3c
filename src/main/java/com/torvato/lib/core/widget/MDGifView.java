/*
 * A view that animates a GIF read from an app-private file name, a file path or a raw resource,
 * and falls back to a still image when GIF decoding fails. decode loads every frame through
 * GifDecoder and starts a worker thread. That thread posts a message to a UI-thread handler after
 * each frame's delay, and the handler advances mIndex and invalidates. onDraw then draws the
 * current frame, stretched to the view's measured width. After each decode a layout-param update
 * is posted that sizes the view to the image height. Detaching ends the worker and recycles all
 * frames and bitmaps.
 */
package com.torvato.lib.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torvato.lib.core.util.GifDecoder;
import com.torvato.lib.core.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MDGifView extends View {
    private GifDecoder mDecoder;
    private int mResId;
    private String mFilePath;
    private int mHeight, mWidth;
    /**
     * True while decode runs. Meanwhile onDraw draws placeholder text instead of an image.
     */
    private boolean mDecoding = false;
    private Handler mHandler = new Handler();
    private int mTemplateScreenWidth = 320;
    private Context mCtx;
    Bitmap mDrawBitmap = null;
    /**
     * When true, the view is sized exactly to the image. When false, it fills the parent's width
     * at the image's height.
     */
    private boolean isWidthWarpContent = false;
    /**
     * The frame being shown. Only the UI-thread handler advances it, and the worker thread reads
     * it to choose its sleep time.
     */
    private int mIndex = 0;
    /**
     * Volatile because the worker thread polls it to decide whether to keep looping.
     */
    private volatile boolean mBLoop = false;
    /**
     * The loop runs only while this field still refers to the running thread. Replacing or nulling
     * it retires the old thread at its next check.
     */
    private volatile Thread mCountorThread;
    /**
     * The still image used when GIF decoding fails. When it is set, onDraw draws it in place of
     * any frame.
     */
    private Bitmap mBitmap;

    public MDGifView(Context context) {
        super(context);
        mCtx = context;
    }

    public MDGifView(Context context, int nScreenWidth) {
        super(context);
        mCtx = context;
        mTemplateScreenWidth = nScreenWidth;
    }

    public MDGifView(Context context, boolean bWidthWarp) {
        super(context);
        mCtx = context;
        isWidthWarpContent = bWidthWarp;
    }

    public MDGifView(Context context, AttributeSet attr) {
        super(context, attr);
        mCtx = context;
    }

    /**
     * Clearing mBLoop and interrupting the sleep ends the frame loop. join waits for the loop to
     * finish before the frames are recycled.
     */
    @Override
    protected void onDetachedFromWindow() {
        mBLoop = false;
        try {
            Logger.e("exceptions 1");
            if (mCountorThread != null) {
                Logger.e("exceptions 2 ");
                mCountorThread.interrupt();
                mCountorThread.join();
            }
        } catch (InterruptedException e) {
            Logger.e("exceptions");
        }

        if (mDecoder != null) {
            int size = mDecoder.getFrameCount();
            for (int i = 0; i < size; i++) {
                if (mDecoder.getFrame(i) != null) {
                    mDecoder.getFrame(i).recycle();
                }
            }
        }

        release();
        super.onDetachedFromWindow();
    }

    /**
     * A path without '/' is opened with openFileInput from the app's private files, for example
     * "anim.gif". A path with '/' is opened as a regular file, for example "dir/anim.gif". A
     * failure to open is swallowed and the code falls through to mResId, which is used if
     * positive. Otherwise the result is null.
     */
    private InputStream getInputStream() {
        if (mFilePath != null) {
            try {
                if (mFilePath.toLowerCase().lastIndexOf("/") == -1) {
                    return mCtx.openFileInput(mFilePath);
                } else {
                    return new FileInputStream(mFilePath);
                }
            } catch (Exception e) {
            }
        }
        if (mResId > 0) {
            return this.getContext().getResources().openRawResource(mResId);
        } else {
            return null;
        }
    }

    /**
     * mResId is left as it was, so if this path can't be opened, a previously set resource is
     * decoded instead.
     */
    public void setGif(String path) {
        mFilePath = path;
        decode();
    }

    /**
     * The path is cleared so that getInputStream picks the resource.
     */
    public void setGif(int resId) {
        mFilePath = null;
        mResId = resId;
        decode();
    }

    private Runnable RunnableLoop = new Runnable() {
        public void run() {
            Logger.e("decode - Thread() 2");
            // Each pass sends one tick to the UI handler, then sleeps for the current frame's
            // delay. An interrupt cuts the sleep short so the loop condition is checked again
            // right away.
            while (mBLoop && mCountorThread == Thread.currentThread()) {
                Message msg = mHandleMsg.obtainMessage();
                if (null != msg) {
                    mHandleMsg.sendMessage(msg);
                }

                // A local copy, because release on the UI thread can null mDecoder between the
                // check and the call.
                GifDecoder decoder = mDecoder;
                if (decoder != null) {
                    try {
                        Thread.sleep(decoder.getDelay(mIndex));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private Handler mHandleMsg = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mDecoder != null) {
                // Wraps around the frame count: with 3 frames the index goes 0, 1, 2, 0.
                if ((mIndex + 1) == mDecoder.frameCount) {
                    mIndex = 0;
                } else {
                    mIndex++;
                }
            }

            invalidate();
            return;
        }
    };

    private void decode() {
        // Frees the previous decoder and bitmaps, then interrupts and drops the old thread so it
        // ends at its next check.
        release();
        mDecoding = true;
        if (mCountorThread != null) {
            mCountorThread.interrupt();
            mCountorThread = null;
        }

        try {
            Logger.e("decode - Thread() ");
            mDecoder = new GifDecoder();
            InputStream in = getInputStream();
            try {
                mDecoder.read(in);
            } finally {
                closeQuietly(in);
            }
            mWidth = mDecoder.width;
            mHeight = mDecoder.height;

            // A zero dimension counts as a failed decode and sends control to the still-image
            // path.
            if (0 == mWidth || 0 == mHeight) {
                throw new Exception();
            }
            mBLoop = true;
            mCountorThread = new Thread(RunnableLoop);
            mCountorThread.start();
        } catch (Throwable e1) {
            // Still-image fallback. If the stream can't be decoded, getWidth throws, the exception
            // is swallowed, and mBitmap stays null, so the view draws nothing.
            release();
            try {
                InputStream in = getInputStream();
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    closeQuietly(in);
                }
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
                mBitmap = bitmap;
            } catch (Exception e2) {
            }
        } finally {
            // This runs on both the success and failure paths. The layout change goes through a
            // handler made on the constructing thread, and postInvalidate asks for a redraw from
            // whatever thread this is.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int screen_width = getWidth();
                    if (screen_width == 0) {
                        screen_width = mTemplateScreenWidth;
                    }

                    if (isWidthWarpContent) {
                        MDGifView.this.setLayoutParams(new LinearLayout.LayoutParams(mWidth, mHeight));
                    } else {
                        MDGifView.this.setLayoutParams(
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mHeight));
                    }
                }
            });

            this.postInvalidate();
            mDecoding = false;
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Frees the decoder and both bitmaps, but leaves the worker thread's flags alone. Only decode
     * and onDetachedFromWindow stop the thread.
     */
    public void release() {
        if (mDecoder != null) {
            mDecoder.release();
        }
        mDecoder = null;
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mDrawBitmap != null && !mDrawBitmap.isRecycled()) {
            mDrawBitmap.recycle();
            mDrawBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While decoding, it invalidates itself every frame so the placeholder keeps redrawing
        // until mDecoding is cleared.
        if (mDecoding) {
            Paint p = new Paint();
            p.setColor(Color.rgb(180, 150, 150));
            canvas.drawText("Loading ...", 20, 30, p);
            this.invalidate();
        } else if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else if (mDecoder != null) {
            // Copies the current frame, then scales it to the measured width at its original
            // height. For example, a 100x50 frame in a view 300 pixels wide draws at 300x50.
            Bitmap bit = Bitmap.createBitmap(mDecoder.getFrame(mIndex));
            float height = bit.getHeight();
            mDrawBitmap = Bitmap.createScaledBitmap(bit, getMeasuredWidth(), (int) height, false);

            if (mDrawBitmap != null) {
                canvas.drawBitmap(mDrawBitmap, 0, 0, null);
            }
        }
    }

}
