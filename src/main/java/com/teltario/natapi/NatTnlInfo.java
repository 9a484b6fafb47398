package com.teltario.natapi;

/**
 * Snapshot of one NAT tunnel: state, status and per-port data, grouped in a single object.
 */
public class NatTnlInfo {
    /**
     * Holds one of the NatTnlState values.
     */
    public int	state;					/**< NAT tunnel ready state, refer to NatTnlState	*/
    public int	call_id;				/**< NAT tunnel call ID	*/
    public int	tnl_build_spent_sec;	/**< Seconds spent building the NAT tunnel	*/
    public String   state_text;			/**< NAT tunnel ready state description	*/
    /**
     * Holds a NatStatusCode value; NATNL_SC_TNL_OK (0) means no error.
     */
    public int  status_code;			/**< NAT tunnel ready status code, for details refer to NatStatusCode	*/
    public String   status_text;		/**< NAT tunnel ready status code description	*/
    public ParaInfo para;				/**< NAT tunnel function paragraph definition	*/
    public int turn_last_status;		/**< NAT tunnel turn connection status	*/
    public String  	turn_status_text;	/**< NAT tunnel turn connection status description	*/
    public int stun_last_status;		/**< NAT tunnel stun connection status	*/
    public String   stun_status_text;	/**< NAT tunnel stun connection status description	*/
    public int	ua_type;				/**< NAT tunnel SDK type	*/
    public String   app_data;			/**< User defined data	*/
    public NatRetryCount retry_count;	/**< Total count of NAT tunnel connection	*/
    /**
     * Tells how many entries of tnl_ports are filled; the array length is no guide to it.
     */
    public int	tnl_port_cnt;			/**< NAT tunnel port count	*/
    public NatTnlPort tnl_ports[];		/**< NAT tunnel port information, refer to NatTnlPort	*/
    public String   session_id;			/**< NAT tunnel session ID	*/
    public int  tnl_type;				/**< NAT tunnel type	*/
    public String   turn_mapped_address;/**< NAT tunnel turn connection external mapping address	*/
    /** NAT instance ID	*/
    public int  inst_id;				
    /**
     * Creates para and retry_count so they are never null; tnl_ports and the strings stay null
     * until assigned.
     */
    public NatTnlInfo()
    {
        para = new ParaInfo();
        retry_count = new NatRetryCount();
    }
}
