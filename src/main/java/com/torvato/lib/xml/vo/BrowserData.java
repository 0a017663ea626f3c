/*
 * Field holder for one browse entry, adding upnp:, dc:, child-count and search fields to whatever
 * Data holds. Every field starts null, so readers must handle missing values; res and searchClass
 * hold repeated sub-entries.
 */
package com.torvato.lib.xml.vo;

import com.torvato.lib.core.Data;

import java.util.ArrayList;

public class BrowserData extends Data {
	
	public String refID								= null;
	public String upnpClass                  			= null;
	public String upnpIcon                   			= null;
	public String upnpAlbum                  			= null;
	public String upnpArtist                 			= null;
	public String upnpGenre                  			= null;
	public String upnpOriginalTrackNumber    			= null;
	public String dcCreator                  			= null;
	public String dcExtension                			= null;

	public ArrayList<ResourceData> res 	 				= null;
	
	public String childCount								= null;
	public String searchable								= null;
	public ArrayList<SearchClass> searchClass			= null;
}
