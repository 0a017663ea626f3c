/*
 * A common surface for list-like widgets, so callers can drive MDListView and MDGridView through
 * one type. Almost every method copies a signature from the framework's View, ViewGroup,
 * AdapterView or AbsListView. A ListView or GridView subclass therefore satisfies them by
 * inheritance, with no code of its own. The one exception is setAdapter, which is generic and
 * which each implementer must override and cast. Callers get the framework's usual listener,
 * selection, child and visibility behaviour through this interface.
 */
package com.torvato.lib.core.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;

public interface IMDView {

    public abstract void setTextFilterEnabled(boolean filterable);

    public abstract void setSelection(int position);

    public abstract void setOnTouchListener(View.OnTouchListener l);

    public abstract void setOnScrollListener(AbsListView.OnScrollListener l);

    public abstract void setOnKeyListener(View.OnKeyListener l);

    public abstract void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l);

    public abstract void setOnItemLongClickListener(
            AdapterView.OnItemLongClickListener l);

    public abstract void setOnItemClickListener(
            AdapterView.OnItemClickListener l);

    public abstract void setOnLongClickListener(View.OnLongClickListener l);

    public abstract void setOnFocusChangeListener(View.OnFocusChangeListener l);

    public abstract void setOnCreateContextMenuListener(
            View.OnCreateContextMenuListener l);

    public abstract void setOnClickListener(View.OnClickListener l);

    public abstract void setLayoutParams(ViewGroup.LayoutParams params);

    public abstract void setFocusableInTouchMode(boolean focusable);

    public abstract void setFocusable(boolean focusable);

    public abstract void setEmptyView(View emptyView);

    /**
     * T is unbounded, so the compiler accepts any adapter type. Both shown implementers cast it to
     * ListAdapter, so a wrong type fails at runtime with ClassCastException, not at compile time.
     */
    public abstract <T> void setAdapter(T adapter);

    public abstract void setVisibility(int visibility);

    public abstract void removeViewAt(int index);

    public abstract void removeView(View child);

    public abstract void removeAllViews();

    /**
     * Like the framework method, this fires the item-click listener for the given position and
     * returns whether a listener was called.
     */
    public abstract boolean performItemClick(View view, int position, long id);

    public abstract boolean onTouchEvent(MotionEvent ev);

    public abstract int getVisibility();

    public abstract View getSelectedView();

    public abstract int getSelectedItemPosition();

    public abstract long getSelectedItemId();

    public abstract Object getSelectedItem();

    /**
     * Returns the adapter position of a visible child view. It follows AdapterView, so a view not
     * in the list gives INVALID_POSITION.
     */
    public abstract int getPositionForView(View view);

    public abstract int getLastVisiblePosition();

    public abstract int getFirstVisiblePosition();

    public abstract View getEmptyView();

    public abstract Object getItemAtPosition(int position);

    public abstract long getItemIdAtPosition(int position);

    public abstract int getCount();

    public abstract int getChildCount();

    /**
     * Returns the base Adapter type, so callers that need the ListAdapter passed to setAdapter
     * must cast it back.
     */
    public abstract android.widget.Adapter getAdapter();

    public abstract boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event);

    public abstract void addView(View child, ViewGroup.LayoutParams params);

    public abstract void addView(View child, int index, ViewGroup.LayoutParams params);

    public abstract void addView(View child, int index);

    public abstract void addView(View child);

}
