/*
 * Wraps one DUT_PKT_GET_INFO, and clone() copies shallowly, so a clone and its source share the
 * same DutPktGetInfo object.
 */
package com.valvibex.DUTUtil;

public class APP_GET_INFO  implements Cloneable  {
	public DUT_PKT_GET_INFO			DutPktGetInfo;

	public APP_GET_INFO()
	{
		reset();
	}	

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		DutPktGetInfo = new DUT_PKT_GET_INFO();
	}
}
