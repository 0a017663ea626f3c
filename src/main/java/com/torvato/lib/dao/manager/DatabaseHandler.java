/*
 * Opens one writable SQLite database when constructed and wraps its insert, update, delete, query
 * and transaction calls; most of these throw DAOException once the connection is gone. The private
 * helper creates or upgrades the schema from Database's statements. When a shared preference asks
 * for external storage, the helper opens the file under an external directory itself instead of
 * the default location. The constructor must succeed before any other call, and close ends the
 * connection for good, since nothing here reopens it. Two static helpers encode bitmaps as PNG
 * bytes into ContentValues for a column.
 */
package com.torvato.lib.dao.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * DB 객체를 생성/삭제한다.
 */
public class DatabaseHandler extends Database{
	
	/**
	 * The one open connection, set by the helper's external path and again by the constructor. It
	 * is null after close, which makes each checked method throw DAOException.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	/**
	 * Filled from the default shared preference storage_use_external by the helper's constructor;
	 * false keeps the standard database location.
	 */
	private boolean mUseExternalStorage = false;
	/**
	 * True only while the external path is opening the file, so a re-entrant call is refused
	 * instead of opening twice.
	 */
	private boolean mInitializing = false;
	
    /**
     * Creates a new DatabaseHandler
     *
     * @param context to use to open or create the database
     */
    public DatabaseHandler(Context context) {
    	
    	super();
    	
        if(context == null) throw new NullPointerException("[Error] context null point exception");
        
        // The helper is kept only locally; the connection it opens lives on in mSQLiteDatabase.
        SQLiteOpenHelper mDBHelper = new DatabaseHelper(context);
        
        try{
        	// Any failure, including DAODiskIOException from the external path, is replaced by a
        	// DAOException with a fixed message, so the cause is not passed on.
        	mSQLiteDatabase = mDBHelper.getWritableDatabase();	
        }catch(Exception e) {
        	throw new DAOException("[Error] DatabaseHandler create Error");
        }
    }
    /**
     * db 객체를 리턴한다. 
     */
    public SQLiteDatabase getDatabase(){
    	return mSQLiteDatabase;
    }
    /**
     * db 커넥션 해제 
     */
    public void close() {
    	
    	// The reference is dropped after closing, and nothing reopens the connection, so the
    	// handler is unusable afterwards.
    	if(mSQLiteDatabase != null) {
    		mSQLiteDatabase.close();
    	}
  
    	mSQLiteDatabase = null;
    }
    /**
     * db 커넥션 해제 및  커서 해제 
     * 
     * @param c 
     */
    public void close(Cursor c) {
    	
    	cursorRelease(c);
    	close();
    }
    /**
     * cursor  해제 
     * 
     * @param c 
     */
    public void cursorRelease(Cursor c) {
    	
    	// Null is ignored and errors while closing are swallowed, so this can run in cleanup paths
    	// without throwing.
    	if(c != null){
    		try {
    			c.close();
    		}catch(Exception e) {
    		}
    	}
    }
   
   
    /**
     * 트랜젝션 여부 확인 
     */
    public boolean inTransaction(){
    	return mSQLiteDatabase.inTransaction();
    }
    /**
     * 트랜젝션 시작 
     */
    public void beginTransactionWithListener(SQLiteTransactionListener transactionListener){
    	
   	  	if(mSQLiteDatabase == null) throw new DAOException("[Error]mSQLiteDatabase -> null point");
    	 
    	try {
    		
    		// As in beginTransaction, an already active transaction is joined, and in that case
    		// the listener is not attached.
    		if(!mSQLiteDatabase.inTransaction()){
    			mSQLiteDatabase.beginTransactionWithListener(transactionListener);
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    		throw new DAOException("Exception in beginTransaction");
    	}
      }
    /**
     * 트랜젝션 시작 
     */
  	public void beginTransaction(){
  	
  	if(mSQLiteDatabase == null) throw new DAOException("[Error]mSQLiteDatabase -> null point");
   
  	try {
  		
  		// Starts a transaction only if none is active, so nested begin calls share one
  		// transaction. Example: begin, begin, setTransactionSuccessful, endTransaction commits
  		// once, and a second endTransaction then does nothing.
  		if(!mSQLiteDatabase.inTransaction()){
  			mSQLiteDatabase.beginTransaction();
  		}
  	}catch(Exception e) {
  		e.printStackTrace();
  		throw new DAOException("Exception in beginTransaction");
  	}
    }
  	/**
  	 * 트랜젝션 적용 
  	 */
  	public void setTransactionSuccessful(){

  		if(mSQLiteDatabase == null) throw new DAOException("[Error]mSQLiteDatabase -> null point");
        
  		try {
  			
  			// Marking success with no active transaction is skipped rather than failing.
  			if(mSQLiteDatabase.inTransaction()){
  				mSQLiteDatabase.setTransactionSuccessful();
  			}
  		}catch(Exception e) {
  			e.printStackTrace();
  			throw new DAOException("Exception in setTransactionSuccessful");
  		}
  	}
  	/**
  	 * 트랜젝션 종료
  	 */
  	public void endTransaction(){
  	
 		if(mSQLiteDatabase == null) throw new DAOException("[Error]mSQLiteDatabase -> null point");
    	 
 		try {
 			
 			// Ends the active transaction, committing only if setTransactionSuccessful was called
 			// since it began; with none active the call does nothing.
 			if(mSQLiteDatabase.inTransaction()){
 				mSQLiteDatabase.endTransaction();
 			}
 		}catch(Exception e) {
 			e.printStackTrace();
 			throw new DAOException("Exception in endTransaction");
 		}
  	}
  	/**
  	 * 테이블에 데이터를 삽입한다. table명과 삽입할 데이터를 전달해야 한다.
  	 */
  	public long insert(String table, ContentValues values){
  		
  		if(mSQLiteDatabase == null) throw new DAOException("[Error] mSQLiteDatabase -> null point");
  		
  		// Returns the new row id, or -1 when SQLiteDatabase.insert fails. With a null
  		// nullColumnHack, empty values cannot be inserted.
  		return mSQLiteDatabase.insert(table, null, values);
  	}
  	/**
  	 * 테이블에 데이터를 삽입한다. table명과 삽입할 데이터를 전달해야 한다.
  	 */
  	public long insert(String table, String nullColumnHack, ContentValues values){
  		
  		if(mSQLiteDatabase == null) throw new DAOException("[Error] mSQLiteDatabase -> null point");
  		
  		return mSQLiteDatabase.insert(table, nullColumnHack, values);
  	}
  	/**
  	 * 테이블에 데이터를 업데이트 한다.  table명과 삽입할 데이터 그리고. where문을 전달해야 한다. 
  	 */
  	public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
  		
  		if(mSQLiteDatabase == null) throw new DAOException("[Error] mSQLiteDatabase -> null point");
  		
  		// Returns the number of rows changed; whereArgs fill the ? placeholders in whereClause in
  		// order.
  		return mSQLiteDatabase.update(table, values, whereClause, whereArgs);
  	}
  	/**
  	 * 테이블에 데이터를 업데이트 한다.  table명과 삽입할 데이터를 전달해야 한다. 
  	 */
  	public int update(String table, ContentValues values){
  		
  		if(mSQLiteDatabase == null) throw new DAOException("[Error] mSQLiteDatabase -> null point");
  		
  		// No where clause, so every row of the table gets these values.
  		return mSQLiteDatabase.update(table, values, null, null);
  	}
  	/**
  	 * 테이블에 데이터를 삭제한다.  table명과 삭제할 데이터를 전달해야 한다. 
  	 */
  	public int delete(String table, String whereClause, String[] whereArgs){
  		
  		if(mSQLiteDatabase == null) throw new DAOException("[Error] mSQLiteDatabase -> null point");
  		
  		return mSQLiteDatabase.delete(table, whereClause, whereArgs);
  	}
  	/**
  	 * 테이블에 데이터를 삭제한다.  table명과 삭제할 데이터를 전달해야 한다. 
  	 */
  	public int deleteTable(String table){
  		
  		if(mSQLiteDatabase == null) throw new DAOException("[Error] mSQLiteDatabase -> null point");
  		
  		// Removes every row but keeps the table and its indexes; returns the number of rows
  		// removed.
  		return mSQLiteDatabase.delete(table, null, null);
  	}
  	
