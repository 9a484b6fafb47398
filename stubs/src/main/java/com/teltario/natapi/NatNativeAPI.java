// Stand-in for the native NAT tunnel library behind NatNativeAPI. A "call" to a camera's device id
// finds the camera stand-in registered under that id (stubs.camera.CameraStandIn), checks it can be
// reached, and hands back its ports on 127.0.0.1 as the tunnel's local ports. The tunnel's state is
// reported through NatReadTnlStatus / NatReadTnlInfo, which the app polls: a tunnel whose camera
// went off the network, or whose path was dropped (dropTunnels), reads as timed out. Tests set the
// path to a camera with failCalls / dropTunnels.
package com.teltario.natapi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.camera.CameraStandIn;

public class NatNativeAPI {

    /** A tunnel made by NatMakeCall. */
    private static class Tunnel {
        int callId, instanceId, timeoutSec;
        long madeAt, lastSpeedRead, lastIn, lastOut;
        String calleeId, localDeviceId;
        NatTnlPort[] ports;
        CameraStandIn camera;
        boolean dropped;
    }

    private static final Object LOCK = new Object();
    private static boolean libraryLoaded = false;
    private static boolean started = false;
    private static NatConfig config;
    private static int nextCallId = 1;
    private static final Map<Integer, Tunnel> TUNNELS = new LinkedHashMap<>();
    /** Calls still to fail per callee id: {status code, count}. */
    private static final Map<String, int[]> FAILING = new LinkedHashMap<>();

    public NatNativeAPI() {
    }

    /** Loads the library; the static calls answer NATNL_SC_NOT_INITED before this. */
    public void LoaAndroidNatLib() {
        synchronized (LOCK) {
            libraryLoaded = true;
        }
    }

    /** Keeps the account, servers and limits the tunnels are made with. */
    public static int NatSetCfg(NatConfig cfg) {
        if (cfg == null) return NatStatusCode.PJ_EINVAL;
        synchronized (LOCK) {
            config = cfg;
        }
        return NatStatusCode.NATNL_SC_TNL_OK;
    }

    /**
     * Starts the library with cfg; it needs a device id to register as. Once started it keeps
     * running with that registration, and a later init is answered OK without a new one.
     */
    public static int NatLibInit(NatConfig cfg) {
        synchronized (LOCK) {
            if (!libraryLoaded) return NatStatusCode.NATNL_SC_NOT_INITED;
            if (started) return NatStatusCode.NATNL_SC_TNL_OK;
            if (cfg == null || cfg.device_id == null || cfg.device_id.isEmpty()) return NatStatusCode.PJ_EINVAL;
            config = cfg;
            started = true;
            return NatStatusCode.NATNL_SC_TNL_OK;
        }
    }

    /**
     * Calls in.CalleeID and maps each requested remote port to the camera's local port. Fills out
     * and in.ReturnCallID on success; 404 when no camera has that id, 480 when it is off the
     * network or cannot be reached within in.timeout seconds.
     */
    public static int NatMakeCall(CallInfo in, NatTnlInfo out) {
        String localDeviceId;
        synchronized (LOCK) {
            if (!started) return NatStatusCode.NATNL_SC_NOT_INITED;
            localDeviceId = config.device_id;
        }
        if (in == null || out == null || in.CalleeID == null) return NatStatusCode.PJ_EINVAL;
        synchronized (LOCK) {
            int[] failing = FAILING.get(in.CalleeID);
            if (failing != null && failing[1] > 0) {
                failing[1]--;
                return failing[0];
            }
        }
        CameraStandIn camera = CameraStandIn.find(in.CalleeID);
        if (camera == null) return NatStatusCode.PJ_SC_NOT_FOUND;
        if (!camera.isRunning() || !reachable(camera.httpPort(), in.timeout)) {
            return NatStatusCode.PJ_SC_TEMPORARILY_UNAVAILABLE;
        }

        int count = Math.min(in.tnl_port_cnt, in.tnl_ports == null ? 0 : in.tnl_ports.length);
        NatTnlPort[] ports = new NatTnlPort[count];
        for (int i = 0; i < count; i++) {
            int local = camera.portFor(in.tnl_ports[i].rport);
            if (local < 0) return NatStatusCode.NATNL_SC_TNL_CREATE_SOCK_FAILED;
            ports[i] = new NatTnlPort();
            ports[i].rip = "127.0.0.1";
            ports[i].lport = String.valueOf(local);
            ports[i].rport = in.tnl_ports[i].rport;
            ports[i].qos_priority = in.tnl_ports[i].qos_priority;
            ports[i].speed_limit = in.tnl_ports[i].speed_limit;
            ports[i].disable_flow_control = in.tnl_ports[i].disable_flow_control;
        }

        Tunnel tunnel = new Tunnel();
        synchronized (LOCK) {
            tunnel.callId = nextCallId++;
            tunnel.instanceId = in.instance_id;
            tunnel.timeoutSec = in.timeout;
            tunnel.calleeId = in.CalleeID;
            tunnel.localDeviceId = localDeviceId;
            tunnel.ports = ports;
            tunnel.camera = camera;
            tunnel.madeAt = System.currentTimeMillis();
            tunnel.lastSpeedRead = tunnel.madeAt;
            tunnel.lastIn = camera.bytesIn();
            tunnel.lastOut = camera.bytesOut();
            TUNNELS.put(tunnel.callId, tunnel);
            LOCK.notifyAll();
        }
        in.ReturnCallID = tunnel.callId;
        fillInfo(tunnel, out);
        return NatStatusCode.NATNL_SC_TNL_OK;
    }

