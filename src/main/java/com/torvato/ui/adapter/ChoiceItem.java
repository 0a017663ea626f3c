/*
 * Immutable holder pairing a file name with a date string, returned as passed in.
 */
package com.torvato.ui.adapter;

public class ChoiceItem{
	private String fileName;
	private String fileDate;
	
	public ChoiceItem(String _fileName, String _fileDate){ 
		fileName = _fileName;
		fileDate = _fileDate;
	}
	public String getName(){
		return fileName;
	}
	public String getDate(){
		return fileDate;
	}
}
