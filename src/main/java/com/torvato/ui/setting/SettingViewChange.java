/*
 * Shows a single-choice list for picking the view mode of the photo, music, video or browser
 * screen, chosen by the select mode in the launching Intent. Each configured array entry serves as
 * both an enum constant name and a string resource name. LoadOption turns the entries into
 * localized labels and checks the row whose entry equals the stored mode's name. A tap stores the
 * enum parsed from that row's entry and closes the screen. onCreate must run setUI before
 * LoadOption, because LoadOption fills mList.
 */
package com.torvato.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.ui.MDActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingViewChange extends MDActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageButton mTopBtnBack = null;
	private ListView mList = null;
	/**
	 * Replaced in onCreate by the Intent extra; it picks the array in LoadOption and the
	 * preference setter in onItemClick.
	 */
	private EnumClass.SettingtSelectViewMode nCreateOption = EnumClass.SettingtSelectViewMode.SET_OPT_PHOTO_VIEW;
	/**
	 * Raw entry names in list row order, so a tapped position indexes straight into this list; it
	 * stays null if no case in LoadOption matches.
	 */
	private ArrayList<String> viewItem = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.setting_main);
		
		Intent intent = getIntent();
		nCreateOption = (EnumClass.SettingtSelectViewMode) intent.getSerializableExtra("setting.create.option");
		
		setUI();
		setEvent();		
		LoadOption();		
	}

	@Override
	protected void setUI() {
		
		((ImageButton)findViewById(R.id.top_btn_search)).setVisibility(View.INVISIBLE);
		mTopBtnBack =  (ImageButton)findViewById(R.id.top_btn_back);
		mList = (ListView)findViewById(R.id.main_list);
		
		TextView titleView = (TextView) findViewById(R.id.top_title_view);
		titleView.setText(R.string.setting_item_listview);
		
		mTopBtnBack.setImageResource(R.drawable.group_btn_title_back);
	}

	@Override
	protected void setEvent() {
		mTopBtnBack.setOnClickListener(this);
	}
	
	private void LoadOption(){
		
		int i = 0;
		int j = 0;
		// Minus one means the stored mode's name was not found in the array; it is turned into 0
		// further down.
		int nSelectItem = -1;  
		
		switch (nCreateOption) {
		
		case SET_OPT_PHOTO_VIEW:
			viewItem = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.config_setting_photo_view)));
			
			EnumClass.MediaViewMode nMediaViewMode = myDataPreferences.getPhotoViewMode(this);
			// The current mode is matched by enum constant name. For example, if that name equals
			// the third entry, nSelectItem becomes 2.
			String viewIndex = nMediaViewMode.name();
			j = viewItem.size();
			for(i = 0 ; i<j; i++)
			{
				if(viewItem.get(i).equals(viewIndex))
				{
					nSelectItem = i;
					break; 
				}
			}
			break;
			
		case SET_OPT_MUSIC_VIEW:
			// Music and video share one array, so both show the same choices.
			viewItem = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.config_setting_video_music_view)));
			nMediaViewMode = myDataPreferences.getMusicViewMode(this);
			viewIndex = nMediaViewMode.name();
			j = viewItem.size();
			for(i = 0 ; i<j; i++)
			{
				if(viewItem.get(i).equals(viewIndex))
				{
					nSelectItem = i;
					break; 
				}
			}
			break;
			
		case SET_OPT_VIDEO_VIEW:
			viewItem = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.config_setting_video_music_view)));
			nMediaViewMode = myDataPreferences.getVideoViewMode(this);
			viewIndex = nMediaViewMode.name();
			
			j = viewItem.size();
			for(i = 0 ; i<j; i++)
			{
				if(viewItem.get(i).equals(viewIndex))
				{
					nSelectItem = i;
					break; 
				}
			}
			break;
			
		case SET_OPT_BROWSER_VIEW:
			viewItem = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.config_setting_browser_view)));
			nMediaViewMode = myDataPreferences.getBrowserViewMode(this);
			viewIndex = nMediaViewMode.name();
			j = viewItem.size();
			for(i = 0 ; i<j; i++)
			{
				if(viewItem.get(i).equals(viewIndex))
				{
					nSelectItem = i;
					break; 
				}
			}
			break;
		}
		
		ArrayList<String> adapterItem = new ArrayList<String>();
		
		if (null != viewItem)
		{
			j = viewItem.size();
			for (i=0;  i < j; i++)
		    {
				// Looks up a string resource named by the entry in this package. The row shows the
				// localized text, while viewItem keeps the raw name for saving.
				int stringId =  getResources().getIdentifier(viewItem.get(i), "string", getPackageName());
		    	adapterItem.add(getResources().getString(stringId));
		    }
		}
		
		mList.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
				R.layout.setting_viewchange, adapterItem));
		mList.setTextFilterEnabled(true);
		// Single-choice mode keeps at most one row checked, so checking the current mode clears
		// any other row.
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The item listener is attached here rather than in setEvent, once the adapter is in
		// place.
		mList.setOnItemClickListener(this);
		
		// When no entry matches, the first row is checked so the list always shows a selection.
		if(nSelectItem < 0)
		{
			nSelectItem = 0;
		}
		
		mList.setItemChecked(nSelectItem, true);
	}
	
	
	public void onClick(View v) {
		int item = v.getId();

		if (R.id.top_btn_back == item) {
			// 이전 화면으로 되돌아가기
			finish();
		}
	}
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		if(null != viewItem )
		{
			int j = viewItem.size();
			
			// Ignores positions outside the entry list.
			if(j > arg2)
			{
				switch (nCreateOption) {
				case SET_OPT_PHOTO_VIEW:
					// valueOf needs the entry to be the exact constant name and throws
					// IllegalArgumentException otherwise; the photo setting is parsed as
					// PhotoViewMode, the others as MediaViewMode.
					myDataPreferences.setPhotoViewMode(this, EnumClass.PhotoViewMode.valueOf(viewItem.get(arg2)));
					break;
				case SET_OPT_MUSIC_VIEW:
					myDataPreferences.setMusicViewMode(this, EnumClass.MediaViewMode.valueOf(viewItem.get(arg2)));
					break;
				case SET_OPT_VIDEO_VIEW:
					myDataPreferences.setVideoViewMode(this, EnumClass.MediaViewMode.valueOf(viewItem.get(arg2)));
					break;
				case SET_OPT_BROWSER_VIEW:
					myDataPreferences.setBrowserViewMode(this, EnumClass.MediaViewMode.valueOf(viewItem.get(arg2)));
					break;
				}
				
				// Finishes right after saving, so one tap both picks the mode and returns to the
				// calling screen.
				finish();
			}
		}
	}
}
