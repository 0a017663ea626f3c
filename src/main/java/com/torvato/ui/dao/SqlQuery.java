/*
 * Holds the SQL text used against TBL_SERVER, TBL_PLAYLIST_INFO, TBL_PLAYLIST_CONTS and
 * TBL_DOWNLOAD_FILES as public final instance strings, so a caller needs an SqlQuery instance to
 * read them. Each query is built by plain string concatenation, and the tabs, spaces and newlines
 * inside the pieces are what keep the SQL tokens apart. Queries with "?" placeholders expect the
 * caller to bind values in the order the placeholders appear in the text.
 */
package com.torvato.ui.dao;

public class SqlQuery {
    /**
     * Alias given to every COUNT result in this class, so a reader can fetch any count by this one
     * column name.
     */
    public final String COLUMN_COUNT 							 = "CNT";
    /**
     * Counts every row, whatever its userYN or localYN value.
     */
    public final String SQL_SERVER_COUNT 	 			   	 = "SELECT COUNT(*) AS " + COLUMN_COUNT + " FROM TBL_SERVER";
    /**
     * Returns the count under the CNT alias together with an id column, in a single aggregate row.
     */
    public final String SQL_SERVER_COUNT_LAST_ID       = "\tSELECT COUNT(id) AS " + COLUMN_COUNT + ",id\t\tFROM TBL_SERVER";
    /**
     * Returns only rows with userYN='Y', sorted ascending by the localYN text.
     */
    public final String SQL_SERVER_INFO_ALL 	 			   =
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "ipDomain,\t\n"
  + "userID,\t\n"
  + "userIdSave,\t\n"
  + "userPassword,\t\n"
  + "userPwdSave,\t\n"
  + "serverPort,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills,\t\n"
  +  "localYN,\n"
  +  "userYN,\t\n"
  + "refServerInfo\t\t\n"
  + "\tFROM TBL_SERVER\t\n"
  
  + "\tWHERE userYN='Y'\n"
  + "   ORDER BY localYN";
  /**
   * Uses the same column list and userYN='Y' filter as SQL_SERVER_INFO_ALL, narrowed to one row by
   * binding the id as the only parameter.
   */
  public final String SQL_SERVER_INFO 	 		       = 
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "ipDomain,\t\n"
  + "userID,\t\n"
  + "userIdSave,\t\n"
  + "userPassword,\t\n"
  + "userPwdSave,\t\n"
  + "serverPort,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills,\t\n"
  +  "localYN,\n"
  + "userYN,\t\n"
  + "refServerInfo\t\t\n"
  + "\tFROM TBL_SERVER\t\n"
  
  + "\tWHERE userYN='Y'\n"
  + "   \tAND id=?";
  
  /**
   * Filters on localYN='Y' alone, so rows with any userYN value are returned.
   */
  public final String SQL_SERVER_LOCAL_INFO_ALL 	 		       = 
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "ipDomain,\t\n"
  + "userID,\t\n"
  + "userIdSave,\t\n"
  + "userPassword,\t\n"
  + "userPwdSave,\t\n"
  + "serverPort,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills,\t\n"
  + "localYN,\n"
  + "userYN,\t\n"
  + "refServerInfo\t\t\n"
  + "\tFROM TBL_SERVER\t\n"
  
  + "\tWHERE localYN='Y'";
  
  /**
   * Adds a bound userYN value to the localYN='Y' filter; the tab at the start of the last piece is
   * the only separator between 'Y' and AND, so it must stay.
   */
  public final String SQL_SERVER_LOCAL_INFO_USE_YN 	 		       = 
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "ipDomain,\t\n"
  + "userID,\t\n"
  + "userIdSave,\t\n"
  + "userPassword,\t\n"
  + "userPwdSave,\t\n"
  + "serverPort,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills,\t\n"
  + "localYN,\n"
  + "userYN,\t\n"
  + "refServerInfo\t\t\n"
  + "\tFROM TBL_SERVER\t\n"
  
  + "\tWHERE localYN='Y'"
  + "\tAND userYN = ? ";
  /**
   * Filters only on refServerInfo, with no localYN or userYN condition, and takes one parameter.
   */
  public final String SQL_SERVER_LOCAL_INFO 	 		         = 
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "ipDomain,\t\n"
  + "userID,\t\n"
  + "userIdSave,\t\n"
  + "userPassword,\t\n"
  + "userPwdSave,\t\n"
  + "serverPort,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills,\t\n"
  + "localYN,\n"
  + "userYN,\t\n"
  + "refServerInfo\t\t\n"
  + "\tFROM TBL_SERVER\t\n"
  
  + "\tWHERE refServerInfo=? ";
     
  /**
   * Reads every playlist row with no WHERE clause; the trailing empty piece adds nothing to the
   * text.
   */
  public final String SQL_PLAYLIST_INFO_ALL 	         =
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "location,\t\n"
  + "serverID,\t\n"
  + "listName,\t\n"
  + "category,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills\t\n"
  + "\tFROM TBL_PLAYLIST_INFO\t\n"
  + "";
  /**
   * Takes one parameter, the category.
   */
  public final String SQL_PLAYLIST_INFO_CATEGORY_ALL     =
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "location,\t\n"
  + "serverID,\t\n"
  + "listName,\t\n"
  + "category,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills\t\n"
  + "\tFROM TBL_PLAYLIST_INFO\t\n"
  + "\tWHERE category=?";
  /**
   * Parameters bind as category, then serverID; location is fixed to '1' in the text.
   */
  public final String SQL_MATCH_SERVER_PLAYLIST_INFO     =
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "location,\t\n"
  + "serverID,\t\n"
  + "listName,\t\n"
  + "category,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills\t\t\n"
  + "\tFROM TBL_PLAYLIST_INFO\t\n"
  
