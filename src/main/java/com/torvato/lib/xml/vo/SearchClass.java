/*
 * Holds one search-class entry's text with its includeDerived and name strings.
 */
package com.torvato.lib.xml.vo;

public class SearchClass {
	public String searchClass;
	public String includeDerived;
	public String name;
}
