/*
 * Finds NAS devices on the local network over UDP. doSearch clears the shared ServerList, then
 * runs up to two rounds in which sendSearchBroadCast sends a 530-byte request to port 24988 and
 * receiveResponseBroadCast listens on port 24987, parsing each reply into a
 * PACKET_NAS_ADVERTISEMENT. New devices, keyed by their raw MAC bytes, are added to the list. The
 * cancel flag is checked only before each round, so a cancel does not cut short a receive that is
 * already waiting.
 */
package com.lge.nas.filemanager.nasdetector;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NasDetector {

	// Broadcast target address and port; the system property nasdetector.address points it
	// elsewhere, such as this machine (127.0.0.1) for runs and tests.

	private String server_ip = System.getProperty("nasdetector.address", "255.255.255.255"); 
	/**
	 * Requests go to this port, while replies are awaited on client_port, so the two must match
	 * the device's protocol.
	 */
	private int server_port = 24988;
	private DatagramSocket  client_socket;  
	private int client_port = 24987;
	private boolean isCancelling = false;
	/**
	 * Number of broadcast/receive rounds; each round normally lasts until 5 s pass with no reply.
	 */
	static final int nr_try_to_find = 2;
	
	private ServerList serverList;	
	private Context context;

	public NasDetector(Context ctx) {
		context = ctx;			
		serverList = new ServerList();
	}
	
	public void setCancelFlag(boolean flag) {
		isCancelling = flag;
	}
	public boolean getCancelFlag() {
		return isCancelling;
	}
	public ServerList getServerList()	{
		return serverList;
	}
	
	public  void    sendSearchBroadCast( )
	{
		DatagramSocket          socket = null;
		try
		{
			DatagramPacket          packet;
			// 530 bytes matches the PACKET_NAS_DISCOVERY layout; every byte except the last stays
			// zero.
			byte[]                  buf = new byte[530];
			InetAddress server_addr = null;
			socket = new DatagramSocket();
			socket.setBroadcast(true);    // Set Socket Broadcasting
			socket.setReuseAddress(true); // Set Address Reuse
						
			server_addr = InetAddress.getByName(server_ip);
			// Index 529 is the op_code offset in that layout (sixteen fields summing to 530
			// bytes).
			buf[529] = 'r';
			packet = new DatagramPacket(buf, (buf.length), server_addr, server_port);
			socket.send(packet); // send UDP Packet
			socket.close();
		}
		catch(Exception  e)
		{
			// The socket is null only if its creation failed. Errors are just logged, so doSearch
			// still goes on to receive.
			if( socket != null) {
				socket.close();
			}
			Log.e( "NASDetector", "Send Error: " + e.toString());           
		}
	}
	
	public boolean 
	doSearch() {			
		// Returns true only when the cancel flag was seen. Servers from both rounds accumulate and
		// are de-duplicated by MAC.
		boolean cancelled = false;
		getServerList().clear();
		for (int i=0;i<nr_try_to_find;i++) {
			if( getCancelFlag()) {
				Log.i( "NasDetector", "Cancelling");
				// Reset so that the next doSearch does not stop at once.
				setCancelFlag(false);
				cancelled = true;
				break;
			}
			sendSearchBroadCast();
			receiveResponseBroadCast();
		}
		return cancelled;
	}
	
	public void 
	receiveResponseBroadCast()
	{
		try
		{
			   
			// A fresh socket is bound to the fixed port on each call and closed on both exit
			// paths.
			client_socket = new DatagramSocket(client_port);
			client_socket.setReuseAddress(true);
			// With no datagram for 5000 ms, receive throws and the catch below ends the loop. That
			// is the usual exit; the break only covers zero-length datagrams.
			client_socket.setSoTimeout(5000);
		    while(true) {
		    	byte [] buf = new byte[662];
		    	DatagramPacket packet=  new DatagramPacket(buf, buf.length);

				Log.i( "NASDetector", "Try to read");
				client_socket.receive(packet);
				Log.i( "NASDetector", "End read:" + packet.getLength());		
				String data = new String(packet.getData());
				if (packet.getLength() == 0) {
					break;
				}
				String msg_size = Integer.toString(packet.getLength());
				Log.i( "NASDetector", "GetDataSize = " + msg_size);
			
				PACKET_NAS_ADVERTISEMENT server = new PACKET_NAS_ADVERTISEMENT();
				// getData returns the whole 662-byte buffer whatever the received length, so
				// convert always takes the full 662-byte layout.
				if (server.convert(packet.getData())) {

					Log.i( "NASDetector", new String (server.srv_ip).trim() + "\n" + new String (server.mac).trim() + "\n" +new String (server.model_firmver).trim() + "\n" + new String (server.srv_name).trim());         								
					// The key is the untrimmed 20-byte MAC string, padding included. trim below
					// only strips leading and trailing control and space characters for display.
					if( serverList.hasServer(new String(server.mac)) == false) {
						Log.i( "NASDetector", "add new server: "+ new String (server.srv_ip).trim());
						String svrString = new String("Model Name: " + new String (server.srv_name).trim() +
								"\nIP Addr: " + new String (server.srv_ip).trim() +
								"\nMAC Addr: " + new String (server.mac).trim() +
								"\nFirmware Version: " + new String (server.model_firmver).trim());
						serverList.add(server, svrString);
						serverList.dumpServer();
					}
			    }
				else {
					Log.i( "NASDetector", "convert Fail");
				}
		    }

			Log.i( "NASDetector", "No more advertise message");
			client_socket.close();
		}
		catch(Exception  e)
		{
			if( client_socket != null) {
				client_socket.close();
			}
			Log.i( "NASDetector", "Receive Error: " + e.toString());           
		}
		
		Log.i( "NASDetector", "Found Server: "+ serverList.getSize());
	}
}
