/*
 * A ListView that satisfies IMDView. Every other method in the interface is inherited from the
 * framework, so the only added code is setAdapter, which casts its argument to ListAdapter.
 */
package com.torvato.lib.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MDListView extends ListView implements IMDView {

    public MDListView(Context context) {
        super(context);
    }

    public MDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MDListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Object adapter) {

        super.setAdapter((ListAdapter) adapter);
    }

}
