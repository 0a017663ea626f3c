/*
 * Shows a title and a single-choice list with OK and Cancel buttons, and reports the chosen row
 * index to a CamChangeListener. Row clicks, the brand-matching constructor and setItemChecked all
 * store the index in viewMode. OK passes that index to onChanage and Cancel calls onCancel, each
 * then dismissing the dialog, and the optional listener is checked for null before each call.
 */
package com.torvato.ui.homemonitor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.vo.CamInfoData;

public class CamChangeDialog extends Dialog implements View.OnClickListener{
  
  
    ListView mListView;
    ImageButton okButton;
    ImageButton cancelButton;
    private CamChangeListener mCamChangeListener ;
    final Context mContext;
    /**
     * The row index reported on OK; it starts at 0, so OK without any click reports the first row.
     */
    int viewMode = 0;

    /**
     * Checks the first row on open, which matches the initial viewMode of 0.
     */
    public CamChangeDialog(Context context, int resTitle, ListAdapter listAdapter) {
	super(context);
		mContext = context;
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_list);
		TextView dialogTitle = (TextView)findViewById(R.id.dialog_list_title);
		mListView = (ListView)findViewById(R.id.dialog_list_listView);
		dialogTitle.setText(resTitle);
		okButton = (ImageButton)findViewById(R.id.dialog_list_buttonOk);
		cancelButton = (ImageButton)findViewById(R.id.dialog_list_buttonCancel);
		
		mListView.setAdapter(listAdapter);
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setItemChecked(0, true);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 		@Override
 		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 			viewMode = position;   
 			
 		    }
 		});   
    }
    /**
     * Every adapter item must be a CamInfoData when strSelect is not blank, because items are cast
     * for the brand comparison. If no usbCambrand matches, no row is checked and viewMode stays 0.
     */
    public CamChangeDialog(Context context, int resTitle, ListAdapter listAdapter,  String strSelect) {
		super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_list);
			TextView dialogTitle = (TextView)findViewById(R.id.dialog_list_title);
			mListView = (ListView)findViewById(R.id.dialog_list_listView);
			dialogTitle.setText(resTitle);
			okButton = (ImageButton)findViewById(R.id.dialog_list_buttonOk);
			cancelButton = (ImageButton)findViewById(R.id.dialog_list_buttonCancel);
			
			mListView.setAdapter(listAdapter);
			mListView.setItemsCanFocus(false);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 		@Override
				 		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 			viewMode = position;   
				 			
				 		    }
				 		});   
	    
			// Preselect the entry whose camera brand matches strSelect
			if (!StringUtil.isTrimEmpty(strSelect)){
    		int size = listAdapter.getCount();
    		for (int i = 0; i < size; i++){
    			CamInfoData data = (CamInfoData)listAdapter.getItem(i); 
    			if (StringUtil.equalData(data.usbCambrand, strSelect)){
    				mListView.setItemChecked(i, true);
    				viewMode = i;
    				break;
    			}
    		}
    	}
    }
    /**
     * Checks the row and keeps viewMode in step with it; does nothing when the list view is null.
     */
    public void setItemChecked(int position){
    	if (mListView != null){
    		mListView.setItemChecked(position, true);
    		viewMode  = position;
    	}
    }
	@Override
	public void onClick(View v) {
		int item = v.getId();
		 if(R.id.dialog_list_buttonOk == item) 
		 {	  
			 // OK reports and dismisses only when viewMode is not -1; otherwise the dialog stays
			 // open.
			 if(-1 != viewMode)
			 {			 
				 if(null != mCamChangeListener)
					 mCamChangeListener.onChanage(viewMode);
				 dismiss();
			 }
		 } 
		 else if(R.id.dialog_list_buttonCancel == item)
		 {	  
			 if(null != mCamChangeListener)
				 mCamChangeListener.onCancel();
			 dismiss();
		 }
	}
	public void setCamChangeListener(CamChangeListener listener)
	{
		mCamChangeListener = listener;
	}
	/**
	 * Callbacks for OK, which receives the selected row index, and for Cancel.
	 */
	public interface CamChangeListener
	{
		public void onChanage(int position);
		public void onCancel();
	}
  
}
