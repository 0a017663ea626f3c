/*
 * Keeps discovered servers in two parallel lists, parsed packets and display strings, where the
 * same index refers to the same server. add and clear always update both lists together, and the
 * lists are returned live, so callers editing one must keep them aligned.
 */
package com.lge.nas.filemanager.nasdetector;

import android.util.Log;

import java.util.List;

public class ServerList  {    
    private List<PACKET_NAS_ADVERTISEMENT> rawList = new java.util.ArrayList<PACKET_NAS_ADVERTISEMENT>();
    private List<String> infoList = new java.util.ArrayList<String>();

    public List<String> 	getInfoList()	{
    	return infoList;
    }

    public List<PACKET_NAS_ADVERTISEMENT>	getRawList() {
    	return rawList;
    }
    /**
     * Returns the new size, for example 1 after the first add, which is one past the new entry's
     * index.
     */
    public int add(PACKET_NAS_ADVERTISEMENT server, String  infoString) {
    	rawList.add(server);
    	infoList.add(infoString);
    	return rawList.size();
    }
    public boolean hasServer(String mac_addr) {
    	
    	for (int i=0;i<rawList.size();i++) {
    		PACKET_NAS_ADVERTISEMENT server = rawList.get(i);
    		// The comparison uses the full untrimmed MAC bytes, so callers must build the key the
    		// same way, as NasDetector does.
    		if( mac_addr.compareTo(new String(server.mac)) == 0) {
    			return true;
    		}
    	}
    	return false;
    }
    public void clear() {
    	infoList.clear();
    	rawList.clear();
    }
    public int getSize() {
    	return rawList.size();
    }
    public PACKET_NAS_ADVERTISEMENT get(int index) {
    	return rawList.get(index);
    }
    public void dumpServer() {
    	for (int i=0;i<rawList.size();i++) {
    		PACKET_NAS_ADVERTISEMENT server = rawList.get(i);
    		Log.i("dumpServer: ", ""+ i + " " + new String(server.srv_ip).trim());
    	}
    }
}
