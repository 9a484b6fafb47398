package com.teltario.natapi;

/**
 * UPnP settings with a fixed table of user port entries.
 */
public class UpnpCfg {


    public static final int MAX_USER_PORT_COUNT = 8;

    /**
     * Fills every slot so all eight entries are non-null; user_port_count, not the array length,
     * tells how many are in use. The constructor is package-private.
     */
    UpnpCfg() {
        for (int i = 0; i < MAX_USER_PORT_COUNT; i++) {
            usr_port[i] = new UserPort();
        }
    }

    /** The flag. */
    public int flag;

    /** The user port count. */
    public int user_port_count;

    /** The user port. */
    public UserPort[] usr_port = new UserPort[MAX_USER_PORT_COUNT];

}
