/*
 * Shows a settings list whose content and tap handling depend on the mode passed in the launching
 * Intent's "setting.create.option" extra. onCreate reads that mode before setUI and setEvent,
 * because setUI uses it to pick the back button icon and to build the adapter. Taps go to
 * onItemClick, which branches first on the mode and then on the row position. Submenu rows
 * relaunch this same activity with another list mode through settingListViewManager, and leaf rows
 * open other setting screens or the app info dialog. The account server list is started for a
 * result, and an OK result closes this screen.
 */
package com.torvato.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.util.Logger;
import com.torvato.ui.MDActivity;
import com.torvato.ui.adapter.SettingListAdapter;

public class SettingMain extends MDActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView list = null;
	private ImageView mTitleImageView;
	/**
	 * Read from the Intent in onCreate and kept for the activity's life; setUI and onItemClick
	 * both branch on it, so the adapter's row order and the position cases below must agree for
	 * each mode.
	 */
	private EnumClass.SettingtListViewMode nCreateOption;
	/**
	 * Serves as the request code for the server list and is also sent to it as the
	 * "Account.ServerListFrom" extra; onActivityResult matches on the same value.
	 */
	protected final int RESULT_CODE_ACCOUNT = 100;
	private ImageButton mTopBtnBack = null;

	/**
	 * Dialog with a title and two text blocks that share one gravity; button1 is the only control
	 * given a listener, and it dismisses the dialog.
	 */
	public class AppInfoDialog extends Dialog implements
			android.view.View.OnClickListener {

		final Context mContext;
		TextView bodyUp;
		TextView bodyDown;
		ImageButton saveButton;
		ImageButton cancelButton;

		public AppInfoDialog(Context context, int resTitle, String msg, String msg2, int gravity) {
			super(context);

			mContext = context;
			// A window feature must be requested before setContentView, so the title bar is
			// removed first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_appinfo);

			TextView dialogTitle = (TextView) findViewById(R.id.dialog_appinfo_Title);
			dialogTitle.setText(resTitle);

			bodyUp = (TextView) findViewById(R.id.textview_dialog_up);
			bodyDown = (TextView) findViewById(R.id.textview_dialog_down);
			saveButton = (ImageButton) findViewById(R.id.button1);

			bodyUp.setText(msg);
			bodyUp.setGravity(gravity);
			bodyDown.setText(msg2);
			bodyDown.setGravity(gravity);
			// Clicks on button1 reach onClick below, which dismisses the dialog.
			saveButton.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			final int item = v.getId();
			if (R.id.button1 == item) {
				dismiss();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as in the dialog above.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setting_main);

		Intent intent = getIntent();
		// Read before setUI, which needs the mode for both the icon and the adapter.
		nCreateOption = (EnumClass.SettingtListViewMode) intent
				.getSerializableExtra("setting.create.option");

		setUI();
		setEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list modes named in the cases forward the mode as the "setting.create.option" extra, so
	 * a target that is SettingMain builds that submenu. For example, tapping row 2 on the main
	 * list opens a new SettingMain in SET_OPT_MUSIC mode. Any other mode starts the class with no
	 * extra.
	 */
	public void settingListViewManager(Class<?> cl,
			EnumClass.SettingtListViewMode create_option) {
		switch (create_option) {
		case SET_OPT_MAIN:
		case SET_OPT_ACCOUNT:
		case SET_OPT_PHOTO:
		case SET_OPT_MUSIC:
		case SET_OPT_VIDEO:
		case SET_OPT_BROWSER:
		case SET_OPT_SNS:
			startActivity(new Intent(getApplicationContext(), cl).putExtra(
					"setting.create.option", create_option));
			break;
		default:
			startActivity(new Intent(getApplicationContext(), cl));
			break;
		}
	}

	/**
	 * Works like settingListViewManager but for the select modes; SettingViewChange reads the
	 * extra to choose which view list to show.
	 */
	public void settingSelectViewManager(Class<?> cl,
			EnumClass.SettingtSelectViewMode create_option) {
		switch (create_option) {
		case SET_OPT_PHOTO_VIEW:
		case SET_OPT_MUSIC_VIEW:
		case SET_OPT_VIDEO_VIEW:
		case SET_OPT_BROWSER_VIEW:
			startActivity(new Intent(getApplicationContext(), cl).putExtra(
					"setting.create.option", create_option));
			break;
		default:
			startActivity(new Intent(getApplicationContext(), cl));
			break;
		}
	}

	@Override
	protected void setUI() {

		((ImageButton)findViewById(R.id.top_btn_search)).setVisibility(View.GONE);
		
		// The title is shown as an image here, while the sub-screens set text titles instead.
		mTitleImageView = (ImageView) findViewById(R.id.top_title_imageview);
		mTitleImageView
				.setBackgroundResource(R.drawable.title_setting_icon);

		mTopBtnBack = (ImageButton) findViewById(R.id.top_btn_back);
		mTopBtnBack.setBackgroundResource(R.drawable.group_btn_title_home);

		list = (ListView) findViewById(R.id.main_list);

		// The background is always the home drawable; only the foreground image changes, to home
		// on the main list and to back on submenus.
		if (nCreateOption == EnumClass.SettingtListViewMode.SET_OPT_MAIN) {
			mTopBtnBack.setImageResource(R.drawable.group_btn_title_home);
		} else {
			mTopBtnBack.setImageResource(R.drawable.group_btn_title_back);
		}

		// The adapter builds its rows from the mode, so row positions here are what onItemClick
		// switches on.
		list.setAdapter(new SettingListAdapter(getApplicationContext(),
				nCreateOption));
		list.setTextFilterEnabled(true);
	}

	@Override
	protected void setEvent() {
		mTopBtnBack.setOnClickListener(this);
		list.setOnItemClickListener(this);
	}

	/**
	 * Any mode or position without a case does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		switch (nCreateOption) {

		case SET_OPT_MAIN:
			switch (position) {
			case 0:
				// Mode 2 is started for a result so that onActivityResult can close this screen
				// when the account step succeeds.
				Intent intent = new Intent(getApplicationContext(),
						SettingServerList.class);
				intent.putExtra("Account.ServerListFrom",
						RESULT_CODE_ACCOUNT);
				intent.putExtra("Account.ServerListMode", 2);
				startActivityForResult(intent, RESULT_CODE_ACCOUNT);
				break;

			case 1:
				settingListViewManager(SettingMain.class,
						EnumClass.SettingtListViewMode.SET_OPT_PHOTO);
				break;
			case 2:
				settingListViewManager(SettingMain.class,
						EnumClass.SettingtListViewMode.SET_OPT_MUSIC);
				break;
			case 3:
				settingListViewManager(SettingMain.class,
						EnumClass.SettingtListViewMode.SET_OPT_VIDEO);
				break;
			case 4:
				settingListViewManager(SettingMain.class,
						EnumClass.SettingtListViewMode.SET_OPT_BROWSER);
				break;
			case 5:
				settingListViewManager(SettingMain.class,
						EnumClass.SettingtListViewMode.SET_OPT_SNS);
				break;
			case 6:
				String appString = getString(R.string.app_info_name);
				appString += " " + getString(R.string.config_productName) + "\n";
				appString += getString(R.string.app_info_version);
				appString += " "+ getString(R.string.config_currentVersion);
				
				String appStringDown = "\n" +  getString(R.string.config_copyRight);
				
				// Left alignment with vertical centering applies to both text blocks.
				AppInfoDialog appInfoDialog = new AppInfoDialog(this,R.string.app_Info_Title,appString, appStringDown,Gravity.LEFT | Gravity.CENTER_VERTICAL);
				appInfoDialog.show();
				break;
			default:
				break;
			}
			break;
		case SET_OPT_ACCOUNT:

			switch (position) {
			case 0:
				// Mode 0 is a plain start without a result, unlike the main list's account entry.
				Intent intent = new Intent(getApplicationContext(),
						SettingServerList.class);
				intent.putExtra("Account.ServerListMode", 0);
				startActivity(intent);
				break;
			default:
				break;
			}
			break;
		case SET_OPT_PHOTO:
			switch (position) {
			case 0:
				settingSelectViewManager(
						SettingViewChange.class,
						EnumClass.SettingtSelectViewMode.SET_OPT_PHOTO_VIEW);
				break;
			case 1:
				Intent intent = new Intent(getApplicationContext(),
						SettingPhotoSlideTime.class);
				startActivity(intent);
				break;
			default:
				break;
			}
			break;
		case SET_OPT_MUSIC:

			switch (position) {
			case 0:
				settingSelectViewManager(
						SettingViewChange.class,
						EnumClass.SettingtSelectViewMode.SET_OPT_MUSIC_VIEW);
				break;
			default:
				break;
			}
			break;
		case SET_OPT_VIDEO:
			switch (position) {
			case 0:
				settingSelectViewManager(
						SettingViewChange.class,
						EnumClass.SettingtSelectViewMode.SET_OPT_VIDEO_VIEW);
				break;
			default:
				break;
			}
			break;
		case SET_OPT_BROWSER:
			switch (position) {
			case 0:
				settingSelectViewManager(
						SettingViewChange.class,
						EnumClass.SettingtSelectViewMode.SET_OPT_BROWSER_VIEW);
				break;
			default:
				break;
			}
			break;
		case SET_OPT_SNS:
			switch (position) {
			//Facebook 사용자 로그인
			case 0:
			{
				// Each case uses its own block so that both can declare a local named intent.
				Intent intent = new Intent(getApplicationContext(), FacebookLogin.class);
				startActivity(intent);
			}
				break;
			//Twitter 사용자 로그인
			case 1:
			{
				Intent intent = new Intent(getApplicationContext(), TwitterLogin.class);
				startActivity(intent);
			}
				break;
			default:
				break;
			}
			break;
		}
	}

	public void onClick(View v) {

		int item = v.getId();

		// The main list shows a home icon on this button, but the tap only finishes this activity
		// in every mode.
		if (R.id.top_btn_back == item) {
			// 이전 화면으로 되돌아가기
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.i("SettingMain::onDestroy] ");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the account request is handled. RESULT_OK finishes this screen as well, so the user
		// does not come back to the settings list.
		switch (requestCode) {
		case RESULT_CODE_ACCOUNT:
				if(RESULT_OK == resultCode)
				{
					finish();
				}
			break;
		}
	}
}
