/*
 * Downloads one URL in parallel byte ranges using threads, with run() waiting for the parts. run()
 * sends an unranged GET to learn the length, then builds ranged HttpDownloadThread parts or
 * restarts unfinished ones. It waits on all of them, then sets state 2 if the state is still 0.
 * The numeric state is shared by the parts: each part reads only while it is 0, and error() sets
 * it to 4.
 */
package com.torvato.lib.core.net;

import com.torvato.lib.core.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MultHttpDownloader extends MultDownloader {
	public MultHttpDownloader(Object key, URL url, String outputFolder, int numConnections)
	{
		super(key, url, outputFolder, numConnections);
		// The inherited download() is called last, after the base fields are set.
		download();
	}

	private void error()
	{
		Logger.d("ERROR");
		setState(4);
	}
	
	@Override
	public void run() {
		HttpClient client = AndroidHttpClient.newInstance("Android", mSocketTimeOut);
		HttpGet getRequest = null;
		try {
			getRequest = new HttpGet(mURL.toString());
		} catch (Exception e) {
			error();
			Logger.w("Error " + mURL.toString());
			if (client != null) {
				((AndroidHttpClient) client).close();
			}
			return;
		}
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {

				Logger.w("Error " + statusCode
						+ " while retrieving bitmap from " + mURL.toString());
				error();
				return;
			}
			
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				long contentLength = entity.getContentLength();
				
				// A length below 1 ends the run here, before any part is built.
				if(contentLength < 1) {
					error();
					return;
				}

				if (mFileSize == -1) {

					mFileSize = contentLength;
					stateChanged();
					
					setState(0);
					Logger.d("File size: " + mFileSize);
				}

			}

			if (0 == mState) {
				if (mListDownloadThread.size() == 0) {
					// Files above 204800 bytes are split. For example, 1,000,000 bytes over 4
					// connections gives 250000 / 4096 ≈ 61.04, which rounds to 61, so parts are
					// 249856 bytes. That gives 0-249855, 249856-499711, 499712-749567 and
					// 749568-999423. Since 999423 is still below 999999, a fifth part
					// 999424-1249279 holds the last 576 bytes.
					if (mFileSize > 200 * 1024) {
						// Download size arrange by filesize
						// 4K align
						int partSize = Math.round((float) mFileSize / mNumConnections / 4096f) * 4096;
						Logger.d("Part size: " + partSize);
						int startByte = 0;
						int endByte = partSize - 1;
						int i = 2;
						HttpDownloadThread ht = new HttpDownloadThread(1, mURL, mOutputFolder,
								startByte, endByte);
						mListDownloadThread.add(ht);
						// Task 등록
						
						while (endByte < mFileSize - 1 && mState == 0) {
							startByte = endByte + 1;
							endByte = endByte + partSize;
							ht = new HttpDownloadThread(i, mURL, mOutputFolder,
									startByte, endByte);
							mListDownloadThread.add(ht);
							i++;
						}
					} else {
						// Download file in once
						HttpDownloadThread ht = new HttpDownloadThread(1,
								mURL, mOutputFolder, 0, mFileSize);
						mListDownloadThread.add(ht);

					}

					// Not any task alive

				} // Task 총 갯수 만큼 Executor안에 execute() 기존의 Task가 있을 경우
				else {
					for (int i = 0; i < mListDownloadThread.size(); i++) {
						if (!mListDownloadThread.get(i).isFinished()) {

							// Only parts not marked finished are started again, and each one's
							// start byte has already moved past what it wrote.
							mListDownloadThread.get(i).download();

						}
					}

				}
				
				// Every part is waited on in list order, so the state can move to 2 only after all
				// of them have returned.
				for (int i = 0; i < mListDownloadThread.size(); i++) {
					mListDownloadThread.get(i).waitFinish();
				}
				
				// Any other state set in the meantime, such as 4 from error(), is left as it is.
				if (0 == mState) {
					setState(2);
				}

			}

		} catch (Exception e) {
			// getRequest cannot be null here, because a failure while building it returned above.
			getRequest.abort();
			error();
			Logger.w("Error " + mURL.toString());
		} finally {
			if (client != null) {
				((AndroidHttpClient) client).close();
			}
		}
	}

	// Download Thread
	private class HttpDownloadThread extends DownloadThread {
		public HttpDownloadThread(int threadID, URL urlFile,
				String outputFile, long startByte, long endByte) {
			super(threadID, urlFile, outputFile, startByte, endByte);
		}

		@Override
		public void run() {
			RandomAccessFile raf = null;
			BufferedInputStream in = null;
			HttpClient client = AndroidHttpClient.newInstance("Android", mSocketTimeOut);
			try {
				HttpGet getRequest = new HttpGet(mURL.toString());

				String byteRange = String.valueOf(mStartByte) + "-"
						+ String.valueOf(mEndByte);
				getRequest.addHeader("Range", "bytes=" + byteRange);
				Logger.d("bytes=" + byteRange );
				HttpResponse response = client.execute(getRequest);
				
				int statusCode = response.getStatusLine().getStatusCode();
				// Accepts 206, or 200 only when the range starts at byte 0, where a full body
				// lines up with the file.
				if(statusCode != HttpStatus.SC_PARTIAL_CONTENT
						&& !(statusCode == HttpStatus.SC_OK && mStartByte == 0)) {
					Logger.w("Error " + statusCode
							+ " while retrieving bitmap from " + mURL.toString());
					error();
					return;
				}
				HttpEntity entity = response.getEntity();

				try {
					in = new BufferedInputStream(entity.getContent());
					raf = new RandomAccessFile(mOutputFile, "rw");
					raf.seek(mStartByte);
					int bytesRead;
					byte[] buffer = new byte[4096];
					// Reading stops at the end of the stream or as soon as the shared state leaves
					// 0, and mStartByte tracks the next byte still to fetch.
					while (mState == 0 && (bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
						raf.write(buffer, 0, bytesRead);
						
						mStartByte += bytesRead;
						
						downloaded(bytesRead);									
					}
					
					if (mState == 0) {
						// Only a stream that ran to its end while the state stayed 0 marks the
						// part finished.
						mIsFinished = true;
					}
					
				} catch (IOException e) {
					Logger.d(e.toString());
					error();
				} finally {
					if (raf != null) 
					{ try { raf.close(); } catch (IOException ioe) {} }
					if (in != null) 
					{ try { in.close(); } catch (IOException ioe) {} }

				}				
			} catch (IOException e)
			{
				Logger.d(e.toString());
				error();
			} finally {
				if (client != null) {
					((AndroidHttpClient) client).close();
				}
			}
			Logger.d("End thread " + mThreadID);
		}
	}
}
