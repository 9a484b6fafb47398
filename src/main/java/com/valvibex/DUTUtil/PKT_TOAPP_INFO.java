/*
 * Holds an info level, a capability value, a result value and four strings; all are primitives or
 * immutable Strings, so clone() yields an independent copy.
 */
package com.valvibex.DUTUtil;

public class PKT_TOAPP_INFO implements Cloneable {
	
	public int	PktInfoLevel;
	public int	ExtendCap;
	public String LabelMac;
	public String OdmPid;
	public String ProductID;
	public String ExtendNo;
	public int    RtInfo;
	
	public PKT_TOAPP_INFO()
	{
		reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		PktInfoLevel = 0;
		ExtendCap	 = 0;
		LabelMac	 = "";
		OdmPid		 = "";
		ProductID	 = "";
		ExtendNo	 = "";
		// Unlike every other numeric field here, RtInfo resets to -1 rather than 0.
		RtInfo		 = -1;
	}
}
