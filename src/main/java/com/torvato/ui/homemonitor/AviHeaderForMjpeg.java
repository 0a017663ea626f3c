/*
 * Parses header fields from a RIFF/AVI stream. The constructor wraps the input in a buffer as
 * large as the search window, then reads the RIFF size and then the avih and strh value tables;
 * that order is needed because readFrameSize only reads when readFileSize has found the RIFF
 * marker. Each lookup marks the stream, scans forward for a marker, resets, and skips to just past
 * the marker, so the getters only index the filled arrays. When no RIFF marker is found, isAvi()
 * is false and the arrays stay zero.
 */
package com.torvato.ui.homemonitor;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AviHeaderForMjpeg extends DataInputStream{
  private final byte[] RIFF  = {(byte)0x52, (byte)0x49, (byte)0x46, (byte)0x46, };
  private final byte[] AVIH  = {(byte)0x61, (byte)0x76, (byte)0x69, (byte)0x68, };
  private final byte[] STRH  = {(byte)0x73, (byte)0x74, (byte)0x72, (byte)0x68, };
  private static final int HEADER_MAX_LENGTH = 100;
  /**
   * Serves as the buffer size, the mark limit and the scan limit, so the stream can still be
   * rewound after a marker search of this many bytes.
   */
  private static final int FRAME_MAX_LENGTH = 40100;
  private int fileSize;
  private boolean isRead = false;
  /**
   * Eleven little-endian ints read right after the avih marker; the getters use indexes 1, 5, 9
   * and 10.
   */
  private int[] avih = new int[11];
  /**
   * Fourteen slots read after the strh marker; slots 4 and 5 stay 0 because those positions hold
   * two-byte fields that are read into separate arrays.
   */
  private int[] strh = new int[14];

  /**
   * ヘッダの読み込みを行います。avi形式ではない場合は何も読み取りを行いません。<br> 
   * 読み込みに失敗した場合にはisAvi()がfalseを返します。
   * @param in InputStream
   * @throws IOException
   */
  public AviHeaderForMjpeg(InputStream in) throws IOException{
    super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
    this.readFileSize();
    this.readFrameSize();
  }
  /**
   * Opens the named file and builds the parser on it; if parsing throws, the file stream is closed
   * before the exception is rethrown, and otherwise the returned object owns the stream.
   */
  public static AviHeaderForMjpeg reader(String fName) throws IOException{
    FileInputStream mFileInputStream = null;
    try {
      mFileInputStream = new FileInputStream(fName);
    } catch (FileNotFoundException e) {
      Log.i("", "FileNotFoundException");
      throw e;
    }
    try {
      return new AviHeaderForMjpeg(mFileInputStream);
    } catch (IOException e) {
      mFileInputStream.close();
      throw e;
    }
  }


  /**
   * ヘッダのファイルサイズ情報を読み込みます。<br>
   * fileSizeに格納されます
   */
  public void readFileSize() throws IOException{
    // The scan consumes bytes, so the mark lets reset() return to the current position before
    // skipping to just past the marker.
    mark(FRAME_MAX_LENGTH);
    int StartPoint = getStartOfAviHeaderName(this, RIFF);
    reset();

    if (StartPoint < 0){
      isRead = false;
    } else {
      isRead = true;
    }
    /* RIFFの読み飛ばし */ skip(StartPoint);
    byte[] header = new byte[4];
    read(header);
    // The four bytes that follow the RIFF marker are decoded little-endian into fileSize.
    fileSize = byteToInt(header);
  }
  /**
   * ヘッダの動画フレーム情報を読み込みます。<br>
   * TODO avihの各要素の詳細な説明が必要<br>
   * avihに格納されます<br>
   * 添え字が位置情報を表します<br>
   * TODO strhの各要素の詳細な説明が必要<br>
   * strhに格納されます<br>
   * 添え字が位置情報を表します<br>
   */
  public void readFrameSize() throws IOException{
    // The second reset() below returns to this same mark, so the strh search also starts here and
    // not after the avih values.
    mark(FRAME_MAX_LENGTH);
    int StartPoint = getStartOfAviHeaderName(this, AVIH);
    reset();
    
    if(isRead){
      /* avihの読み飛ばし */ skip(StartPoint);
      byte[] header = new byte[4];
      // The 11 values are read back to back at 4 bytes each, 44 bytes in all.
      for (int i=0; i<11; i++){
        read(header);avih[i] = byteToInt(header);
      }

      reset();
      StartPoint = getStartOfAviHeaderName(this, STRH);
      reset();

      /* strhの読み飛ばし */ skip(StartPoint);
      header = new byte[4];
      byte[] priority = new byte[2];
      byte[] language = new byte[2];
      // Positions 4 and 5 consume only 2 bytes each, so the 14 fields span 12*4 + 2*2 = 52 bytes.
      for(int i=0; i<14; i++){
        switch(i){
          case 4: read(priority); break;
          case 5: read(language); break;
          default: read(header);strh[i] = byteToInt(header); break;
        }
      }
    }
  }
  /**
   * Returns the number of bytes read up to and including the last marker byte, for example 4 when
   * the marker opens the stream, or -1 at end of stream or when no match occurs within
   * FRAME_MAX_LENGTH bytes; a mismatch restarts matching from the marker's first byte.
   */
  private int getStartOfAviHeaderName(DataInputStream in, byte[] sequence) throws IOException{
    int seqIndex = 0;
    for (int i=0; i<FRAME_MAX_LENGTH; i++){
      int next = in.read();
      if (next < 0)
        return -1;
      byte mByte = (byte)next;
      if(mByte == sequence[seqIndex]){
        seqIndex++;
        if (seqIndex == sequence.length)
          return i+1;
      } else {
        seqIndex = 0;
      }
    }
    return -1;
  }
	
  /**
   * avi形式のファイルを読み込んでいる場合にtrueを返します。
   * 
   * @return AVIフォーマットの場合true
   */
  public boolean isAvi(){
    return isRead;
  }
  /**
   * 動画ファイルのサイズ(byte)を返します。
   * @return 動画ファイルのサイズ(byte)
   */
  public int getFileSize(){ return fileSize;}
  /**
   * 映像の横サイズを返します。(px)
   * @return 映像の横サイズ(px)
   */
  public int getImageWidth(){ return avih[9];}
  /**
   * 映像の縦のサイズを返します。(px)
   * @return 映像の縦のサイズ(px)
   */
  public int getImageHeight(){ return avih[10];}
  /**
   * 1フレームの表示時間を返します。(μs)
   * @return 1フレームの表示時間(μs)
   */
  public int getMicroSecPerFrame(){ return avih[1];}
  
  /**
   * 動画の再生時間を返します。(sec)
   * 
   * @return 動画の再生時間(sec)
   */
  public int getMovieTime(){ 
    // Both divisions are integer divisions that drop fractions: with strh[8]=30 and strh[7]=1, fps
    // is 30, and avih[5]=900 gives 30 seconds.
    int fps = strh[8] / strh[7];
    int movieTime = avih[5] / fps;
    return movieTime; 
   }
  /**
   * 動画の再生時間を返します。(HH:MM:SS)
   * 
   * @return 動画の再生時間(HH:MM:SS)
   */
  public String getMovieTimeIntoHHMMSS(){ 
    int fps = strh[8] / strh[7];
    int movieTime = avih[5] / fps;
    // For 3725 seconds: hours = 1, the remainder 125 gives min = 2 and sec = 5, so the result is
    // "01:02:05"; hours of 100 or more print all their digits.
    int hours = movieTime / 3600;
    int min = (movieTime % 3600 ) / 60;
    int sec = (movieTime % 3600 ) % 60 % 60;
    String returnTime = (hours<10?"0":"") + hours + ":" + (min<10?"0":"") + min + ":" + (sec<10?"0":"") +sec; 
    return returnTime; 
   }
  
  /**
   * バイト列(4byte)を数値型(int)に変換します。<br>
   * リトルエンディアンを想定しています。
   * @param header 4byteのバイト列
   * @return 数値型(int)
   */
  public int byteToInt(byte[] header){
    // Each byte is shifted into place and masked to drop sign extension, with header[0] as the
    // lowest byte; bytes {0x10, 0x01, 0, 0} give 0x0110 = 272.
    return (
        ((header[3] <<24) & 0xFF000000) 
      + ((header[2] <<16) & 0x00FF0000) 
      + ((header[1] <<8) & 0x0000FF00) 
      + (header[0] & 0x000000FF));
  }
}
