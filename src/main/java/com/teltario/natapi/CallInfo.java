package com.teltario.natapi;

/**
 * What a tunnel call asks for: the callee, the ports to map and the call limits. The library
 * writes the new call's ID back into ReturnCallID.
 */
public class CallInfo {
    public String CalleeID;         /**< Device ID of the peer to call	*/
    public NatTnlPort tnl_ports[];  /**< Ports to map, refer to NatTnlPort	*/
    public int tnl_port_cnt;        /**< How many entries of tnl_ports are used	*/
    public int timeout;             /**< Seconds to wait for the call	*/
    public int instance_id;         /**< NAT instance ID	*/
    public int use_sctp;            /**< 1 to carry the tunnel over SCTP	*/
    public int ReturnCallID;        /**< Call ID of the tunnel made	*/
}
