/*
 * Adds a hidden-SSID flag and a BSSID string to AP_INFO.
 */
package com.valvibex.DUTUtil;

public class PAP_INFO extends AP_INFO implements Cloneable {
	
	public int		hidden_ssid;
	public String	bssid;
	
	public PAP_INFO()
	{
		reset();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Resets only the two fields declared here and does not call super.reset(), so inherited
	 * fields keep their current values.
	 */
	@Override
	void	reset()
	{
		hidden_ssid	= 0;
		bssid		= "";
	}
}
