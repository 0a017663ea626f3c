/*
 * Unchecked exception for operations that are not supported. Its four constructors pass the
 * message and cause straight to RuntimeException.
 */
package com.torvato.lib.core.widget;

public class NotSupportException extends RuntimeException {

	private static final long serialVersionUID = 4459134438284493975L;

	public NotSupportException() {
		super();
	}

	public NotSupportException(String detailMessage) {
		super(detailMessage);
	}

	public NotSupportException(Throwable throwable) {
		super(throwable);
	}

	public NotSupportException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
