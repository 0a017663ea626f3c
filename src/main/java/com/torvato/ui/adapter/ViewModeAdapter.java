/*
 * Adapts an array of strings to rows inflated from the caller's layout. Each row's CheckedTextView
 * with the fixed id shows one string, and recycled rows are reused.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.torvato.lib.R;

/**
 * One single-choice row per string, inflated from the given layout, for the view-mode and sort
 * dialogs.
 */
public class ViewModeAdapter extends ArrayAdapter<String> {
    private final int mLayout;

    public ViewModeAdapter(Context context, int layout, String[] items) {
        super(context, layout, items);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated against the parent for its layout params but not attached, as the list
            // attaches it.
            view = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        // A layout without this id still yields a row, only without text.
        CheckedTextView tv = (CheckedTextView) view.findViewById(R.id.layout_view_list_item);
        if (tv != null) {
            tv.setText(getItem(position));
        }
        return view;
    }
}
