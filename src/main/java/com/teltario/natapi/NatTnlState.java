package com.teltario.natapi;

/**
 * Values stored in NatTnlInfo.state.
 */
public class NatTnlState {
	
	/** Tunnel is in UNKNOWN state. */
	public static final int TNL_STATE_UNKNOWN	= 0;

	/** Tunnel is in INACTIVE state. */
	public static final int TNL_STATE_INACTIVE	= 1;

	/** Tunnel is in ACTIVE state. */
	public static final int TNL_STATE_ACTIVE	=2;

}
