package com.torvato.lib.core.net;

import android.os.AsyncTask;

import com.torvato.lib.core.IData;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.CookieStore;

/**
 *<uses-permission android:name="android.permission.INTERNET"></uses-permission>
 */
public class DownloadImageManager {
	/**
	 * Holds at most one task per key, found by the key's equals/hashCode. Entries leave through
	 * cancel, the DownloadImage callbacks or cancelAll.
	 */
	static HashMap<IData, DownloadImageTask> mSet = new HashMap<IData, DownloadImageTask>();
	
    /**
     * 이미지 다운로드 
     * @param key : 다운로드 항목 키
     * @param url : 이미지 다운로드 요청할 url주소
     * @param listener : 이미지 다운로드 완료후 리스너 지정
     */
    public static void startDownload ( OnDownloadedImage listener, IData key, String url ) {
    	// Runs before the URL check, so even an empty URL stops the previous download for this
    	// key.
    	cancel(key);
		if( StringUtil.isTrimEmpty(url) == true ) {
			if( listener != null ) {
				listener.onDownloadedUrlError(key);
			}
			return;	
		}
		
        // The task gets the wrapping DownloadImage, not the caller's listener, so finishing
        // removes the map entry.
        DownloadImageTask task = new DownloadImageTask(key);
        DownloadImage tmpListener = new DownloadImage();
        tmpListener.mListenerFinished = listener;
        task.setOnDownloadedImage(tmpListener);
        
        // Registered before execute so isRunning and containsKey see it at once, and cancel in the
        // catch can remove it again.
        mSet.put(key, task);
		try {
			task.execute(url);
		} catch (RejectedExecutionException e) {
			Logger.i(e.toString());
			DownloadImageManager.cancel(key);
			if( listener != null ) {
				listener.onRejectedExecutionException( key );
			}
		}
    }//startDownload
 
    /**
     * 이미지 다운로드 
     * @param key : 다운로드 항목 키
     * @param url : 이미지 다운로드 요청할 url주소
     * @param listener : 이미지 다운로드 완료후 리스너 지정
     * @param cookieStore : 쿠키값
     */
    public static void startDownloadWithCookie ( OnDownloadedImage listener, IData key, String url, CookieStore cookieStore) {
    	cancel(key);
		if( StringUtil.isTrimEmpty(url) == true ) {
			if( listener != null ) {
				listener.onDownloadedUrlError(key);
			}
			return;	
		}
		
        // Same flow as startDownload, but the task uses a DefaultHttpClient carrying the given
        // cookie store.
        DownloadImageTask task = new DownloadImageTask(key, cookieStore);
        DownloadImage tmpListener = new DownloadImage();
        tmpListener.mListenerFinished = listener;
        task.setOnDownloadedImage(tmpListener);
        
        mSet.put(key, task);
		try {
			task.execute(url);
		} catch (RejectedExecutionException e) {
			Logger.i(e.toString());
			DownloadImageManager.cancel(key);
			if( listener != null ) {
				listener.onRejectedExecutionException( key );
			}
		}
    }//startDownloadWithCookie
 
    /**
     * 지정된 항목에 대한 이미지 다운로드 취소
     * @param key : 다운로드 항목 키
     */
    public static void cancel ( IData key ) {
	   	DownloadImageTask task = mSet.remove(key);
	   	if( task != null ) {
	   		Logger.i("--------cancel------------");
	   		switch ( task.getStatus() ) {
	   			case PENDING: 
	   			case RUNNING: {
	   				// cancelExt closes the open stream and entity first, not just the AsyncTask
	   				// flag.
	   				task.cancelExt(true);
	   				break;
	   			}
	   			case FINISHED: 
	   				break;
	   			default:
	   				break;
	   		}
	   	}
    }
 
    
    public static void cancelAll () {
    	if( mSet.isEmpty() == false ) {
		   	synchronized(mSet) {
		   		Set<IData> keySet = mSet.keySet();
		   		if( keySet != null ) {
		   		   Iterator<IData> it = keySet.iterator();
		   		   if( it != null ) {
			   		while ( it.hasNext() ) {
			   			IData item = it.next();
			   			if( item != null ) {
					   		DownloadImageTask task = mSet.get(item);
					   		if( task != null ) {
					   			// Unlike cancel(), tasks are cancelled with plain cancel().
					   			// Both RUNNING and queued PENDING tasks are cancelled.
					   			if(task.getStatus() != AsyncTask.Status.FINISHED ) {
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
     * 지정된 항목의 이미지가 다운로드 중인지 체크 함수
     * @param key : 다운로드 항목 키
     * @return : 이미지 다운로드 중이면 true 아니면 false
     */
    public static boolean isRunning ( IData key ) {
		boolean isFlag = false;
		DownloadImageTask task = mSet.get(key);
		// A queued PENDING task counts as not running. Use containsKey to ask whether any task is
		// registered.
		if(  task != null && task.getStatus() == AsyncTask.Status.RUNNING ) {
			isFlag = true;
		}
		return isFlag;
    }
    
    public static boolean containsKey(IData iData) {
    	return mSet.containsKey(iData);
    }
    
    public static boolean containsValue(DownloadImageTask downloadImageTask ) {
    	return mSet.containsValue(downloadImageTask);
    }
}
