/*
 * Shows home-monitoring entries as rows of an icon and a name. Each row inflates
 * home_monitoring_mainlist_item once and caches its two views in a ViewHolder stored as the view
 * tag.
 */
package com.torvato.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.ui.homemonitor.HomeItem;

import java.util.ArrayList;

public class HomeListAdapter extends ArrayAdapter<HomeItem> {
	
	 /**
	  * The same list handed to ArrayAdapter, which getView indexes directly by position.
	  */
	 private ArrayList<HomeItem> items;
	    private Context context;
	     
	    public HomeListAdapter(Context context, int textViewResourceId,
	                 ArrayList<HomeItem> items) {
	        super(context, textViewResourceId, items);
	        this.context = context;
	        this.items = items;
	    }

	    class ViewHolder{
			
			ImageView mListImage = null;
	        TextView mListName = null;
	        
		}
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	         
	        if (v == null) {
	 
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.home_monitoring_mainlist_item, null);
	            
	            ViewHolder viewHolder = new ViewHolder();
	            
		        viewHolder.mListImage = (ImageView) v.findViewById(R.id.homeMtr_imageView);
		        viewHolder.mListName = (TextView) v.findViewById(R.id.homeMtr_textView);
		        
		        // Only freshly inflated rows get a holder here; a recycled row still carries the
		        // holder set when it was first inflated, and getView reads it below.
		        v.setTag(viewHolder);
		        
	        }
	 
	        HomeItem hItem = items.get(position);
	     
	        // A null entry leaves the row showing whatever it last displayed.
	        if (hItem != null) {
	 
	                ViewHolder holder = (ViewHolder) v.getTag();
	                if (holder.mListImage != null) {
	                    // getImage must return a drawable resource id, since it goes to
	                    // setImageResource.
	                    holder.mListImage.setImageResource(hItem.getImage());
	                }
	                if (holder.mListName != null) {
	                	holder.mListName.setText(hItem.getName());
	                }
	 
	        }
	        
	        return v;
	 
	    }

}
