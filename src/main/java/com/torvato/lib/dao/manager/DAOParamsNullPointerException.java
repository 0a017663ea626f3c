/*
 * NullPointerException subtype that only adds a constructor taking a message.
 */
package com.torvato.lib.dao.manager;

public class DAOParamsNullPointerException extends NullPointerException {

	public DAOParamsNullPointerException(String detailMessage) {
		super(detailMessage);
	}

	private static final long serialVersionUID = -5562113285551312939L;

}
