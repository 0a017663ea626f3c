/*
 * Activity with no layout of its own that reads filePath, IsMediaMounted and dcTitle from its
 * starting intent and shows one of two dialogs. When media is mounted it shows a download choice;
 * otherwise it shows a message-only dialog. Every button and every back press closes the dialog
 * and finishes the activity, and the choice is reported by broadcast: OK_DOWNLOAD with the path
 * and title, or CANCEL_DOWNLOAD. The internet button also opens the path with ACTION_VIEW. The
 * inner dialogs are non-static so they can read the activity's fields and call its finish,
 * sendBroadcast and startActivity.
 */
package com.torvato.ui.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.core.util.Logger;

public class MusicConfirmDialog extends Activity {
	/**
	 * Set in onStart from the "filePath" extra, or null if the extra is absent. It is forwarded
	 * with OK_DOWNLOAD and parsed as the URI for the internet button.
	 */
	private String mFilePath = null;
	/**
	 * Defaults to false when the extra is missing, so an intent without it gets NoSDCardDialog.
	 */
	private boolean bIsMediaMounted = false;
	/**
	 * Sent with OK_DOWNLOAD, and shown as the file name row only when it is non-null.
	 */
	private String mDcTitle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, so this comes right after
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

	@Override
	public void onStart() {

		super.onStart();
		Logger.d("MusicConfirmDialog::onStart] ");

		// Because the extras are read and a dialog is built here rather than in onCreate, every
		// pass through onStart shows a new dialog.
		Intent intent = getIntent();

		mFilePath = intent.getStringExtra("filePath");
		bIsMediaMounted = intent.getBooleanExtra("IsMediaMounted", false);
		mDcTitle = intent.getStringExtra("dcTitle");

		// The mount flag alone picks the dialog. For example, IsMediaMounted=true shows
		// DownloadDialog with dcTitle as the file name; false or missing shows NoSDCardDialog.
		if (bIsMediaMounted) {
			DownloadDialog downloadDialog = new DownloadDialog(this,
					R.string.not_valid_for_streaming,
					R.string.download_play, Gravity.LEFT | Gravity.CENTER_VERTICAL, mDcTitle);

			downloadDialog.show();
		}

		else {
			NoSDCardDialog noSDCardDialog = new NoSDCardDialog(this,
					R.string.not_valid_for_streaming,
					R.string.download_need_no_sdcard, Gravity.LEFT | Gravity.CENTER_VERTICAL);

			noSDCardDialog.show();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * Message dialog whose only working action is button2; button1 is hidden when the layout has
	 * one.
	 */
	public class NoSDCardDialog extends Dialog implements
			android.view.View.OnClickListener {

		final Context mContext;
		TextView title;
		ImageButton okButton, cancelButton;

		public NoSDCardDialog(Context context, int title, int msg) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);

			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(title);

			this.title = (TextView) findViewById(R.id.message);
			this.okButton = (ImageButton) findViewById(R.id.button1);
			// Only button1 is null-checked. The layout must provide dialogTitle, message and
			// button2, or the lines that use them throw.
			if (this.okButton != null) {
				this.okButton.setVisibility(View.GONE);
			}
			this.cancelButton = (ImageButton) findViewById(R.id.button2);
			this.cancelButton.setOnClickListener(this);
			this.title.setText(msg);
			this.setCancelable(true);
			// A touch outside would close the dialog and leave this activity open with nothing
			// to answer; back and the buttons close both.
			this.setCanceledOnTouchOutside(false);
		}

		public NoSDCardDialog(Context context, int title, int msg, int gravity) {
			this(context, title, msg);
			// Runs after the three-argument constructor has set the text, so it only changes
			// alignment.
			this.title.setGravity(gravity);
		}

		@Override
		public void onClick(View v) {
			int item = v.getId();

			// Only button2 has this listener, so in practice every click broadcasts
			// CANCEL_DOWNLOAD before both windows close.
			if(R.id.button1 == item || R.id.button2 == item){
				Logger.i("MusicConfirmDialog::NoSDCardDialog] okButton ");

				Intent cancelintent = new Intent(
						IMyDataMusicPlayService.CANCEL_DOWNLOAD);
				MusicConfirmDialog.this.sendBroadcast(cancelintent);

			}
			cancel();
			// Finishing here keeps the transparent host activity from staying open after its only
			// dialog is gone.
			MusicConfirmDialog.this.finish();

		}

		@Override
		public void onBackPressed() {
			Logger.i("MusicConfirmDialog::NoSDCardDialog] BackPressed ");

			Intent cancelintent = new Intent(
					IMyDataMusicPlayService.CANCEL_DOWNLOAD);
			MusicConfirmDialog.this.sendBroadcast(cancelintent);

			cancel();
			MusicConfirmDialog.this.finish();

			super.onBackPressed();
		}
	}

