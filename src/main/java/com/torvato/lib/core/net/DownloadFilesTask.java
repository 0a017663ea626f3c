/*
 * Downloads one URL to a file path on the AsyncTask worker thread and reports progress to an
 * optional OnFileDownloadListener. execute takes the URL, the save path and an optional
 * buffer-size string. doInBackground stores the URL and path in fields so onPostExecute can pass
 * them back with the result. The listener gets OnProgressSetting first, then OnIncrement on the
 * main thread for each chunk read, then OnCompleate, unless the task was cancelled, since
 * AsyncTask then calls onCancelled instead of onPostExecute. A cancelled or failed download
 * deletes the partly written file.
 */
package com.torvato.lib.core.net;

import android.os.AsyncTask;

import com.torvato.lib.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * @see
 * <uses-permission android:name="android.permission.INTERNET"></uses-permission>
 */
public class DownloadFilesTask extends AsyncTask<String, Integer, Boolean> {
	public interface OnFileDownloadListener {
	    void OnProgressSetting(int total, int start);
	    void OnIncrement(int increment);
	    void OnCompleate(String url, String tempFilePath, boolean isSuccess);
	}
	
	private String url = null;
	private String tempFilePath = null;
	private OnFileDownloadListener onFileDownloadListener = null;
	
	public DownloadFilesTask(OnFileDownloadListener listener) {
		onFileDownloadListener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean isSuccess = false;
		// With fewer than two parameters nothing is downloaded, the fields stay null, and
		// OnCompleate receives null paths with false.
		if( params != null && params.length >= 2 ) {
			url = params[0];
			tempFilePath = params[1];
			// 버퍼사이즈가 없으면 기본값(1024) 사용
			int bufferSize = params.length > 2 ? StringUtil.parseInteger(params[2]) : 0;
			isSuccess = getURLFileSave( params[0], params[1], bufferSize);
		}
		return isSuccess;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if(onFileDownloadListener != null) {
			// Passes the running byte total from publishProgress, not the size of the last chunk.
			onFileDownloadListener.OnIncrement(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(onFileDownloadListener != null) {
			onFileDownloadListener.OnCompleate(url, tempFilePath, result);
		}
	}
	
	/**
	 * 지정된 파일경로로 url파일 저장 함수
	 * @param reqUrl 요청url
	 * @param savePath 파일저장위치
	 * @return 요청url파일 저장성공여부(true:성공,false:실패)
	 */
	public boolean getURLFileSave( final String reqUrl, final String savePath, final int bufferSize) {
		boolean isSuccess = false;
		if( StringUtil.isTrimEmpty(reqUrl) == false && StringUtil.isTrimEmpty(savePath) == false) {
			InputStream   stream = null;
			BufferedInputStream      input = null;
			FileOutputStream fileOutput = null;
			File saveFile = null;
			try {
				URL url = null;
				try {
					url = new URL(reqUrl);
				} catch( Exception e) {
					throw e;
				}
				try {
					URLConnection urlConnection = url.openConnection();
					urlConnection.setConnectTimeout(3000);//3초간 대기
					urlConnection.setReadTimeout(35000);
					urlConnection.connect();
					stream = urlConnection.getInputStream();
					int downloadSize = urlConnection.getContentLength();
					if( stream != null ) {
						saveFile = new File(savePath);
						fileOutput = new FileOutputStream(savePath);
						int total = 0;
						
						int bufferSizeTemp = bufferSize;
	
						// Sizes below 1024 are raised to 1024, including the 0 used when no size
						// was passed; 4096 stays 4096.
						if( bufferSizeTemp < 1024 )
							bufferSizeTemp = 1024;
						
						if(onFileDownloadListener != null ) {
							// The content length is -1 when the server sends none, and when
							// reached from doInBackground this call runs on the worker thread.
							onFileDownloadListener.OnProgressSetting(downloadSize, 1);
						}
						input = new BufferedInputStream(stream);
						byte[] buffer = new byte[bufferSizeTemp];//쪼개지는 버퍼 용량 및 업데이트되는단위
						int numread = 0;
						
						while( ((numread = input.read(buffer)) > 0)  ) {
							total += numread;
							publishProgress(total);
							fileOutput.write(buffer, 0, numread);
							// Cancellation is checked only after each chunk is written, so up to
							// one more buffer may reach the file.
							if( isCancelled() == true ) {
								break;
							}
						}
						if(isCancelled() == false )
							isSuccess = true;
						else
							saveFile.delete();
						fileOutput.flush();
					} else {
						throw new RuntimeException("stream is null");
					}
				} catch( Exception e) {
					throw e;
				} finally {
					try {
						if (input != null)
							input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (stream != null)
							stream.close();
					} catch (Exception e) {
										 }
					try {
						if (fileOutput != null)
							fileOutput.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch( Exception e) {
				if( saveFile != null ) {
					saveFile.delete();
				}
			}
		}
		return isSuccess;
	}
	
}
