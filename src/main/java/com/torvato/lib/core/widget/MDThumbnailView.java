/*
 * Grid view that meets IMDView's generic adapter setter by handing the adapter on to GridView.
 */
package com.torvato.lib.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class MDThumbnailView extends GridView implements IMDView {

	public MDThumbnailView(Context context) {
		super(context);
	}

	public MDThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MDThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public <T> void setAdapter(T adapter) {
		// The unchecked cast throws ClassCastException for anything that is not a ListAdapter.
		super.setAdapter((ListAdapter) adapter);
	}

}
