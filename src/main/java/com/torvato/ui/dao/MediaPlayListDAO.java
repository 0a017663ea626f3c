/*
 * Stores playlists and their items in two SQLite tables through DatabaseHandler. TBL_PLAYLIST_INFO
 * holds one header row per playlist, and TBL_PLAYLIST_CONTS holds the items, linked to their
 * playlist by listID. Each public method opens its own DatabaseHandler and closes it in finally,
 * and writes that touch many rows run in one transaction that commits only when every step
 * succeeds. Argument checks throw DAOException or DAOParamsNullPointerException, while most
 * database errors are logged and come back as false, null or 0. Playlists are scoped by category,
 * location and serverID, and local playlists (location 0) ignore serverID.
 */
package com.torvato.ui.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.dao.manager.DAOException;
import com.torvato.lib.dao.manager.DAOParamsNullPointerException;
import com.torvato.lib.dao.manager.DatabaseHandler;
import com.torvato.lib.xml.ThumbnailImageUrlHelper;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.ui.vo.LocalData;
import com.torvato.ui.vo.MediaData;
import com.torvato.ui.vo.PlayListInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class MediaPlayListDAO {

	/**
	 * Marks a MediaData whose id is this value as an item not yet stored; playlistContsAllUpdate
	 * gives such items a fresh regDate instead of keeping their own.
	 */
	public static final int NEW_PLAYLIST_CONTENTS = -100;

	private SqlQuery sqlQuery = new SqlQuery();

	/**
	 * Builds the thumbnail URL stored for each remote music item in the bulk insertPlayListConts.
	 */
	protected ThumbnailImageUrlHelper thumbnailImageUrlHelper = new ThumbnailImageUrlHelper();

	/**
	 * PlayList 저장<br/>
	 * 중복 버전
	 * 
	 * @param context
	 * @param playlistInfoData
	 * @return
	 */
	public boolean insertPlayList(Context context, PlayListInfo playlistInfoData) {
		// Holds the row id returned by insert and stays 0 if anything in the try block throws, so
		// the method returns false both for a failed insert and for an exception.
		long ret = 0;
		if (playlistInfoData == null) {
			throw new DAOParamsNullPointerException("PlayListInfo null pointer");
		}

		// A serverId of 0 is rejected for local playlists too, so callers must set a nonzero
		// serverId even when location is local.
		if (playlistInfoData.serverId == 0) {
			throw new DAOException("PlayListInfo serverid 0");
		}
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(context);

			// One instant feeds regDate, modifyDate and modifyMills, so the formatted dates and
			// the epoch milliseconds always describe the same moment.
			long nowTime = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nowTime);

			// The date pattern comes from the datetime_format string resource, so changing that
			// resource changes how every stored date string looks.
			String now = new SimpleDateFormat(
					context.getResources().getString(R.string.datetime_format)).format(cal
					.getTime());

			ContentValues cv = new ContentValues();
			cv.put("location", playlistInfoData.location);
			cv.put("serverID", playlistInfoData.serverId);
			cv.put("listName", playlistInfoData.playListName);
			cv.put("category", playlistInfoData.category);

			cv.put("regDate", now);
			cv.put("modifyDate", now);
			cv.put("modifyMills", nowTime);
			ret = db.insert("TBL_PLAYLIST_INFO", cv);

		} catch (Exception e) {
			// failure is reported through the return value
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// SQLite row ids of a successful insert are positive, so any value above 0 means the row
		// was written.
		return ret > 0;
	}

	/**
	 * PlayList 저장<br/>
	 * 중복 버전
	 * 
	 * @param context
	 * @param isLocal
	 * @param playlistData
	 * @return
	 */
	public PlayListInfo insertPlayListExt(final Context context, final boolean isLocal,
			final PlayListInfo playlistData) {
		if (playlistData == null) {
			throw new DAOParamsNullPointerException("PlayListInfo null pointer");
		}

		if (playlistData.serverId == 0) {
			throw new DAOException("PlayListInfo serverid 0");
		}

		// A fresh object carries the outcome in errorCode: 1 means a playlist with the same name
		// already exists, 2 means the insert failed, 3 means the read-back failed, and 0 means
		// success with the stored row filled in.
		PlayListInfo playlistReturnData = new PlayListInfo();
		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(context);
			// The duplicate check, the insert and the read-back share one transaction, so a
			// failure after the insert leaves no half-created playlist behind.
			db.beginTransaction();

			playlistReturnData.errorCode = 1;
			// Uses the private checkPlayList that takes the open handler, so the count sees the
			// same transaction; for a local playlist the name only has to be unique within the
			// category, for a remote one within the category and serverID.
			if (0 < checkPlayList(db, isLocal, playlistData.category, playlistData.serverId,
					playlistData.playListName)) {
				// 동명이 존재 한다.
				return playlistReturnData;
			}
			// The code is raised before each step, so on an early return or an exception the
			// caller can tell which step was reached.
			playlistReturnData.errorCode = 2;
			long nowTime = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nowTime);

			String now = new SimpleDateFormat(
					context.getResources().getString(R.string.datetime_format)).format(cal
					.getTime());

			ContentValues cv = new ContentValues();
			cv.put("location", playlistData.location);
			cv.put("serverID", playlistData.serverId);
			cv.put("listName", playlistData.playListName);
			cv.put("category", playlistData.category);

			cv.put("regDate", now);
			cv.put("modifyDate", now);
			cv.put("modifyMills", nowTime);
			// An early return here skips setTransactionSuccessful, so the finally block rolls
			// back.
			if (db.insert("TBL_PLAYLIST_INFO", cv) < 1) {
				return playlistReturnData;
			}
			playlistReturnData.errorCode = 3;

			// Reads the new row back through the same handler so the caller gets its generated id.
			// category is parsed from String to int here, so a non-numeric category throws, the
			// catch logs it, the transaction rolls back and the earlier object with errorCode 3 is
			// returned.
			playlistReturnData = selectPlayList(db, isLocal,
					Integer.parseInt(playlistData.category), playlistData.serverId,
					playlistData.playListName);

			playlistReturnData.errorCode = 0;
			// Marks the transaction to commit only after the read-back has worked; endTransaction
			// in finally then commits, and on every other path it rolls back.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Logger.e("insertPlayListExt", e);
		} finally {
			// endTransaction runs on every path, including the early returns above, so no
			// transaction is left open when the handler is closed.
			if (db != null) {
				db.endTransaction();
			}
			if (db != null) {
				db.close();
			}
		}

		return playlistReturnData;
	}

	/**
	 * PlayList 수정
	 * 
	 * @param context
	 * @param playlistData
	 * @return
	 */
	public boolean updatePlayList(Context context, PlayListInfo playlistData) {
		int ret = 0;
		if (playlistData == null) {
			throw new DAOParamsNullPointerException("PlayListInfo null pointer");
		}
		if (playlistData.serverId == 0) {
			throw new DAOException("PlayListInfo serverid 0");
		}

		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(context);

			long nowTime = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nowTime);

			String now = new SimpleDateFormat(
					context.getResources().getString(R.string.datetime_format)).format(cal
					.getTime());

			ContentValues cv = new ContentValues();

			// The id goes into the values handed to update together with the other columns;
			// regDate is left out so the creation date stays as stored, and only modifyDate and
			// modifyMills are refreshed.
			cv.put("id", playlistData.id);

			cv.put("location", playlistData.location);
			cv.put("serverID", playlistData.serverId);
			cv.put("listName", playlistData.playListName);
			cv.put("category", playlistData.category);

			cv.put("modifyDate", now);
			cv.put("modifyMills", nowTime);
			ret = db.update("TBL_PLAYLIST_INFO", cv);

		} catch (Exception e) {
			Logger.e("updatePlayList", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// update returns the number of changed rows, so false means no row changed or an exception
		// was logged.
		return ret > 0;
	}

	/**
	 * PlayList 삭제
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public boolean deletePlayList(Context context, int id) {
		int ret = 0;
		// Ids start at 1 in SQLite, so zero or a negative id can never match a row and is rejected
		// before the database is opened.
		if (id <= 0) {
			throw new DAOException("invalide id");
		}

		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(context);

			// Only the header row is removed; the items in TBL_PLAYLIST_CONTS that point to this
			// id stay in place. The list overload below removes both.
			ret = db.delete("TBL_PLAYLIST_INFO", "id=?",
					new String[] { String.valueOf(id) });

		} catch (Exception e) {
			Logger.e("deletePlayList", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return ret > 0;

	}

	/**
	 * 플레이리스트 삭제<br/>
	 * 플레이리스트가 삭제 되는 것으로 해당 컨턴트 또한 삭제 한다.
	 * 
	 * @param context
	 * @param playlistInfo
	 * @return
	 */
	public boolean deletePlayList(Context context, List<PlayListInfo> playlistInfo) {
		// A null or empty list throws instead of returning false.
		if (playlistInfo == null || playlistInfo.size() < 1) {
			throw new DAOException("invalide id");
		}

		DatabaseHandler db = null;
		boolean isResult = false;
		try {
			db = new DatabaseHandler(context);
			db.beginTransaction();
			for (PlayListInfo data : playlistInfo) {
				// Items are deleted only when the header delete actually removed a row, so an id
				// that no longer exists costs no second delete.
				if (0 < db.delete("TBL_PLAYLIST_INFO", "id=?",
						new String[] { String.valueOf(data.id) })) {
					db.delete("TBL_PLAYLIST_CONTS",
							"listID=?",
							new String[] { String.valueOf(data.id) });
				}
			}
			// All deletes commit together or not at all; the result is true even when none of the
			// ids matched, because it only reports that no exception happened.
			db.setTransactionSuccessful();
			isResult = true;
		} catch (Exception e) {
			Logger.e("deletePlayList playlistInfo all delete", e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			if (db != null) {
				db.close();
			}
		}
		return isResult;
	}

	/**
	 * 전체 플레이 리스트 
	 * 
	 * @param context
	 * @return
	 */
	public ArrayList<PlayListInfo> selectPlayListAll(Context context) {
		// Stays null when the table is empty or the query fails, so callers get null and never an
		// empty list and must check for it.
		ArrayList<PlayListInfo> resultData = null;

		DatabaseHandler db = null;
		Cursor cursor = null;
		try {
			db = new DatabaseHandler(context);

			// The tabs and newlines in the SQL text only lay it out; SQLite treats them as
			// whitespace.
			cursor = db
					.rawQuery(
							"\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nlocation,\t\nserverID,\t\nlistName,\t\ncategory,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\n\tFROM TBL_PLAYLIST_INFO\t\n",
							null);
			// moveToFirst then isAfterLast walks every row once; the count check keeps an empty
			// cursor from producing an empty list.
			if (cursor != null && cursor.getCount() > 0) {
				resultData = new ArrayList<PlayListInfo>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					PlayListInfo playlistInfo = new PlayListInfo();

					playlistInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					playlistInfo.location = cursor.getInt(cursor
							.getColumnIndexOrThrow("location"));
					playlistInfo.serverId = cursor.getInt(cursor
							.getColumnIndexOrThrow("serverID"));
					playlistInfo.playListName = cursor.getString(cursor
							.getColumnIndexOrThrow("listName"));
					playlistInfo.category = cursor.getString(cursor
							.getColumnIndexOrThrow("category"));
					playlistInfo.modifyDate = cursor.getString(cursor
							.getColumnIndexOrThrow("modifyDate"));
					playlistInfo.modifyMills = cursor.getLong(cursor
							.getColumnIndexOrThrow("modifyMills"));
					playlistInfo.regDate = cursor.getString(cursor
							.getColumnIndexOrThrow("regDate"));
					resultData.add(playlistInfo);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.e("selectPlayListAll 340", e);
		} finally {
			if (db != null) {
				// close(cursor) is passed the cursor even when it is null, since the query may
				// have thrown before it was assigned.
				db.close(cursor);
			}
		}
		return resultData;
	}

	/**
	 * 카테고리 별 전체 플레이 리스트 
	 * 
	 * @param context
	 * @param category
	 * @return
	 */
	public ArrayList<PlayListInfo> selectPlayListAll(Context context, int category) {

		ArrayList<PlayListInfo> resultData = null;

		DatabaseHandler db = null;
		Cursor cursor = null;
		try {
			db = new DatabaseHandler(context);

			// category is bound as its decimal string, for example 3 becomes "3", and SQLite
			// compares it with the stored category value.
			cursor = db.rawQuery(
					"\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nlocation,\t\nserverID,\t\nlistName,\t\ncategory,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\n\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?",
					new String[] { String.valueOf(category) });
			if (cursor != null && cursor.getCount() > 0) {
				resultData = new ArrayList<PlayListInfo>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					PlayListInfo playlistInfo = new PlayListInfo();

					playlistInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					playlistInfo.location = cursor.getInt(cursor
							.getColumnIndexOrThrow("location"));
					playlistInfo.serverId = cursor.getInt(cursor
							.getColumnIndexOrThrow("serverID"));
					playlistInfo.playListName = cursor.getString(cursor
							.getColumnIndexOrThrow("listName"));
					playlistInfo.category = cursor.getString(cursor
							.getColumnIndexOrThrow("category"));

					playlistInfo.modifyDate = cursor.getString(cursor
							.getColumnIndexOrThrow("modifyDate"));
					playlistInfo.modifyMills = cursor.getLong(cursor
							.getColumnIndexOrThrow("modifyMills"));
					playlistInfo.regDate = cursor.getString(cursor
							.getColumnIndexOrThrow("regDate"));
					resultData.add(playlistInfo);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.e("selectPlayListAll 397", e);
		} finally {
			if (db != null) {
				db.close(cursor);
			}
		}
		return resultData;
	}

	/**
	 * <pre>
	 * 카테고리 별 플레이 리스트 조회
	 * 
	 * </pre>
	 * 
	 * @param context
	 * @param isLocal
	 * @param category
	 * @param serverID
	 * @return
	 */
	public ArrayList<PlayListInfo> selectPlayListAll(Context context, boolean isLocal, int category,
			int serverID) {
		ArrayList<PlayListInfo> resultData = null;

		DatabaseHandler db = null;
		Cursor cursor = null;
		try {
			db = new DatabaseHandler(context);
			// The default query is for server playlists: location 1 and the given serverID. The
			// local branch below swaps in a query on location 0 that has no serverID placeholder,
			// so the argument array must shrink to match.
			String sqlQuery2 = "\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nlocation,\t\nserverID,\t\nlistName,\t\ncategory,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\t\n\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='1'\t\n   AND serverID=?";
			String[] args;
			if (isLocal) {
				sqlQuery2 = "\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nlocation,\t\nserverID,\t\nlistName,\t\ncategory,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\t\n\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='0'\t";
				args = new String[] { String.valueOf(category) };
			} else {
				// The argument order must follow the placeholders: category first, then serverID.
				args = new String[] { String.valueOf(category), String.valueOf(serverID) };
			}

			cursor = db.rawQuery(sqlQuery2, args);
			if (cursor != null && cursor.getCount() > 0) {
				resultData = new ArrayList<PlayListInfo>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					PlayListInfo playlistInfo = new PlayListInfo();

					playlistInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					playlistInfo.location = cursor.getInt(cursor
							.getColumnIndexOrThrow("location"));
					playlistInfo.serverId = cursor.getInt(cursor
							.getColumnIndexOrThrow("serverID"));
					playlistInfo.playListName = cursor.getString(cursor
							.getColumnIndexOrThrow("listName"));
					playlistInfo.category = cursor.getString(cursor
							.getColumnIndexOrThrow("category"));
					playlistInfo.modifyDate = cursor.getString(cursor
							.getColumnIndexOrThrow("modifyDate"));
					playlistInfo.modifyMills = cursor.getLong(cursor
							.getColumnIndexOrThrow("modifyMills"));
					playlistInfo.regDate = cursor.getString(cursor
							.getColumnIndexOrThrow("regDate"));
					resultData.add(playlistInfo);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.e("selectPlayListAll", e);
		} finally {
			if (db != null) {
				db.close(cursor);
			}
		}
		return resultData;
	}

	/**
	 * 플레이 리스트 조회
	 * 
	 * @param context
	 * @param isLocal
	 * @param category
	 * @param serverID
	 * @param playlistName
	 * @return
	 */
	public PlayListInfo selectPlayList(Context context, boolean isLocal, int category, int serverID,
			String playlistName) {
		PlayListInfo resultData = null;

		DatabaseHandler db = null;
		Cursor cursor = null;
		try {
			db = new DatabaseHandler(context);

			// Same location split as the list query, with listName added as a last condition, so
			// the name is matched exactly.
			String sqlQuery2 = "\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nlocation,\t\nserverID,\t\nlistName,\t\ncategory,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\t\n\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='1'\t\n   AND serverID=?   AND listName=?";
			String[] args;
			if (isLocal) {
				sqlQuery2 = "\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nlocation,\t\nserverID,\t\nlistName,\t\ncategory,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\t\n\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='0'\t   AND listName=?";
				// For local playlists serverID is not bound at all, so any value passed for it is
				// ignored.
				args = new String[] { String.valueOf(category), playlistName };
			} else {
				args = new String[] { String.valueOf(category), String.valueOf(serverID),
						playlistName };
			}
			cursor = db.rawQuery(sqlQuery2, args);

			// Only the first matching row is read; with duplicate names the others are ignored,
			// and null comes back when nothing matches or the query fails.
			if (cursor != null && cursor.getCount() > 0) {
				resultData = new PlayListInfo();
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					resultData.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					resultData.location = cursor.getInt(cursor
							.getColumnIndexOrThrow("location"));
					resultData.serverId = cursor.getInt(cursor
							.getColumnIndexOrThrow("serverID"));
					resultData.playListName = cursor.getString(cursor
							.getColumnIndexOrThrow("listName"));
					resultData.category = cursor.getString(cursor
							.getColumnIndexOrThrow("category"));
					resultData.modifyDate = cursor.getString(cursor
							.getColumnIndexOrThrow("modifyDate"));
					resultData.modifyMills = cursor.getLong(cursor
							.getColumnIndexOrThrow("modifyMills"));
					resultData.regDate = cursor.getString(cursor
							.getColumnIndexOrThrow("regDate"));
				}
			}
		} catch (Exception e) {
			Logger.e("selectPlayList", e);
		} finally {
			if (db != null) {
				db.close(cursor);
			}
		}
		return resultData;
	}

	/**
	 * 플레이 리스트 조회 <br/>
	 * 트랜 젝션용 
	 * 
	 * @param db
	 * @param isLocal
	 * @param category
	 * @param serverID
	 * @param playlistName
	 * @return
	 * @throws Exception
	 */
	public PlayListInfo selectPlayList(DatabaseHandler db, boolean isLocal, int category, int serverID,
			String playlistName) throws Exception {
		// This variant works on a handler the caller already opened, typically inside a
		// transaction, so it closes only its cursor and leaves the handler and transaction to the
		// caller.
		PlayListInfo resultData = null;
		Cursor cursor = null;
		try {
			String sqlQuery2 = "\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nlocation,\t\nserverID,\t\nlistName,\t\ncategory,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\t\n\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='1'\t\n   AND serverID=?   AND listName=?";
			String[] args;
			if (isLocal) {
				sqlQuery2 = "\tSELECT \t\t\t\t\t\t\t\t\nid,\t\nlocation,\t\nserverID,\t\nlistName,\t\ncategory,\t\nregDate,\t\nmodifyDate,\t\nmodifyMills\t\t\n\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='0'\t   AND listName=?";
				args = new String[] { String.valueOf(category), playlistName };
			} else {
				args = new String[] { String.valueOf(category), String.valueOf(serverID),
						playlistName };
			}
			cursor = db.rawQuery(sqlQuery2, args);

			if (cursor != null && cursor.getCount() > 0) {
				resultData = new PlayListInfo();
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					resultData.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					resultData.location = cursor.getInt(cursor
							.getColumnIndexOrThrow("location"));
					resultData.serverId = cursor.getInt(cursor
							.getColumnIndexOrThrow("serverID"));
					resultData.playListName = cursor.getString(cursor
							.getColumnIndexOrThrow("listName"));
					resultData.category = cursor.getString(cursor
							.getColumnIndexOrThrow("category"));
					resultData.modifyDate = cursor.getString(cursor
							.getColumnIndexOrThrow("modifyDate"));
					resultData.modifyMills = cursor.getLong(cursor
							.getColumnIndexOrThrow("modifyMills"));
					resultData.regDate = cursor.getString(cursor
							.getColumnIndexOrThrow("regDate"));
				}
			}
		} catch (Exception e) {
			// Failures are rethrown instead of logged so the caller's catch runs and its
			// transaction is not marked successful.
			throw new Exception();
		} finally {
			// Only the cursor is closed; closing the shared handler here would end the caller's
			// transaction.
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultData;
	}

	/**
	 * 플레이 리스트 개수 체크 
	 * 
	 * @param context
	 * @param isLocal
	 * @param category
	 * @param serverID
	 * @param playlistName
	 * @return
	 */
	public int checkPlayList(Context context, boolean isLocal, int category, int serverID,
			String playlistName) {
		// Returns 0 both when no playlist matches and when the query fails, so 0 does not prove
		// the name is free.
		int cnt = 0;
		DatabaseHandler db = null;
		Cursor cursor = null;
		try {
			db = new DatabaseHandler(context);

			// COUNT always yields exactly one row, and the alias CNT is the column name read
			// below.
			String sqlQuery2 = " SELECT COUNT(id) AS CNT\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='1'\t\n   AND serverID=?   AND listName=?";
			String[] args;
			if (isLocal) {
				// Local lookups drop the serverID condition, so the argument list has two entries
				// instead of three.
				sqlQuery2 = " SELECT COUNT(id) AS CNT\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='0'\t   AND listName=?";
				args = new String[] { String.valueOf(category), playlistName };
			} else {
				args = new String[] { String.valueOf(category), String.valueOf(serverID),
						playlistName };
			}

			cursor = db.rawQuery(sqlQuery2, args);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					cnt = cursor.getInt(cursor.getColumnIndexOrThrow("CNT"));
				}
			}
		} catch (Exception e) {
			Logger.e("checkPlayList", e);
		} finally {
			if (db != null) {
				db.close(cursor);
			}
		}
		return cnt;
	}

	/**
	 * 플레이 리스트 개수 체크 
	 * 
	 * @param db
	 * @param isLocal
	 * @param category
	 * @param serverId
	 * @param playlistName
	 * @return
	 * @throws Exception 
	 */
	private int checkPlayList(DatabaseHandler db, boolean isLocal,
			String category, int serverId, String playlistName) throws Exception {
		// Transaction variant used by insertPlayListExt; category arrives as the stored String and
		// is bound unchanged.
		int cnt = 0;
		Cursor cursor = null;
		try {
			String sqlQuery2 = " SELECT COUNT(id) AS CNT\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='1'\t\n   AND serverID=?   AND listName=?";
			String[] args;
			if (isLocal) {
				sqlQuery2 = " SELECT COUNT(id) AS CNT\tFROM TBL_PLAYLIST_INFO\t\n\tWHERE category=?\t\n   AND location='0'\t   AND listName=?";
				args = new String[] { String.valueOf(category), playlistName };
			} else {
				args = new String[] { String.valueOf(category), String.valueOf(serverId),
						playlistName };
			}

			cursor = db.rawQuery(sqlQuery2, args);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					cnt = cursor.getInt(cursor.getColumnIndexOrThrow("CNT"));
				}
			}
		} catch (Exception e) {
			// Rethrown so insertPlayListExt's catch sees the failure and its transaction rolls
			// back.
			throw new Exception();
		} finally {
			if (cursor != null) {
				// The handler belongs to the caller, so only the cursor is released.
				cursor.close();
			}
		}
		return cnt;
	}

	
	/**
	 * <pre>
	 * 플레이 리스트 컨턴츠 저장
	 * 
	 * </pre>
	 * 
	 * @param context
	 * @param mediaData
	 * @return
	 */
	public boolean insertPlayListConts(Context context, MediaData mediaData) {
		// Stays 0 if the insert fails or throws, which makes the method return false.
		long ret = 0;
		if (mediaData == null) {
			throw new DAOParamsNullPointerException("MediaData null pointer");
		}

		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(context);

			long nowTime = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nowTime);

			String now = new SimpleDateFormat(
					context.getResources().getString(R.string.datetime_format)).format(cal
					.getTime());

			ContentValues cv = new ContentValues();
			// listID must hold the id of an existing TBL_PLAYLIST_INFO row for the item to show up
			// in selectPlayListConts for that playlist.
			cv.put("listID", mediaData.playlistId);
			cv.put("name", mediaData.fileName);
			cv.put("path", mediaData.file_path);
			cv.put("location", mediaData.location);

			cv.put("fileRegDate", mediaData.fileRegDate);
			cv.put("thumbnail", mediaData.thumbnailPath);

			cv.put("galleryID", mediaData.galleryId);
			cv.put("artist", mediaData.artist);
			cv.put("albumID", mediaData.albumId);
			cv.put("album", mediaData.album);
			cv.put("genre", mediaData.genre);

			cv.put("albumArt", mediaData.albumArtPath);
			cv.put("duration", mediaData.duration);

			cv.put("regDate", now);
			cv.put("modifyDate", now);
			cv.put("modifyMills", nowTime);
			ret = db.insert("TBL_PLAYLIST_CONTS", cv);

		} catch (Exception e) {
			Logger.e("insertPlayListConts", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return ret > 0;
	}
	
	/**
	 * <pre>
	 * 플레이 리스트 데이터 대량 입력
	 * 
	 * </pre>
	 * 
	 * @param context
	 * @param isLocal
	 * @param playlistId
	 * @param dataList
	 * @return
	 */
	public boolean insertPlayListConts(Context context, boolean isLocal, int playlistId,
			List<IData> dataList) {
		// A null list throws, while an empty list commits an empty transaction and returns true.
		if (dataList == null) {
			throw new DAOParamsNullPointerException("MediaData null pointer");
		}

		DatabaseHandler db = null;
		boolean isReuslt = false;
		try {
			db = new DatabaseHandler(context);
			// Every row of the batch is inserted in one transaction, so a failure on any item
			// discards the items already inserted in this call.
			db.beginTransaction();

			long nowTime = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nowTime);

			String now = new SimpleDateFormat(
					context.getResources().getString(R.string.datetime_format)).format(cal
					.getTime());

			Iterator<IData> iter = dataList.iterator();
			// isLocal decides how every element is cast: LocalData when true, BrowserData when
			// false. An element of the other type throws ClassCastException, which is caught and
			// rolls back the whole batch.
			if (isLocal) {
				while (iter.hasNext()) {
					LocalData data_new = (LocalData) iter.next();
					// Only items the user checked are stored; unchecked ones are skipped without
					// any error.
					if (data_new.isChecked()) {
						ContentValues cv = new ContentValues();
						cv.put("listID", playlistId);
						cv.put("name", data_new.dcTitle);
						cv.put("path", data_new.filePath);
						// Local items are stored with location 0 and the literal "N/A" for
						// thumbnail and albumArt.
						cv.put("location", 0);

						cv.put("fileRegDate", data_new.dcDate);
						cv.put("thumbnail", "N/A");

						cv.put("galleryID", data_new.id);
						cv.put("artist", data_new.artist);
						cv.put("albumID", data_new.albumId);
						cv.put("album", data_new.album);
						cv.put("genre", data_new.genre);
						cv.put("albumArt", "N/A");
						cv.put("duration", data_new.fixedDuration);

						cv.put("regDate", now);
						cv.put("modifyDate", now);
						cv.put("modifyMills", nowTime);
						db.insert("TBL_PLAYLIST_CONTS", cv);

					}
				}
			} else {
				String urlThumbnail = null;
				while (iter.hasNext()) {
					BrowserData data_old = (BrowserData) iter.next();
					if (data_old.isChecked()) {
	
						ContentValues cv = new ContentValues();
	
						String urlMp3 = "";
	
						cv.put("listID", playlistId);
						cv.put("name", data_old.dcTitle);
						// The first resource supplies path and duration, so an item with no
						// resources is stored without them.
						if (data_old.res != null) {
							int resSize = data_old.res.size();
							if (resSize > 0) {
								cv.put("path", data_old.res.get(0).importUri);
								cv.put("duration", data_old.res.get(0).fixedDuration);
								// Keeps the full import URL, which is stored as path unless both
								// cuts below succeed.
								urlMp3 = data_old.res.get(0).importUri;
	
								// keep only the path part of the URL
								if (!StringUtil.isTrimEmpty(urlMp3)) {
									int searchIndex = urlMp3.indexOf('.');
									int searchMax = urlMp3.length();
									if (searchIndex >= 0 && searchIndex < searchMax) {
										urlMp3 = urlMp3
												.substring(searchIndex, searchMax);
	
										searchIndex = urlMp3.indexOf('/');
										searchMax = urlMp3.length();
										if (searchIndex >= 0 && searchIndex < searchMax) {
											urlMp3 = urlMp3.substring(searchIndex, searchMax);
											cv.put("path", urlMp3);
										}
									}
								}
	
								// A second resource is used as album art only when its
								// protocolInfo starts with the image prefix "http-get:*:image/";
								// otherwise no albumArt is stored for the item.
								if (resSize > 1) {
									String albumArt_Info_old = data_old.res.get(1).protocolInfo;
	
									if (albumArt_Info_old.startsWith("http-get:*:image/")) {
										cv.put("albumArt", data_old.res.get(1).importUri);
									}
								}
							}
						}
						// Server items are stored with location 2, which differs from the 0 and 1
						// that the playlist queries filter on for TBL_PLAYLIST_INFO.
						cv.put("location", 2);
	
						cv.put("fileRegDate", data_old.dcDate);
						// The thumbnail URL comes from the helper for the music menu type and is
						// built from the whole BrowserData item.
						cv.put("thumbnail", thumbnailImageUrlHelper.getImageUrl(EnumClass.MenuType.MUSIC, data_old));
	
						if (!StringUtil.isTrimEmpty(urlThumbnail)) {
							int searchIndex = urlThumbnail.indexOf('.');
							int searchMax = urlThumbnail.length();
							if (searchIndex < searchMax) {
								urlThumbnail = urlThumbnail.substring(searchIndex, searchMax);
	
								searchIndex = urlThumbnail.indexOf('/');
								searchMax = urlThumbnail.length();
								if (searchIndex < searchMax) {
									urlThumbnail = urlThumbnail.substring(searchIndex, searchMax);
	
									cv.put("thumbnail", urlThumbnail);
								}
							}
						}
	
						cv.put("galleryID", data_old.id);
						cv.put("artist", data_old.upnpArtist);
						// Server items have no album id here, so the string "-1" is stored in its
						// place.
						cv.put("albumID", "-1");
						cv.put("album", data_old.upnpAlbum);
						cv.put("genre", data_old.upnpGenre);
	
						cv.put("regDate", now);
						cv.put("modifyDate", now);
						cv.put("modifyMills", nowTime);
						db.insert("TBL_PLAYLIST_CONTS", cv);
					}
				}
			}
			// The flag is set only after every item is inserted, so any exception leaves it false
			// and the batch rolled back.
			isReuslt = true;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e("insertPlayListConts 2", e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			if (db != null) {
				db.close();
			}

		}
		return isReuslt;
	}
	
	/**
	 * <pre>
	 * 해당 플레이리스트 데이터 전부 변경
	 * 
	 * </pre>
	 * 
	 * @param context
	 * @param playlistId
	 * @param dataList
	 * @return
	 */
	public boolean playlistContsAllUpdate(Context context, int playlistId,
			List<MediaData> dataList) {
		if (dataList == null) {
			throw new DAOParamsNullPointerException("MediaData null pointer");
		}

		DatabaseHandler db = null;
		boolean isReuslt = false;
		try {
			db = new DatabaseHandler(context);
			db.beginTransaction();

			long nowTime = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nowTime);

			String now = new SimpleDateFormat(
					context.getResources().getString(R.string.datetime_format)).format(cal
					.getTime());
			// Existing items of the playlist are deleted first and the list is re-inserted inside
			// the same transaction, so a failure part way restores the previous contents.
			db.delete("TBL_PLAYLIST_CONTS", "listID=?",
					new String[] { String.valueOf(playlistId) });

			
			
			Iterator<MediaData> iter = dataList.iterator();
			while (iter.hasNext()) {
				MediaData data_new = iter.next();
				ContentValues cv = new ContentValues();
				// listID is taken from each item, not from the playlistId argument, so items must
				// carry the same playlist id for them to replace the deleted rows.
				cv.put("listID", data_new.playlistId);
				cv.put("name", data_new.fileName);
				cv.put("path", data_new.file_path);
				cv.put("location", data_new.location);

				cv.put("fileRegDate", data_new.fileRegDate);
				cv.put("thumbnail", data_new.thumbnailPath);

				cv.put("galleryID", data_new.galleryId);
				cv.put("artist", data_new.artist);
				cv.put("albumID", data_new.albumId);
				cv.put("album", data_new.album);
				cv.put("genre", data_new.genre);
				cv.put("albumArt", data_new.albumArtPath);
				cv.put("duration", data_new.duration);

				cv.put("modifyDate", now);
				cv.put("modifyMills", nowTime);

				// New items get the current time as regDate, while items that were stored before
				// keep their original date; for example an item with id -100 gets now, and an item
				// with id 17 keeps its own regDate.
				if (NEW_PLAYLIST_CONTENTS == data_new.id) {
					cv.put("regDate", now);
				} else {
					cv.put("regDate", data_new.regDate);
				}
				db.insert("TBL_PLAYLIST_CONTS", cv);

			}
			// Set only after every item is inserted; any exception leaves it false and the
			// transaction uncommitted.
			isReuslt = true;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e("insertPlayListConts 2", e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			if (db != null) {
				db.close();
			}

		}
		return isReuslt;
	}

	/**
	 * <pre>
	 * 해당 플레이리스트 Contents Data 전부 변경
	 * 
	 * </pre>
	 * 
	 * @param context
	 * @param playlistId
	 * @param mediaArray
	 * @return
	 */
	public boolean updatePlayListConts(Context context, int playlistId,
			ArrayList<MediaData> mediaArray) {
		boolean result = false;
		if (mediaArray == null) {
			throw new DAOParamsNullPointerException("MediaData null pointer");
		}
		// A playlistId of zero or less cannot name a stored playlist, so it is rejected before the
		// existing items are deleted.
		if (playlistId <= 0) {
			throw new DAOException("invalide playlist Id");
		}

		DatabaseHandler db = null;
		try {
			db = new DatabaseHandler(context);
			db.beginTransaction();
			// The delete runs inside the transaction, so the old items come back if any insert
			// below fails.
			db.delete("TBL_PLAYLIST_CONTS", "listID=?",
					new String[] { String.valueOf(playlistId) });
			long nowTime = System.currentTimeMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(nowTime);

			String now = new SimpleDateFormat(
					context.getResources().getString(R.string.datetime_format)).format(cal
					.getTime());

			Iterator<MediaData> iter = mediaArray.iterator();
			while (iter.hasNext()) {
				MediaData nasData = iter.next();
				ContentValues cv = new ContentValues();

				// Unlike playlistContsAllUpdate, every item is forced to the playlistId argument,
				// whatever listID the item carries.
				cv.put("listID", playlistId);
				cv.put("name", nasData.fileName);
				cv.put("path", nasData.file_path);
				cv.put("location", nasData.location);

				cv.put("fileRegDate", nasData.fileRegDate);
				cv.put("thumbnail", nasData.thumbnailPath);

				cv.put("galleryID", nasData.galleryId);
				cv.put("artist", nasData.artist);
				cv.put("albumID", nasData.albumId);
				cv.put("album", nasData.album);
				cv.put("genre", nasData.genre);

				cv.put("albumArt", nasData.albumArtPath);
				cv.put("duration", nasData.duration);
				// A blank or whitespace-only regDate counts as a new item and gets the current
				// time; any other value is kept.
				if (StringUtil.isTrimEmpty(nasData.regDate)) {
					cv.put("regDate", now);
				} else {
					cv.put("regDate", nasData.regDate);
				}
				cv.put("modifyDate", now);
				cv.put("modifyMills", nowTime);

				db.insert("TBL_PLAYLIST_CONTS", cv);
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			Logger.e("updatePlayListConts", e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
			if (db != null) {
				db.close();
			}

		}
		return result;
	}

	/**
	 * <pre>
	 * 플레이리스트 컨턴츠 삭제
	 * 
	 * </pre>
	 * 
	 * @param context
	 * @param playlistId
	 * @return
	 */
	public boolean deletePlayListConts(Context context, int playlistId) {
		int result = 0;
		if (playlistId <= 0) {
			throw new DAOException("invalide id");
		}

		DatabaseHandler db = null;

		try {
			db = new DatabaseHandler(context);
			// Removes every item of the playlist and leaves its header row in TBL_PLAYLIST_INFO.
			result = db.delete("TBL_PLAYLIST_CONTS", "listID=?",
					new String[] { String.valueOf(playlistId) });

		} catch (Exception e) {
			Logger.e("deletePlayListConts", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// An empty playlist deletes nothing and returns false, the same result as a failed delete.
		return result > 0;
	}

	/**
	 * 전체 플레이 리스트 조회
	 * 
	 * @param context
	 * @return
	 */
	public ArrayList<MediaData> selectPlayListContsAll(Context context) {
		// Returns the items of every playlist, or null when the table is empty or the query fails.
		ArrayList<MediaData> resultData = null;

		DatabaseHandler db = null;
		Cursor cursor = null;
		try {
			db = new DatabaseHandler(context);

			// The newlines in the SQL text are only whitespace; the listed column names must match
			// the getColumnIndexOrThrow lookups below, or the lookup throws and the method returns
			// null.
			cursor = db.rawQuery(
					"\tSELECT \t\t\t\t\t\t\t\nid,\nlistID,\ngalleryID,\nname,\npath,\nlocation,\nartist,\nalbumID,\nalbum,\ngenre,\nalbumArt,\nduration,\nfileRegDate,\nthumbnail,\nregDate,\nmodifyDate,\nmodifyMills\n\tFROM TBL_PLAYLIST_CONTS\t\n",
					null);
			if (cursor != null && cursor.getCount() > 0) {
				resultData = new ArrayList<MediaData>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MediaData mediaData = new MediaData();

					mediaData.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					mediaData.playlistId = cursor.getInt(cursor
							.getColumnIndexOrThrow("listID"));
					mediaData.fileName = cursor.getString(cursor
							.getColumnIndexOrThrow("name"));
					mediaData.file_path = cursor.getString(cursor
							.getColumnIndexOrThrow("path"));
					mediaData.location = cursor.getInt(cursor
							.getColumnIndexOrThrow("location"));
					mediaData.fileRegDate = cursor.getString(cursor
							.getColumnIndexOrThrow("fileRegDate"));
					mediaData.thumbnailPath = cursor.getString(cursor
							.getColumnIndexOrThrow("thumbnail"));
					mediaData.galleryId = cursor.getString(cursor
							.getColumnIndexOrThrow("galleryID"));
					mediaData.artist = cursor.getString(cursor
							.getColumnIndexOrThrow("artist"));
					mediaData.albumId = cursor.getString(cursor
							.getColumnIndexOrThrow("albumID"));
					mediaData.album = cursor.getString(cursor
							.getColumnIndexOrThrow("album"));
					mediaData.genre = cursor.getString(cursor
							.getColumnIndexOrThrow("genre"));
					mediaData.albumArtPath = cursor.getString(cursor
							.getColumnIndexOrThrow("albumArt"));
					// duration is read back as a string, whatever type it was stored with.
					mediaData.duration = cursor.getString(cursor
							.getColumnIndexOrThrow("duration"));
					mediaData.modifyDate = cursor.getString(cursor
							.getColumnIndexOrThrow("modifyDate"));
					mediaData.modifyMills = cursor.getLong(cursor
							.getColumnIndexOrThrow("modifyMills"));
					mediaData.regDate = cursor.getString(cursor
							.getColumnIndexOrThrow("regDate"));
					resultData.add(mediaData);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.e("selectPlayListConts", e);
		} finally {
			if (db != null) {
				db.close(cursor);
			}
		}
		return resultData;
	}

	/**
	 * 플레이 리스트 조회 <br/>
	 * 아이디 플레이 리스트 ID
	 * 
	 * @param context
	 * @param playlistId
	 * @return
	 */
	public ArrayList<MediaData> selectPlayListConts(Context context, int playlistId) {
		// Null means no items for this playlist or a failed query; callers never receive an empty
		// list.
		ArrayList<MediaData> resultData = null;

		// Checked before the database is opened, so an invalid id throws instead of returning
		// null.
		if (playlistId <= 0) {
			throw new DAOException("invalide playlistId");
		}

		DatabaseHandler db = null;
		Cursor cursor = null;
		try {
			db = new DatabaseHandler(context);
			// Items come back in the order SQLite returns them, since the query has no ORDER BY.
			cursor = db.rawQuery(
					"\tSELECT \t\t\t\t\t\t\t\nid,\nlistID,\ngalleryID,\nname,\npath,\nlocation,\nartist,\nalbumID,\nalbum,\ngenre,\nalbumArt,\nduration,\nfileRegDate,\nthumbnail,\nregDate,\nmodifyDate,\nmodifyMills\n\tFROM TBL_PLAYLIST_CONTS\t\n   WHERE listID=?",
					new String[] { String.valueOf(playlistId) });
			if (cursor != null && cursor.getCount() > 0) {
				resultData = new ArrayList<MediaData>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MediaData mediaData = new MediaData();

					mediaData.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					mediaData.playlistId = cursor.getInt(cursor
							.getColumnIndexOrThrow("listID"));
					mediaData.fileName = cursor.getString(cursor
							.getColumnIndexOrThrow("name"));
					mediaData.file_path = cursor.getString(cursor
							.getColumnIndexOrThrow("path"));
					mediaData.location = cursor.getInt(cursor
							.getColumnIndexOrThrow("location"));
					mediaData.fileRegDate = cursor.getString(cursor
							.getColumnIndexOrThrow("fileRegDate"));
					mediaData.thumbnailPath = cursor.getString(cursor
							.getColumnIndexOrThrow("thumbnail"));
					mediaData.galleryId = cursor.getString(cursor
							.getColumnIndexOrThrow("galleryID"));
					mediaData.artist = cursor.getString(cursor
							.getColumnIndexOrThrow("artist"));
					mediaData.albumId = cursor.getString(cursor
							.getColumnIndexOrThrow("albumID"));
					mediaData.album = cursor.getString(cursor
							.getColumnIndexOrThrow("album"));
					mediaData.genre = cursor.getString(cursor
							.getColumnIndexOrThrow("genre"));
					mediaData.albumArtPath = cursor.getString(cursor
							.getColumnIndexOrThrow("albumArt"));
					mediaData.duration = cursor.getString(cursor
							.getColumnIndexOrThrow("duration"));
					mediaData.modifyDate = cursor.getString(cursor
							.getColumnIndexOrThrow("modifyDate"));
					mediaData.modifyMills = cursor.getLong(cursor
							.getColumnIndexOrThrow("modifyMills"));
					mediaData.regDate = cursor.getString(cursor
							.getColumnIndexOrThrow("regDate"));
					resultData.add(mediaData);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Logger.e("selectPlayListConts", e);
		} finally {
			if (db != null) {
				db.close(cursor);
			}
		}
		return resultData;
	}

}
