/*
 * Shows a form for one server entry (address, port, user ID, password and two save toggles) and,
 * depending on the mode extra read from the launching intent, adds it through ServerInfoDAO, edits
 * or deletes the stored entry, or logs in with it. onCreate reads the intent before building the
 * UI, because setUI picks the visible buttons and the prefill from mAccountMode and
 * mIsAutoDetector. The add, modify and login handlers copy the form into the shared
 * mServerInfoData before validating and storing it. Login runs in LoginIndAsyncTask off the UI
 * thread behind a WaitDialog, and its outcomes come back through Handler posts. The activity
 * result stays RESULT_CANCELED unless a save, delete or login succeeds.
 */
package com.torvato.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.torvato.lib.R;
import com.torvato.lib.core.net.NetworkCheck;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.WaitDialog;
import com.torvato.lib.xml.ParserCommonResult;
import com.torvato.lib.xml.XMLProtocol.NetworkErrorCode;
import com.torvato.ui.MDActivity;
import com.torvato.ui.MyData;
import com.torvato.ui.dao.ServerInfoDAO;
import com.torvato.ui.vo.ServerInfoData;

public class SettingAccount extends MDActivity implements View.OnClickListener {

//INTENT
	public static final String INTENT_ACCOUNT_FROM = "Account.from";

	/**
	 * Mode extra holding MODE_ADD, MODE_MODIFY or MODE_LOGIN; when the extra is absent,
	 * getIntentData falls back to MODE_ADD.
	 */
	public static final String INTENT_ACCOUNT_MODE = "Account.Mode";
	/**
	 * Parcelable ServerInfoData used to prefill the form; in add mode it is usually absent, so
	 * mServerInfoData stays null until invalidCheck creates one.
	 */
	public static final String INTENT_ACCOUNT_DATA = "Account.data";
	public static final String INTENT_ACCOUNT_IS_LIST_RETUN = "Account.list.return";

	public static final int MODE_ADD = 0;
	public static final int MODE_MODIFY = 1;
	public static final int MODE_LOGIN = 2;

	public static final int FROM_SETTING = 10;
	/**
	 * Zero, the default when the extra is missing, skips the success toast and the jump to MyData
	 * after login; any other value, such as FROM_SETTING, enables them.
	 */
	private int mSettingFrom = 0;
	
	/**
	 * Read by setUI and initData to choose buttons and focus, so it must be set by getIntentData
	 * before setUI runs.
	 */
	public int mAccountMode = MODE_ADD;
	private ImageButton mBtnLogin;
	
	private ServerInfoDAO mDbHandler = new ServerInfoDAO();

	/**
	 * The entry being added, edited or logged in with; invalidCheck, the modify handler, logIn,
	 * the delete dialog and the login task all read or overwrite its fields in place.
	 */
	private ServerInfoData mServerInfoData = null;
	private TextView mTitleView;

	private ToggleButton mToggleBtnRemember = null;
	private ToggleButton mToggleBtnKeepMeLoggedIn = null;

	private EditText mIPOrDomainText = null;
	private EditText mServerPort = null;
	private EditText mUserIdText = null;
	private EditText mUserPasswordText = null;

	private CheckBox mCboxDomain = null;
	private TextView mTxtviewDomain = null;

