/*
 * Sets up and tears down tunnels to a remote device through NatNativeAPI, running each request on
 * its own new HandlerThread. The setup method supplies the callback handler, task name and callee
 * id; scheduleMakeCall or scheduleHangup then starts a worker and posts the matching task. Each
 * task holds the instance lock and hangs up every call recorded in the store's deviceRssiMap; a
 * make-call task then initializes the library and opens a new call. A successful call starts a
 * monitor thread that polls the tunnel status and schedules a new make call on two status codes,
 * and results reach the caller as messages on the callback handler.
 */
package com.teltario.aicam.aicam_android.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.Entity.config.NatSettings;
import com.teltario.aicam.aicam_android.Entity.config.RelayConfig;
import com.teltario.natapi.CallInfo;
import com.teltario.natapi.NatNativeAPI;
import com.teltario.natapi.NatTnlInfo;
import com.teltario.natapi.NatTnlPort;

import java.util.Iterator;
import java.util.Map;

public class TunnelManager {

    private AiCamManager store;
    private String localPort0, localPort1, localPort2;
    /**
     * Created when the class is loaded, so the constructor's initConfig needs AiCamManager and its
     * entityStore ready by then.
     */
    private static TunnelManager instance = new TunnelManager();
    private String taskName, calleeId;
    private Handler callbackHandler, handler;
    private HandlerThread handlerThread;
    private Thread monitorThread;
    /**
     * callId is the call the monitor polls and the tasks hang up; retryCount counts make-call
     * retries across scheduled tasks and is cleared by resetRetry once a result is final.
     */
    private int callId, maxRetries = 3, retryCount, lastResult;
    /**
     * Passed to handleMakeCallResult in place of a make-call result when library init keeps
     * failing; it reaches the default branch and is reported as the error code.
     */
    private int initFailCode = 999;
    private String remakeTaskName = "remakecall";

    private Runnable makeCallRunnable = new MakeCallTask(), hangupRunnable = new HangupTask();


    private class HangupTask implements Runnable {

