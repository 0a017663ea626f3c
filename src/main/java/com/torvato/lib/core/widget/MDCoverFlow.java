package com.torvato.lib.core.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.view.animation.Transformation;

/**
 * Horizontal cover flow: a Gallery whose side items are turned away from the viewer. Each row's
 * tag must be a CoverflowHold, which gives the image that is turned.
 */
@SuppressWarnings("deprecation")
public class MDCoverFlow extends Gallery implements IMDView {

    /** Implemented by the adapter's row holder, set as the row view's tag. */
    public interface CoverflowHold {
        ImageView getImageView();
    }

    private static final int MAX_ROTATION = 60;
    private final Camera mCamera = new Camera();

    public MDCoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public MDCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    public void setAdapter(Object adapter) {
        super.setAdapter((SpinnerAdapter) adapter);
    }

    /** A Gallery has no text filter; paging runs from the item selection instead. */
    @Override
    public void setTextFilterEnabled(boolean filterable) {
    }

    /** A Gallery does not scroll as a list does; its callers page from onItemSelected. */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        int center = getWidth() / 2;
        int childCenter = child.getLeft() + child.getWidth() / 2;
        int rotation = 0;
        if (child.getWidth() > 0 && childCenter != center) {
            rotation = (int) (((float) (center - childCenter) / child.getWidth()) * MAX_ROTATION);
            rotation = Math.max(-MAX_ROTATION, Math.min(MAX_ROTATION, rotation));
        }
        Object tag = child.getTag();
        View image = tag instanceof CoverflowHold && ((CoverflowHold) tag).getImageView() != null
                ? ((CoverflowHold) tag).getImageView() : child;
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(rotation);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        int w = image.getWidth() / 2;
        int h = image.getHeight() / 2;
        matrix.preTranslate(-w, -h);
        matrix.postTranslate(w, h);
        return true;
    }
}