	/**
	 * Dialog with three actions: download, which broadcasts OK_DOWNLOAD; cancel, which broadcasts
	 * CANCEL_DOWNLOAD; and internet, which cancels and then opens the path in a viewer.
	 */
	public class DownloadDialog extends Dialog implements
			android.view.View.OnClickListener {

		final Context mContext;
		TextView title, file_TextView;
		ImageButton saveButton, cancelButton, internetButton;

		public DownloadDialog(Context context, int title, int msg) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message_down);

			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(title);

			this.title = (TextView) findViewById(R.id.message);
			this.saveButton = (ImageButton) findViewById(R.id.button_download);
			this.cancelButton = (ImageButton) findViewById(R.id.button2);
			this.internetButton = (ImageButton) findViewById(R.id.button_internet);
			// Forced visible whatever the layout's default is, since this dialog always offers the
			// internet choice.
			this.internetButton.setVisibility(View.VISIBLE);
			this.file_TextView = (TextView) findViewById(R.id.fileName);
			this.title.setText(msg);
			this.saveButton.setOnClickListener(this);
			this.cancelButton.setOnClickListener(this);
			this.internetButton.setOnClickListener(this);
			this.setCancelable(true);
			// A touch outside would close the dialog and leave this activity open with nothing
			// to answer; back and the buttons close both.
			this.setCanceledOnTouchOutside(false);
		}

		public DownloadDialog(Context context, int title, int msg, int gravity) {
			this(context, title, msg);
			this.title.setGravity(gravity);
		}

		public DownloadDialog(Context context, int title, int msg, int gravity,
				String storageName) {
			this(context, title, msg, gravity);
			this.title.setGravity(gravity);
			this.title.setText(msg);

			// The file name row stays in its layout state unless a name is given. For example,
			// storageName "a.mp3" sets the text to the file_name string, a space, then "a.mp3".
			if (storageName != null && mContext != null) {
				file_TextView.setVisibility(View.VISIBLE);

				file_TextView.setText(mContext.getString(R.string.file_name)
						+ " " + storageName);

			}
		}

		@Override
		public void onClick(View v) {

			int item = v.getId();

			// The unqualified sendBroadcast resolves to the enclosing activity, because Dialog has
			// no such method. This is the only exit that reports a download rather than a cancel.
			if (R.id.button_download == item) {
				Logger.i("MusicConfirmDialog::DownloadDialog] saveButton ");

				Intent intent = new Intent(
						IMyDataMusicPlayService.OK_DOWNLOAD);
				// Both extras are passed as read from the starting intent and may be null.
				intent.putExtra("filePath", mFilePath);
				intent.putExtra("dcTitle", mDcTitle);

				sendBroadcast(intent);
				cancel();
				MusicConfirmDialog.this.finish();
			}

			else if (R.id.button2 == item) {
				Logger.i("MusicConfirmDialog::DownloadDialog] cancelButton ");

				Intent cancelintent = new Intent(
						IMyDataMusicPlayService.CANCEL_DOWNLOAD);
				MusicConfirmDialog.this.sendBroadcast(cancelintent);

				cancel();
				MusicConfirmDialog.this.finish();

			} else if (R.id.button_internet == item) {
				Logger.i("MusicConfirmDialog::DownloadDialog] cancelButton ");

				Intent cancelintent = new Intent(
						IMyDataMusicPlayService.CANCEL_DOWNLOAD);
				// The cancel goes out before the viewer opens, so the download side sees this
				// choice as a cancel.
				MusicConfirmDialog.this.sendBroadcast(cancelintent);

				cancel();
				MusicConfirmDialog.this.finish();

				// finish() only schedules the close, so the activity can still start the viewer.
				// If no app handles the URI, the user is told there is no viewer.
				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(mFilePath);
				intent2.setData(uri);
				try {
					// startActivity also resolves to the enclosing activity, because Dialog has no
					// such method.
					startActivity(intent2);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(MusicConfirmDialog.this, R.string.browser_cant_excute, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onBackPressed() {
			Logger.i("MusicConfirmDialog::DownloadDialog] BackPressed ");

			// Back behaves exactly like the cancel button.
			Intent cancelintent = new Intent(
					IMyDataMusicPlayService.CANCEL_DOWNLOAD);
			MusicConfirmDialog.this.sendBroadcast(cancelintent);

			cancel();
			MusicConfirmDialog.this.finish();

			super.onBackPressed();
		}
	}
}
