/*
 * Holds the SQLite schema as code. The constants name five tables and their columns, and the
 * methods build CREATE and DROP statements from those names. Each get method returns one table
 * group's statements in the order they must run. createTable and dropTable collect the four groups
 * into an array of arrays, which DatabaseHandler's helper runs group by group when it creates or
 * upgrades a database. Column defaults come from the shared constants N/A and 1900-1-1 and the Y/N
 * flags, so a row inserted without those columns still holds a value.
 */
package com.torvato.lib.dao.manager;

import com.torvato.lib.core.ConnectInfo;

/**
 * DB 객체를 생성한다.
 *
 */
public class Database{

	/**
	 * File name used both by SQLiteOpenHelper on the default path and by the file opened under the
	 * external directory.
	 */
	public static final String DATABASE_NAME = "LG_NAS.db";
	public static final String DATABASE_DIRECTORY = "mydata";
	/**
	 * Schema version stamped into the database file. When a file's stored version differs, the
	 * helper runs onUpgrade, which only reruns the CREATE ... IF NOT EXISTS statements. Raising
	 * this therefore adds missing tables and indexes, but a column added to an existing CREATE
	 * TABLE string does not reach a table that already exists.
	 */
	public static final int	   DATABASE_VERSION = 13;
	/**
	 * Text default written into most TEXT columns, so a row inserted without them holds this value
	 * rather than NULL.
	 */
	public static final String DEFAULT_STR_VALUE = "N/A";
	/**
	 * Default for regDate, modifyDate and fileRegDate, stored as plain TEXT.
	 */
	public static final String DEFAULT_DATE = "1900-1-1";
	/**
	 * Flag values used as defaults in the server table's CHAR yes/no columns.
	 */
	public static final String TRUE = "Y";
	public static final String FALSE = "N";
	/*--------------------------------------------
	 * 파일 위치 타입
	 --------------------------------------------*/
    public interface IMediaLocation{
    	/**
    	 * Integer location codes. The playlist contents location column defaults to 2, the same
    	 * number as ETC. The playlist info location column defaults to 0, the same number as
    	 * EXTEND.
    	 */
    	public static final int EXTEND = 0;
    	public static final int INTERNAL = 1;
    	public static final int ETC = 2;
    }
    /*--------------------------------------------
	 * file type
	 --------------------------------------------*/
    public interface IMediaCategory{
    	/**
    	 * Integer category codes. The cache table's category column is INTEGER defaulting to 0,
    	 * the same number as MUSIC. The playlist info category column is TEXT defaulting to N/A.
    	 */
    	public static final int MUSIC = 0;
    	public static final int VIDEO = 1;
    }
    /*--------------------------------------------
	 * 테이블 생성 쿼리 및 인덱스 쿼리를 리턴한다. 
	 --------------------------------------------*/
    public String[][] createTable(){
    	
    	// Four groups, one per table family. The helper runs each group in turn and each statement
    	// in order, so within a group a CREATE INDEX must stay after the CREATE TABLE it refers
    	// to.
    	String[][] tables = {getCreateTableServerList()
    			           , getCreateTablePlaylist()
    			           , getCreateTableCacheFileList()
    			           , getCreateTableDownFiles()
    			            };
    	
    	return tables;
    }
    /*--------------------------------------------
	 * 테이블 드랍 쿼리를 리턴한다. 
	 --------------------------------------------*/
    public String[][] dropTable(){
    	
    	// Groups drop their indexes before their tables. The statements carry no IF EXISTS, so
    	// every named table and index must exist when they run, otherwise SQLite reports an error.
    	String[][] tables = {getDropTableServerList()
    			           , getDropTablePlaylist()
    			           , getDropTableCacheFilelist()
    			           , getDropTableDownFiles()
    			           };
    	
    	return tables;
    }
    /*--------------------------------------------
	 * 테이블 생성 쿼리를 리턴한다. 서버정보 테이블
	 --------------------------------------------*/
    public String[] getCreateTableServerList(){
    	
    	// One statement builds the server table; the tabs and newlines are only whitespace to
    	// SQLite. Under SQLite affinity rules, CHAR columns get TEXT affinity, and LONG, which
    	// contains no INT, gets NUMERIC affinity. The port default from ConnectInfo is quoted, so
    	// it is stored as text.
    	String[] querys = {
    					   " CREATE TABLE IF NOT EXISTS " + TableName.TBL_SERVER + " (\t\t\t"
    					 + "\n" + BaseColumn.ID           				  + " INTEGER PRIMARY KEY AUTOINCREMENT,\t\t"
    					 + "\n" + ServerColumn.IP_OR_DOMAIN  			  + " TEXT\tDEFAULT " + "'" + DEFAULT_STR_VALUE + "',"
    					 + "\n" + ServerColumn.USER_ID          		  + "\tTEXT\tDEFAULT " + "'" + DEFAULT_STR_VALUE + "',"
    					 + "\n" + ServerColumn.USER_ID_SVAE    		  + "\tCHAR\tDEFAULT " + "'" + FALSE + "',\t\t\t"
    					 + "\n" + ServerColumn.USER_PW    				  + "\tTEXT\tDEFAULT " + "'" + DEFAULT_STR_VALUE + "',"
    					 + "\n" + ServerColumn.USER_PW_SAVE    		  + "\tCHAR\tDEFAULT " + "'" + FALSE + "',\t\t\t"
    					 + "\n" + ServerColumn.SERVER_PORT     			  + "\tTEXT\tDEFAULT " + "'" + ConnectInfo.DEFAULT_SERVER_PORT + "',"
    					 + "\n" + ServerColumn.REG_DATE					  + "\tTEXT\tDEFAULT "+ "'" + DEFAULT_DATE + "',\t\t"
    					 + "\n" + ServerColumn.MODIFY_DATE				  + "\tTEXT\tDEFAULT "+ "'" + DEFAULT_DATE + "',\t\t"
    					 + "\n" + ServerColumn.MODIFY_MILLS		 		  + "\tLONG\tDEFAULT 0,\t\t\t\t\t\t"
    					 + "\n" + ServerColumn.IS_AUTO_DETECTOR           + " CHAR\tDEFAULT " + "'" + FALSE + "',\t\t\t"
    					 + "\n" + ServerColumn.USE_YN 		  				  + "\tCHAR\tDEFAULT " + "'" + TRUE  + "',\t\t\t\t"
    					 + "\n" + ServerColumn.REF_SERVER_INFO  		  + "\tTEXT\tDEFAULT " + "'" + DEFAULT_STR_VALUE + "')\n" 
    					 	}; 
    	
    	return querys;
    }
    /*--------------------------------------------
	 * 서버리스트 테이블  드랍 쿼리를 리턴한다. 
	 --------------------------------------------*/
    public String[] getDropTableServerList(){
    	
    	String[] querys = {"DROP TABLE " + TableName.TBL_SERVER};
    	return querys;
    }
	/*--------------------------------------------
	 * 테이블 생성 쿼리를 리턴한다. 플레이리스트 테이블
	 --------------------------------------------*/
    public String[] getCreateTablePlaylist(){
    	
    	// Five statements in run order: the info table, its index on serverID, the contents table,
    	// then its indexes on listID and galleryID. The index columns are written as literals, so
    	// renaming REF_SERVER_ID, PLAYLIST_ID or GALLERY_ID also needs these strings changed.
    	String[] querys = {
    					   " CREATE TABLE IF NOT EXISTS " + TableName.TBL_PLAYLiST_INFO + " (\t "
    					 + "\n" + BaseColumn.ID      		  + " INTEGER PRIMARY KEY AUTOINCREMENT,\t "
    					 + "\n" + PlayListColumn.LOCATION     + " INTEGER DEFAULT 0,\t\t\t\t\t "
    					 + "\n" + PlayListColumn.REF_SERVER_ID + " INTEGER DEFAULT -1,\t\t\t\t\t "
    					 + "\n" + PlayListColumn.PLAYLIST_NAME + " TEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "'," 
    					 + "\n" + PlayListColumn.CATEGORY		  + "\tTEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',"
    					 + "\n" + PlayListColumn.REG_DATE		  + "\tTEXT DEFAULT " + "'" + DEFAULT_DATE + "',\t "
    					 + "\n" + PlayListColumn.MODIFY_DATE	  + "\tTEXT DEFAULT " + "'" + DEFAULT_DATE + "',\t "
    					 + "\n" + PlayListColumn.MODIFY_MILLS  + "\tLONG DEFAULT 0)" + "            \t\t\t \n",
    					 " CREATE INDEX IF NOT EXISTS " + "PL_INDEX ON " + TableName.TBL_PLAYLiST_INFO + " (serverID)\t\t\n"		    ,
    					 " CREATE TABLE IF NOT EXISTS " + TableName.TBL_PLAYLiST_CONTS + " (\t"
    					 + "\n" + BaseColumn.ID 			    + " INTEGER PRIMARY KEY AUTOINCREMENT,\t\t"
    					 + "\n" + ContentColumn.PLAYLIST_ID   + " INTEGER DEFAULT 0,\t\t\t\t\t\t"
    					 + "\n" + ContentColumn.GALLERY_ID    + " TEXT DEFAULT '0',\t\t\t\t\t\t"
    					 + "\n" + ContentColumn.FILE_NAME		  + " TEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.FILE_PATH		  + " TEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.LOCATION   	 	+ " INTEGER DEFAULT 2,\t"
    					 + "\n" + ContentColumn.FILE_REG_DATE + "\tTEXT DEFAULT " + "'" + DEFAULT_DATE + "',\t\t"
    					 + "\n" + ContentColumn.ARTIST_NAME   + "\tTEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.ALBUM_ID      + " TEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.ALBUM_NAME    + " TEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.GENRE_NAME    + " TEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.THUMN_IMG  	  + "\tTEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.ALBUMART_IMG  + "\tTEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.DURATION      + "\tTEXT DEFAULT " + "'" + DEFAULT_STR_VALUE + "',\t"
    					 + "\n" + ContentColumn.REG_DATE  	  + "\tTEXT DEFAULT "+ "'" + DEFAULT_DATE + "',\t\t"
    					 + "\n" + ContentColumn.MODIFY_DATE	  + "\tTEXT DEFAULT "+ "'" + DEFAULT_DATE + "',\t\t"
    					 + "\n" + ContentColumn.MODIFY_MILLS  + "\tLONG DEFAULT 0)" + "            \t\t\t\t\n",
    					 " CREATE INDEX IF NOT EXISTS " + "PL_CONTS_INDEX ON " + TableName.TBL_PLAYLiST_CONTS + " (listID)\t\n" ,
    					 " CREATE INDEX IF NOT EXISTS " + "PL_CONTS_GALLERYID_INDEX ON " + TableName.TBL_PLAYLiST_CONTS + " (galleryID)\t\n",
    			    };
    	
    	return querys;
    }
    /*--------------------------------------------
	 * 테이블  드랍 쿼리를 리턴한다. 
	 --------------------------------------------*/
    public String[] getDropTablePlaylist(){
    	
    	// Drops the three playlist indexes before the two tables they belong to; the names must
    	// match those created in getCreateTablePlaylist.
    	String[] querys = {"DROP INDEX " + "PL_INDEX"
    					  ,"DROP INDEX " + "PL_CONTS_INDEX"
    					  ,"DROP INDEX " + "PL_CONTS_GALLERYID_INDEX"
    					  ,"DROP TABLE " + TableName.TBL_PLAYLiST_INFO
    					  ,"DROP TABLE " + TableName.TBL_PLAYLiST_CONTS
    					  };
    	return querys;
    }
    /*--------------------------------------------
	 * 테이블 생성 쿼리를 리턴한다. 파일 테이블
	 --------------------------------------------*/
    public String[] getCreateTableCacheFileList(){
    	
    	// Cache table plus an index on serverID. That literal must match
    	// CacheFileColumn.SERVER_ID.
    	String[] querys = {
		 " CREATE TABLE IF NOT EXISTS " + TableName.TBL_CACHE_FILE + " (\t\t\t"
		 + "\n" + BaseColumn.ID        					+ " INTEGER PRIMARY KEY AUTOINCREMENT,\t\t"
		 + "\n" + CacheFileColumn.SERVER_ID       	+ " INTEGER\tDEFAULT 0,\t\t\t\t\t\t"
		 + "\n" + CacheFileColumn.CATEGORY        	+ "\tINTEGER\tDEFAULT 0,\t\t\t\t\t\t"
		 + "\n" + CacheFileColumn.SUB_URL     		+ "\tTEXT\tDEFAULT " + "'" + DEFAULT_STR_VALUE + "'," 				
		 + "\n" + CacheFileColumn.SAVE_FILE_NAME 	+ "\tTEXT\tDEFAULT " + "'" + DEFAULT_STR_VALUE + "',"
		 + "\n" + CacheFileColumn.REG_DATE			+ "\tTEXT\tDEFAULT " + "'" + DEFAULT_DATE + "',\t\t"
		 + "\n" + CacheFileColumn.MODIFY_DATE	 	+ "\tTEXT\tDEFAULT " + "'" + DEFAULT_DATE + "',\t\t"
		 + "\n" + CacheFileColumn.MODIFY_MILLS		+ "\tLONG\tDEFAULT 0 )\n"
		 
		 ,
		 " CREATE INDEX IF NOT EXISTS " + "CACHE_FILE_MASTER_INDEX ON " + TableName.TBL_CACHE_FILE + " (serverID) \n"
    			         				   
    			    };
    	
    	return querys;
    }
    /*--------------------------------------------
	 * 테이블 드랍 쿼리를 리턴한다. 
	 --------------------------------------------*/
    public String[] getDropTableCacheFilelist(){
    	
    	// Index dropped before its table, using the names from getCreateTableCacheFileList.
    	String[] querys = {"DROP INDEX " + "CACHE_FILE_MASTER_INDEX", 
    					  "DROP TABLE " + TableName.TBL_CACHE_FILE};
    	
    	return querys;
    }
    /*--------------------------------------------
	 * 테이블 생성 쿼리를 리턴한다. 다운받은 파일 관련 테이블
	 --------------------------------------------*/
    public String[] getCreateTableDownFiles(){
    	
    	// Download table plus an index on its id column; the URL and local path columns default to
    	// N/A.
    	String[] querys = {
		 " CREATE TABLE IF NOT EXISTS " + TableName.TBL_DOWNLOAD_FILES + " (\t\t\t"
		 + "\n" + BaseColumn.ID        					+ " INTEGER PRIMARY KEY AUTOINCREMENT,\t\t"
		 + "\n" + DownloadFileColumn.FILE_URL     		+ "\tTEXT\tDEFAULT " + "'" + DEFAULT_STR_VALUE + "'," 				
		 + "\n" + DownloadFileColumn.LOCAL_PATH 		+ "\tTEXT\tDEFAULT " + "'" + DEFAULT_STR_VALUE + "',"
		 + "\n" + DownloadFileColumn.REG_DATE			+ "\tTEXT\tDEFAULT " + "'" + DEFAULT_DATE + "',\t\t"
		 + "\n" + DownloadFileColumn.MODIFY_DATE	 	+ "\tTEXT\tDEFAULT " + "'" + DEFAULT_DATE + "',\t\t"
		 + "\n" + DownloadFileColumn.MODIFY_MILLS		+ "\tLONG\tDEFAULT 0 )\n"
		 
		 ,
		 " CREATE INDEX IF NOT EXISTS " + "DOWNLOAD_FILE_MASTER_INDEX ON " + TableName.TBL_DOWNLOAD_FILES + " (id) \n"
    			         				   
    			    };
    	
    	return querys;
    }
    /*--------------------------------------------
	 * 테이블 드랍 쿼리를 리턴한다. 
	 --------------------------------------------*/
    public String[] getDropTableDownFiles(){
    	
    	String[] querys = {"DROP INDEX " + "DOWNLOAD_FILE_MASTER_INDEX", 
    					  "DROP TABLE " + TableName.TBL_DOWNLOAD_FILES
    						};
    	
    	return querys;
    }
    /*-------------------------------------
     *테이블 이름을 정의한다. 
     --------------------------------------*/
    public class TableName{
    	
