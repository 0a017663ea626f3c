/*
 * Unchecked exception, a NullPointerException subtype, with an optional message.
 */
package com.torvato.lib.xml;

public class BrowserListenerException extends NullPointerException {
	
	private static final long serialVersionUID = 6710781608717902792L;

	public BrowserListenerException() {
		
	}
	
	public BrowserListenerException(String error) {
		super(error);
	}
}
