/*
 * A callback pair for hooking into a view's layout pass and canvas drawing.
 */
package com.torvato.lib.core.widget;

import android.graphics.Canvas;

public interface IDrawInterceptListener {
    public boolean onLayout(boolean changed, int left, int top, int right, int bottom);

    public boolean onDrawIntercept(Canvas canvas);
}