	/**
	 * Copied from the intent data; when true, setUI hides Delete and locks the address field.
	 */
	private boolean mIsAutoDetector = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setting_account);

		// Must run before setUI, which branches on the mode and the auto-detector flag this call
		// sets.
		getIntentData();

		setUI();

		// Default result, so leaving by back, cancel or a failed action reports RESULT_CANCELED;
		// success paths replace it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void setUI() {

		ImageButton mSearchView = (ImageButton) findViewById(R.id.top_btn_search);
		mSearchView.setVisibility(View.GONE);

		mTitleView = (TextView)findViewById(R.id.top_title_view);

		mIPOrDomainText = (EditText) findViewById(R.id.ipOrDomain);
		mCboxDomain = (CheckBox) findViewById(R.id.checkBox_torvato_domain);
		mTxtviewDomain = (TextView) findViewById(R.id.txtView_torvato_domain);
		mServerPort = (EditText) findViewById(R.id.access_port);
		mUserIdText = (EditText) findViewById(R.id.userId);
		mUserPasswordText = (EditText) findViewById(R.id.userPassword);

		mIPOrDomainText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		mUserIdText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mUserPasswordText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Add mode starts with the default port; modify and login modes overwrite it in initData
		// with the stored port.
		mServerPort.setText(getText(R.string.default_server_port));

		mToggleBtnRemember = (ToggleButton) findViewById(R.id.btnRemember);
		mToggleBtnKeepMeLoggedIn = (ToggleButton) findViewById(R.id.btnKeepMeLoggedIn);

		mBtnLogin = (ImageButton) findViewById(R.id.btnLogin);
		ImageButton btnAdd = (ImageButton) findViewById(R.id.btn_add);
		ImageButton btnCancel02 = (ImageButton) findViewById(R.id.btn_cancel02);
		ImageButton btnCancel = (ImageButton) findViewById(R.id.btn_cancel);
		ImageButton btnModify = (ImageButton) findViewById(R.id.btn_modify);
		ImageButton btnDelete = (ImageButton) findViewById(R.id.btn_delete);
		ImageButton btnBack = (ImageButton) findViewById(R.id.top_btn_back);

		mTitleView.setText(R.string.server);
		mBtnLogin.setOnClickListener(this);
		btnCancel02.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnModify.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		mCboxDomain.setOnClickListener(this);

		// Add mode shows only Add and its Cancel; modify shows Modify, Cancel and Delete; login
		// shows only the Login button.
		switch (mAccountMode) {
			case MODE_ADD:

				mIPOrDomainText.requestFocus();

				mBtnLogin.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				btnModify.setVisibility(View.GONE);
				// New entries start with both save toggles on, so invalidCheck will require an ID
				// and a password unless the user turns them off.
				mToggleBtnRemember.setChecked(true);
				mToggleBtnKeepMeLoggedIn.setChecked(true);

				break;

			case MODE_MODIFY:
				initData();
				mBtnLogin.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
				btnCancel02.setVisibility(View.GONE);
				break;
			case MODE_LOGIN:
				initData();
				btnAdd.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnModify.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				btnCancel02.setVisibility(View.GONE);
				mBtnLogin.setVisibility(View.VISIBLE);

				break;
		}

		// Auto-detected servers keep their address read-only
		if(mIsAutoDetector)
		{
			btnDelete.setVisibility(View.GONE);
			mIPOrDomainText.setMovementMethod(null);
			mIPOrDomainText.setFocusable(false);
			mIPOrDomainText.setClickable(false);
			mIPOrDomainText.setLongClickable(false);
			mIPOrDomainText.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
			// TYPE_NULL keeps the soft keyboard from opening for this field, which together with
			// the lines above makes it display-only.
			mIPOrDomainText.setInputType(InputType.TYPE_NULL);
		}
	}

	@Override
	protected void setEvent() {

	}	


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Dismissing here keeps the wait dialog from outliving its window, and cancelling the task
		// makes its later posts see isCancelled and skip their work.
		if (mLoginDialog != null) {
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}

		if (mLoginIndAsyncTask != null) {
			mLoginIndAsyncTask.cancel(true);
			mLoginIndAsyncTask = null;
		}

		super.onDestroy();
	}


	/**
	 * Starts with no extras, so the screen opens in MODE_ADD with an empty form.
	 */
	public static void startAccountForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, SettingAccount.class);
		activity.startActivityForResult(intent, requestCode);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (R.id.btnLogin == id) {

			boolean isWifi = NetworkCheck.wifiAvail(this);
			boolean isMobile = NetworkCheck.mobileAvail(this);

			// Login is attempted only when Wi-Fi or mobile data is reported available; otherwise a
			// toast is shown and nothing else happens.
			if(isWifi==false && isMobile==false)
			{
				application.ToastShow(this, com.torvato.lib.R.string.cancel_3g_connet, Toast.LENGTH_SHORT);
			}
			else
			{
				logIn(true);
			}

		} else if (R.id.btn_add == id) {
			// Setting Account => add
			if (invalidCheck()) {

				// invalidCheck has just copied the form into mServerInfoData, so the insert stores
				// what the user typed.
				if (mDbHandler.insert(this, mServerInfoData) == false) {
					application.ToastShow(SettingAccount.this, R.string.add_fail, Toast.LENGTH_SHORT);
				} else {
					application.ToastShow(SettingAccount.this, R.string.add_success, Toast.LENGTH_SHORT);
					setResult(RESULT_OK);
					SettingAccount.this.finish();
				}
			}
		} else if (R.id.btn_cancel == id || R.id.btn_cancel02 == id) {
			//btn_cancel => modify => cancel
			//btn_cancel02 => add => cancel
			finish();

		} else if (R.id.btn_modify == id) {
			//modify
			ServerInfoData tempServerInfoData = new ServerInfoData();

			// The edit is first built in a separate object so it can be compared with the stored
			// entry without overwriting it.
			if (mCboxDomain.isChecked()) {
				tempServerInfoData.ipDomain = StringUtil.getEditText2Str(mIPOrDomainText.getText()) + getString(R.string.torvato_domain);
			} else {
				tempServerInfoData.ipDomain = StringUtil.getEditText2Str(mIPOrDomainText.getText());
			}

			tempServerInfoData.serverPort = StringUtil.getEditText2Str(mServerPort.getText());
			tempServerInfoData.userId = StringUtil.getEditText2Str(mUserIdText.getText());
			tempServerInfoData.userPassword = StringUtil.getEditText2Str(mUserPasswordText.getText());
			tempServerInfoData.isUserIdSave = mToggleBtnRemember.isChecked();
			tempServerInfoData.isUserPwdSave = mToggleBtnKeepMeLoggedIn.isChecked();

			// When address, port, ID and password are all unchanged, only the toggles can differ.
			// For example, turning off Remember alone takes this branch: the two flags are updated
			// and saved, and validation is skipped. If nothing changed at all, no DB write
			// happens, but success is still reported.
			if (StringUtil.equalData(mServerInfoData.ipDomain, tempServerInfoData.ipDomain) && StringUtil.equalData(mServerInfoData.serverPort, tempServerInfoData.serverPort) && StringUtil.equalData(mServerInfoData.userId, tempServerInfoData.userId) && StringUtil.equalData(mServerInfoData.userPassword, tempServerInfoData.userPassword)) {
				if (mServerInfoData.isUserIdSave != tempServerInfoData.isUserIdSave || mServerInfoData.isUserPwdSave != tempServerInfoData.isUserPwdSave) {
					mServerInfoData.isUserIdSave = tempServerInfoData.isUserIdSave;
					mServerInfoData.isUserPwdSave = tempServerInfoData.isUserPwdSave;
					if (mDbHandler.update(this, mServerInfoData) == false) {
						application.ToastShow(this, R.string.change_fail, Toast.LENGTH_SHORT);
						return;
					}
				}
				application.ToastShow(this, R.string.change_success, Toast.LENGTH_SHORT);
				setResult(RESULT_OK);
				SettingAccount.this.finish();

			} else {

				// Any change to the text fields goes through full validation, which writes the
				// form into mServerInfoData before the update.
				if (invalidCheck()) {
					if (mDbHandler.update(this, mServerInfoData) == false) {
						application.ToastShow(this, R.string.change_fail, Toast.LENGTH_SHORT);
					} else {
						application.ToastShow(this, R.string.change_success, Toast.LENGTH_SHORT);
						// Editing the entry that is currently logged in ends that session, since
						// the stored address or credentials no longer match it.
						if (mServerInfoData.isLoginData) {
							application.logOut();
						}

						setResult(RESULT_OK);
						SettingAccount.this.finish();
					}
				}
			}

		} else if (R.id.btn_delete == id) {
			deleteWarringDialog();
		} else if (R.id.top_btn_back == id) {
			finish();
		} else if (R.id.checkBox_torvato_domain == id) {
			// The checkbox only toggles the label showing the domain suffix; the suffix itself is
			// appended when the form is read.
			if (mCboxDomain.isChecked()) {
				mTxtviewDomain.setVisibility(View.VISIBLE);
			} else {
				mTxtviewDomain.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only when the address and port are non-blank and the port parses, plus a
	 * non-blank ID when Remember is on and a non-blank password when Keep Me Logged In is on. It
	 * copies the form into mServerInfoData even when it returns false, and on failure it clears
	 * and focuses the first offending field.
	 */
	private boolean invalidCheck() {
		boolean isValid = false;
		// In add mode no entry came with the intent, so one is created here and kept for the
		// insert.
		if (mServerInfoData == null) {
			mServerInfoData = new ServerInfoData();
		}

		if (mCboxDomain.isChecked()) {
			// With the checkbox ticked the torvato_domain string is appended, so "box" becomes "box"
			// followed by that suffix.
			mServerInfoData.ipDomain = StringUtil.getEditText2Str(mIPOrDomainText.getText()) + getString(R.string.torvato_domain);
		} else {
			mServerInfoData.ipDomain = StringUtil.getEditText2Str(mIPOrDomainText.getText());
		}

		mServerInfoData.serverPort = StringUtil.getEditText2Str(mServerPort.getText());
		mServerInfoData.userId = StringUtil.getEditText2Str(mUserIdText.getText());
		mServerInfoData.userPassword = StringUtil.getEditText2Str(mUserPasswordText.getText());
		mServerInfoData.isUserIdSave = mToggleBtnRemember.isChecked();
		mServerInfoData.isUserPwdSave = mToggleBtnKeepMeLoggedIn.isChecked();

		if (StringUtil.isTrimEmpty(mServerInfoData.ipDomain)) {
			application.ToastShow(SettingAccount.this, R.string.ip_domain_null, Toast.LENGTH_SHORT);
			mIPOrDomainText.setText("");
			mIPOrDomainText.requestFocus();

		} else if (StringUtil.isTrimEmpty(mServerInfoData.serverPort)) {
			application.ToastShow(SettingAccount.this, R.string.server_port_null, Toast.LENGTH_SHORT);
			mServerPort.setText("");
			mServerPort.requestFocus();
		} else {
			// The fallback -1 marks a port string that parseInteger could not turn into a number.
			int testPort = StringUtil.parseInteger(mServerInfoData.serverPort, -1);
			if (-1 == testPort) {
				application.ToastShow(SettingAccount.this, R.string.server_port_error, Toast.LENGTH_SHORT);
				mServerPort.setText("");
				mServerPort.requestFocus();

			} else {

				if (mServerInfoData.isUserIdSave) {
					if (StringUtil.isTrimEmpty(mServerInfoData.userId)) {
						application.ToastShow(SettingAccount.this, R.string.user_id_null, Toast.LENGTH_SHORT);
						mUserIdText.setText("");
						mUserIdText.requestFocus();
						return isValid;
					}
				} else {
					// With Remember off, the ID is blanked so it is not stored with the entry.
					mServerInfoData.userId = "";
				}

				if (mServerInfoData.isUserPwdSave) {
					if (StringUtil.isTrimEmpty(mServerInfoData.userPassword)) {
						application.ToastShow(SettingAccount.this, R.string.password_null, Toast.LENGTH_SHORT);
						mUserPasswordText.setText("");
						mUserPasswordText.requestFocus();
						return isValid;
					}
				} else {
					// With Keep Me Logged In off, the password is blanked in the same way.
					mServerInfoData.userPassword = "";
				}

				isValid = true;
			}
		}

		return isValid;

	}

	/**
	 * Created on the first login attempt and shown again on later ones, so a single dialog and its
	 * cancel listener are reused.
	 */
	WaitDialog mLoginDialog = null;

	/**
	 * With isUpdate true the form is read into mServerInfoData first. Unlike invalidCheck, ID and
	 * password are both required whatever the toggles say.
	 */
	private void logIn(boolean isUpdate) {

		if (isUpdate) {
			if (mCboxDomain.isChecked()) {
				mServerInfoData.ipDomain = StringUtil.getEditText2Str(mIPOrDomainText.getText()) + getString(R.string.torvato_domain);
			} else {
				mServerInfoData.ipDomain = StringUtil.getEditText2Str(mIPOrDomainText.getText());
			}

			mServerInfoData.serverPort = StringUtil.getEditText2Str(mServerPort.getText());
			mServerInfoData.userId = StringUtil.getEditText2Str(mUserIdText.getText());
			mServerInfoData.userPassword = StringUtil.getEditText2Str(mUserPasswordText.getText());
			mServerInfoData.isUserIdSave = mToggleBtnRemember.isChecked();
			mServerInfoData.isUserPwdSave = mToggleBtnKeepMeLoggedIn.isChecked();
		}

		// Same checks as invalidCheck for address and port, but here a missing ID or password
		// always blocks the login.
		if (StringUtil.isTrimEmpty(mServerInfoData.ipDomain)) {
			application.ToastShow(SettingAccount.this, R.string.ip_domain_null, Toast.LENGTH_SHORT);
			mIPOrDomainText.setText("");
			mIPOrDomainText.requestFocus();

		} else if (StringUtil.isTrimEmpty(mServerInfoData.serverPort)) {
			application.ToastShow(SettingAccount.this, R.string.server_port_null, Toast.LENGTH_SHORT);
			mServerPort.setText("");
			mServerPort.requestFocus();
		} else {

			int testPort = StringUtil.parseInteger(mServerInfoData.serverPort, -1);

			if (-1 == testPort) {
				application.ToastShow(SettingAccount.this, R.string.server_port_error, Toast.LENGTH_SHORT);
				mServerPort.setText("");
				mServerPort.requestFocus();
			} else if (StringUtil.isTrimEmpty(mServerInfoData.userId)) {
				application.ToastShow(SettingAccount.this, R.string.user_id_null, Toast.LENGTH_SHORT);
				mUserIdText.setText("");
				mUserIdText.requestFocus();
			} else if (StringUtil.isTrimEmpty(mServerInfoData.userPassword)) {
				application.ToastShow(SettingAccount.this, R.string.password_null, Toast.LENGTH_SHORT);
				mUserPasswordText.setText("");
				mUserPasswordText.requestFocus();
			} else {

				// Cancelling the dialog cancels a running task; the task's posted runnables then
				// check isCancelled and skip the success handling.
				if (mLoginDialog == null) {
					mLoginDialog = WaitDialog.show(this, R.string.login_loading_title, R.string.login_loading);
					mLoginDialog.setCancelable(true);
					mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (mLoginIndAsyncTask != null) {
								Status status = mLoginIndAsyncTask.getStatus();
								if (Status.RUNNING == status) {
									mLoginIndAsyncTask.cancel(true);
								}
							}
						}
					});
				} else {
					mLoginDialog.show();
				}

				// A new task is built for every attempt because an AsyncTask instance can be
				// executed only once. It shares mServerInfoData rather than a copy.
				mLoginIndAsyncTask = new LoginIndAsyncTask(isUpdate, mServerInfoData);
				mLoginIndAsyncTask.execute();
			}
		}
	}

	private void deleteWarringDialog() {

		// Confirmation is required before deleting; the actual delete happens in
		// DeleteDialog.onClick.
		DeleteDialog deleteDialog = new DeleteDialog(this, R.string.warring, R.string.modifiy_delete_massge);
		deleteDialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Fills the form from the passed entry. The ID and password are filled only when their save
	 * flags are set; otherwise those fields and toggles keep their layout defaults.
	 */
	private void initData() {

		if (mServerInfoData != null) {

			mIPOrDomainText.setText(mServerInfoData.ipDomain);
			mServerPort.setText(mServerInfoData.serverPort);

			if (mServerInfoData.isUserIdSave) {
				mUserIdText.setText(mServerInfoData.userId);
				mToggleBtnRemember.setChecked(mServerInfoData.isUserIdSave);
			}
			if (mServerInfoData.isUserPwdSave) {
				mToggleBtnKeepMeLoggedIn.setChecked(mServerInfoData.isUserPwdSave);
				mUserPasswordText.setText(mServerInfoData.userPassword);
			}

		}

		// Add mode never reaches here from setUI; modify and login modes move focus to the first
		// field that still needs input.
		switch (mAccountMode) {
			case MODE_ADD:

				break;

			case MODE_MODIFY:

				focuseCheck();

				break;
			case MODE_LOGIN:

				focuseCheck();

				break;
		}

	}

	/**
	 * Checks the password, ID, port and address fields in that order, and each later match
	 * overrides the earlier one, so focus ends on the first field in form order that needs input.
	 * For example, with the port blank and the password not saved, the port wins. The cursor is
	 * then placed at the end of that field's text.
	 */
	private void focuseCheck() {
		EditText tempEditText = null;
		// An unsaved password counts as needing input even if the field is not empty; a saved one
		// counts only when the field is blank.
		if (mServerInfoData != null && !mServerInfoData.isUserPwdSave) {
			mUserPasswordText.requestFocus();
			tempEditText = mUserPasswordText;
		} else {
			if (StringUtil.isTrimEmpty(StringUtil.getEditText2Str(mUserPasswordText.getText()))) {
				mUserPasswordText.requestFocus();
				tempEditText = mUserPasswordText;
			}
		}

		if (mServerInfoData != null && !mServerInfoData.isUserIdSave) {
			mUserIdText.requestFocus();
			tempEditText = mUserIdText;
		} else {

			if (StringUtil.isTrimEmpty(StringUtil.getEditText2Str(mUserIdText.getText()))) {
				mUserIdText.requestFocus();
				tempEditText = mUserIdText;
			}
		}

		if (mServerInfoData != null && StringUtil.isTrimEmpty(mServerInfoData.serverPort)) {
			mServerPort.requestFocus();
			tempEditText = mServerPort;
		}

		if (mServerInfoData != null && StringUtil.isTrimEmpty(mServerInfoData.ipDomain)) {
			mIPOrDomainText.requestFocus();
			tempEditText = mIPOrDomainText;
		}

		if (tempEditText != null) {
			String tempText = StringUtil.getEditText2Str(tempEditText.getText());
			int size = tempText.length();
			tempEditText.setSelection(size);
		} else {
			// Nothing needs input, so focus goes to the address field with the cursor after its
			// text.
			String tempText = StringUtil.getEditText2Str(mIPOrDomainText.getText());
			int size = tempText.length();
			mIPOrDomainText.setSelection(size);
			mIPOrDomainText.requestFocus();
		}

	}

	public void getIntentData() {
		Intent intent = getIntent();

		mAccountMode = intent.getIntExtra(INTENT_ACCOUNT_MODE, MODE_ADD);
		// Null when no entry was passed, which is the normal case for add mode.
		mServerInfoData = intent.getParcelableExtra(INTENT_ACCOUNT_DATA);

		mSettingFrom = intent.getIntExtra(INTENT_ACCOUNT_FROM, 0);

		if (mServerInfoData != null) {
			mIsAutoDetector = mServerInfoData.isAutoDetector;
		}

	}

	/**
	 * Yes/no dialog in the app's message layout; button1 deletes the entry by mServerInfoData.id
	 * and closes the activity, while button2 only closes the dialog.
	 */
	class DeleteDialog extends Dialog implements android.view.View.OnClickListener {

		ImageButton saveButton, cancelButton;
		TextView title;
		final Context mContext;

		public DeleteDialog(Context context, int resTitle, int message) {
			super(context);

			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);

			TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);

			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			title.setText(message);

			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (R.id.button1 == id) {
				mDbHandler.delete(SettingAccount.this, mServerInfoData.id);
				// RESULT_OK lets the caller refresh its server list after the entry is removed.
				SettingAccount.this.setResult(RESULT_OK);
				dismiss();
				SettingAccount.this.finish();
			} else if (R.id.button2 == id) {
				dismiss();
			}
		}

	}

	/**
	 * Performs the login off the UI thread. The Handler is created when the task is constructed in
	 * logIn on the UI thread, so every runnable posted from doInBackground runs on the main
	 * thread, where views and toasts can be touched.
	 */
	class LoginIndAsyncTask extends AsyncTask<Void, Void, Boolean> {
		Handler handler = new Handler();

		// login info
		ServerInfoData mServerInfo = null;

		boolean isUpdate = false;

		public LoginIndAsyncTask(boolean isUpdate, ServerInfoData serverInfo) {
			this.isUpdate = isUpdate;
			mServerInfo = serverInfo;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			final NetworkErrorCode eErrorCode;
			// The ParserCommonResult drives everything below: isLoginOk chooses the branch, while
			// eErrorCode and isHostNotFound choose the failure message.
			final ParserCommonResult parserCommonResult = application.setUserInfo(SettingAccount.this, mServerInfo.ipDomain, mServerInfo.serverPort, mServerInfo.userId, mServerInfo.userPassword);
			boolean result = false;
			final boolean isHostNotFound = parserCommonResult.isHostNotFound;
			final int serverId;
			if (parserCommonResult.isLoginOk == false) {
				eErrorCode = parserCommonResult.eErrorCode;
				// The three specific error codes take priority; the host-not-found message is used
				// only when none of them match, and the generic failure message only after that.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (!isFinishing()) {
							int resMessage;
							int toastLength = Toast.LENGTH_SHORT;

							if (NetworkErrorCode.CODE_801 == eErrorCode) {
								resMessage = R.string.login_user_fail;
								mUserIdText.requestFocus();
							} 
							else if (NetworkErrorCode.CODE_802 == eErrorCode) {
								resMessage = R.string.login_password_fail;
								mUserPasswordText.requestFocus();
							} 
							else if (NetworkErrorCode.CODE_401 == eErrorCode) {
								resMessage = R.string.not_support_nas;
								// This message gets the long toast duration; every other message
								// uses the short one.
								toastLength = Toast.LENGTH_LONG;
							}
							else if(isHostNotFound)
							{
								resMessage = R.string.login_fail_dns_not_found;
							}
							else {
								resMessage = R.string.login_fail;
							}
							application.ToastShow(SettingAccount.this, resMessage, toastLength);
						}
					}
				});

				result = false;

			} else {

				// A cancel that arrives after a successful login is treated as a failure, so the
				// branch below ends the session again.
				if (isCancelled()) {
					result = false;
				} else if (isUpdate) {
					// In update mode the entry, as just typed and logged in with, is saved before
					// it is reported as the active server.
					result = mDbHandler.update(SettingAccount.this, mServerInfo);
				} else {
					result = true;
				}

				if (result) {

					// Copied into a final local so the posted runnable can use it.
					serverId = mServerInfo.id;

					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing() && !isCancelled()) {
								application.setServerID(serverId);
								// Only callers that passed a nonzero from-value get the toast and
								// a jump to MyData; FLAG_ACTIVITY_CLEAR_TOP brings back an
								// existing MyData instance and removes the activities above it.
								if(mSettingFrom != 0)
								{
									application.ToastShow(SettingAccount.this, R.string.login_success, Toast.LENGTH_SHORT);
									Intent intent = new Intent(SettingAccount.this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}

							}

						}
					});

				} else {

					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								// The login succeeded but its details could not be saved, or the
								// user cancelled, so the session is ended again.
								application.logOut();

								// A user cancel ends the session without a toast; only a failed
								// save shows the DB error.
								if (!isCancelled()) {
									application.ToastShow(SettingAccount.this, R.string.login_db_error, Toast.LENGTH_SHORT);
								}
							}
						}
					});
				}
			}

			return result;
		}

		@Override
		protected void onCancelled() {

			// Posted through the Handler so the dialog is dismissed on the main thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						if (mLoginDialog != null) {
							mLoginDialog.dismiss();
						}
					}
				}
			});
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the activity closes with RESULT_OK; on failure only the dialog is
			// dismissed, which leaves the form open for another try.
			if (!isFinishing() && !isCancelled()) {

				final boolean isResult = result;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (!isFinishing() && !isCancelled()) {
							if (isResult) {
								SettingAccount.this.setResult(RESULT_OK);
								SettingAccount.this.finish();
							} else {
								if (mLoginDialog != null) {
									mLoginDialog.dismiss();
								}
							}
						}

					}
				});

			}
		}

	}

	/**
	 * The most recent login task, used by the dialog's cancel listener and by onDestroy to stop
	 * it.
	 */
	LoginIndAsyncTask mLoginIndAsyncTask = null;

}