	    /**
	     * Table names used by every CREATE, DROP and index statement here, and by callers passing
	     * a table to the handler.
	     */
	    public static final String TBL_SERVER = "TBL_SERVER";
	    public static final String TBL_PLAYLiST_INFO = "TBL_PLAYLIST_INFO";
	    public static final String TBL_PLAYLiST_CONTS = "TBL_PLAYLIST_CONTS";
	    public static final String TBL_CACHE_FILE = "TBL_CACHE_FILE";
	    public static final String TBL_DOWNLOAD_FILES = "TBL_DOWNLOAD_FILES";
    }
    /*-------------------------------------
     * 모든 테이블의 공통적으로 사용되는 필드들
     --------------------------------------*/
    public class BaseColumn{
    	
    	/**
    	 * Columns present in each of the five tables: an AUTOINCREMENT integer id, two text dates
    	 * defaulting to 1900-1-1, and modifyMills, a LONG defaulting to 0.
    	 */
    	public static final String ID 					= "id";
    	public static final String REG_DATE 			= "regDate";
    	public static final String MODIFY_DATE 		 = "modifyDate";
    	public static final String MODIFY_MILLS 		= "modifyMills";
    }
    /*--------------------------------------
     * 서버 테이블의 각각의 필드들 
     ---------------------------------------*/
    public class ServerColumn extends BaseColumn{
    	
