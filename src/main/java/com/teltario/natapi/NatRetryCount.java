package com.teltario.natapi;

/**
 * Retry counts of one tunnel connection, one per transport layer.
 */
public class NatRetryCount {
    public int ice;     /**< ICE negotiation retries	*/
    public int dtls;    /**< DTLS handshake retries	*/
    public int udt;     /**< UDT connection retries	*/
    public int sctp;    /**< SCTP association retries	*/
}
