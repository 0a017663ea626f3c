/*
 * Stores and reads server connection entries in the TBL_SERVER table through DatabaseHandler,
 * converting between ServerInfoData objects and rows. Writes build their column map in
 * genContentValues. It turns each boolean into a 'Y'/'N' flag and stamps modifyDate and
 * modifyMills; insert also copies that stamp into regDate. Reads run the same column list with
 * different WHERE clauses and pass the cursor to genSelectData, which gives null rather than an
 * empty list when nothing matches. Every public method opens its own handler and closes it in
 * finally, and database exceptions are logged and reported as false or null instead of being
 * thrown. selectRelationServerData uses refServerInfo to link rows with localYN='Y' to the rows
 * whose ipDomain they refer to.
 */
package com.torvato.ui.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torvato.lib.R;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.dao.manager.DAOException;
import com.torvato.lib.dao.manager.DAOParamsNullPointerException;
import com.torvato.lib.dao.manager.DatabaseHandler;
import com.torvato.ui.vo.ServerInfoData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ServerInfoDAO {
    private SqlQuery sqlQuery = new SqlQuery();

    /**
     * 서버 정보 저장
     */
    public boolean insert(Context context, ServerInfoData vServer) {

        // A null argument is thrown to the caller before any handler is opened, unlike database
        // errors, which are only logged and turned into false.
        if (vServer == null) {
            throw new DAOParamsNullPointerException("ServerInfoData null pointer");
        }

        DatabaseHandler handler = null;
        long result = 0;
        try {
            handler = new DatabaseHandler(context);

            // The map already holds every flag plus modifyDate and modifyMills, all taken from a
            // single clock reading.
            ContentValues contentValues = genContentValues(context, vServer);
            // regDate is written only on insert, so at creation it equals modifyDate, and later
            // updates move only modifyDate while the registration stamp stays.
            contentValues.put("regDate", contentValues.getAsString("modifyDate"));
            // If anything throws, result stays 0 and the method returns false; only a positive
            // value from handler.insert counts as success.
            result = handler.insert("TBL_SERVER", contentValues);
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close();
        }

        return result > 0;
    }

    /**
     * 서버 정보 업데이트
     */
    public boolean update(Context context, ServerInfoData vServer) {

        if (vServer == null) {
            throw new DAOParamsNullPointerException("ServerInfoData null pointer");
        }

        DatabaseHandler handler = null;
        int result = 0;
        try {
            handler = new DatabaseHandler(context);

            ContentValues contentValues = genContentValues(context, vServer);
            // The row is matched by vServer.id placed in the where clause, so an id with no row
            // changes nothing and gives false. All flags and timestamps are rewritten, but regDate
            // is left as stored.
            result = handler.update("TBL_SERVER", contentValues, "id=" + vServer.id, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (handler != null) handler.close();
        }

        return result > 0;
    }

    /**
     * 자동탐색 디스커버리 서비스에서 반환된 서버중 local 서버 (나의 장치인경우) 사용여부 업데이트
     */
    public boolean updateAutoDetectorUserYn(Context context, boolean isUserYN) {
        DatabaseHandler handler = null;
        int result = 0;
        try {
            handler = new DatabaseHandler(context);
            ContentValues contentValues = new ContentValues();
            if (isUserYN) {
                contentValues.put("userYN", "Y");
            } else {
                contentValues.put("userYN", "N");
            }

            // Every row flagged localYN='Y' gets the same userYN value at once; the result is true
            // when at least one such row exists.
            result = handler.update("TBL_SERVER", contentValues, "localYN='Y'", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (handler != null) handler.close();
        }
        return result > 0;
    }

    /**
     * 서버 정보 데이터 생성
     */
    private ContentValues genContentValues(Context context, ServerInfoData serverData) {

        // One clock reading feeds both the formatted modifyDate and the numeric modifyMills, so
        // the two columns always describe the same instant.
        long _currentTime = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(_currentTime);

        // The pattern comes from the app's string resources, and a new formatter is built on each
        // call, so no formatter instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(context.getResources().getString(R.string.datetime_format));
        String dateToStr = format.format(cal.getTime());

        ContentValues contentValues = new ContentValues();
        contentValues.put("ipDomain", serverData.ipDomain);

        // When the ID is not to be saved, no userID key is put at all, so an update leaves the ID
        // already stored in the row rather than clearing it.
        if (serverData.isUserIdSave) {
            contentValues.put("userIdSave", "Y");
            contentValues.put("userID", serverData.userId);
        } else {
            contentValues.put("userIdSave", "N");
        }

        // The password follows the same rule as the ID: it is written only when the save flag is
        // set; otherwise the userPassword column is not part of the map.
        if (serverData.isUserPwdSave) {
            contentValues.put("userPwdSave", "Y");
            contentValues.put("userPassword", serverData.userPassword);
        } else {
            contentValues.put("userPwdSave", "N");
        }

        contentValues.put("serverPort", serverData.serverPort);
        contentValues.put("refServerInfo", serverData.refServerInfo);

        // localYN mirrors isAutoDetector; deleteAllUserSaveList, the local selects and
        // selectRelationServerData all split rows on this flag.
        if (serverData.isAutoDetector) {
            contentValues.put("localYN", "Y");
        } else {
            contentValues.put("localYN", "N");
        }

        // userYN mirrors isUseYN, and most selects filter on userYN='Y', so storing 'N' hides the
        // row from them without deleting it.
        if (serverData.isUseYN) {
            contentValues.put("userYN", "Y");
        } else {
            contentValues.put("userYN", "N");
        }

        contentValues.put("modifyDate", dateToStr);
        contentValues.put("modifyMills", _currentTime);

        return contentValues;
    }

    public boolean delete(Context context, int id) {
        // Zero or negative ids are rejected with DAOException before the database is touched; a
        // positive id that matches no row returns false.
        if (id <= 0) {
            throw new DAOException("invalide id");
        }

        DatabaseHandler handler = null;
        int result = 0;
        try {
            handler = new DatabaseHandler(context);
            result = handler.delete("TBL_SERVER", "id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close();
        }

        return result > 0;
    }

    /**
     * 서버 정보 전체 삭제
     */
    public boolean deleteTable(Context context) {
        DatabaseHandler handler = null;
        int result = 0;
        try {
            handler = new DatabaseHandler(context);
            // Clears the whole table; true only when the handler reports a positive count.
            result = handler.deleteTable("TBL_SERVER");
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close();
        }
        return result > 0;
    }

    /**
     * Deletes only rows with localYN='N', so entries flagged as local survive.
     */
    public boolean deleteAllUserSaveList(Context context) {
        DatabaseHandler handler = null;
        int result = 0;
        try {
            handler = new DatabaseHandler(context);
            result = handler.delete("TBL_SERVER", "localYN='N'", null);
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close();
        }
        return result > 0;
    }

    /**
     * 사용중인 서버 정보 전체 조회 (localYN 순 정렬)
     */
    public ArrayList<ServerInfoData> selectAll(Context context) {
        ArrayList<ServerInfoData> resultData = null;
        DatabaseHandler handler = null;
        Cursor cursor = null;
        try {
            handler = new DatabaseHandler(context);
            // Returns in-use rows only; ORDER BY localYN sorts the string flag, so 'N' rows come
            // before 'Y' rows. The tabs and newlines inside the SQL are ordinary whitespace.
            String query = "\tSELECT \t\t\t\t\t\t\t\t\n" +
                    "id,\t\n" +
                    "ipDomain,\t\n" +
                    "userID,\t\n" +
                    "userIdSave,\t\n" +
                    "userPassword,\t\n" +
                    "userPwdSave,\t\n" +
                    "serverPort,\t\n" +
                    "regDate,\t\n" +
                    "modifyDate,\t\n" +
                    "modifyMills,\t\n" +
                    "localYN,\n" +
                    "userYN,\t\n" +
                    "refServerInfo\t\t\n" +
                    "\tFROM TBL_SERVER\t\n" +
                    "\tWHERE userYN='Y'\n" +
                    "   ORDER BY localYN";
            // The cursor goes to handler.close in finally, so it must stay open until
            // genSelectData has copied every row.
            cursor = handler.rawQuery(query, null);
            resultData = genSelectData(cursor);
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close(cursor);
        }
        // null means either no matching row or an exception that was logged; callers must check
        // for null.
        return resultData;
    }

    /**
     * 서버 정보 조회(ID)
     */
    public ArrayList<ServerInfoData> selectServer(Context context, int serverId) {
        ArrayList<ServerInfoData> resultData = null;
        DatabaseHandler handler = null;
        Cursor cursor = null;
        try {
            handler = new DatabaseHandler(context);
            // Same column list as selectAll, but bound to one id; a row whose userYN is 'N' is not
            // returned even when the id matches.
            String query = "\tSELECT \t\t\t\t\t\t\t\t\n" +
                    "id,\t\n" +
                    "ipDomain,\t\n" +
                    "userID,\t\n" +
                    "userIdSave,\t\n" +
                    "userPassword,\t\n" +
                    "userPwdSave,\t\n" +
                    "serverPort,\t\n" +
                    "regDate,\t\n" +
                    "modifyDate,\t\n" +
                    "modifyMills,\t\n" +
                    "localYN,\n" +
                    "userYN,\t\n" +
                    "refServerInfo\t\t\n" +
                    "\tFROM TBL_SERVER\t\n" +
                    "\tWHERE userYN='Y'\n" +
                    "   \tAND id=?";
            cursor = handler.rawQuery(query, new String[]{String.valueOf(serverId)});
            resultData = genSelectData(cursor);
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close(cursor);
        }
        return resultData;
    }

    /**
     * refServerInfo 값이 같은 서버 정보 조회
     */
    public ArrayList<ServerInfoData> searchAutoDetector(Context context, String refServerInfo) {
        ArrayList<ServerInfoData> resultData = null;
        DatabaseHandler handler = null;
        Cursor cursor = null;
        // A blank refServerInfo is thrown as DAOException before the try, so it reaches the caller
        // instead of being logged.
        if (StringUtil.isEmpty(refServerInfo)) {
            throw new DAOException("refServerInfo is null point");
        }
        try {
            handler = new DatabaseHandler(context);
            // Unlike selectAll there is no userYN filter here, so rows marked not in use are
            // returned too.
            String query = "\tSELECT \t\t\t\t\t\t\t\t\n" +
                    "id,\t\n" +
                    "ipDomain,\t\n" +
                    "userID,\t\n" +
                    "userIdSave,\t\n" +
                    "userPassword,\t\n" +
                    "userPwdSave,\t\n" +
                    "serverPort,\t\n" +
                    "regDate,\t\n" +
                    "modifyDate,\t\n" +
                    "modifyMills,\t\n" +
                    "localYN,\n" +
                    "userYN,\t\n" +
                    "refServerInfo\t\t\n" +
                    "\tFROM TBL_SERVER\t\n" +
                    "\tWHERE refServerInfo=? ";
            cursor = handler.rawQuery(query, new String[]{refServerInfo});
            resultData = genSelectData(cursor);

        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close(cursor);
        }
        return resultData;
    }

    /**
     * 전체 로컬 디스커버리 데이터 조회
     */
    public ArrayList<ServerInfoData> selectLocalAllData(Context context) {
        ArrayList<ServerInfoData> resultData = null;
        DatabaseHandler handler = null;
        Cursor cursor = null;
        try {
            handler = new DatabaseHandler(context);
            // Returns every row flagged localYN='Y', whatever its userYN value.
            String query = "\tSELECT \t\t\t\t\t\t\t\t\n" +
                    "id,\t\n" +
                    "ipDomain,\t\n" +
                    "userID,\t\n" +
                    "userIdSave,\t\n" +
                    "userPassword,\t\n" +
                    "userPwdSave,\t\n" +
                    "serverPort,\t\n" +
                    "regDate,\t\n" +
                    "modifyDate,\t\n" +
                    "modifyMills,\t\n" +
                    "localYN,\n" +
                    "userYN,\t\n" +
                    "refServerInfo\t\t\n" +
                    "\tFROM TBL_SERVER\t\n" +
                    "\tWHERE localYN='Y'";
            cursor = handler.rawQuery(query, null);
            resultData = genSelectData(cursor);
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close(cursor);
        }
        return resultData;
    }

    /**
     * 사용여부로 걸러낸 로컬 디스커버리 데이터 조회
     */
    public ArrayList<ServerInfoData> selectLocalAllData(Context context, boolean isUseYN) {
        ArrayList<ServerInfoData> resultData = null;
        DatabaseHandler handler = null;
        Cursor cursor = null;
        try {
            handler = new DatabaseHandler(context);
            // The boolean becomes a bound 'Y' or 'N' argument, which narrows the local rows to
            // in-use or not-in-use ones.
            String[] arg = new String[1];
            if (isUseYN) {
                arg[0] = "Y";
            } else {
                arg[0] = "N";
            }
            String query = "\tSELECT \t\t\t\t\t\t\t\t\n" +
                    "id,\t\n" +
                    "ipDomain,\t\n" +
                    "userID,\t\n" +
                    "userIdSave,\t\n" +
                    "userPassword,\t\n" +
                    "userPwdSave,\t\n" +
                    "serverPort,\t\n" +
                    "regDate,\t\n" +
                    "modifyDate,\t\n" +
                    "modifyMills,\t\n" +
                    "localYN,\n" +
                    "userYN,\t\n" +
                    "refServerInfo\t\t\n" +
                    "\tFROM TBL_SERVER\t\n" +
                    "\tWHERE localYN='Y'\tAND userYN = ? ";

            cursor = handler.rawQuery(query, arg);
            resultData = genSelectData(cursor);
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            if (handler != null) handler.close(cursor);
        }
        return resultData;
    }

    /**
     * 커서에서 서버 정보 목록 생성
     */
    private ArrayList<ServerInfoData> genSelectData(Cursor cursor) throws Exception {
        ArrayList<ServerInfoData> resultData = null;
        // A null or empty cursor gives null, not an empty list, which is why every select method
        // returns null when nothing matches.
        if (cursor == null || cursor.getCount() <= 0) {
            return resultData;
        }

        resultData = new ArrayList<ServerInfoData>();
        // Walks from the first row until the cursor passes the last one, so each row yields one
        // ServerInfoData in query order.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            ServerInfoData serverData = new ServerInfoData();
            // getColumnIndexOrThrow throws if a column is missing from the SELECT; the calling
            // method then logs the error and returns null.
            serverData.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            serverData.ipDomain = cursor.getString(cursor.getColumnIndexOrThrow("ipDomain"));

            serverData.refServerInfo = cursor.getString(cursor.getColumnIndexOrThrow("refServerInfo"));

            //자동탐색여부
            if (!StringUtil.isEmpty(serverData.refServerInfo) && !StringUtil.equalData(serverData.refServerInfo, "N/A")) {
                serverData.isAutoDetector = true;
            } else {
                serverData.isAutoDetector = false;
            }

            serverData.modifyDate = cursor.getString(cursor.getColumnIndexOrThrow("modifyDate"));
            serverData.modifyMills = cursor.getLong(cursor.getColumnIndexOrThrow("modifyMills"));
            serverData.regDate = cursor.getString(cursor.getColumnIndexOrThrow("regDate"));
            serverData.userId = cursor.getString(cursor.getColumnIndexOrThrow("userID"));
            serverData.userPassword = cursor.getString(cursor.getColumnIndexOrThrow("userPassword"));
            serverData.serverPort = cursor.getString(cursor.getColumnIndexOrThrow("serverPort"));

            String strPwdYn = cursor.getString(cursor.getColumnIndexOrThrow("userPwdSave"));
            // Only the exact string 'Y' maps to true; any other stored value, including 'N' or
            // lowercase 'y', maps to false. The same rule applies to the flags below.
            if (strPwdYn.equals("Y")) {
                serverData.isUserPwdSave = true;
            } else {
                serverData.isUserPwdSave = false;
            }

            String strAutoYn = cursor.getString(cursor.getColumnIndexOrThrow("localYN"));
            if (strAutoYn.equals("Y")) {
                serverData.isAutoDetector = true;
            } else {
                serverData.isAutoDetector = false;
            }

            String strUserYn = cursor.getString(cursor.getColumnIndexOrThrow("userYN"));
            if (strUserYn.equals("Y")) {
                serverData.isUseYN = true;
            } else {
                serverData.isUseYN = false;
            }

            String strUserIdYn = cursor.getString(cursor.getColumnIndexOrThrow("userIdSave"));
            if (strUserIdYn.equals("Y")) {
                serverData.isUserIdSave = true;
            } else {
                serverData.isUserIdSave = false;
            }

            resultData.add(serverData);
            // The cursor must be advanced before the loop test, or isAfterLast never turns true.
            cursor.moveToNext();
        }
        return resultData;
    }


    /**
     * 동일서버 id 목록 조회. 로컬 서버와 디스커버리 서버는 refServerInfo로 상관관계를 유지한다.
     * 오류가 나면 serverID만 담아 반환한다.
     */
    public int[] selectRelationServerData(Context context, int serverID) {
        // The result stays null when the id is not found among in-use rows or when the second
        // query finds nothing; only an exception falls back to serverID alone.
        int[] returnData = null;
        ArrayList<ServerInfoData> resultData = null;
        DatabaseHandler handler = null;
        Cursor cursor = null;
        try {
            handler = new DatabaseHandler(context);
            // The first query reads just the columns needed to decide how to look up related rows.
            String query = "\tSELECT \t\t\t\t\t\t\t\t\n" +
                    "id,\t\n" +
                    "ipDomain,\t\n" +
                    "localYN,\n" +
                    "refServerInfo\t\t\n" +
                    "\tFROM TBL_SERVER\t\n" +
                    "\tWHERE id=?\tAND userYN ='Y'";

            cursor = handler.rawQuery(query, new String[]{String.valueOf(serverID)});
            if (cursor != null && cursor.getCount() > 0) {
                resultData = new ArrayList<ServerInfoData>();
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    ServerInfoData serverData = new ServerInfoData();
                    serverData.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    serverData.ipDomain = cursor.getString(cursor.getColumnIndexOrThrow("ipDomain"));
                    serverData.refServerInfo = cursor.getString(cursor.getColumnIndexOrThrow("refServerInfo"));

                    String strAutoYn = cursor.getString(cursor.getColumnIndexOrThrow("localYN"));
                    if (strAutoYn.equals("Y")) {
                        serverData.isAutoDetector = true;
                    } else {
                        serverData.isAutoDetector = false;
                    }

                    resultData.add(serverData);
                    cursor.moveToNext();
                }
            }

            // The first cursor is closed here because the variable is reused for the second query
            // and finally closes only the last one.
            if (cursor != null) cursor.close();
            if (resultData != null && resultData.size() > 0) {
                // Only the first row is used to choose which lookup to run.
                ServerInfoData data = resultData.get(0);
                //로컬 서버이면 ipDomain 또는 refServerInfo와 같은 ipDomain을 가진 서버를 찾는다
                if (data.isAutoDetector) {
                    // A local row with a blank refServerInfo or the value 'N/A' has nothing to
                    // link to, so the result holds only the requested id.
                    if (StringUtil.isTrimEmpty(data.refServerInfo) || StringUtil.equalData(data.refServerInfo, "N/A")) {
                        returnData = new int[]{serverID};
                    } else {
                        // Example: a local row with ipDomain A and refServerInfo B returns the ids
                        // of all in-use rows whose ipDomain is A or B, including the local row
                        // itself.
                        query = "\tSELECT \t\t\t\t\t\t\t\nid\t\n" +
                                "\tFROM TBL_SERVER\t\n" +
                                "\tWHERE (ipDomain=?\tOR ipDomain=?)\tAND userYN ='Y'";
                        cursor = handler.rawQuery(query, new String[]{data.ipDomain, data.refServerInfo});
                        if (cursor != null && cursor.getCount() > 0) {
                            int count = 0;
                            // The array is sized from the cursor count, so the loop fills every
                            // slot exactly once.
                            returnData = new int[cursor.getCount()];
                            cursor.moveToFirst();
                            while (cursor.isAfterLast() == false) {
                                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                                returnData[count] = id;
                                ++count;
                                cursor.moveToNext();
                            }
                        }
                    }
                } else {
                    // Example: a non-local row with ipDomain A returns the ids of in-use rows
                    // whose refServerInfo is A, meaning rows that point to it, or whose ipDomain
                    // is A, including itself.
                    query = "\tSELECT \t\t\t\t\t\t\t\nid\t\n" +
                            "\tFROM TBL_SERVER\t\n" +
                            "\tWHERE (refServerInfo=?\tOR ipDomain=?)\tAND userYN ='Y'";
                    cursor = handler.rawQuery(query, new String[]{data.ipDomain, data.ipDomain});
                    if (cursor != null && cursor.getCount() > 0) {
                        int count = 0;
                        returnData = new int[cursor.getCount()];
                        cursor.moveToFirst();
                        while (cursor.isAfterLast() == false) {
                            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                            returnData[count] = id;

                            ++count;
                            cursor.moveToNext();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure replaces whatever was collected with an array holding only the requested
            // id, so callers still get at least that id.
            returnData = new int[]{serverID};
        } finally {
            if (handler != null) handler.close(cursor);
        }
        return returnData;
    }
}
