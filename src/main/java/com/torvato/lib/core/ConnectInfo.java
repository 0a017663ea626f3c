/*
 * Holds mutable static connection settings: text encodings, the request scheme, a host suffix, a
 * server path and ports with default values, and a page size for content requests.
 */
package com.torvato.lib.core;

public class ConnectInfo {
	
	public static String RESPONSE_ENCODING		= "ISO-8859-1";
	public static String REQUEST_ENCODING 		= "UTF-8";
	public static String CLIENT_ENCODING		= "UTF-8";
	public static String REQUEST_PROTOCOL 		= "http://";
	public static String SERVER_PATH_DOMAIN_SUBFIX 		= ".storage.example";
	
	/**
	 * Both start empty and, being non-final, can be replaced at runtime.
	 */
	public static String SERVER_PATH			= "";
	public static String SERVER_PORT			= "";
	public static String SERVER_HOME_MONITOR_PORT			= "8000";
	
	public static String DEFAULT_HOME_MONITOR_PORT		= "8000";
	public static String DEFAULT_SERVER_PORT	= "49815";
	
	public static int   REQUEST_CONTENTS_COUNT = 20;
}
