package com.teltario.natapi;

/**
 * Port mapping data; ports are kept as strings, not numbers.
 */
public class SrvPort {
  /** Remote IP		*/
  public String	rip;

  /** Local Port		*/
  public String	lport;

  /** Remote Port		*/
  public String	rport;

  /** Speed limit	to limit all packet transfer speed	*/
  public int	speed_limit;

  /** disable flow control for UDT	*/
  public int	disable_flow_control;

  /** QOS priority		*/
  public int	qos_priority;
}
