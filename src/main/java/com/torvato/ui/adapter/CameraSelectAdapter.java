/*
 * Fills a list of camera choices: each row is inflated from one fixed item layout, and its
 * CheckedTextView shows the usbCambrand of the matching entry in the list passed in.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.torvato.lib.R;
import com.torvato.lib.core.IData;
import com.torvato.lib.xml.vo.CamInfoData;

import java.util.List;

public class CameraSelectAdapter extends ArrayAdapter<IData> {
    private List<IData> mCameras = null;
    private Context context;

    public CameraSelectAdapter(Context context, int textViewResourceId,
                                List<IData> cameras) {
        super(context, textViewResourceId, cameras);
        this.context = context;
        // getView bounds-checks and reads this same list directly, and it casts every item to
        // CamInfoData, so entries must be of that type.
        this.mCameras = cameras;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (mCameras != null) {

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.view_change_item, null);
            }

            int count = mCameras.size();
            // A position outside 0..size-1, such as 5 in a 5-item list, gets the inflated or
            // recycled row back with no new text.
            if( 0 <= position && count > position) {
                CamInfoData item = (CamInfoData) mCameras.get(position);
                if (item != null) {
                    CheckedTextView tv = (CheckedTextView) view.findViewById(R.id.layout_view_list_item);
                    if(tv != null) {
                        tv.setText(item.usbCambrand);
                    }
                }
            }
        }

        return view;
    }

}
