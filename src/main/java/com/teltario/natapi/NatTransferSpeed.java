package com.teltario.natapi;

/**
 * Receive and send speeds kept side by side in plain ints.
 */
public class NatTransferSpeed {
    public int rx_speed;/**< Receiving speed	*/
    public int tx_speed;/**< Sending speed	*/
}