        @Override
        public void run() {
            // One task at a time: they share the tunnel map, callId and the handler fields.
            synchronized (TunnelManager.this) {
                // The monitor is interrupted and joined first, so it is no longer polling or
                // scheduling a make call while the calls are hung up.
                if (monitorThread != null) {
                    monitorThread.interrupt();
                    try {
                        monitorThread.join();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the worker thread still sees it.
                        Thread.currentThread().interrupt();
                    }
                }
                Iterator<Map.Entry<String, Integer>> iterator = store.deviceRssiMap.entrySet().iterator();
                Map.Entry<String, Integer> next;
                while (iterator.hasNext()) {
                    try {
                        next = iterator.next();
                        // The map's values are call ids; each is copied into callId because
                        // hangupCall reads the field.
                        callId = next.getValue();
                        lastResult = hangupCall();
                        Log.i("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] hangup : " + lastResult);
                        // This quits the worker looper, which ends the thread once this task
                        // returns; the loop itself still visits every entry.
                        handleHangupResult(lastResult);
                        // Removed only after a hangup attempt that threw nothing; an entry whose
                        // hangup throws stays in the map.
                        iterator.remove();
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + HangupTask.class.getSimpleName() + "] " + e.toString());
                    }
                }
            }
        }
    }

    private class MakeCallTask implements Runnable {

        @Override
        public void run() {
            // One task at a time: they share the tunnel map, callId and the handler fields.
            synchronized (TunnelManager.this) {
                // Hangup existing tunnels before trying to make a new one
                if (monitorThread != null) {
                    monitorThread.interrupt();
                    try {
                        monitorThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                String msg;
                // Same teardown as the hangup task, so only the call made below is tracked
                // afterwards.
                Iterator<Map.Entry<String, Integer>> iterator = store.deviceRssiMap.entrySet().iterator();
                Map.Entry<String, Integer> next;
                while (iterator.hasNext()) {
                    try {
                        next = iterator.next();
                        callId = next.getValue();
                        lastResult = hangupCall();
                        msg = "[" + this.getClass().getSimpleName() + "] hangup before makecall: " + lastResult;
                        handleHangupResult(lastResult);
                        iterator.remove();
                    } catch (Exception e) {
                        Log.e("AiCam_Debug", "[" + MakeCallTask.class.getSimpleName() + "] " + e.toString());
                    }
                }
                // Also drops entries whose hangup threw, so the map is empty before the new call.
                store.deviceRssiMap.clear();

                // The local retryCount shadows the field: init is tried once and then up to
                // maxRetries more times, so with maxRetries 3 there are at most four calls to
                // initNat.
                int retryCount = 0, natnl_init_status = initNat();
                while (natnl_init_status != 0 && retryCount < maxRetries) {
                    natnl_init_status = initNat();
                    retryCount++;
                }
                msg = "[" + MakeCallTask.class.getSimpleName() + "] NatNativeAPI natnl_init_status: " + natnl_init_status;
                // makeCall is skipped when init never returned 0.
                lastResult = (natnl_init_status != 0) ? initFailCode : makeCall();
                handleMakeCallResult(lastResult);
            }
        }
    }

    /**
     * Class handling monitoring of the tunnel status.
     * Will re-make a tunnel connection if necessary.
     */
    private class MonitorRunnable implements Runnable {
        public MonitorRunnable(String calleeId) {}

        @Override
        public void run() {
            String msg = "[" + MonitorRunnable.class.getSimpleName() + "] monitor running";
            int res;
            // Polls with no pause until interrupted, which both tasks do before joining this
            // thread.
            while (!Thread.currentThread().isInterrupted()) {
                // Reads the shared callId on each pass, so a later make call changes which call is
                // polled.
                res = readTunnelStatus(callId);
                msg = "[" + MonitorRunnable.class.getSimpleName() + "] monitor running - res: " + res;
                // Any other status keeps the loop running.
                switch (res) {
                    case 60000009:
                    case 60000010:
                        // Later success or failure messages carry this task name instead of the
                        // one passed to setup.
                        setTaskName(remakeTaskName);
                        // re-make a tunnel connection for this device
                        scheduleMakeCall();
                        // Sets the flag and returns, ending the thread; the new make-call task's
                        // interrupt and join then return at once.
                        Thread.currentThread().interrupt();
                        return;
                }
            }
        }
    }

    private TunnelManager() {
        initConfig();
    }

    private int initNat() {
        return NatNativeAPI.NatLibInit(AiCamManager.entityStore);
    }

    private int makeCall() {
        // One port entry per RelayConfig.mappingRetryLimit, with rport taken from
        // RelayConfig.defaultPorts at the same index, so defaultPorts needs at least that many
        // items.
        final int defaultPortsNum = RelayConfig.mappingRetryLimit;
        NatTnlPort tnl_ports[] = new NatTnlPort[defaultPortsNum];
        for (int portRefsIdx = 0; portRefsIdx < defaultPortsNum; portRefsIdx++) {
            tnl_ports[portRefsIdx] = new NatTnlPort();
            // Each local port is requested as "0"; on success the lport values returned in
            // natnl_out_info are the ones stored.
            tnl_ports[portRefsIdx].lport = "0";
            tnl_ports[portRefsIdx].rport = RelayConfig.defaultPorts[portRefsIdx];
        }
        // Only the first port is given a qos_priority of 10; the others keep NatTnlPort's default.
        tnl_ports[0].qos_priority = 10;

        CallInfo natinfo = new CallInfo();
        natinfo.CalleeID = calleeId;
        natinfo.tnl_ports = tnl_ports;
        natinfo.tnl_port_cnt = defaultPortsNum;
        natinfo.timeout = 20;
        natinfo.instance_id = 1;
        NatTnlInfo natnl_out_info = new NatTnlInfo();

        natinfo.use_sctp = 0; // false
        // Returns 0 on success; the call id comes back in natinfo.ReturnCallID and the tunnel
        // details in natnl_out_info, which are logged whatever the result.
        int makecall_err = NatNativeAPI.NatMakeCall(natinfo, natnl_out_info);
        Log.e("TnlInfo", "Tunnel inst_id = " + natnl_out_info.inst_id);
        Log.e("TnlInfo", "Tunnel call_id =" + natnl_out_info.call_id);
        Log.e("TnlInfo", "Tunnel state =" + natnl_out_info.state);
        Log.e("TnlInfo", "Tunnel status_code =" + natnl_out_info.status_code);
        Log.e("TnlInfo", "Tunnel ua_type =" + natnl_out_info.ua_type);
        Log.e("TnlInfo", "Tunnel session_id =" + natnl_out_info.session_id);
        Log.e("TnlInfo", "Tunnel tnl_type =" + natnl_out_info.tnl_type);
        Log.e("TnlInfo", "Tunnel remote device_id =" + natnl_out_info.para.remote_info.device_id);
        Log.e("TnlInfo", "Tunnel remote version =" + natnl_out_info.para.remote_info.version);
        Log.e("TnlInfo", "Tunnel local device_id =" + natnl_out_info.para.local_info.device_id);
        Log.e("TnlInfo", "Tunnel local version =" + natnl_out_info.para.local_info.version);
        Log.e("TnlInfo", "Tunnel local app_data =" + natnl_out_info.app_data);
        Log.e("TnlInfo", "Tunnel local turn_mapped_address =" + natnl_out_info.turn_mapped_address);
        Log.e("TnlInfo", "Tunnel local tnl_port_cnt =" + natnl_out_info.tnl_port_cnt);
        Log.e("TnlInfo", "Tunnel ice_retry =" + natnl_out_info.retry_count.ice);
        Log.e("TnlInfo", "Tunnel dtls_retryt =" + natnl_out_info.retry_count.dtls);
        Log.e("TnlInfo", "Tunnel udt_retry =" + natnl_out_info.retry_count.udt);
        Log.e("TnlInfo", "Tunnel sctp_retry =" + natnl_out_info.retry_count.sctp);
        for (int portRefsIdx = 0; portRefsIdx < natnl_out_info.tnl_port_cnt; portRefsIdx++) {
            Log.e("TnlInfo", "Tunnel tnl_port[" + portRefsIdx + "]={" + natnl_out_info.tnl_ports[portRefsIdx].lport + ", " + natnl_out_info.tnl_ports[portRefsIdx].rport + ", " + natnl_out_info.tnl_ports[portRefsIdx].qos_priority + ", " + natnl_out_info.tnl_ports[portRefsIdx].disable_flow_control + "}");
        }
        if (makecall_err == 0) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] make successfully. call_id=" + natinfo.ReturnCallID);
            // Overwrites the shared callId read by the monitor and by hangupCall.
            callId = natinfo.ReturnCallID;

            NatTnlPort[] natnl_ports = natnl_out_info.tnl_ports;
            // Indexes 0 to 2 are read, so a successful call must return at least three ports.
            localPort0 = natnl_ports[0].lport;
            localPort1 = natnl_ports[1].lport;
            localPort2 = natnl_ports[2].lport;

            String msg = "[" + this.getClass().getSimpleName() + "] mCallId_makecall_SUCC: " + callId;
        } else {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] make failed. err=" + makecall_err);
        }
        return makecall_err;
    }

    private int hangupCall() {
        String msg = "[" + this.getClass().getSimpleName() + "] mCallId_to_hangup: " + callId;
        // Hangs up whatever call id is in the field at that moment, so callers set callId first.
        return NatNativeAPI.NatHangupcall(callId, 1);
    }

    /**
     * Drops pending tasks and quits the worker looper of the task that calls it; a task scheduled
     * meanwhile has its own thread and handler, which stay. A later schedule call starts a new
     * thread.
     */
    private void releaseHandlers() {
        // Pending tasks are removed only when the handler belongs to the current thread's looper,
        // since the field may already point at a newer worker.
        if (handler != null && handler.getLooper() == Looper.myLooper()) {
            handler.removeCallbacks(makeCallRunnable);
            handler.removeCallbacks(hangupRunnable);
        }
        if (Looper.myLooper() != null) {
            // Quitting the current looper lets the worker HandlerThread end after the running
            // task; every result path calls this, so workers are not reused.
            Looper.myLooper().quit();
        }
    }

    private boolean handleHangupResult(int hangupRes) {
        // Quits the worker looper before reporting; returns true only when the hangup result is 0.
        releaseHandlers();
        if (hangupRes != 0) {
            String msg = "[" + this.getClass().getSimpleName() + "] hangup fail: " + hangupRes;
            return false;
        } else {
            String msg = "[" + this.getClass().getSimpleName() + "] hangup success";
            return true;
        }
    }

    /**
     * Handle makecall's error codes and then notify callbackHandler
     * @param makeCallRes - The result returned from makeCall()
     */
    private void handleMakeCallResult(int makeCallRes) {
        switch (makeCallRes) {
            case 0:
                // The monitor starts before the map and store fields are set; it reads only
                // callId, which makeCall has already set.
                monitorThread = new Thread(new MonitorRunnable(calleeId));
                monitorThread.start();
                // Records callee id to call id, which hasTunnel and later hangups read.
                store.deviceRssiMap.put(calleeId, callId);
                // The three local ports saved by makeCall are copied into these store fields.
                store.currentDeviceId = localPort0;
                store.deviceStatus = localPort1;
                store.deviceNat = localPort2;
                notifyMakeCallSuccess();
                break;

            // These codes indicate that retry could solve the problem
            case 370082:
            case 60000006:
            case 60000015:
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] Makecall again: " + makeCallRes);
                // Retrying posts a new make-call task on a new worker and returns before
                // resetRetry, so the count carries over. With maxRetries 3, three retryable
                // failures schedule retries at counts 0, 1 and 2; the fourth failure is reported
                // and the count is reset to 0.
                if (retryCount < maxRetries) {
                    releaseHandlers();
                    scheduleMakeCall();
                    retryCount++;
                    return;
                }
                notifyMakeCallFail(makeCallRes);
                break;

            case 60000001:
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] 60000001 construct tunnel fail: " + makeCallRes);
                notifyMakeCallFail(makeCallRes);
                break;

            // Also reached with initFailCode when library init failed.
            default:
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] construct tunnel fail: " + makeCallRes);
                notifyMakeCallFail(makeCallRes);
                break;
        }
        // Reached after every reported result, so the next request starts with a full retry
        // budget.
        resetRetry();
    }

    private int readTunnelStatus(int inst_id) {
        return NatNativeAPI.NatReadTnlStatus(inst_id);
    }

    private void initConfig() {
        store = AiCamManager.getInstance();
        // Settings are filled from RelayConfig before NatSetCfg hands them to the library.
        applyConfig(AiCamManager.entityStore);
        NatNativeAPI.NatSetCfg(AiCamManager.entityStore);
    }

    /**
     * Each schedule call builds a new thread and replaces handler; the previous worker quits
     * itself through releaseHandlers.
     */
    private void startWorkerThread() {
        handlerThread = new HandlerThread("TunnelConn");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void applyConfig(NatSettings natSettings) {
        natSettings.device_id                = RelayConfig.relayAccount;
        natSettings.device_pwd               = RelayConfig.relayPassword;
        natSettings.mUpnpCfg.flag            = RelayConfig.mappingMode;
        natSettings.mLogCfg.log_file_flags   = RelayConfig.retryCount;
        natSettings.mLogCfg.log_level        = RelayConfig.failCount;
        natSettings.mLogCfg.log_file_size    = RelayConfig.logBufferSize;
        natSettings.mLogCfg.log_rotate_number= RelayConfig.logMaxFiles;
        natSettings.mLogCfg.log_flag_file    = RelayConfig.flagFilePath;
        natSettings.mLogCfg.disable_console_log=RelayConfig.flagState;
        natSettings.max_calls                = RelayConfig.maxPorts;
        // Each server count equals its array length, and each array is filled in its set's
        // iteration order.
        natSettings.sip_srv_cnt              = RelayConfig.portSet.size();
        natSettings.sip_srv = new String[ RelayConfig.portSet.size() ];
        int index = 0;
        for (String str : RelayConfig.portSet) {
            natSettings.sip_srv[ index++ ] = str;
        }
        natSettings.stun_srv_cnt             = RelayConfig.udpPortSet.size();
        natSettings.stun_srv = new String[ RelayConfig.udpPortSet.size() ];
        index = 0;
        for (String str : RelayConfig.udpPortSet) {
            natSettings.stun_srv[ index++ ] = str;
        }
        natSettings.turn_srv_cnt             = RelayConfig.mappingPortSet.size();
        natSettings.turn_srv = new String[ RelayConfig.mappingPortSet.size() ];
        index = 0;
        for (String str : RelayConfig.mappingPortSet) {
            natSettings.turn_srv[ index++ ] = str;
        }

        natSettings.use_stun                 = RelayConfig.udpMode;
        natSettings.verify_server            = RelayConfig.portCursor;
        natSettings.use_turn                 = RelayConfig.retryLimit;
        // Fixed values: a tunnel timeout of 30 and an idle timeout of 300 seconds.
        natSettings.tnl_timeout_sec          = 30;
        natSettings.is_server_side_app       = 0; // false
        natSettings.idle_timeout_sec         = 300;
        natSettings.enable_secure_data       = RelayConfig.stateFlag;
        natSettings.fast_init                = 1; // true
        natSettings.use_sctp                 = 0; // false
    }

    public static TunnelManager getInstance() {
        return instance;
    }

    /**
     * setup must have run first: the tasks use calleeId and taskName, and the result message goes
     * to callbackHandler.
     */
    public void scheduleMakeCall() {
        startWorkerThread();
        handler.post(makeCallRunnable);
    }

    public void scheduleHangup() {
        startWorkerThread();
        handler.post(hangupRunnable);
    }

    /**
     * True only after a successful make call for that id and until a hangup removes it.
     */
    public boolean hasTunnel(String id) {
        return store.deviceRssiMap.containsKey(id);
    }

    public void setup(Handler callbackHandler, String taskName, String calleeId) {
        this.callbackHandler = callbackHandler;
        this.taskName = taskName;
        this.calleeId = calleeId;
    }

    private void setTaskName(String taskName) {
        this.taskName = taskName;
    }


    private void resetRetry() {
        retryCount = 0;
    }

    private void notifyMakeCallSuccess() {
        releaseHandlers();
        Message msg = Message.obtain();
        // Both outcomes use what 1001; arg1 10013 marks success and 10014 failure, with details in
        // the bundle.
        msg.what = 1001;
        msg.arg1 = 10013;
        Bundle bData = new Bundle();
        bData.putString("message", "makecallSUCC");
        bData.putString("taskname", taskName);
        msg.setData(bData);
        callbackHandler.sendMessage(msg);
    }

    private void notifyMakeCallFail(int makecall_err) {
        releaseHandlers();
        Message msg = Message.obtain();
        msg.what = 1001;
        msg.arg1 = 10014;
        Bundle bData = new Bundle();
        bData.putString("message", "makecallFail");
        bData.putString("taskname", taskName);
        // errcode holds the raw result, including initFailCode.
        bData.putInt("errcode", makecall_err);
        bData.putString("content", "The tunnel connection is not available currently");
        msg.setData(bData);
        callbackHandler.sendMessage(msg);
    }
}
