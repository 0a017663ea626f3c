/*
 * Unchecked SQL error that the handler throws when its connection is null or a call fails.
 */
package com.torvato.lib.dao.manager;

import android.database.SQLException;

public class DAOException extends SQLException {

	
	private static final long serialVersionUID = 8873215744190677972L;
	
	public DAOException() {
		super();
	}
	
	public DAOException(String error) {
		super(error);
	}
}
