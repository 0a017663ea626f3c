/*
 * Runs a caller-supplied IThumbnailLocalLoad on the AsyncTask worker thread to build a bitmap for
 * the item given at construction. The bitmap goes to the OnDownloadedImage listener on the main
 * thread. A result that arrives after cancellation is recycled instead of delivered.
 */
package com.torvato.lib.core.net;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.torvato.lib.core.IData;

public class LocalThumbnailImageTask extends AsyncTask<IThumbnailLocalLoad, Void, Bitmap>{
    protected OnDownloadedImage mListenerFinished;//이미지 다운로드 완료 후 리스너
    protected IData item = null;
    
    public LocalThumbnailImageTask(){
    }
    
    public LocalThumbnailImageTask(IData item){
    	this.item = item;
    }
	
	@Override
	protected Bitmap doInBackground(IThumbnailLocalLoad... params) {
		Bitmap bitmap = null;
		// With no loader passed, the result is null and the listener still receives null.
		if( params != null && params.length >= 1 ) {
			IThumbnailLocalLoad thumbnailLocalLoad= params[0];
			bitmap = thumbnailLocalLoad.getLocalThumbnail(item); 
		}
		return bitmap;
	}
	@Override
	protected void onPostExecute(Bitmap result) {
		if (isCancelled()) {
			if( result != null ) {
				result.recycle();
			}
		} else {
			if( mListenerFinished != null ) {
				mListenerFinished.onDownloadedImage(item, result);
			}
		}		
	}

	
	@Override
	protected void onCancelled(Bitmap result) {
		if( result != null ) {
			result.recycle();
		}
	}

    /**
     * 외부에서 리스너 받기위해
     * @param listener
     */
    public void setOnDownloadedImage (OnDownloadedImage listener ) {
    	mListenerFinished = listener;
    }

}