    	/**
    	 * Some stored names differ from the constant names: IS_AUTO_DETECTOR is the column localYN
    	 * and USE_YN is userYN, so queries should go through the constants. userYN defaults to Y
    	 * and the other flags to N.
    	 */
    	public static final String IP_OR_DOMAIN  		= "ipDomain";
    	public static final String USER_ID    	 		= "userID";
    	public static final String USER_ID_SVAE     	= "userIdSave";
    	public static final String USER_PW       		= "userPassword";
    	public static final String USER_PW_SAVE    	= "userPwdSave";
    	public static final String SERVER_PORT		 = "serverPort";
    	public static final String IS_AUTO_DETECTOR 	= "localYN";
    	public static final String USE_YN 	   	  	= "userYN";
    	public static final String REF_SERVER_INFO  	= "refServerInfo";
    }
    /*---------------------------------------
     * 플레이리스트 테이블의 각각의 필드들 
     *-----------------------------------------*/
    public class PlayListColumn extends BaseColumn{
    	
    	/**
    	 * location and category share names with columns of other tables, and serverID is also a
    	 * cache table column, so SQL joining those tables needs qualified names.
    	 */
    	public static final String LOCATION     	 = "location";
    	public static final String REF_SERVER_ID 	 = "serverID";
    	public static final String PLAYLIST_NAME 	 = "listName";
    	public static final String CATEGORY 			= "category";	
    }
    /*---------------------------------------
     * 컨텐츠 테이블의 각각의 필드들 
     *-----------------------------------------*/
    public class ContentColumn extends BaseColumn{
    	
