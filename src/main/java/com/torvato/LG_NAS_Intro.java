/*
 * Splash activity that shows the intro layout, prepares cache directories, then opens MyData. A
 * handler re-posts itself each second and finishes the intro about two seconds after onCreate,
 * unless back is pressed first.
 */
package com.torvato;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.torvato.lib.common.Preferences;
import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.ui.MDActivity;
import com.torvato.ui.MyData;

import java.io.File;

public class LG_NAS_Intro extends MDActivity {
	/**
	 * Tick counter for the handler. Tick 0 sets it to 1, tick 1 sets it to 2, and tick 2 launches
	 * MyData.
	 */
	int value = 0;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once finishing, no message is re-posted, which ends the chain.
			if (LG_NAS_Intro.this.isFinishing()) {
				
			} else {
				if (value == 2) {
					Intent intent = new Intent(getApplicationContext(), MyData.class);
					startActivity(intent);
					finish();
				} else {
					value++;
					Logger.d("handler:" + Integer.toString(value));
					mHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro);
		
		// The first tick runs immediately; later ticks follow 1000 ms apart.
		mHandler.sendEmptyMessage(0);
		
		Preferences.init(this);
		
		// 외장스토리지에 폴더 생성
		makeDirectories();
		

	}
	
	/**
	 * 외장스토리지에 Video, Music, Brower 폴더 생성
	 */
	private void makeDirectories() {
		String [] directory = {"video", "music", "browser"};
		FileUtil.makeExternalStorageDir("LG_NAS", ".CACHE", directory );
		FileUtil.createDir("file:///data/data/com.torvato/cache/video/");
		
		String _video = application.getVideoCachePath();
		// 이전 프로세서에서 남아있는 파일 삭제
		FileUtil.clearApplicationExternal(this, new File(_video));
		FileUtil.clearApplicationExternal(this, new File("/data/data/com.torvato/cache/video/"));
		
	}

	@Override
	protected void setUI() {
	}

	@Override
	protected void setEvent() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Dropping the pending tick keeps MyData from launching after the user has left.
		mHandler.removeMessages(0);
		super.finish();
	}

}
