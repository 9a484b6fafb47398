/*
 * Holds relay, logging and port settings as mutable static fields that the whole process shares.
 * They are filled in when the class is first used: the field initializers run first, in the order
 * they are written, and then the static block. Both read AiCamManager.getInstance().dmConfig, so
 * that config must be ready before anything first touches RelayConfig. If it is not, class
 * initialization fails and later uses of the class fail too.
 */
package com.teltario.aicam.aicam_android.Entity.config;

import com.teltario.aicam.aicam_android.AiCamManager;

import java.util.HashSet;

public class RelayConfig {

    /**
     * Built once at class load. Later changes to dmConfig.deviceId are not picked up.
     */
    public static String relayAccount = AiCamManager.getInstance().dmConfig.deviceId + "@nat-server.example";
    /**
     * Read once at class load, the same as relayAccount, so a later change to deviceTicket is not
     * seen here.
     */
    public static String relayPassword = AiCamManager.getInstance().dmConfig.deviceTicket;
    public static int retryCount = 0;
    public static int failCount  = 0;


    public static int logBufferSize = 512;
    public static int logMaxFiles = 5;

    public static String flagFilePath = "/sdcard/pj_flag.log";
    public static int flagState = 0;

    /**
     * Holds a reference to dmConfig.relayInfoSet, not a copy. Changes made through either name
     * show in both.
     */
    public static HashSet<String> portSet;
    /**
     * Set to 0 by the static block, so before any other code runs it points at the start of
     * portSet.
     */
    public static int portCursor;


    public static HashSet<String> udpPortSet;

    public static int maxPorts = 4;

    public static int udpMode = 1;
    public static int retryLimit = 2;

    /**
     * Points at the same set object as dmConfig.turnInfoSet.
     */
    public static HashSet<String> mappingPortSet;
    public static int mappingMode = 1;
    public static int mappingRetryLimit = 3;

    public static String defaultPorts[] = new String[] {"554", "80", "22133"};

    public static int stateFlag = 0;



    static {
        String logFilename = AiCamManager.cacheDir+"/pjlog.txt";

        //Get port
        portSet = AiCamManager.getInstance().dmConfig.relayInfoSet;
        portCursor = 0;
        udpPortSet = AiCamManager.getInstance().dmConfig.stunInfoSet;

        mappingPortSet = AiCamManager.getInstance().dmConfig.turnInfoSet;

        // All three sets must be non-null and hold at least one entry. next() on an empty set's
        // iterator throws NoSuchElementException, and that aborts class initialization.
        String tcpPort = portSet.iterator().next();
        String udpPort = udpPortSet.iterator().next();
        String tempMapPort = mappingPortSet.iterator().next();
    }
}
