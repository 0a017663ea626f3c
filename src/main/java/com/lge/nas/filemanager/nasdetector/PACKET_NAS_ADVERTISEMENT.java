/*
 * Decodes a NAS advertisement datagram into fixed-width byte fields. convert copies consecutive
 * slices of the raw array into the fields in declaration order, so each field's offset is the sum
 * of the sizes before it. A 530-byte input fills only the fields up to op_code, while a 662-byte
 * input fills them all. Changing any field size shifts every later field, and the 530 and 662
 * checks in convert would then need to change too.
 */
package com.lge.nas.filemanager.nasdetector;

import android.util.Log;

public class PACKET_NAS_ADVERTISEMENT { 



    /**
     * Offset 0. The seven 20-byte fields from srv_ip to mac occupy bytes 0–139.
     */
    public byte[]  srv_ip = new byte[20];

 
    public byte[]  cli_ip = new byte[20];   

    public byte[]  netmask = new byte[20];  

    public byte[]  gateway = new byte[20];      

    public byte[]  pri_dns = new byte[20];  

    public byte[]  sec_dns = new byte[20];  

    public byte[]  mac = new byte[20];  

    /**
     * Offset 140; srv_desc follows at 160 and runs 256 bytes to 415.
     */
    public byte[]  srv_name = new byte[20]; 

    public byte[]  srv_desc = new byte[256]; 

    public byte[]  workgroup = new byte[20]; 

    public byte[]  wins = new byte[1]; 

    public byte[]  wins_ip = new byte[20];   

    public byte[]  srv_pass = new byte[24];  

    public byte[]  srv_model_name = new byte[24];   

    public byte[]  srv_serial = new byte[24];  

    /**
     * Offset 529, the last byte of the 530-byte form.
     */
    public byte[]  op_code = new byte[1];  

    /**
     * Offset 530, the first field present only in the 662-byte form.
     */
    public byte[]  op_result = new byte[1];  

    public byte[]  DDNS_UserName = new byte[24]; 

    public byte[]  DDNS_PassWord = new byte[24]; 

    public byte[]  srv_DDNS_name = new byte[24];    

    public byte[]  model_name = new byte[24];   

    public byte[]  model_firmver = new byte[24]; 

    public byte[]  upnp_enable = new byte[1];  

    public byte[]  ftp_enable = new byte[1];   

    public byte[]  ftp_port = new byte[8];     

    /**
     * Offset 661, the last byte: 530 + 1 + 5×24 + 1 + 1 + 8 + 1 = 662.
     */
    public byte[]  ddns_enable = new byte[1];

    /**
     * Package-private, so only this package creates instances.
     */
    PACKET_NAS_ADVERTISEMENT() {}

    boolean convert (byte[] raw) {
    	Log.i("convert", "raw length = "+raw.length);
		// Any other length is rejected without touching the fields.
		if( raw.length != 530 && raw.length != 662) {
			return false;
		}
		int raw_offset = 0;
		System.arraycopy(raw, raw_offset, srv_ip, 0, srv_ip.length);
		
		raw_offset += srv_ip.length;
		System.arraycopy(raw, raw_offset, cli_ip, 0, cli_ip.length);
		
		raw_offset += cli_ip.length;
		System.arraycopy(raw, raw_offset, netmask, 0, netmask.length);
		
		raw_offset += netmask.length;
		System.arraycopy(raw, raw_offset, gateway, 0, gateway.length);
		
		raw_offset += gateway.length;
		System.arraycopy(raw, raw_offset, pri_dns, 0, pri_dns.length);
		
		raw_offset += pri_dns.length;
		System.arraycopy(raw, raw_offset, sec_dns, 0, sec_dns.length);
		
		raw_offset += sec_dns.length;
		System.arraycopy(raw, raw_offset, mac, 0, mac.length);
		
		raw_offset += mac.length;
		System.arraycopy(raw, raw_offset, srv_name, 0, srv_name.length);
		
		raw_offset += srv_name.length;
		System.arraycopy(raw, raw_offset, srv_desc, 0, srv_desc.length);
		
		raw_offset += srv_desc.length;
		System.arraycopy(raw, raw_offset, workgroup, 0, workgroup.length);
		
		raw_offset += workgroup.length;
		System.arraycopy(raw, raw_offset, wins, 0, wins.length);
		
		raw_offset += wins.length;
		System.arraycopy(raw, raw_offset, wins_ip, 0, wins_ip.length);
		
		raw_offset += wins_ip.length;
		System.arraycopy(raw, raw_offset, srv_pass, 0, srv_pass.length);
		
		raw_offset += srv_pass.length;
		System.arraycopy(raw, raw_offset, srv_model_name, 0, srv_model_name.length);
		
		raw_offset += srv_model_name.length;
		System.arraycopy(raw, raw_offset, srv_serial, 0, srv_serial.length);
		
		raw_offset += srv_serial.length;
		System.arraycopy(raw, raw_offset, op_code, 0, op_code.length);
		
		raw_offset += op_code.length;
		
		// For the short form, op_result and every field after it keep the contents they were
		// created with.
		if( raw.length == 530) {
			return true;
		}
		System.arraycopy(raw, raw_offset, op_result, 0, op_result.length);
		
		raw_offset += op_result.length;
		System.arraycopy(raw, raw_offset, DDNS_UserName, 0, DDNS_UserName.length);
		
		raw_offset += DDNS_UserName.length;
		System.arraycopy(raw, raw_offset, DDNS_PassWord, 0, DDNS_PassWord.length);
		
		raw_offset += DDNS_PassWord.length;
		System.arraycopy(raw, raw_offset, srv_DDNS_name, 0, srv_DDNS_name.length);
		
		raw_offset += srv_DDNS_name.length;
		System.arraycopy(raw, raw_offset, model_name, 0, model_name.length);
		
		raw_offset += model_name.length;
		System.arraycopy(raw, raw_offset, model_firmver, 0, model_firmver.length);
		
		raw_offset += model_firmver.length;
		System.arraycopy(raw, raw_offset, upnp_enable, 0, upnp_enable.length);
		
		raw_offset += upnp_enable.length;
		System.arraycopy(raw, raw_offset, ftp_enable, 0, ftp_enable.length);
		
		raw_offset += ftp_enable.length;
		System.arraycopy(raw, raw_offset, ftp_port, 0, ftp_port.length);
		
		raw_offset += ftp_port.length;
		System.arraycopy(raw, raw_offset, ddns_enable, 0, ddns_enable.length);
		
		// raw_offset now equals 662, confirming that the field sizes add up to the accepted
		// length.
		raw_offset += ddns_enable.length;
		
		return true;
    }
}
