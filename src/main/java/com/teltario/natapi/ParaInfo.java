/*
 * Pairs remote and local info objects, creating both in the constructor so neither starts null.
 */
package com.teltario.natapi;

public class ParaInfo {
    public ParaInfo() {
        remote_info = new RemoteInfo();
        local_info = new LocalInfo();
    }

    /** Remote information. */
    public RemoteInfo remote_info;

    /**
     * Local information.
     */
    public LocalInfo local_info;
}
