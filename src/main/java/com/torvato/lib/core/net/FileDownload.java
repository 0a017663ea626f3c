/*
 * Synchronously downloads a URL to a file on the calling thread while driving a caller-supplied
 * ProgressDialog. The dialog's max and progress count buffer-sized blocks. Once the last full
 * block is reached, its cancel button and back key are disabled. A dialog that stops showing
 * mid-transfer aborts the download. Any failure, cancellation included, deletes the partly written
 * file and returns false; true means the whole stream was written and flushed.
 */
package com.torvato.lib.core.net;

import android.app.ProgressDialog;

import com.torvato.lib.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownload {
      /**
       * 지정된 파일경로로 url파일 저장 함수
       * @param prgDialog 다이얼로그
       * @param savePath 파일저장위치
       * @param reqUrl 요청url
       * @param bufferSize 버퍼사이즈
       * @return 요청url파일 저장성공여부(true:성공,false:실패)
       */
      public static boolean getURLFileSave(final ProgressDialog prgDialog, final String savePath, final String reqUrl, final int bufferSize) {
            boolean isSuccess = false;
            // A blank URL or save path returns false without touching the dialog.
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
                              urlConnection.connect();
                              // The 35-second read timeout is set only after connect() returns,
                              // ahead of the stream reads.
                              urlConnection.setReadTimeout(35000);
                              stream = urlConnection.getInputStream();
                              int downloadSize = urlConnection.getContentLength();
                              if( stream != null ) {
                                    // The File is created before the output stream so the outer
                                    // catch can delete it even if opening it for writing fails.
                                    saveFile = new File(savePath);
                                    fileOutput = new FileOutputStream(savePath);
                                    int total = 0;
                                    
                                    int bufferSizeTemp = bufferSize;
                  
                                    // A requested size below 1024, zero included, is raised to
                                    // 1024; 8192 is kept.
                                    if( bufferSizeTemp < 1024 )
                                          bufferSizeTemp = 1024;
                                    
                                    // Progress is reset to zero before max is set, so no earlier
                                    // value shows against the new max.
                                    prgDialog.setProgress(total);
                                    // Max counts buffer-sized blocks, not bytes. 10,240 bytes with a
                                    // 1024 buffer gives 10. An unknown
                                    // length (-1) gives max 0.
                                    prgDialog.setMax(downloadSize/bufferSizeTemp);
                                    
                                    input = new BufferedInputStream(stream);
                                    byte[] buffer = new byte[bufferSizeTemp];//쪼개지는 버퍼 용량 및 업데이트되는단위
                                    int numread = 0;
                                    // read returns -1 at the end of the stream, which ends the
                                    // loop normally.
                                    while( (numread = input.read(buffer)) > 0  ) {
                                          fileOutput.write(buffer, 0, numread);
                                          
                                          // Counts bytes; progress is shown in buffer-sized blocks.
                                          total += numread;
                                          // With a 1024 buffer, 5,500 bytes read so far shows
                                          // progress 5, the integer quotient.
                                          prgDialog.setProgress(total / bufferSizeTemp);
                                          // Fires once the block count reaches max, when less than
                                          // one buffer remains. From then on the cancel button and
                                          // back key are disabled for the last stretch.
                                          if( prgDialog.getMax() > 0 && total / bufferSizeTemp == prgDialog.getMax() ) {
                                                prgDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setClickable(false);//작업 취소 버튼 비활성
                                                prgDialog.setCancelable(false);//뒤로가기 버튼 비활성
                                          }
                                          
                                          // 작업 취소시 루프 탈출
                                          if( prgDialog.isShowing() == false ) {
                                                // The exception is rethrown by the inner catch, so
                                                // the finally closes every stream, then the outer
                                                // catch deletes the file and false is returned.
                                                throw new RuntimeException("download canceled");
                                          }
                                    }
                                    // Flush runs only after a complete read; the close in the
                                    // finally comes after it.
                                    fileOutput.flush();
                                    // Reached only when the loop ran to the end of the stream.
                                    isSuccess = true;
                              } else {
                                    isSuccess = false;
                                    throw new RuntimeException("stream is null");
                              }
                        } catch( Exception e) {
                              throw e;
                        } finally {
                              // Streams close innermost first: the buffered wrapper, then the
                              // connection stream, then the file. A failing close is printed or
                              // ignored so the others still run.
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
      }}
