package com.torvato.lib.core.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView placed by its image matrix, which reports layouts and draws to an
 * IDrawInterceptListener. A listener that returns true from onDrawIntercept draws instead of it.
 */
public class PhotoImageView extends ImageView {

    private IDrawInterceptListener mListener;

    public PhotoImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public PhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDrawInterceptListener(IDrawInterceptListener listener) {
        mListener = listener;
    }

    /** After a rotation the view is laid out again, so the listener can refit the image. */
    public void onImageViewConfigurationChanged(Configuration newConfig) {
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mListener != null) {
            mListener.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mListener == null || !mListener.onDrawIntercept(canvas)) {
            super.onDraw(canvas);
        }
    }
}
