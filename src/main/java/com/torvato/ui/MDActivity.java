/*
 * Base activity that, after the core setup, keeps the application object cast to MyDataApplication
 * and a new preferences object for subclasses, which must supply setUI and setEvent.
 */
package com.torvato.ui;

import android.os.Bundle;

import com.torvato.lib.core.CoreActivity;

public abstract class MDActivity extends CoreActivity {

	protected MyDataApplication application;
	protected MyDataPreferences myDataPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyDataApplication) this.getApplication();
		myDataPreferences = new MyDataPreferences();
	}

	protected abstract void setUI();

	protected abstract void setEvent();
}
