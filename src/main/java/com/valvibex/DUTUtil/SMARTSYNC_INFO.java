/*
 * Holds one sync entry's cloud type, username, password, rule, path, enable flag, status, used
 * space and log text, with byte constants naming the type, rule and status codes. Every field is a
 * primitive or a String, so clone() gives an independent copy.
 */
package com.valvibex.DUTUtil;

public class SMARTSYNC_INFO implements Cloneable {
	
	/**
	 * Cloud type codes; the value 0 that reset() gives cloud_type equals
	 * SMARTSYNC_CLOUDTYPE_UNKNOWN.
	 */
	public static final byte SMARTSYNC_CLOUDTYPE_UNKNOWN			= 0x00;
	public static final byte SMARTSYNC_CLOUDTYPE_WEBSTORAGE			= 0x01;
	
	/**
	 * Rule codes run 0 to 3; reset() leaves sync_rule at 0, which is SMARTSYNC_RULE_UNKNOWN.
	 */
	public static final byte SMARTSYNC_RULE_UNKNOWN			= 0x00;
	public static final byte SMARTSYNC_RULE_DOWNLOAD_UPLOAD	= 0x01;
	public static final byte SMARTSYNC_RULE_DOWNLOAD_ONLY	= 0x02;
	public static final byte SMARTSYNC_RULE_UPLOAD_ONLY		= 0x03;
	
	/**
	 * Status codes run 0 to 7; after reset() sync_status is 0, which is SMARTSYNC_STATUS_NONE.
	 */
	public static final byte SMARTSYNC_STATUS_NONE					= 0x00;
	public static final byte SMARTSYNC_STATUS_INITIAL				= 0x01;
	public static final byte SMARTSYNC_STATUS_FINISH				= 0x02;
	public static final byte SMARTSYNC_STATUS_UPDOWNLOAD			= 0x03;
	public static final byte SMARTSYNC_STATUS_UPLOAD				= 0x04;
	public static final byte SMARTSYNC_STATUS_DOWNLOAD				= 0x05;
	public static final byte SMARTSYNC_STATUS_STOP					= 0x06;
	public static final byte SMARTSYNC_STATUS_ERROR					= 0x07;
	
	public byte cloud_type;
	public String username;
	public String password;
	public byte sync_rule;
	public String sync_path;
	public byte enable;
	public byte sync_status;
	public int disk_used_space;
	public String log_message;
	
	public SMARTSYNC_INFO()
	{
		reset();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		cloud_type		= 0;
		username		= "";
		password		= "";
		sync_rule		= 0;
		sync_path		= "";
		enable			= 0;
		sync_status		= 0;
		disk_used_space	= 0;
		log_message		= "";
	}
}
