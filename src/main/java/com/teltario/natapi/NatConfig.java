package com.teltario.natapi;

/**
 * Settings the tunnel library is configured and initialised with: the account it registers as,
 * the SIP, STUN and TURN servers, logging, UPnP and the tunnel timeouts.
 */
public class NatConfig {
    public String device_id;
    public String device_pwd;
    public UpnpCfg mUpnpCfg = new UpnpCfg();
    public LogCfg mLogCfg = new LogCfg();
    public int max_calls;
    public int sip_srv_cnt;
    public String[] sip_srv;
    public int stun_srv_cnt;
    public String[] stun_srv;
    public int turn_srv_cnt;
    public String[] turn_srv;
    public int use_stun;
    public int verify_server;
    public int use_turn;
    public int tnl_timeout_sec;
    public int is_server_side_app;
    public int idle_timeout_sec;
    public int enable_secure_data;
    public int fast_init;
    public int use_sctp;
}