  	/**
  	 * 테이블에 데이터를 조회한다. 
  	 */
  	public Cursor query(String table, String[] columns){
  		
  		if(mSQLiteDatabase == null) throw new DAOException("[Error] mSQLiteDatabase -> null point");
  		
  		// All rows and the given columns, in no set order. The caller owns the cursor and should
  		// release it with cursorRelease or close(Cursor).
  		return mSQLiteDatabase.query(table, columns, null, null, null, null, null);
  	}
   	/**
   	 * 테이블에 데이터를 쿼리통해 조회한다. 
   	 */
   	public Cursor rawQuery(String sql, String[] selectionArgs){
   		
   		if(mSQLiteDatabase == null) throw new DAOException("[Error] mSQLiteDatabase -> null point");
   		
   		return mSQLiteDatabase.rawQuery(sql, selectionArgs);
   	}
  	
  	/**
     * DB에 bitmap 이미지 저장 
     */
    public static void writeBitmap(ContentValues values , String column, Bitmap bitmap){
    	
    	 if(bitmap == null) throw new NullPointerException("[Error] bitmap null point exception");
    	
    	 // Initial buffer of two bytes per pixel; it grows if the PNG output is larger.
    	 ByteArrayOutputStream ao = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 2);
    	
         try {
             // PNG is lossless, so the quality argument 100 has no effect. The encoded bytes go
             // into values as a BLOB under column.
             bitmap.compress(Bitmap.CompressFormat.PNG, 100, ao);
             
             ao.flush();
              values.put(column, ao.toByteArray());
               	 
         } catch (IOException e) {
             
         } finally {
             if (ao != null) {
                 try {
                	 ao.close();
                 } catch (IOException e) {
                	 e.printStackTrace();
                 }
             }
         }	
   	}
   	/**
     * DB에 resId의 bitmap 이미지 저장 
     */
    public static void writeBitmap(Context context, ContentValues values, String column, int resId){

    	if(context == null) throw new NullPointerException("[Error] context null point exception");
    	 
    	// decodeResource returns null when the resource cannot be decoded, and the next check
    	// turns that into an exception.
    	Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    	
    	if(bitmap == null) throw new NullPointerException("[Error] bitmap null point exception");
    	
    	writeBitmap(values, column, bitmap);        	
   	}
    /**
     * DB 관련 객체를 생성한다. 
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

    	public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Sets the outer flag before any database is opened, so getWritableDatabase sees the
            // preference.
            mUseExternalStorage = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("storage_use_external", false);
        }
    	/**
    	 * 테이블을 생성한다. 
    	 */
        public void onCreate(SQLiteDatabase db) {
			// Runs each statement of each group from createTable in order, logging it first.
			String[][] tableCreationSQL = createTable();
			
			int length1 = tableCreationSQL.length;
			
			for( int i = 0; i < length1; ++i ) {
				
				int length2 = tableCreationSQL[i].length;
				
				for( int j = 0; j < length2; ++j ) {
					Logger.d( "create db:" + tableCreationSQL[i][j] + "\n" );
					db.execSQL( tableCreationSQL[i][j] );
				}
			}
        }
        /**
         * 기존테이블을 업데이트 한다. 
         */
        @Override
        public  void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
        	// Ignores both versions and reruns the same CREATE ... IF NOT EXISTS statements, so
        	// existing tables and rows survive and only absent tables or indexes are made.
        	String[][] tableCreationSQL = createTable();
			
			int length1 = tableCreationSQL.length;
			
			for( int i = 0; i < length1; ++i ) {
				
				int length2 = tableCreationSQL[i].length;
				
				for( int j = 0; j < length2; ++j ) {
					Logger.d( "update create db:" + tableCreationSQL[i][j] + "\n" );
					db.execSQL( tableCreationSQL[i][j] );
				}
			}    
		 }
        
        /**
         * 외부 저장소 사용 시 해당 경로에 DB를 직접 열거나 생성한다.
         */
        public synchronized SQLiteDatabase getWritableDatabase() {
        	
            
            // With the preference off, SQLiteOpenHelper's own open, create and upgrade logic is
            // used.
            if( !mUseExternalStorage ) {
                return super.getWritableDatabase();
            }

            // Any storage state other than mounted fails here with DAODiskIOException.
            if( !Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) ) {
                throw new DAODiskIOException("Cannot access external storage: not mounted");
            }

            if( Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY) ) {
                throw new DAODiskIOException("Cannot access external storage: mounted read only");
            }

            // An open writable connection is reused. During the handler's constructor the field is
            // still null, so that first call always opens the file.
            if( mSQLiteDatabase != null && mSQLiteDatabase.isOpen() && !mSQLiteDatabase.isReadOnly() ) {
                return mSQLiteDatabase;
            }

            // mInitializing is set below while opening, so a call made from inside onCreate,
            // onUpgrade or onOpen ends up here.
            if( mInitializing ) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            }

            boolean success = false;
            SQLiteDatabase db = null;
            
            try {

                mInitializing = true;
                
                // The file lives in a mydata folder under FileUtil's external directory. mkdir's
                // result is ignored, so if the folder cannot be made the open below fails instead.
                File mngdir = FileUtil.getExternalStorageDir(); 
            	String correctPath = mngdir.getAbsolutePath();
            	mngdir = new File(correctPath,DATABASE_DIRECTORY);
           		mngdir.mkdir(); //디렉토리 생성
            	
                db = SQLiteDatabase.openOrCreateDatabase(new File(mngdir.getAbsolutePath(),DATABASE_NAME), null);
                
                // A new file has version 0 and gets onCreate; any other stored version unlike
                // DATABASE_VERSION gets onUpgrade. Example: a file at 12 runs onUpgrade and is
                // stamped 13. Schema work and the new version commit together in one transaction.
                int version = db.getVersion();
                if (version != DATABASE_VERSION) {
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, DATABASE_VERSION);
                        }
                        db.setVersion(DATABASE_VERSION);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                // Runs the helper's onOpen hook, as SQLiteOpenHelper does on the default path.
                onOpen(db);
                success = true;
                return db;
            } finally {
                mInitializing = false;
                // On success, any previous connection is closed and replaced by the new one. On
                // failure, the partly opened database is closed so no handle stays open.
                if (success) {
                    if (mSQLiteDatabase != null) {
                        try {
							mSQLiteDatabase.close();
						} catch (Exception e) {
						}
                    }
                    mSQLiteDatabase = db;
                } else {
                    if (db != null)
                        db.close();
                }
            }
        }

    }
}
