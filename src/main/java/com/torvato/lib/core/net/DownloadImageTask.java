/*
 * Fetches one image with an HTTP GET on the AsyncTask worker thread, decodes it to a Bitmap and
 * hands the result to the OnDownloadedImage listener on the main thread. The result is null on any
 * failure. The item passed at construction is the key reported back to the listener. The cookie
 * constructor swaps the default client for a DefaultHttpClient that holds the given CookieStore.
 * downloadBitmap keeps the current entity and stream in fields so cancelExt can release them. An
 * AndroidHttpClient is closed when the download ends, so each task serves one request.
 */
package com.torvato.lib.core.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Debug;

import com.torvato.lib.core.IData;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *<uses-permission android:name="android.permission.INTERNET"></uses-permission>
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> { 
    protected OnDownloadedImage mListenerFinished;//이미지 다운로드 완료 후 리스너
    protected IData item = null;
    private String url;
    HttpClient mClient = AndroidHttpClient.newInstance("Android");// HTTP Client
    HttpGet getRequest = null;// GET Request
    private HttpEntity mEntity = null;//HttpResponse.getEntity(); 
    private InputStream mInputStream = null;//getContent();

    public DownloadImageTask(){
    }
    
    public DownloadImageTask(IData item){
    	this.item = item;
    }
    
    /**
     * The client made by the field initializer is closed first so only the cookie-aware client
     * remains; neither cancelExt nor downloadBitmap closes this replacement.
     */
    public DownloadImageTask(IData item, CookieStore cookieStore){
    	this.item = item;
    	((AndroidHttpClient) mClient).close();
    	mClient = new DefaultHttpClient();
    	((DefaultHttpClient) mClient).setCookieStore(cookieStore);
    }
    
    @Override
    protected Bitmap doInBackground(String... urls) {
        url = urls[0];
        return downloadBitmap(url);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            if( bitmap != null ) {
            	bitmap.recycle();
            }
        } else {
        	if( mListenerFinished != null ) {
        		mListenerFinished.onDownloadedImage(item, bitmap);
        	}
        }
    }
    
    /**
     * 외부에서 리스너 받기위해
     * @param listener
     */
    public void setOnDownloadedImage (OnDownloadedImage listener ) {
    	mListenerFinished = listener;
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    }
    
    /**
     * Closes the stream, consumes the entity and closes an AndroidHttpClient before the ordinary
     * cancel, clearing each field only when its release succeeds.
     */
    public boolean cancelExt (boolean mayInterruptIfRunning) {
    	if( mInputStream != null ) {
	    	try {
				mInputStream.close();
				mInputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	if( mEntity != null ) {
	    	try {
				mEntity.consumeContent();
				mEntity = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	if( mClient instanceof AndroidHttpClient ) {
    		((AndroidHttpClient) mClient).close();		    	
    	}
    	return super.cancel(mayInterruptIfRunning);
    }
 
    Bitmap downloadBitmap(String url) {
    	if( StringUtil.isTrimEmpty(url) == true ) {
    		return null;
    	}
    	
        getRequest = new HttpGet(url);
        
        try {
            HttpResponse response = mClient.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                Logger.w("Error " + statusCode + " while retrieving bitmap from " + url); 
                return null;
            }
                
            mEntity = response.getEntity();
            if ( mEntity != null) {  
                try {
                	mInputStream = mEntity.getContent(); 
                    // Compares twice the content length with free native heap: a 3,000,000-byte
                    // body needs more than 6,000,000 bytes free or the listener is told, though
                    // decoding still goes ahead. An unknown length of -1 never triggers this.
                    if( mEntity.getContentLength() * 2 > Debug.getNativeHeapFreeSize() ) {
                		mListenerFinished.onOutOfMemory(item);
                    }                	
                    if( this.isCancelled() == true ) {
                    	return null;
                    } else {
                    	return BitmapFactory.decodeStream(mInputStream);
                    }
                } finally {
                    if (mInputStream != null) {
                    	mInputStream.close(); 
                    	mInputStream = null;
                    }
                    if(mEntity != null) {
                    	mEntity.consumeContent();	
                    	mEntity = null;
                    }
                }
            }
        } catch (IOException e) {
            getRequest.abort();
            Logger.w("I/O error while retrieving bitmap from " + url);
        } catch (IllegalStateException e) {
            getRequest.abort();
            Logger.w("Incorrect URL(IllegalStateException): " + url);
        } catch (Exception e) {
            getRequest.abort();
            Logger.w("Error while retrieving bitmap from " + url);
        } finally {
        	if( mInputStream != null ) {
        		try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if( mEntity != null ) {
        		try {
        			mEntity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
            if ((mClient instanceof AndroidHttpClient)) {
                ((AndroidHttpClient) mClient).close();
            }
        }
        return null;
    }
    
}
