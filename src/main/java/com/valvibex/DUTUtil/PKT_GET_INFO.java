/*
 * Base info packet holding an operation mode, a mode byte and six text fields, reset to 0 or empty
 * strings. The constructor calls the overridable, package-private reset(), so in a subclass the
 * subclass override runs before the subclass constructor body.
 */
package com.valvibex.DUTUtil;

public class PKT_GET_INFO implements Cloneable {
	
	public byte OperationMode;
	public byte sw_mode;
	
	public String	PrinterInfo; 
	public String	SSID;
	public String	NetMask;
	public String	ProductID;
	public String	FirmwareVersion;
	public String	MacAddress;
	
	public PKT_GET_INFO()
	{
		reset();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		PrinterInfo			= "";
		SSID				= "";
		NetMask				= "";
		ProductID			= "";
		FirmwareVersion		= "";
		
		OperationMode		= 0;
		MacAddress			= "";
		sw_mode				= 0;
	}	
}
