/*
 * Downloads one URL over HTTP in parallel byte ranges, using AsyncTasks. download() first sends a
 * plain GET to learn the length, and on the first call it moves the state through PREPARED to
 * DOWNLOADING. It then either splits the file into ranged parts or, when parts already exist,
 * restarts only the unfinished ones from where they stopped. Each HttpDownloadAsyncTask asks for
 * its own Range and writes at its own offset into the output file, moving its start byte forward
 * as it goes. onCancelled stops and drops every part, and the state ends each part's read loop.
 */
package com.torvato.lib.core.net;

import com.torvato.lib.core.util.Logger;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MultHttpAsyncTaskDownloader extends MultAsyncTaskDownloader {

	protected MultHttpAsyncTaskDownloader(IMultDownloaderListener multDownloaderListener,
			Object key, URL url, String outputFolder, int numConnections) {
		super(multDownloaderListener, key, url, outputFolder, numConnections);
	}

	// Task 직접 Call
	@Override
	public boolean download() {

        // Returns false on every path, success included, so the outcome is carried by the state
        // and the started parts rather than by the return value.
        HttpGet getRequest = null;
        // A new client is made on each call and closed in the outer finally, whatever path is
        // taken.
        HttpClient client = AndroidHttpClient.newInstance("Android", mSocketTimeOut);
        
        try {
            try {
                getRequest = new HttpGet(mURL.toString());
            } catch (Exception e) {
                error();
                Logger.w("Error " + mURL.toString());
                return false;
            }
            HttpResponse response;
            HttpEntity entity;
            try {
                response = client.execute(getRequest);
                final int statusCode = response.getStatusLine()
                        .getStatusCode();
                // The probe request has no Range and asks for the whole resource, so only a 200 is
                // accepted here.
                if (statusCode != HttpStatus.SC_OK) {
                    Logger.w("Error " + statusCode
                            + " while retrieving bitmap from "
                            + mURL.toString());
                    error();
                    return false;
                }
                entity = response.getEntity();
               if (entity != null) {
                   long contentLength = entity.getContentLength();
                  
          	       // getContentLength is negative when the length is unknown. A length below 1
          	       // reports an error but does not return, so the code below still runs with that
          	       // length.
          	       if (contentLength < 1) error();
             
          	       // 연결 됐으면 File Size 정보 제공
                   if (mFileSize == -1) {
                       // If retrieve
                       mFileSize = contentLength;
                       // The size is taken only while it is still -1, so a resume keeps the size
                       // it found before and the state it already has.
                       setState(DownloadState.PREPARED);
                       setState(DownloadState.DOWNLOADING);
                       Logger.d("File size: " + mFileSize);
                   }
                   
                 
               }
                
                // 첫번째 Pending일때 Run
                if (DownloadState.DOWNLOADING == mState)
                {
         	      if (mListDownloadThread.size() == 0) // 실행할 Thread가 없다면 Thread 생성 
                  {
   	               // Above MIN_DOWNLOAD_SIZE, each part holds about mFileSize / mNumConnections
   	               // bytes, rounded to the nearest multiple of BLOCK_SIZE. Because of this
   	               // rounding, the number of parts can differ from mNumConnections. The last
   	               // part's end may also pass the last byte, and an HTTP range request is served
   	               // only up to the resource's end.
   	               if (mFileSize > MIN_DOWNLOAD_SIZE)
 	                {
   	                  // Download size arrange by filesize
 	                  // 4K align
 	                  int partSize = Math.round((float) mFileSize / mNumConnections / BLOCK_SIZE) * BLOCK_SIZE;
 	                  
 	                  Logger.d("Part size: " + partSize);
 	                  int startByte = 0;
 	                  int endByte = partSize - 1;
 	                  int i = 2;
 	                  
 	                  HttpDownloadAsyncTask task = new HttpDownloadAsyncTask(1, mURL, mOutputFolder,
 				                        startByte, endByte);
 	                  						
 	                  {
   	                     	mDownloadCnt = 1;
   	                     	mListDownloadThread.add(task);
 	                  }
                     // Ranges are inclusive, so each one starts one byte after the last. Creating
                     // parts stops once a part ends at or past the last byte or the state leaves
                     // DOWNLOADING.
                     while (endByte < mFileSize - 1 && DownloadState.DOWNLOADING == mState) 
   	  	              {
   	  	                  		Thread.sleep(5);
   		  	                	startByte = endByte + 1;
   		  	                	endByte = endByte + partSize;
   		             	        HttpDownloadAsyncTask ht = new HttpDownloadAsyncTask(i, mURL, mOutputFolder, startByte, endByte);
   		             	        { mDownloadCnt++;  
   		             	        mListDownloadThread.add(ht);}
  	    	                	i++;
   	  		               }
   	  	              // Every part is counted before the first one starts, so an early finish
   	  	              // cannot bring the count to zero while parts are still being made.
   	  	              for (DownloadAsyncTask part : new ArrayList<DownloadAsyncTask>(mListDownloadThread))
   	  	                  part.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // AsyncTask Call
   	  	              
 	                
   	                }
   	                else
 	                {
 	                	// Download file in once
   	             	
   	                	HttpDownloadAsyncTask task = new HttpDownloadAsyncTask(1, mURL, mOutputFolder, 0, mFileSize);
  	                	                 // The single part spans 0 to mFileSize inclusive and runs
  	                	                 // through execute(), which uses AsyncTask's default
  	                	                 // serial executor, while split parts use the thread pool.
  	                	                 task.execute(); // AsyncTask Call
        	           
    	                mListDownloadThread.add(task);
 	                	mDownloadCnt = 1;
 	                }	        	  
                    // End Not any task alive             
 	             } // Task 총 갯수 만큼 Executor안에 execute() 기존의 Task가 있을 경우 
                  else
                  {
                	  
                     // Resume path: the existing parts keep their ranges, and only the ones not
                     // marked finished run again as new tasks over their remaining range.
                     mDownloadCnt = mListDownloadThread.size();
                	 for (int i = 0 ; i < mDownloadCnt; i++)
   	                 {
			               if ( ! mListDownloadThread.get(i).isFinished() ) // 이전에 Download가 중단된 것만 다시실행
			               {
                          // An AsyncTask can be executed only once, so each unfinished part is
                          // replaced by a new task with the same ID. Its mStartByte has already
                          // moved past the bytes written, so the new range covers only what is
                          // left.
                          DownloadAsyncTask old = mListDownloadThread.get(i);
                          HttpDownloadAsyncTask rt = new HttpDownloadAsyncTask(i + 1, mURL, mOutputFolder, old.mStartByte, old.mEndByte);
                          mListDownloadThread.set(i, rt);
                          rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  // Status 가 Finished가 아니면 Pending 또는 Running 
			               }
	                  
   	                 }  
                  }
               
                }  // end of Download
                    
            }
            catch(Exception e)
            {
                // getRequest is set here, because a failure while building it returned earlier.
                // abort releases the connection before the client is closed.
                getRequest.abort();
                error();
                Logger.w("Error " + mURL.toString());
            	return false;
            }
        }
        finally
        {
            if (client != null) {
                ((AndroidHttpClient) client).close();
            }
        }
		return false;
	}

	/**
	 * Cancels each part with interruption allowed, then empties the list. A later download() then
	 * finds no parts and splits the file again from byte 0 instead of resuming.
	 */
	@Override
	protected void onCancelled() {
		// Stop Asynctask Also
		if (mListDownloadThread != null) { // All current task Thread is stop/pause
			for (Iterator<DownloadAsyncTask> iter = mListDownloadThread
					.iterator(); iter.hasNext();) {
				DownloadAsyncTask t = iter.next();

				t.cancel(true); // AsyncTask halt
			}
			mListDownloadThread.clear();
		}

		setState(DownloadState.CANCELLED);

		if (null != mMultDownloaderListener)
			mMultDownloaderListener.OnStateChanged(mState);
	}

	// Download Thread
	private class HttpDownloadAsyncTask extends DownloadAsyncTask {
		public HttpDownloadAsyncTask(int threadID, URL urlFile,
				String outputFile, long startByte, long endByte) {
			super(threadID, urlFile, outputFile, startByte, endByte);
		}

		@Override
		public boolean download() {
			RandomAccessFile raf = null;
			
			
			BufferedInputStream in = null;
			
			HttpClient client = AndroidHttpClient.newInstance("Android", mSocketTimeOut);
			try {
				HttpGet getRequest = new HttpGet(mURL.toString());

				// The range is inclusive at both ends, so bytes=0-4095 asks for 4096 bytes.
				String byteRange = String.valueOf(mStartByte) + "-" + String.valueOf(mEndByte);
				getRequest.addHeader("Range", "bytes=" + byteRange);
				 Logger.d("bytes=" + byteRange );
				HttpResponse response = client.execute(getRequest);

				int statusCode = response.getStatusLine().getStatusCode();
				// 206 is accepted, and 200 only for a range starting at byte 0.
				if ((statusCode != HttpStatus.SC_OK || mStartByte != 0)
						&& statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
					Logger.w("Error " + statusCode
							+ " while retrieving bitmap from "
							+ mURL.toString());
					error();
					return false;
				}
				HttpEntity entity = response.getEntity();

				try {
					in = new BufferedInputStream(entity.getContent());
					raf = new RandomAccessFile(mOutputFile, "rw");
					// Seeking to the part's start lets all parts share one file, each writing only
					// its own region; mode "rw" creates the file if it is absent.
					raf.seek(mStartByte);

					int bytesRead;
					byte[] buffer = new byte[BUFFER_SIZE];
					Logger.d("start thread " + mThreadID+ "DownloadState.DOWNLOADING == mState" + (DownloadState.DOWNLOADING == mState) );
					// The state is checked before each read, so a change of state stops the part
					// once the buffer already read has been written.
					while ((DownloadState.DOWNLOADING == mState) &&
							   ((bytesRead = in.read(buffer, 0, buffer.length)) != -1))
					{
						Logger.d(" file write 1");
							raf.write(buffer, 0, bytesRead);							 
						Logger.d(" file write 2");
						// Moving mStartByte forward after each write keeps the remaining range
						// current, and a resume uses it to ask only for bytes not yet written.
						mStartByte += bytesRead;
					
						downloaded(bytesRead);
					}
					
					// A part counts as finished only when its stream ended while the state stayed
					// DOWNLOADING; a stop leaves it unfinished so a resume runs it again.
					if (DownloadState.DOWNLOADING == mState)
					{
						mIsFinished = true;
					}

				} catch (IOException e) {
					Logger.d(e.toString());
					error();
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException ioe) {
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException ioe) {
						}
					}

				}
			}
			catch (IOException e)
			{
				Logger.d(e.toString());
				error();
			}
			finally
			{
				((AndroidHttpClient) client).close();
			}
			Logger.d("End thread " + mThreadID);
			// IO failures are reported through error() yet still return true; only a rejected
			// status returns false.
			return true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return download();
		}

	}
	
}
