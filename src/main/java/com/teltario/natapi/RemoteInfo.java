/*
 * Carries version and device ID strings; both stay null until assigned.
 */
package com.teltario.natapi;

public class RemoteInfo {
    public String version;
    public String device_id;
}
