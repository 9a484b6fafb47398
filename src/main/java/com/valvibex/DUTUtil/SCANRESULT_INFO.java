/*
 * Holds one scanned network: auth and encrypt codes, band, channel, singal, wireless mode, connect
 * status, BSSID and SSID. reset() sets numbers to 0 and strings to empty; clone() gives an
 * independent copy.
 */
package com.valvibex.DUTUtil;

public class SCANRESULT_INFO implements Cloneable {
		
	public int	auth;
	public int	band;
	public int	channel;
	public int	connect_status;
	public int	encrypt;
	public int	singal;
	public int	wireless_mode;
	public String	bssid;
	public String	ssid;
	
	public SCANRESULT_INFO()
	{
		reset();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		 ssid				= "";
		 channel			= 0;
		 band				= 0;
		 auth				= 0;
		 encrypt			= 0;
		 singal				= 0;
		 bssid				= "";
		 wireless_mode		= 0;
		 connect_status		= 0;
	}
}
