/*
 * Keeps timestamped rows in the TBL_SERVER table and reads them back. Each public method builds
 * its own DatabaseHandler from the given Context, runs one insert, update, delete, table clear or
 * query, and closes the handler in a finally block, so calls share no open connection and can come
 * in any order. Write methods stamp the current time twice: as text formatted by the
 * datetime_format string resource, and as epoch milliseconds. Exceptions inside each try become a
 * false or null result, while the argument checks before the try throw to the caller.
 */
package com.torvato.ui.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torvato.lib.R;
import com.torvato.lib.dao.manager.DAOException;
import com.torvato.lib.dao.manager.DAOParamsNullPointerException;
import com.torvato.lib.dao.manager.DatabaseHandler;
import com.torvato.ui.vo.CacheFileData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CacheFileDAO {
	private SqlQuery sqlQuery;
	
	public CacheFileDAO()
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
	public boolean insert(Context context, CacheFileData serverInfoData) {
		// A null argument is rejected before any handler is opened, so this exception reaches the
		// caller instead of being swallowed by the catch below.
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

			// One formatted string fills both regDate and modifyDate, so a new row starts with
			// equal creation and modification stamps, and modifyMills keeps the raw millisecond
			// value of the same instant.
			SimpleDateFormat formatter = new SimpleDateFormat(context.getResources().getString(R.string.datetime_format));
			String regDate = formatter.format(cal.getTime());
			
			ContentValues values = new ContentValues();
			values.put("regDate", regDate);
			values.put("modifyDate", regDate);
			values.put("modifyMills", time);
			

			// Only the three timestamp columns go into values, and no field of the argument is
			// copied into the row.
			result = dbHandler.insert("TBL_SERVER", values);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHandler != null)
				dbHandler.close();
		}
		// result stays 0 when any step above threw, so a failure reads as false; any positive
		// return counts as success.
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
	public boolean update(Context context, CacheFileData serverInfoData) {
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
			
			values.put("modifyDate", regDate);
			values.put("modifyMills", time);

			// The argument's id is concatenated into the where clause to pick the row, and regDate
			// is left out so the creation stamp is kept; result stays 0 unless the handler reports
			// a positive count.
			result = dbHandler.update("TBL_SERVER", values, "id=" + serverInfoData.id, null);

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
		// Ids of zero or below fail fast with DAOException, and positive ids are bound through the
		// ? placeholder instead of concatenation.
		if (id <= 0) {
			throw new DAOException("invalide id");
		}
		DatabaseHandler dbHandler = null;
		int result = 0;
		try {
			dbHandler = new DatabaseHandler(context);

			// The catch below is empty, so a failure here leaves result at 0 and the method
			// returns false with no trace printed.
			result = dbHandler.delete("TBL_SERVER", "id=?", new String[] { String.valueOf(id) });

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

			// Clears TBL_SERVER as a whole through the handler; as in delete, any exception is
			// dropped and yields false.
			result = dbHandler.deleteTable("TBL_SERVER");

		} catch (Exception e) {
		} finally {
			if (dbHandler != null)
				dbHandler.close();
		}
		return (result > 0) ? true : false;
		
	}
	
	/**
	 * 서버 전체 정보
	 * 
	 * @param context
	 * @return 조회 결과, 없으면 null
	 */
	public ArrayList<CacheFileData>  selectAll(Context context) {
		ArrayList<CacheFileData> resultData = null;
		DatabaseHandler dbHandler = null;
		Cursor cursor = null;
		try {
			dbHandler = new DatabaseHandler(context);

			 // Only rows with userYN='Y' come back, sorted by localYN, and the query selects more
			 // columns than the loop below reads.
			 String query = "\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nipDomain,\t\nuserID,\t\nuserIdSave,\t\nuserPassword,\t\nuserPwdSave,\t\nserverPort,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills,\t\nlocalYN,\nuserYN,\t\nrefServerInfo\t\t\n\tFROM TBL_SERVER\t\n\tWHERE userYN='Y'\n   ORDER BY localYN";
			 
			cursor = dbHandler.rawQuery(query, null);

			 

			// An empty result or a failed query leaves resultData null rather than an empty list,
			// so callers must check for null.
			if (cursor != null && cursor.getCount() > 0) {
				resultData = new ArrayList<CacheFileData>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
				   
					CacheFileData serverInfo = new CacheFileData();
					// Of the selected columns, only id, modifyDate, modifyMills and regDate are
					// copied into each CacheFileData.
					serverInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					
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
			// The cursor is passed to close here, unlike in the write methods, so it is released
			// along with the handler even when the loop threw.
			if (dbHandler != null)
				dbHandler.close(cursor);
		}
		return resultData;
	}
	
}