  + "\tWHERE category=?\t\n"
  + "   AND location='1'\t\n"
  + "   AND serverID=?";
  /**
   * Only the category is bound; location is fixed to '0' and there is no serverID condition.
   */
  public final String SQL_MATCH_LOCAL_PLAYLIST_INFO      =
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "location,\t\n"
  + "serverID,\t\n"
  + "listName,\t\n"
  + "category,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills\t\t\n"
  + "\tFROM TBL_PLAYLIST_INFO\t\n"
  
  + "\tWHERE category=?\t\n"
  + "   AND location='0'\t";
  /**
   * Takes three parameters in order: category, serverID, listName. The last two pieces have no
   * newline, so their leading spaces are what separate them from the previous placeholder.
   */
  public final String SQL_MATCH_SERVER_PLAYLISTNAME      =
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "location,\t\n"
  + "serverID,\t\n"
  + "listName,\t\n"
  + "category,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills\t\t\n"
  + "\tFROM TBL_PLAYLIST_INFO\t\n"
  
  + "\tWHERE category=?\t\n"
  + "   AND location='1'\t\n"
  + "   AND serverID=?"
  + "   AND listName=?";

  
  /**
   * Takes two parameters, category and then listName; the tab after '0' and the spaces before AND
   * keep the tokens apart.
   */
  public final String SQL_MATCH_LOCAL_PLAYLISTNAME      =
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "location,\t\n"
  + "serverID,\t\n"
  + "listName,\t\n"
  + "category,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills\t\t\n"
  + "\tFROM TBL_PLAYLIST_INFO\t\n"
  
  + "\tWHERE category=?\t\n"
  + "   AND location='0'\t"
  + "   AND listName=?";


  /**
   * Counts the rows SQL_MATCH_SERVER_PLAYLISTNAME would return, under the CNT alias, with the same
   * three parameters in the same order; a count above zero means a matching name exists.
   */
  public final String SQL_CHECK_SERVER_PLAYLISTNAME      =
    " SELECT COUNT(id) AS " + COLUMN_COUNT + "\tFROM TBL_PLAYLIST_INFO\t\n"
    
    
  + "\tWHERE category=?\t\n"
  + "   AND location='1'\t\n"
  + "   AND serverID=?"
  + "   AND listName=?";

  /**
   * Counts the rows SQL_MATCH_LOCAL_PLAYLISTNAME would return; binds category, then listName.
   */
  public final String SQL_CHECK_LOCAL_PLAYLISTNAME      =
    " SELECT COUNT(id) AS " + COLUMN_COUNT + "\tFROM TBL_PLAYLIST_INFO\t\n"
    
    
  + "\tWHERE category=?\t\n"
  + "   AND location='0'\t"
  + "   AND listName=?";

  /**
   * Reads every row of TBL_PLAYLIST_CONTS with its full column list.
   */
  public final String SQL_PLAYLIST_CONTS                 =
    "\tSELECT \t\t\t\t\t\t\t\n"
  + "id,\n"
  + "listID,\n"
  + "galleryID,\n"
  + "name,\n"
  + "path,\n"
  + "location,\n"
  + "artist,\n"
  + "albumID,\n"
  + "album,\n"
  + "genre,\n"
  + "albumArt,\n"
  + "duration,\n"
  + "fileRegDate,\n"
  + "thumbnail,\n"
  + "regDate,\n"
  + "modifyDate,\n"
  + "modifyMills\n"
  + "\tFROM TBL_PLAYLIST_CONTS\t\n"
  + "";

  /**
   * Uses the same columns restricted to one listID, which is the only parameter.
   */
  public final String SQL_PLAYLIST_ID_CONTS              =
    "\tSELECT \t\t\t\t\t\t\t\n"
  + "id,\n"
  + "listID,\n"
  + "galleryID,\n"
  + "name,\n"
  + "path,\n"
  + "location,\n"
  + "artist,\n"
  + "albumID,\n"
  + "album,\n"
  + "genre,\n"
  + "albumArt,\n"
  + "duration,\n"
  + "fileRegDate,\n"
  + "thumbnail,\n"
  + "regDate,\n"
  + "modifyDate,\n"
  + "modifyMills\n"
  + "\tFROM TBL_PLAYLIST_CONTS\t\n"
  
  + "   WHERE listID=?";
  
  /**
   * Reads every download row with no filter.
   */
  public final String SQL_DOWNLOAD_INFO_ALL 	 = 
    "\tSELECT \t\t\t\t\t\t\t\t\n"
  + "id,\t\n"
  + "FileURL,\t\n"
  + "localPath,\t\n"
  + "regDate,\t\n"
  + "modifyDate,\t\n"
  + "modifyMills\t\t\n"
  + "\tFROM TBL_DOWNLOAD_FILES\t\n"
  + "";
  


}
