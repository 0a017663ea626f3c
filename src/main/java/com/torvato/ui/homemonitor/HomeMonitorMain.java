/*
 * Shows a two-entry home-monitoring menu and routes each tap to a viewing screen or a search
 * screen. onCreate builds the views, writes the login state into the title, attaches listeners,
 * and opens the server list for login when the user is not logged in. The login result comes back
 * through onActivityResult: success refreshes the title and any other outcome closes the screen.
 * When the application does not allow the home-monitor menu, a tap instead shows a one-button
 * message dialog, and at most one such dialog is held at a time.
 */
package com.torvato.ui.homemonitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.widget.MDListView;
import com.torvato.ui.MDActivity;
import com.torvato.ui.adapter.HomeListAdapter;
import com.torvato.ui.setting.SettingServerList;

import java.util.ArrayList;

/**
 * @Summary : 홈모니터링 메인페이지
 *
 */
public class HomeMonitorMain extends MDActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private MDListView iMDListView;    
	private HomeListAdapter mHomeListAdapter; 
	
	protected ImageView mSearchImageView ,mTitleImageView;	
	protected TextView mEmptyMsgTxt;
	private ImageButton mBtnTopBack;
	private TextView mTitleIpView;	
	
	/**
	 * Request code for the login screen; onActivityResult only acts on results carrying this code.
	 */
	protected final int RESULT_CODE_ACCOUNT = 100;
	/**
	 * The dialog currently shown, if any; each list tap cancels it before a new one may replace
	 * it.
	 */
	private NotSupportMenuDialog notSupportMenuDialog = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_monitoring_main);
		Logger.d("::onCreate]");
		// setUI must run first, since checkNasIp writes into mTitleIpView and setEvent attaches
		// listeners to views that setUI looks up.
		setUI();
		checkNasIp();
		setEvent();
		
		
		// The login outcome arrives asynchronously in onActivityResult, so the title set by
		// checkNasIp above still shows the not-logged-in text until then.
		if(!application.isLoginState()){
			SettingServerList.startAccountForResult(this,  RESULT_CODE_ACCOUNT, SettingServerList.LIST_MODE_LOGIN);
		}
		

	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(RESULT_CODE_ACCOUNT == requestCode){
			if( Activity.RESULT_OK == resultCode){
				checkNasIp();
			}else{
				finish();
			}
		}
	}
	
	/**
	 * Logged in: the server path is formatted into the title string resource; otherwise the
	 * not-logged-in text is shown.
	 */
	public void checkNasIp() {
		if(application.isLoginState()){
			mTitleIpView.setText(String.format(getString(R.string.nasipinfotitle), ConnectInfo.SERVER_PATH));
		}else{
			mTitleIpView.setText(getString(R.string.network_not_login)) ;
		}
	}
	
	

	@Override
	protected void setUI() {

		mEmptyMsgTxt = (TextView) findViewById(R.id.EmptyMsgText);
		
		mSearchImageView = (ImageView) findViewById(R.id.top_btn_search);
		mSearchImageView.setVisibility(View.INVISIBLE);
		mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);
		// The back button keeps its behaviour of finishing the screen; only its drawable is
		// replaced with the home icon.
		mBtnTopBack.setBackgroundResource(R.drawable.group_btn_title_home);
		
		mTitleIpView = (TextView) findViewById(R.id.top_title_textview);
		mTitleImageView = (ImageView) findViewById(R.id.top_title_imageview);
		mTitleImageView.setBackgroundResource(R.drawable.title_homemonitor_icon);
		
		iMDListView = (MDListView) findViewById(R.id.homeMtrListView);
		
		// Insertion order fixes the list positions (0 monitoring, 1 recorded files) that
		// onItemClick switches on, so reordering here must be matched there.
		HomeItem item = new HomeItem(R.drawable.home_icon_homemonitoring, getString(R.string.main_item_homemonitor));
		HomeItem item2 = new HomeItem(R.drawable.home_icon_filelist, getString(R.string.recorded_file));
		

		ArrayList<HomeItem>moduleList = new ArrayList<HomeItem>();		
		moduleList.add(item);
		moduleList.add(item2);

		mHomeListAdapter = new HomeListAdapter(getApplicationContext(), R.layout.home_monitoring_list_item, moduleList);	
		iMDListView.setAdapter(mHomeListAdapter);
		
	}

	@Override
	protected void setEvent() {
		mBtnTopBack.setOnClickListener(this);
		iMDListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int item = v.getId();
		if( R.id.top_btn_back == item){
			finish();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position 0 opens HomeMonitorView and position 1 opens HomeMonitorSearch; any other
		// position does nothing.
		switch (position) {
		case 0:
			if( notSupportMenuDialog != null){
				notSupportMenuDialog.cancel();
				notSupportMenuDialog = null;
			}
		
			if( application.isHomeMonitorUseMenu() == true){
				startActivity(new Intent(this, HomeMonitorView.class));
			}else{
				// With the menu disabled, the message depends on the cookie store: message2 when
				// it is null, the plain message otherwise.
				if( application.getHomeMonitorCookieStore() == null ){
					notSupportMenuDialog = new NotSupportMenuDialog(this, R.string.home_monitor_support_title, getString( R.string.home_monitor_support_message2 ) ); 
					notSupportMenuDialog.show();
				}else{
					notSupportMenuDialog = new NotSupportMenuDialog(this, R.string.home_monitor_support_title, getString( R.string.home_monitor_support_message ) ); 
					notSupportMenuDialog.show();
				}
			}
			break;
		case 1:
			if( notSupportMenuDialog != null){
				notSupportMenuDialog.cancel();
				notSupportMenuDialog = null;
			}
			
			if( application.isHomeMonitorUseMenu() == true){
				startActivity(new Intent(this, HomeMonitorSearch.class));
			}else{
				if( application.getHomeMonitorCookieStore() == null ){
					notSupportMenuDialog = new NotSupportMenuDialog(this, R.string.home_monitor_support_title, getString( R.string.home_monitor_support_message2 ) ); 
					notSupportMenuDialog.show(); 
				}else{
					notSupportMenuDialog = new NotSupportMenuDialog(this, R.string.home_monitor_support_title, getString( R.string.home_monitor_support_message ) );
					notSupportMenuDialog.show();
				}
			}
			break;
		}
	}
	
	/**
	 * Inner class, so it holds a reference to the enclosing activity; it is a message dialog whose
	 * only visible button dismisses it.
	 */
	public class NotSupportMenuDialog extends Dialog implements View.OnClickListener {
		final Context mContext;
		ImageButton saveButton, cancelButton;
		TextView title;

		public NotSupportMenuDialog(Context context, int titleId, String message) {
			super(context);
			mContext = context;
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);
			TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
			dialogTitle.setText( titleId );
			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);

			title.setText( message );
			// Besides button1, back press or an outside touch can also close the dialog.
			setCancelable(true);

			saveButton.setOnClickListener(this);
			// The second button is hidden, so button1 is the only button the user can press.
			cancelButton.setVisibility(View.GONE);

		}

		public void onClick(View v) {
			final int item = v.getId();

			if (R.id.button1 == item) {
				dismiss();
			}
		}
	}


}
