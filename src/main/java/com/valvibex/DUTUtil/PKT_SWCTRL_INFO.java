/*
 * Holds four byte-sized API level values, all 0 after reset(); since every field is a primitive,
 * clone() gives a fully independent copy.
 */
package com.valvibex.DUTUtil;

public class PKT_SWCTRL_INFO implements Cloneable {
	
	public byte ROGAPILevel;
	public byte AiHOMEAPILevel;
	public byte AiProtectionAPILevel;
	public byte AVSAPILevel;
	
	public PKT_SWCTRL_INFO()
	{
		reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		ROGAPILevel = 0;
		AiHOMEAPILevel = 0;
		AiProtectionAPILevel = 0;
		AVSAPILevel = 0;
	}
}
