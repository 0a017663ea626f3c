/*
 * Stores file records, each a URL paired with a local path, in TBL_DOWNLOAD_FILES, with creation
 * and modification stamps on every row. Each method builds a DatabaseHandler from the Context,
 * performs a single insert, update, delete, table clear or full read, and closes the handler in
 * finally, so no connection outlives a call. Timestamps come from the current time, formatted with
 * the datetime_format resource and also stored as epoch milliseconds. Failures inside the try
 * become false or null return values; only a null record or a non-positive id throws.
 */
package com.torvato.ui.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torvato.lib.R;
import com.torvato.lib.dao.manager.DAOException;
import com.torvato.lib.dao.manager.DAOParamsNullPointerException;
import com.torvato.lib.dao.manager.DatabaseHandler;
import com.torvato.ui.vo.DownloadFileData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DownloadFileDAO {
	private SqlQuery sqlQuery;
	
	public DownloadFileDAO()
	{
		sqlQuery = new SqlQuery();
	}

	/**
	 * 등록
	 * 
	 * @param context
	 * @param serverInfoData
	 * @return 등록 성공 여부
	 * @throws DAOParamsNullPointerException
	 */
	public boolean insert(Context context, DownloadFileData serverInfoData) {
		// Checked before the try, so the DAOParamsNullPointerException escapes to the caller
		// rather than being caught below.
		if (serverInfoData == null) {
			throw new DAOParamsNullPointerException("CacheFileData null pointer");
		}
		DatabaseHandler dbHandler = null;
		long result = 0;
		try {
			dbHandler = new DatabaseHandler(context);
			long time = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);

			SimpleDateFormat formatter = new SimpleDateFormat(context.getResources().getString(R.string.datetime_format));
			String regDate = formatter.format(cal.getTime());
			
			ContentValues values = new ContentValues();
			// FILEURL maps to column FileURL and FilePath to localPath, and selectAll reads them
			// back with the same pairing.
			values.put("FileURL", serverInfoData.FILEURL);
			values.put("localPath", serverInfoData.FilePath);
			// regDate and modifyDate get the same string formatted once from this instant, while
			// modifyMills keeps its millisecond value for numeric comparison.
			values.put("regDate", regDate);
			values.put("modifyDate", regDate);
			values.put("modifyMills", time);
			

			result = dbHandler.insert("TBL_DOWNLOAD_FILES", values);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHandler != null)
				dbHandler.close();
		}
		// result stays 0 when an exception occurred, so any failure returns false.
		if (result > 0)
			return true;
		else
			return false;

	}

	/**
	 * 수정
	 * 
	 * @param context
	 * @param serverInfoData
	 * @return 수정 성공 여부
	 * @throws DAOParamsNullPointerException
	 */
	public boolean update(Context context, DownloadFileData serverInfoData) {
		if (serverInfoData == null) {
			throw new DAOParamsNullPointerException("CacheFileData null pointer");
		}
		DatabaseHandler dbHandler = null;
		int result = 0;
		try {
			dbHandler = new DatabaseHandler(context);
			long time = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			SimpleDateFormat formatter = new SimpleDateFormat(context.getResources().getString(R.string.datetime_format));
			String regDate = formatter.format(cal.getTime());

			ContentValues values = new ContentValues();
			// An update rewrites both file columns, so a null field in the argument is stored as
			// NULL; regDate is omitted so the creation stamp survives.
			values.put("FileURL", serverInfoData.FILEURL);
			values.put("localPath", serverInfoData.FilePath);
			values.put("modifyDate", regDate);
			values.put("modifyMills", time);

			// The row is chosen by concatenating the argument's id into the where clause, and
			// result stays 0 unless the handler reports a positive count.
			result = dbHandler.update("TBL_DOWNLOAD_FILES", values, "id=" + serverInfoData.id, null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHandler != null)
				dbHandler.close();
		}

		return (result > 0) ? true : false;
	}

	/**
	 * 삭제
	 * 
	 * @param context
	 * @param id
	 * @return 삭제 성공 여부
	 * @throws DAOException
	 */
	public boolean delete(Context context, int id) {
		// Non-positive ids throw DAOException before the database is touched.
		if (id <= 0) {
			throw new DAOException("invalide id");
		}
		DatabaseHandler dbHandler = null;
		int result = 0;
		try {
			dbHandler = new DatabaseHandler(context);

			// The empty catch below means a failing delete returns false with nothing printed.
			result = dbHandler.delete("TBL_DOWNLOAD_FILES", "id=?", new String[] { String.valueOf(id) });

		} catch (Exception e) {
		} finally {
			if (dbHandler != null)
				dbHandler.close();
		}
		return (result > 0) ? true : false;

	}
	
	public boolean deleteTable(Context context)
	{
		DatabaseHandler dbHandler = null;
		int result = 0;
		try {
			dbHandler = new DatabaseHandler(context);

			// Empties TBL_DOWNLOAD_FILES through the handler; errors are dropped and yield false.
			result = dbHandler.deleteTable("TBL_DOWNLOAD_FILES");

		} catch (Exception e) {
		} finally {
			if (dbHandler != null)
				dbHandler.close();
		}
		return (result > 0) ? true : false;
		
	}
	
	/**
	 * 다운로드 파일 전체 정보
	 * 
	 * @param context
	 * @return 조회 결과, 없으면 null
	 */
	public ArrayList<DownloadFileData>  selectAll(Context context) {
		ArrayList<DownloadFileData> resultData = null;
		DatabaseHandler dbHandler = null;
		Cursor cursor = null;
		try {
			dbHandler = new DatabaseHandler(context);

			 // There is no WHERE or ORDER BY, so every row is returned in whatever order the
			 // database yields.
			 String query = "\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nFileURL,\t\nlocalPath,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\t\n\tFROM TBL_DOWNLOAD_FILES\t\n";
			 
			cursor = dbHandler.rawQuery(query, null);

			 

			// With no rows, resultData stays null rather than becoming an empty list, so callers
			// must null-check.
			if (cursor != null && cursor.getCount() > 0) {
				resultData = new ArrayList<DownloadFileData>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
				   
					DownloadFileData serverInfo = new DownloadFileData();
					// Each cursor row becomes one DownloadFileData carrying every selected column.
					serverInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					serverInfo.FILEURL = cursor.getString(cursor.getColumnIndexOrThrow("FileURL"));
					serverInfo.FilePath = cursor.getString(cursor.getColumnIndexOrThrow("localPath"));
					
					serverInfo.modifyDate = cursor.getString(cursor.getColumnIndexOrThrow("modifyDate"));
					serverInfo.modifyMills = cursor.getLong(cursor.getColumnIndexOrThrow("modifyMills"));
					serverInfo.regDate = cursor.getString(cursor.getColumnIndexOrThrow("regDate"));
		
					resultData.add(serverInfo);
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Passing the cursor to close releases it together with the handler, even if reading a
			// row threw.
			if (dbHandler != null)
				dbHandler.close(cursor);
		}
		return resultData;
	}
	
}
