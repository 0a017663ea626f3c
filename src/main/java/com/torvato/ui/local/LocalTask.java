/*
 * Loads one page of photos, videos or music from the device's MediaStore in the background and
 * hands it to an OnLocalDataListener. Callers set the request parameters with genParams and an
 * opaque object with setObject before execution. onPreExecute shows a loading overlay;
 * doInBackground runs setLocalQuery, which fills the shared URI, projection, sort and filter
 * fields, and then sendQuery, which reads them. onPostExecute removes the overlay and reports
 * success when sendQuery returned a list and failure when it returned null; onCancelled only
 * removes the overlay.
 */
package com.torvato.ui.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.OnLoadingCloseListener;
import com.torvato.ui.vo.LocalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocalTask extends AsyncTask<Integer, Integer, ArrayList<IData>> {

	/**
	 * Request parameters merged in by genParams; setLocalQuery reads SortCriteria and
	 * SearchCriteria from it, and both listener callbacks receive the same map.
	 */
	HashMap<String,String> paramsHash = new HashMap<String,String>();
	OnLoadingCloseListener loadingCloseListener;
	private Context mContext = null;
	private WindowManager mWindowManager = null;
	private FrameLayout mProgress = null;
	private ImageButton mBtnCancel = null;
	protected OnLocalDataListener mLocalListener = null;
	/**
	 * Caller-supplied object that is never read here, only passed back unchanged to the listener.
	 */
	private Object mObj;
	EnumClass.MenuType menuType = null;

	/**
	 * Values cached by genParams from StartingIndex and RequestedCount; they are only echoed to
	 * the listener, since the query's offset comes from oldTotalCnt.
	 */
	private int startIndex = 0;
	private int requestCnt = ConnectInfo.REQUEST_CONTENTS_COUNT;
	/**
	 * Offset of the first row to fetch, used in the limit parameter of the page query.
	 */
	private int oldTotalCnt = 0;
	/**
	 * Number of rows matching the filter, set by the count query in sendQuery and reported to the
	 * listener.
	 */
	private int mLocalTotalCnt = 0;
	
	/**
	 * When false, createProgressBar adds no overlay.
	 */
	private boolean isUI = true;
	
	Uri mUri = null;
	String mSortOrder = null; 
	/**
	 * Selection clause that setLocalQuery appends to.
	 */
	StringBuilder where = new StringBuilder();
	/**
	 * Read by position in sendQuery: indices 0 to 4 must be id, name, file path, size and date for
	 * every media type, and the per-type indices that follow must match the projection order.
	 */
	String [] mCursorCols;
	/**
	 * Set only for MUSIC, where it drives the per-track genre query.
	 */
	String [] mGenreCursorCols;
	
	/**
	 * Stores the listener right away; genParams and setObject are separate calls that must come
	 * before execute for their values to take effect.
	 */
	public LocalTask(Context context, int oldTotalCnt, boolean isProgressBar, EnumClass.MenuType localType, OnLocalDataListener localDataListener) 
	{
		mContext = context;
		this.oldTotalCnt = oldTotalCnt;
		this.isUI = isProgressBar;
		this.menuType = localType;
		setOnLocalListener(localDataListener);
	}

	@Override
	protected void onPreExecute() {
		createProgressBar();
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		destroyProgressBar();
		switch (getStatus()) {
		case FINISHED:
			break;
		case PENDING:
			break;
		case RUNNING:
			
			break;
		}
		super.onCancelled();
	}

	@Override
	protected ArrayList<IData> doInBackground(Integer... startingIndex) {
		setLocalQuery();
		return this.sendQuery();
	}

	@Override
	protected void onPostExecute(ArrayList<IData> value) {
		destroyProgressBar();
		if (value == null)
		{
			mLocalListener.onLocalDataLoadFail("localdata load fail",
					startIndex, requestCnt, mLocalTotalCnt, paramsHash, mObj);
		}
		else
		{
			mLocalListener.onLocalDataLoadSuccess(value, startIndex, requestCnt, 0, mLocalTotalCnt,
					paramsHash, mObj);		
		}
	}
	
	/**
	 * A null menuType only logs, leaving the URI, projection and sort order unset.
	 */
	public void setLocalQuery()
	{
		String sortValue = paramsHash.get("SortCriteria");
		String searchValue = paramsHash.get("SearchCriteria");
		
		if(menuType == null)
		{
			Logger.d( "!!!!!!!!!!!!!!! 로컬쿼리를 생성불가" );
		}
		else
		{
			switch (menuType) {
	
			case PHOTO:
			{
				String projection[] = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
				mCursorCols = projection;
				
				mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							
				// A sort value matching none of the listed strings falls through to the final
				// branch, newest date first.
				if (StringUtil.equalData(mContext.getString(R.string.SORT_SUBJECT), sortValue)) {
					mSortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_SUBJECT_DOWN), sortValue)) {
					mSortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_DATE_UP), sortValue)) {
					mSortOrder = MediaStore.Images.Media.DATE_TAKEN + " ASC";
				} else {

					mSortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
				}
			
				// The search text is wrapped in % for a substring match and quoted by
				// sqlEscapeString; without a search, rows with an empty display name are left out.
				if(searchValue != null) {
					where.append(MediaStore.Images.Media.DISPLAY_NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%"+searchValue+"%") );
				} else {
					where.append(MediaStore.Images.Media.DISPLAY_NAME + " != ''");
				}
			}
			break;
		
			case VIDEO:
			{
				// Index 6 is DURATION, which the VIDEO case in sendQuery reads; index 5 repeats
				// _ID.
				String projection[] = { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DURATION};
				mCursorCols = projection;
				
				mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				
				if (StringUtil.equalData(mContext.getString(R.string.SORT_SUBJECT), sortValue)) {
					mSortOrder = MediaStore.Video.VideoColumns.TITLE + " COLLATE UNICODE ASC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_SUBJECT_DOWN), sortValue)) {
					mSortOrder = MediaStore.Video.VideoColumns.TITLE + " COLLATE UNICODE DESC";
				} else if(StringUtil.equalData(mContext.getString(R.string.SORT_DATE_UP), sortValue)) {
					mSortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN + " COLLATE UNICODE ASC";
				} else {
					mSortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN + " COLLATE UNICODE DESC";
				}
				
				if(searchValue != null) {
					where.append(MediaStore.Video.VideoColumns.TITLE + " LIKE " + DatabaseUtils.sqlEscapeString("%"+searchValue+"%") );
				} else {
					where.append(MediaStore.Video.VideoColumns.TITLE + " != ''");
				}
			}
			break;
				
			case MUSIC:
			{
				// Indices 5 to 9 are album, album id, artist, artist id and duration; sendQuery
				// reads 5, 6, 7 and 9.
				String projection[] = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION};
				mCursorCols = projection;
				
				String genrePrejection[] = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
				mGenreCursorCols = genrePrejection;
				
				mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				
				if (StringUtil.equalData(mContext.getString(R.string.SORT_SUBJECT), sortValue)) {
					mSortOrder = MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_SUBJECT_DOWN), sortValue)) {
					mSortOrder = MediaStore.Audio.Media.DISPLAY_NAME + " DESC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_ARTIST), sortValue)) {
					mSortOrder = MediaStore.Audio.Media.ARTIST + " ASC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_ARTIST_DOWN), sortValue)) {
					mSortOrder = MediaStore.Audio.Media.ARTIST + " DESC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_ALBUM), sortValue)) {
					mSortOrder = MediaStore.Audio.Media.ALBUM + " ASC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_ALBUM_DOWN), sortValue)) {
					mSortOrder = MediaStore.Audio.Media.ALBUM + " DESC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_GENRE), sortValue)) {
					// The media table has a genre column from Android 11 on. Before that, tracks are
					// grouped by album.
					mSortOrder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MediaStore.Audio.AudioColumns.GENRE : MediaStore.Audio.Media.ALBUM_ID) + " ASC";
				} else if (StringUtil.equalData(mContext.getString(R.string.SORT_GENRE_DOWN), sortValue)) {
					mSortOrder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MediaStore.Audio.AudioColumns.GENRE : MediaStore.Audio.Media.ALBUM_ID) + " DESC";
				} else {
					// Without a matching sort value, tracks are ordered by artist ascending.
					mSortOrder = MediaStore.Audio.Media.ARTIST + " ASC";
				}
				
				if(searchValue != null) {
					where.append(MediaStore.Audio.Media.DISPLAY_NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%"+searchValue+"%") );
				} else {
					where.append(MediaStore.Audio.Media.DISPLAY_NAME + " != ''");
				}
			}
			break;
			}		
		}
	}
	
	/**
	 * Returns an empty list when there is no context, and null when the resolver is missing, the
	 * count query throws, no projection was set, or reading any row or genre fails; onPostExecute
	 * treats only null as failure.
	 */
	public ArrayList<IData> sendQuery()
	{
		Cursor cursor = null;
		Cursor genreCursor = null;
		ArrayList<IData> localArray = new ArrayList<IData>();

		Context context = mContext;
		
		if(context == null)
			return localArray;
		
		ContentResolver cr = context.getContentResolver();
		
		if(cr == null)
			return null;
			
		try 
		{
			//읽은 전체 로컬 컨텐츠의 갯수를 체크 한다.
			String [] countString = { "count(*)" };
			// count(*) as the only column gives one row whose first value is the number of rows
			// matching the same filter.
			cursor = cr.query(mUri, countString, where.toString(), null, mSortOrder);
			if(cursor != null)
			{
				cursor.moveToFirst();
				mLocalTotalCnt = cursor.getInt(0);
				cursor.close();
				cursor = null;
			}
		} 
		catch (Exception e)
		{
			// Returns before the page query, so no items are read when counting fails.
			if(cursor != null) cursor.close();
			return null;
		}
		finally
		{
			if(cursor != null) cursor.close();
		}

		// The limit is in offset,count form; with oldTotalCnt 40 the value is "40," followed by
		// REQUEST_CONTENTS_COUNT, so rows are taken from the 41st on.
		Uri uri = mUri.buildUpon().appendQueryParameter("limit", oldTotalCnt + "," + (ConnectInfo.REQUEST_CONTENTS_COUNT) ).build();
		
		try
		{
			
			if(mCursorCols == null) return null;
			
			cursor = cr.query(uri, mCursorCols, where.toString(), null, mSortOrder);
			
			if(cursor != null)
			{
				// Every row of the page becomes one LocalData, in the cursor's sort order.
				for (int i = 0; i < cursor.getCount(); i++)
				{
					cursor.moveToPosition(i);
					
					LocalData localData = new LocalData();
					localData.id 	 	= cursor.getString (cursor.getColumnIndexOrThrow(mCursorCols[0])); 
					localData.dcTitle   = cursor.getString	(cursor.getColumnIndexOrThrow(mCursorCols[1])); //title, or dispolayname
					localData.filePath = cursor.getString	(cursor.getColumnIndexOrThrow(mCursorCols[2]));
					// The size in bytes is divided by 1024 before formatting, so 2048 bytes passes
					// 2.0 to the size_format string.
					localData.fileSize  = String.format(mContext.getResources().getString(R.string.size_format), Double.parseDouble (cursor.getString(cursor.getColumnIndexOrThrow(mCursorCols[3]))) / 1024);
					localData.fixedFileSize = StringUtil.changeLocalSize2Formatted(localData.fileSize);
					// Column 4 is formatted as a millisecond timestamp; the music value is in seconds.
					localData.dcDate = DateFormat.format( mContext.getResources().getString(R.string.datetime_format), cursor.getLong(cursor.getColumnIndexOrThrow(mCursorCols[4])) * (menuType == EnumClass.MenuType.MUSIC ? 1000L : 1L)).toString();
					
//					VO 별 로직처리를 하기위해서 SWITCH 에서 VO 별로 분기
					switch (menuType)
					{
						case PHOTO:
							localData.localThumbnailID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
							break;
					
						case VIDEO:
							Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ""+cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID)));
							// Thumbnail id and duration are set only inside this check; duration
							// is in milliseconds and formatted by ms2FormattedString.
							if(videoUri != null && !videoUri.equals("")) {
								localData.localThumbnailID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
								localData.duration = cursor.getString(cursor.getColumnIndexOrThrow(mCursorCols[6]));
								localData.fixedDuration = StringUtil.ms2FormattedString(mContext, localData.duration);
							}
							break;
					
						case MUSIC:
							localData.album = cursor.getString(cursor.getColumnIndexOrThrow(mCursorCols[5]));
							localData.albumId = cursor.getString(cursor.getColumnIndexOrThrow(mCursorCols[6]));
							localData.artist = cursor.getString(cursor.getColumnIndexOrThrow(mCursorCols[7]));
							
							// The artist value "<unknown>", in any letter case, is shown as an
							// empty artist.
							if(localData.artist.toLowerCase().equals("<unknown>")) {
								localData.artist = "";
							}
	
							localData.duration = cursor.getString(cursor.getColumnIndexOrThrow(mCursorCols[9]));
							localData.fixedDuration = StringUtil.ms2FormattedString(mContext, localData.duration);
							
							// 장르 쿼리
							try
							{
								// The genres of this track are read for every track. If it has
								// several, the last one wins.
								genreCursor = cr.query(MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(localData.id)), mGenreCursorCols, null, null, null);
								if(genreCursor != null)
								{
									// Each row overwrites localData.genre, so a track with no
									// genre rows keeps genre unset.
									for (int j = 0; j < genreCursor.getCount(); j++)
									{
										genreCursor.moveToPosition(j);
										localData.genre = genreCursor.getString(genreCursor.getColumnIndexOrThrow(mGenreCursorCols[1])); //name
									}
								}
								// Closing and nulling here keeps the finally block from closing
								// the cursor a second time.
								if(genreCursor!=null) {
									genreCursor.close();
									genreCursor = null;
								}
							}
							catch(Exception e){
								// A failed genre query drops the whole page rather than just this
								// track's genre.
								return null;
							}
							finally
							{
								if(genreCursor != null) genreCursor.close();
							}
							
							break;
							}

					localArray.add(localData);
				}	
	
				// Nulled after closing so the finally block does not close it again.
				cursor.close();
				cursor = null;
			}
		} 
		catch (Exception e)
		{
			if (cursor != null)	cursor.close();
			// Any error while reading rows discards the partial list and turns the result into a
			// failure.
			localArray = null;
		} 
		finally
		{
			if (cursor != null) cursor.close();
		}
		return localArray;
	}
	
	/**
	 * Entries are copied into paramsHash, so later calls add keys and replace values for the same
	 * key; StartingIndex defaults to 0 and RequestedCount to REQUEST_CONTENTS_COUNT when absent or
	 * unparseable.
	 */
	public HashMap<String, String> genParams(HashMap<String, String> map) {
		Set<Map.Entry<String, String>> set = map.entrySet();
		Iterator<Map.Entry<String, String>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			paramsHash.put(e.getKey(), e.getValue());
		}

		// caching memeber
		startIndex = StringUtil.parseInteger(
				paramsHash.get("StartingIndex"), 0);
		requestCnt = StringUtil.parseInteger(
				paramsHash.get("RequestedCount"),
				ConnectInfo.REQUEST_CONTENTS_COUNT);

		return paramsHash;
	}
	
	/**
	 * LocalTaskManager sets this so the overlay's cancel button cancels the task.
	 */
	void setOnLoadingCloseListener(OnLoadingCloseListener loadingClose) {
		this.loadingCloseListener = loadingClose;
	}
	
	/**
	 * set local data listener
	 * @param localDataListener - OnLocalDataListener interface
	 */
	public void setOnLocalListener(OnLocalDataListener localDataListener) {
		mLocalListener = localDataListener;
	}
	

	
	protected void createProgressBar() {
		// Does nothing when an overlay already exists or isUI is false.
		if (mProgress == null && isUI) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mProgress = (FrameLayout) inflater.inflate(
					R.layout.common_loading, null);
			
			mBtnCancel = (ImageButton) mProgress.findViewById(R.id.loadingCancel);
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click after the task is cancelled is ignored.
					if (!isCancelled()) {
						if (loadingCloseListener != null) {
							loadingCloseListener.OnLoadingClose();
						}
					}
				}
			});

			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					0,
					PixelFormat.TRANSLUCENT);

			// The overlay is added directly to the window, wrap-sized and translucent, so it has
			// to be removed through the same WindowManager.
			mWindowManager.addView(mProgress, params);
		}
	}

	protected void destroyProgressBar() {
		// Safe to call more than once: after the first call mProgress is null and only the nulling
		// repeats.
		if (mProgress != null) {
			mWindowManager.removeView(mProgress);
		}
		mProgress = null;
		mBtnCancel = null;
	}
	
	public void setObject(Object obj) {
		mObj = obj;
	}
}
