/*
 * Holds numeric auth and encryption codes, a WEP key index, an SSID, a WPA key and four WEP key
 * slots; clone() is shallow, so copies share one wepkeys array.
 */
package com.valvibex.DUTUtil;

public class AP_INFO implements Cloneable {
	
	public int		auth;
	public int		encrypt;
	public int		use_wepkey_index;
	public String	ssid;
	public String	wpakey;
	public String[]	wepkeys;
		
	public AP_INFO()
	{	
		reset();
		// reset() clears wepkeys, so they are allocated afterwards
		wepkeys = new String[4];
	}	

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{	
		auth				= 0;
		encrypt				= 0;
		use_wepkey_index	= 0;
		ssid				= "";
		wpakey				= "";
		wepkeys				= null;
	}
}
