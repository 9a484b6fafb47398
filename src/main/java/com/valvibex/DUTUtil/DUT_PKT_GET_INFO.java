/*
 * Extends the base info packet with an extended-capability bit mask, a numeric IP address and five
 * nested info objects. Construction runs reset() twice: the superclass constructor already
 * dispatches to this override, then this constructor calls it again, so the first set of nested
 * objects is thrown away. clone() is shallow, so a copy shares all five nested objects with its
 * source.
 */
package com.valvibex.DUTUtil;

public class DUT_PKT_GET_INFO extends PKT_GET_INFO implements Cloneable {
	
	// ExtendCap
	public static final short	EXTEND_CAP_WEBDAV				= 0x0001;
	public static final short	EXTEND_CAP_SYNC					= 0x0002;
	public static final short	EXTEND_CAP_MEDIA				= 0x0004;
	public static final short	EXTEND_CAP_AMAS					= 0x0008;
	public static final short	EXTEND_CAP_AAE_BASIC			= 0x0010;
	public static final short	EXTEND_CAP_HWCTRL				= 0x0020;
	public static final short	EXTEND_CAP_SWCTRL				= 0x0040;
	public static final short	EXTEND_CAP_MASTER				= 0x0080;
	public static final short	EXTEND_CAP_AMAS_BDL				= 0x0100;
	public static final short	EXTEND_CAP_ISPCTRL				= 0x0200;
	
	// OperationMode
	public static final byte	OPERATION_MODE_WB				= 0x00;
	public static final byte	OPERATION_MODE_AP				= 0x01;
	public static final byte	OPERATION_MODE_GATEWAY			= 0x02;
	public static final byte	OPERATION_MODE_ROUTER			= 0x03;
	public static final byte	OPERATION_MODE_PAIRING			= 0x04;
	
	/**
	 * Each EXTEND_CAP_ constant is one distinct bit, so several flags combine by OR, e.g. WEBDAV
	 * 0x0001 | MEDIA 0x0004 gives 0x0005.
	 */
	public short		ExtendCap;
	public long			IPAddress;
	public PKT_TUNNEL_INFO		TunnelInfo;
	public PKT_WEBDAV_INFO		WebdavInfo;
	public PKT_SWCTRL_INFO		SWCtrlInfo;
	public PKT_HWCTRL_INFO		HWCtrlInfo;
	public PKT_TOAPP_INFO		ToAppInfo;
	public DUT_PKT_GET_INFO()
	{
		reset();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	void	reset()
	{
		super.reset();
		ExtendCap = 0;
		IPAddress = 0;

		TunnelInfo = new PKT_TUNNEL_INFO();
		WebdavInfo = new PKT_WEBDAV_INFO();
		SWCtrlInfo = new PKT_SWCTRL_INFO();
		HWCtrlInfo = new PKT_HWCTRL_INFO();
		ToAppInfo = new PKT_TOAPP_INFO();
	}
}
