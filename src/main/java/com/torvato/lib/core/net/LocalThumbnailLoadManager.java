package com.torvato.lib.core.net;

import android.os.AsyncTask;

import com.torvato.lib.core.IData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 로컬 썸네일 로드 작업을 IData 별로 관리합니다.
 */
public class LocalThumbnailLoadManager {
	/**
	 * One entry per IData; entries stay after a task finishes or is cancelled and are removed only
	 * by cancelAll.
	 */
	static HashMap<IData, LocalThumbnailImageTask> mSet = new HashMap<IData, LocalThumbnailImageTask>();
	
	/**
	 * 썸네일을 다운로드 합니다.
	 * 
	 * @param listener
	 * @param iten
	 * @param iData
	 */
	public static void startDownload(OnDownloadedImage listener, IThumbnailLocalLoad iten, IData iData ){
		// An earlier task for the same IData is stopped first, then replaced in the map by put, so
		// only the latest task stays registered.
		LocalThumbnailLoadManager.cancel(iData);

		        
		LocalThumbnailImageTask imageTask = new LocalThumbnailImageTask(iData);
		ThumbnailloadImage  tImage = new ThumbnailloadImage();
		tImage.mListenerFinished = listener;
		imageTask.setOnDownloadedImage(tImage);

		mSet.put(iData, imageTask);
		
		imageTask.execute(iten);
	}
    

	/**
	 * 다운을 중지한다.
	 * 
	 * @param iData
	 */
	public static void cancel(IData iData) {
		LocalThumbnailImageTask task = mSet.get(iData);
		
		if (task != null) {
			// Only pending or running tasks are cancelled; the entry stays in the map either way.
			switch (task.getStatus()) {
			case PENDING:
			case RUNNING:
				task.cancel(true);
				break; 
			default:
			}
		}
	}

	/**
	 * 모든 다운을 중지한다.
	 */
	public static void cancelAll() {
		if (!mSet.isEmpty()) {
			synchronized (mSet) {
				Set<IData> taskSet = mSet.keySet();
				if (taskSet != null) {
					Iterator<IData> iter = taskSet.iterator();
					if (iter != null) {
						while (iter.hasNext()) {
							IData iData = iter.next();
							if (iData != null) {
								LocalThumbnailImageTask task = mSet.get(iData);
								if (task != null) {
									// As in cancel(), pending and running tasks are cancelled, and
									// the clear below drops every entry.
									if (task.getStatus() == AsyncTask.Status.RUNNING
											|| task.getStatus() == AsyncTask.Status.PENDING) {
										task.cancel(true);
									}
								}
							}
						}
					}
				}
				mSet.clear();
			}

		}

	}
	
	/**
	 * 현재 돌고 있는 것을 확인한다.
	 */
	public static boolean isRunning(IData iData) {
		LocalThumbnailImageTask task = mSet.get(iData);
		if(null != task) 
			if(task.getStatus() == AsyncTask.Status.RUNNING)
				return true;
		return false;
	}

	
	public static boolean containsKey(IData iData) {
		return mSet.containsKey(iData);
	}


	public static boolean containsValue(LocalThumbnailImageTask downloadImageTask) {
		return mSet.containsValue(downloadImageTask);
	}
	
}
