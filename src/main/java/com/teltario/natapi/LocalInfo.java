package com.teltario.natapi;

/**
 * Details of the local end of a tunnel, kept as strings.
 */
public class LocalInfo {
    public String version;
    public String device_id;
}
