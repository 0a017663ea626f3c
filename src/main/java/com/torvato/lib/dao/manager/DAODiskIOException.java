/*
 * SQLite error that the handler's external-storage path throws when it cannot use external
 * storage.
 */
package com.torvato.lib.dao.manager;

import android.database.sqlite.SQLiteException;

public class DAODiskIOException extends SQLiteException {
	private static final long serialVersionUID = -2408987150943533856L;

	public DAODiskIOException() {
		super();
	}
	
	public DAODiskIOException(String error) {
		super(error);
	}
}
