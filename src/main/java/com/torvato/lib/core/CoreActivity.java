/*
 * Base activity that records its lifecycle as an int: 0 after creation, 1 after pause, 2 after
 * resume. Subclasses use it to ask whether the activity is currently paused.
 */
package com.torvato.lib.core;

import android.app.Activity;
import android.os.Bundle;

public class CoreActivity extends Activity {
	
	private int isSuspend = 0;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSuspend = 0;
	}
	
	/**
	 * Pause
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isSuspend = 1;
	}
	
	/*
	 * Resume
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isSuspend = 2;
	}
	
	/**
	 * Suspend 체크
	 * @return boolean
	 */
	protected boolean isSuspend(){
		// Only the paused state counts: a freshly created activity (0) reports false, and so does
		// a resumed one (2).
		return 1 == isSuspend ? true : false;
	}

}