    	/**
    	 * listID is indexed by PL_CONTS_INDEX and galleryID by PL_CONTS_GALLERYID_INDEX. galleryID
    	 * is TEXT defaulting to '0', and location defaults to 2.
    	 */
    	public static final String PLAYLIST_ID    	= "listID";
    	public static final String GALLERY_ID      	= "galleryID";
    	public static final String FILE_NAME 			= "name";		
    	public static final String FILE_PATH			= "path";		
    	public static final String LOCATION   		= "location";			
    	public static final String FILE_REG_DATE 		= "fileRegDate";		
    	public static final String ARTIST_NAME   		= "artist";		
    	public static final String ALBUM_ID      		= "albumID";	
    	public static final String ALBUM_NAME    		= "album";		
    	public static final String GENRE_NAME    		= "genre";			
    	public static final String THUMN_IMG  			= "thumbnail";	
    	public static final String ALBUMART_IMG  		= "albumArt";		
    	public static final String DURATION      		= "duration";		
    }
    /*---------------------------------------
     * 다운로드 파일 테이블의 각각의 필드들 
     *-----------------------------------------*/
    public class DownloadFileColumn extends BaseColumn{
    	
    	/**
    	 * FileURL is capitalized unlike the other columns; SQLite matches column names without
    	 * regard to case.
    	 */
    	public static final String FILE_URL    		= "FileURL";
    	public static final String LOCAL_PATH      = "localPath";
    	
    }
    /*---------------------------------------
     * 파일 테이블의 각각의 필드들 
     *-----------------------------------------*/
    public class CacheFileColumn extends BaseColumn{
    	
    	/**
    	 * serverID is the column indexed by CACHE_FILE_MASTER_INDEX, and category is INTEGER
    	 * defaulting to 0.
    	 */
    	public static final String SERVER_ID    	= "serverID";
    	public static final String CATEGORY      	= "category";
    	public static final String SUB_URL 			= "subURL";		
    	public static final String SAVE_FILE_NAME	= "saveFileName";		
    }
}
