package com.torvato.lib.xml;

/**
 * Xml Parsing시 예외 처리를 위한 예외 클래스.
 */
public class ParserException extends Exception {
	/**
	 * When a class is inherited from Serializable java vm executes the class
	 * according to serial Version UID value. (UID = Unique Identifier)
	 */
	private static final long serialVersionUID = 9026791065968556471L;

	/**
	 * Generic Constructor Class for Exceptions.
	 * 
	 * @param message
	 *            String containing a Descriptive message about the exception.
	 */
	public ParserException(String message) {
		// Exception keeps the message for getMessage(); no cause is attached.
		super(message);
	}
}
