/*
 * Describes the discovery request layout as fixed-width byte fields. It has the same sixteen
 * fields and sizes as the leading part of PACKET_NAS_ADVERTISEMENT, totalling 530 bytes, and ends
 * with op_code at offset 529. That is the byte sendSearchBroadCast sets in its raw buffer.
 */
package com.lge.nas.filemanager.nasdetector;

////////////////////////////////////////////////////////////
//
// NAS Discovery Related Definitions
//
//

public class PACKET_NAS_DISCOVERY { 
 

    public byte[]  srv_ip = new byte[20];                 
    public byte[]  cli_ip = new byte[20];
    public byte[]  netmask = new byte[20];
    public byte[]  gateway = new byte[20];
    public byte[]  pri_dns = new byte[20];                  
    public byte[]  sec_dns = new byte[20];
    public byte[]  mac = new byte[20];
    public byte[]  srv_name = new byte[20];
    public byte[]  srv_desc = new byte[256];
    public byte[]  workgroup = new byte[20];
    public byte[]  wins = new byte[1];
    public byte[]  wins_ip = new byte[20];
    public byte[]  srv_pass = new byte[24];
    public byte[]  srv_model_name = new byte[24];
    public byte[]  srv_serial = new byte[24];
    public byte[]  op_code = new byte[1];

    /**
     * Package-private, so only this package creates instances.
     */
    PACKET_NAS_DISCOVERY() {}
}