    /** Hangs up a tunnel; PJ_ENOTFOUND for an unknown call id. */
    public static int NatHangupcall(int callId, int flag) {
        synchronized (LOCK) {
            Tunnel removed = TUNNELS.remove(callId);
            LOCK.notifyAll();
            return removed == null ? NatStatusCode.PJ_ENOTFOUND : NatStatusCode.NATNL_SC_TNL_OK;
        }
    }

    /**
     * The tunnel's status: 0 while its camera is up, NATNL_SC_TNL_TIMEOUT once the camera is off
     * the network, NATNL_SC_NOT_INITED for an unknown call id. Anything but a timeout is only
     * returned after a short wait for a change (cut short when the caller is interrupted), so a
     * caller polling in a loop does not spin.
     */
    public static int NatReadTnlStatus(int id) {
        synchronized (LOCK) {
            int status = statusOf(id);
            if (status != NatStatusCode.NATNL_SC_TNL_TIMEOUT) {
                try {
                    LOCK.wait(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                status = statusOf(id);
            }
            return status;
        }
    }

    /** Fills out with the tunnel's state, ports and peers. */
    public static int NatReadTnlInfo(int callId, NatTnlInfo out) {
        Tunnel tunnel;
        synchronized (LOCK) {
            tunnel = TUNNELS.get(callId);
        }
        if (tunnel == null) return NatStatusCode.NATNL_SC_NOT_INITED;
        fillInfo(tunnel, out);
        return NatStatusCode.NATNL_SC_TNL_OK;
    }

    /** Bytes per second through the tunnel since the last read (or since it was made). */
    public static int NatReadTnlTransferSpeed(int callId, NatTransferSpeed out) {
        synchronized (LOCK) {
            Tunnel tunnel = TUNNELS.get(callId);
            if (tunnel == null) return NatStatusCode.NATNL_SC_NOT_INITED;
            long now = System.currentTimeMillis();
            long in = tunnel.camera.bytesIn(), sent = tunnel.camera.bytesOut();
            double seconds = Math.max(0.001, (now - tunnel.lastSpeedRead) / 1000.0);
            // The camera's sending is the phone's receiving.
            out.rx_speed = (int) ((sent - tunnel.lastOut) / seconds);
            out.tx_speed = (int) ((in - tunnel.lastIn) / seconds);
            tunnel.lastSpeedRead = now;
            tunnel.lastIn = in;
            tunnel.lastOut = sent;
            return NatStatusCode.NATNL_SC_TNL_OK;
        }
    }

    private static int statusOf(int id) {
        Tunnel tunnel = TUNNELS.get(id);
        if (tunnel == null) return NatStatusCode.NATNL_SC_NOT_INITED;
        return tunnel.camera.isRunning() && !tunnel.dropped ? NatStatusCode.NATNL_SC_TNL_OK : NatStatusCode.NATNL_SC_TNL_TIMEOUT;
    }

    // ---- the path between the phone and a camera, as tests set it ----

    /**
     * The next count calls to deviceId fail with code, as a path that cannot be traversed does
     * (e.g. NATNL_SC_MAKE_CALL_TIMEOUT, PJNATH_EICEFAILED).
     */
    public static void failCalls(String deviceId, int code, int count) {
        synchronized (LOCK) {
            FAILING.put(deviceId, new int[]{code, count});
        }
    }

    /** The path to deviceId goes down: its tunnels read as timed out until they are hung up. */
    public static void dropTunnels(String deviceId) {
        synchronized (LOCK) {
            for (Tunnel tunnel : TUNNELS.values()) {
                if (tunnel.calleeId.equals(deviceId)) tunnel.dropped = true;
            }
            LOCK.notifyAll();
        }
    }

    private static void fillInfo(Tunnel tunnel, NatTnlInfo out) {
        boolean up = tunnel.camera.isRunning() && !tunnel.dropped;
        out.call_id = tunnel.callId;
        out.inst_id = tunnel.instanceId;
        out.state = up ? NatTnlState.TNL_STATE_ACTIVE : NatTnlState.TNL_STATE_INACTIVE;
        out.state_text = up ? "ACTIVE" : "INACTIVE";
        out.status_code = up ? NatStatusCode.NATNL_SC_TNL_OK : NatStatusCode.NATNL_SC_TNL_TIMEOUT;
        out.status_text = up ? "OK" : "tunnel timeout";
        out.tnl_build_spent_sec = 0;
        out.ua_type = 0;
        out.app_data = "";
        out.session_id = tunnel.localDeviceId + "-" + tunnel.calleeId + "-" + tunnel.callId;
        // 1: a TCP tunnel (the ports handed out are TCP ports on 127.0.0.1).
        out.tnl_type = 1;
        out.turn_mapped_address = "";
        out.turn_last_status = 0;
        out.turn_status_text = "";
        out.stun_last_status = 0;
        out.stun_status_text = "";
        out.para.remote_info.device_id = tunnel.calleeId;
        out.para.remote_info.version = tunnel.camera.api.firmwareVersion();
        out.para.local_info.device_id = tunnel.localDeviceId;
        out.para.local_info.version = "standin";
        out.tnl_port_cnt = tunnel.ports.length;
        out.tnl_ports = new NatTnlPort[tunnel.ports.length];
        for (int i = 0; i < tunnel.ports.length; i++) {
            NatTnlPort copy = new NatTnlPort();
            copy.rip = tunnel.ports[i].rip;
            copy.lport = tunnel.ports[i].lport;
            copy.rport = tunnel.ports[i].rport;
            copy.qos_priority = tunnel.ports[i].qos_priority;
            copy.speed_limit = tunnel.ports[i].speed_limit;
            copy.disable_flow_control = tunnel.ports[i].disable_flow_control;
            out.tnl_ports[i] = copy;
        }
    }

    private static boolean reachable(int port, int timeoutSec) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), Math.max(1, timeoutSec) * 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
