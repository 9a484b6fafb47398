package com.teltario.natapi;

/**
 * Port entry of a tunnel; it adds only the entry limit to SrvPort.
 */
public class NatTnlPort extends SrvPort {

    /** The maximum number of tunnel ports. */
    public static final int MAX_TUNNEL_PORT_COUNT = 8;
    
}
