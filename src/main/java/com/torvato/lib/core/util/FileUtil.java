/*
 * Static helpers for files in internal cache and external storage: channel-based copying,
 * recursive deletion of the files under a directory, collision-free paths built from a URL's last
 * segment, name and extension extraction, nested directory creation, and free-space reporting.
 * getCacheFile and getTempFile share the same name splitting and suffix loop, differing only in
 * base directory. makeExternalStorageDir builds file: URIs for createDir.
 */
package com.torvato.lib.core.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;

/**
 * combine some method of file utility and single.
 * getCacheFile : get file path for downloading or temporary data.
 * getAvailableExternalMemorySize : get available external memory size.
 * makeExternalStorageDir : create directory.
 * clearApplicationCache : clear directory.
 *
 */
public class FileUtil {
	
	public static File getExternalStorageDir() {
		File file = Environment.getExternalStorageDirectory();
	    if (file.canWrite() == false) {
	    	// When the reported external directory is not writable, a fixed path is returned
	    	// instead; its writability is not checked.
	    	file = new File("/sdcard/sdcard");
	    }
	    return file;
	}
	
    public static void copyFile(String aStrSource, String aStrDest) throws IOException {
		copyFile(new File(aStrSource), new File(aStrDest));
    }

	public static void copyFile(File aFileSource, File aFileDest) throws IOException {
		if (aFileSource == null || aFileSource.exists() == false) { throw new IOException("source file not exist!"); }
		if (aFileDest == null) { throw new IOException("destination file null point"); }
		if (aFileDest.exists() == false) { aFileDest.createNewFile(); }

		FileChannel source  = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(aFileSource).getChannel();
			destination = new FileOutputStream(aFileDest).getChannel();
			source.transferTo(0, source.size(), destination);
		} finally {
			if (source != null) { source.close(); }
			if (destination != null) { destination.close(); }
		}
	}
	
	/**
	 * Deletes every regular file below the given directory, or below the context cache directory
	 * when it is null, recursing into subdirectories but leaving the directories themselves in
	 * place.
	 */
	public static void clearApplicationCache(Context context, File exceptionDir) {
	    File dir = exceptionDir;
	    if (dir == null) {
	    	dir = context.getCacheDir();
	    }
	    
	    if (dir == null)
	    	return;
	    
	    // listFiles returns null for a non-directory or on I/O error; the loop then throws, and
	    // the catch returns quietly, skipping any remaining entries.
	    File[] fileList = dir.listFiles();
	    try {
		    for(File file : fileList) {
		        if(file.isDirectory()) {
		        	clearApplicationCache(context, file);
		        }
		        else {
		        	file.delete();
		        }
		    }
	    } catch(Exception ee) {
	    	return;
	    }
	}
	
	/**
	 * Same recursive deletion with no default directory: null or unreadable yields false, and true
	 * only means the top-level loop finished, since recursive results and delete results are
	 * ignored.
	 */
	public static boolean clearApplicationExternal(Context context, File exceptionDir) {
	    boolean result = false;
	    File dir = exceptionDir;
	    
	    if (dir == null || dir.canRead() == false)
	    	return result;
	    
	    File[] fileList = dir.listFiles();
	    try {
		    for(File file : fileList) {
		        if(file.isDirectory()) {
		        	clearApplicationExternal(context, file);
		        }
		        else {
		        	file.delete();
		        }
		    }
		    result = true;
	    } catch(Exception ee) {
	    	result = false;
	    }
	    return result;
	}	
	
	
	
	
	
	
	
	
	
	
	
    /**
     * @param context
     * @param url include target filename
     * @param cache_type 0: cache directory, 1: video directory in cache, 2: application data directory
     * @return file of cache data
     */
    public static File getCacheFile(Context context, String url, int cache_type) {
        File cache_file = null;
        if (url == null) {
            return null;
        }
        String filename = url.substring(url.lastIndexOf('/'));
        if (filename.equals("") || filename.equals("/")) {
            filename = "unknown";
        }

        int last_dot = filename.lastIndexOf('.');
        String filename_head = null;
		switch (cache_type) {
		case 0:
			filename_head = context.getCacheDir() + File.separator;
			break;
		case 1:
			filename_head = context.getCacheDir() + File.separator + "video" + File.separator;
			break;
		case 2:
			filename_head = "/data/data/com.torvato" + File.separator;
			break;
		default:
			break;
		}

        String filename_ext = "";
        if (last_dot == -1) {
            filename_head += filename;
        } else {
            // Splits at the last dot, e.g. "/pic.jpg" into head ".../pic" and extension ".jpg", so
            // the numeric suffix below lands before the extension.
            filename_head += filename.substring(0, last_dot);
            filename_ext = filename.substring(last_dot);
        }
        filename = filename_head + filename_ext;

        // append _1, _2, ... until the name is free
        int ext_index = 1;
		cache_file = new File(filename);
        // If ".../pic.jpg" and ".../pic_1.jpg" exist, the loop ends on ".../pic_2.jpg"; nothing is
        // created on disk, only the name is checked as unused.
        while(cache_file.exists()) {
            filename = String.format("%s_%d%s", filename_head, ext_index++, filename_ext);
            cache_file = new File(filename);
        }

        return cache_file;
    }
    
    public static File getTempFile(final Context context, final String url, String externalSubPath) {
        File cache_file = null;
        if (url == null) {
            return null;
        }
        String filename = url.substring(url.lastIndexOf('/'));
        if (filename.equals("")) {
            filename = "unknown";
        }
        
        int last_dot = filename.lastIndexOf('.');
        File file = getExternalStorageDir();
        String externalStorge = file.getAbsolutePath();
        String filename_head = "";
        // A blank subpath puts the file directly in the storage root; otherwise it adds one
        // directory level, which is not created here.
        if (StringUtil.isTrimEmpty(externalSubPath)) {
        	filename_head = externalStorge + File.separator;
        } else {
        	filename_head = externalStorge + File.separator + externalSubPath + File.separator;
        }
        
        String filename_ext = "";
        if (last_dot == -1) {
            filename_head += filename;
        } else {
            filename_head += filename.substring(0, last_dot);
            filename_ext = filename.substring(last_dot);
        }
        filename = filename_head + filename_ext;

        int ext_index = 1;
        cache_file = new File(filename);
        while(cache_file.exists()) {
            filename = String.format("%s_%d%s", filename_head, ext_index++, filename_ext);
            cache_file = new File(filename);
        }
        
        return cache_file;
    }

	public static String getFileName(final String url) {
        if (url == null) {
            return null;
        }

        // Skips the slash itself; with no '/', lastIndexOf gives -1 and the whole url is returned,
        // e.g. "a/b/c.png" gives "c.png" and "c.png" stays "c.png".
        String filename = url.substring(url.lastIndexOf('/') + 1);
		
        if (filename.equals("")) {
            filename = "unknown";
        }
        
        return filename;
	}
	
    public static String getFileExtension(String file) throws Exception {
  	  String fileExtension = "";
  	  if (file == null || "".equals(file)) {
  		return fileExtension;
  	  }
  	  int divider = file.lastIndexOf(".");
  	  if (divider != -1) {
  		  // Lowercases before cutting after the last dot, so "Photo.JPG" gives "jpg" and "name."
  		  // gives an empty string.
  		  fileExtension = file.toLowerCase().substring((divider + 1), (file.length()));
  	  } else {
  		  return fileExtension;
  	  }
  	  
  	  return fileExtension;
    }	    
    
	//rootExternal : 어플리케이션 루트 디렉토리명
	//cacheRoot : 캐쉬 디렉토리
	public static boolean makeExternalStorageDir(String rootExternal, String cacheRoot, String...subCache) {
		boolean result = false;
		if (rootExternal == null || cacheRoot == null || subCache == null || subCache.length < 1)
			return result;
		
		File file = getExternalStorageDir();
		String externalStorge = file.getAbsolutePath();

		result = createDir("file://"+externalStorge + File.separator + rootExternal);
		if (!result) {
			Logger.d("can not make application root directory");
			return result;
		}
		
		result = createDir("file://"+externalStorge + File.separator + rootExternal + File.separator + cacheRoot);
		if (!result) {
			Logger.d("can not make application cache directory");
			return result;
		}
		
		for (String dir : subCache) {
			result = createDir("file://"+externalStorge + File.separator + rootExternal + File.separator + cacheRoot + File.separator +dir);
			if (!result) {
				Logger.d("can not make application directory");
				break;
			}
		}
		
		return result;
	}
	
	public static boolean createDir(String dirName) {
		boolean result = false;
		if ( dirName != null) {
			try {
				URI uri = new URI(dirName);
				File file = new File(uri);
				// exists() is true for any existing path, including a regular file; a URI that
				// fails to parse or that new File(URI) rejects is caught and yields false.
				result = file.exists() || file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static long getAvailableExternalMemorySize() {
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();
	        // Both factors are long, so 1000 blocks of 4096 bytes give 4,096,000 without int
	        // overflow; -1 means storage is not mounted.
	        return availableBlocks*blockSize;
	    } else {
	        return -1;
	    }
	}	
}
