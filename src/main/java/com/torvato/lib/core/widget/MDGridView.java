/*
 * A GridView that satisfies IMDView. The framework class already provides every other method in
 * that interface, so only the generic setAdapter needs code, and it casts to ListAdapter.
 */
package com.torvato.lib.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class MDGridView extends GridView implements IMDView {

    public MDGridView(Context context) {
        super(context);
    }

    public MDGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MDGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public <T> void setAdapter(T adapter) {
        super.setAdapter((ListAdapter) adapter);
    }

}
