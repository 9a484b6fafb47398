/*
 * Holds WebDAV and DDNS settings: enable flags, HTTP type, HTTP and HTTPS ports, host name, a WAN
 * address kept as a long, and WAN state. reset() zeroes every number and empties HostName; with
 * only primitives and a String, clone() gives an independent copy.
 */
package com.valvibex.DUTUtil;

public class PKT_WEBDAV_INFO implements Cloneable {
	
	public byte EnableWebDav;
	public byte HttpType;
	public int	HttpPort;
	public byte EnableDDNS;
	public String HostName;
	public long WANIPAddr;
	public byte WANState;
	public byte isNotDefault;
	public int	HttpsPort;
	
	public PKT_WEBDAV_INFO()
	{
		reset();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		 EnableWebDav	= 0;
		 HttpType		= 0;
		 HttpPort		= 0;
		 EnableDDNS		= 0;
		 HostName		= "";
		 WANIPAddr		= 0;
		 WANState		= 0;
		 isNotDefault	= 0;
		 HttpsPort		= 0;
	}
}
