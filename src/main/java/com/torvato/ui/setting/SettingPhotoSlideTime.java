/*
 * Lets the user set the slideshow time by stepping a progress bar up or down by one with the minus
 * and plus buttons, with a text label showing the current value. onCreate runs setUI first,
 * because LoadSettingValue writes into the views that setUI looks up. The stored value is read
 * into the bar on create and written back from the bar's progress in onStop, so every way of
 * leaving the screen saves the last shown value.
 */
package com.torvato.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.ui.MDActivity;

public class SettingPhotoSlideTime extends MDActivity implements View.OnClickListener {

	private ProgressBar mProgressBar = null;
	private TextView mProgressBarValue = null;
	/**
	 * Upper bound from the config_slideshowTimeMax resource, set in LoadSettingValue; both buttons
	 * check against it.
	 */
	private int mProgressBarMax;
	private ImageButton mTopBtnBack = null;
	private ImageButton mMinusBtn = null;
	private ImageButton mPlusBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setting_slideshow);

		setUI();
		setEvent();
		LoadSettingValue();
	}

	@Override
	protected void setUI() {

		mTopBtnBack = (ImageButton) findViewById(R.id.top_btn_back);
		mTopBtnBack.setImageResource(R.drawable.group_btn_title_back);
		
		((ImageButton)findViewById(R.id.top_btn_search)).setVisibility(View.INVISIBLE);
		TextView titleView = (TextView) findViewById(R.id.top_title_view);
		titleView.setText(R.string.setting_item_slideshow_time);

		mProgressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
		mMinusBtn = (ImageButton) findViewById(R.id.btnMinus);
		mPlusBtn = (ImageButton) findViewById(R.id.btnPlus);
		mProgressBarValue = (TextView) findViewById(R.id.provalue);

	}

	@Override
	protected void setEvent() {
		mTopBtnBack.setOnClickListener(this);
		mMinusBtn.setOnClickListener(this);
		mPlusBtn.setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, including after the back button's finish, so the bar's progress is
		// the single source of the saved value.
		myDataPreferences.setSlideshowTime(this, mProgressBar.getProgress());
	}

	private void LoadSettingValue() {

		mProgressBarMax = getResources().getInteger(
				R.integer.config_slideshowTimeMax);
		int nTime = myDataPreferences.getSlideshowTime(this);

		mProgressBar.setProgress(nTime);
		mProgressBar.setMax(mProgressBarMax);

		// The label shows the stored value formatted through the slideshot_time_indicate string.
		String msg = String.format(
				getString(R.string.slideshot_time_indicate), nTime);

		mProgressBarValue.setText(msg);
	}

	public void onClick(View v) {

		int nMax = 0;
		int item = v.getId();

		if (R.id.top_btn_back == item) {
			// 이전 화면으로 되돌아가기
			finish();
		} else if (R.id.btnMinus == item) {

			nMax = mProgressBar.getProgress();

			// Decrements only while the value is above 1, so it never drops below 1. For example,
			// 2 becomes 1, and a press at 1 is ignored.
			if ((nMax > 1) && (nMax <= mProgressBarMax)) {
				mProgressBar.incrementProgressBy(-1);

				// Reads the progress back from the bar after the step so the label matches what
				// the bar holds.
				nMax = mProgressBar.getProgress();
				String msg = String.format(
						getString(R.string.slideshot_time_indicate), nMax);
				mProgressBarValue.setText(msg);
			}
		} else if (R.id.btnPlus == item) {

			nMax = mProgressBar.getProgress();

			// Increments only below the max. With a max of 10, a press at 10 is ignored and 9
			// becomes 10.
			if (nMax < mProgressBarMax) {
				mProgressBar.incrementProgressBy(1);

				nMax = mProgressBar.getProgress();
				String msg = String.format(
						getString(R.string.slideshot_time_indicate), nMax);
				mProgressBarValue.setText(msg);
			}
		}
	}
}
