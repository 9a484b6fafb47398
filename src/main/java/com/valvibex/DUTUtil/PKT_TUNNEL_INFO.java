/*
 * Holds a port, an API level, an enable byte and a device ID, reset to 0 and empty; no field is a
 * mutable object, so clones are independent.
 */
package com.valvibex.DUTUtil;

public class PKT_TUNNEL_INFO implements Cloneable {
	
	public int AppHttpPort;
	public byte AppAPILevel;
	public byte EnableAAE;
	public String AAEDeviceID;
	
	public PKT_TUNNEL_INFO()
	{
		reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		AppHttpPort	 = 0;
		AppAPILevel	 = 0;
		EnableAAE	 = 0;
		AAEDeviceID	 = "";
	}	
}
