/*
 * Holds two byte switches for LED and buzzer, both 0 after reset(); with only primitive fields, a
 * clone is fully independent.
 */
package com.valvibex.DUTUtil;

public class PKT_HWCTRL_INFO implements Cloneable {
	
	public byte		EnableLed;
	public byte		EnableBuzz;
	
	public PKT_HWCTRL_INFO()
	{
		reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	void	reset()
	{
		EnableLed = 0;
		EnableBuzz = 0;
	}
	
}
