/*
 * Lists cloud folders through the shared AiCamManager session and records the folder names and ids
 * in the session's maps and in profileJson, then reports to the caller's Handler. Each start
 * method posts one of four tasks to a private worker thread. The sync task first locates the
 * folder named "AiCAM" through findFolder, which overwrites folderPath with that folder's id, and
 * then lists that folder into session.pendingSsid. The three add-entries tasks list the
 * constructor's folderPath into session.awsFolderName and merge the name-to-id pairs into
 * different parts of profileJson. Results use what 1003; a certificate-validation failure is
 * rethrown by the browse methods and reported with what 1002.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltario.aicam.aicam_android.AiCamManager;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.exception.ApiException;
import app.cloud.sdk.api.request.FavoriteListRequest;
import app.cloud.xml.BrowseResult;
import app.cloud.xml.UserInfo;

public class FolderListFetcher{
    private Handler handler;
    private HandlerThread thread;
    private Handler workerHandler;
    /**
     * This is the id of the folder that browseFolder lists. It comes from the constructor's
     * parentPath, or from findFolder during sync.
     */
    private String folderPath = "";
    /**
     * Holds the key inside profileJson, or inside its "V2" object, that the plain and nested add
     * tasks merge entries into.
     */
    private String targetFolderName = "";

    /**
     * The next two fields hold the status and error text of the most recent browse or find.
     */
    private int lastStatus = 0;
    private String lastMessage = "";
    /**
     * Maps folder name to folder id from the last browseFolder call. Each task replaces it before
     * browsing.
     */
    private ArrayMap<String,String> folderIdMap;
    /**
     * This is the session's shared engineConfig, so the relay that ensureCameraFolder selects
     * stays set for other users of the session.
     */
    protected ApiConstants apiClient;
    private AiCamManager session = null;

    /**
     * With this constructor, folderPath starts empty, and only the sync task sets it, through
     * ensureCameraFolder.
     */
    public FolderListFetcher(Handler handler){
        this.handler = handler;
        this.session = AiCamManager.getInstance();
        this.apiClient = session.engineConfig;

        thread = new HandlerThread("GetAWSfolderlist");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    public FolderListFetcher(Handler handler, String parentPath, String parentId){
        this.handler = handler;
        this.session = AiCamManager.getInstance();
        this.apiClient = session.engineConfig;

        this.folderPath = parentPath;
        this.targetFolderName = parentId;

        thread = new HandlerThread("GetAWSfolderlist");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    private void sendCertError(){
        // Like every send method, this quits the worker thread first, so each instance runs one
        // task.
        this.release();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100213;

        this.handler.sendMessage(msg);
    }

    private void sendSuccess(int state){
        this.release();

        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = state;

        Bundle bundle = new Bundle();
        // Only state 100315 gets the current-camera label; every other state gets the generic
        // folder-list label.
        bundle.putString("message", state==100315 ? "SUCC_GetcurCamfolderlist" : "SUCC_GetAWSfolderlist");
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }


    //send failure
    private void sendFailure(int state){
        this.release();

        Message msg = Message.obtain();
        msg.what = 1003;
        msg.arg1 = state;

        Bundle bundle = new Bundle();
        bundle.putString("message", state==100316 ? "FAIL_GetcurCamfolderlist" : "FAIL_GetAWSfolderlist");
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }

    private Runnable syncFolderTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Sets folderPath to the AiCAM folder's id, which the browse below then lists.
                boolean chk = ensureCameraFolder();

                if (!chk) {
                    FolderListFetcher.this.sendFailure(100314);
                }
                else {
                    // pendingSsid is replaced before browsing, so entries from an earlier sync are
                    // gone even when this browse fails.
                    session.pendingSsid = new ArrayMap<>();
                    folderIdMap = new ArrayMap<>();
                    Integer status = browseFolder(folderPath, session.pendingSsid);
                    if (status > 0)
                    {
                        FolderListFetcher.this.sendFailure(100314);
                    }
                    else
                    {
                        for (String key : folderIdMap.keySet()) {
                            try {
                                // Existing profile entries are kept. For example, a listing
                                // {"cam1":"f9"} with no "cam1" key already present adds "cam1":
                                // {"folderid":"f9"}.
                                if (!FolderListFetcher.this.session.profileJson.has(key)) {
                                    JSONObject fidObj = new JSONObject();
                                    fidObj.put("folderid", folderIdMap.get(key));
                                    session.profileJson.put(key, fidObj);
                                }
                            } catch (JSONException exception) {
                                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + exception.toString());
                            }
                        }

                        FolderListFetcher.this.sendSuccess(100313);
                    }
                }
            }
            catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                // A RuntimeException built from a cause carries the cause's text in its message,
                // so this substring check also matches the exceptions rethrown by browseFolder and
                // findFolder.
                if (e.toString().contains("CertPathValidatorException")) {
                    FolderListFetcher.this.sendCertError();
                }
                else {
                    FolderListFetcher.this.sendFailure(100314);
                }
            }
        }
    };

    private Runnable addFolderEntriesTask = new Runnable() {
        @Override
        public void run() {
            try {
                FolderListFetcher.this.session.awsFolderName = new ArrayMap<>();
                folderIdMap = new ArrayMap<>();
                Integer status = browseFolder(folderPath, session.awsFolderName);
                if (status > 0)
                {
                    // Status 2 is reported with the sync failure code 100314; other failures get
                    // 100316.
                    if (status == 2) {
                        FolderListFetcher.this.sendFailure(100314);
                    }
                    else
                    {
                        FolderListFetcher.this.sendFailure(100316);
                    }
                }
                else
                {
                    for (String key : folderIdMap.keySet()) {
                        try {
                            // put overwrites any existing id for the same name. A missing or
                            // non-object targetFolderName entry throws per key; that key is logged
                            // and skipped, and success is still sent.
                            FolderListFetcher.this.session.profileJson.getJSONObject(targetFolderName).put(key, folderIdMap.get(key));
                        } catch (JSONException exception) {
                            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + exception.toString());
                        }
                    }

                    FolderListFetcher.this.sendSuccess(100315);
                }
            }
            catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                if (e.toString().contains("CertPathValidatorException")) {
                    FolderListFetcher.this.sendCertError();
                }
                else {
                    FolderListFetcher.this.sendFailure(100316);
                }
            }
        }
    };

    private Runnable addFolderEntriesV2Task = new Runnable() {
        @Override
        public void run() {
            try {
                FolderListFetcher.this.session.awsFolderName = new ArrayMap<>();
                folderIdMap = new ArrayMap<>();
                Integer status = browseFolder(folderPath, session.awsFolderName);
                if (status > 0)
                {
                    if (status == 2) {
                        FolderListFetcher.this.sendFailure(100314);
                    }
                    else
                    {
                        FolderListFetcher.this.sendFailure(100316);
                    }
                }
                else
                {
                    // A missing "V2" object throws here, outside the per-key try, so the outer
                    // catch reports failure 100316.
                    JSONObject v2Obj = FolderListFetcher.this.session.profileJson.getJSONObject("V2");
                    for (String key : folderIdMap.keySet()) {
                        try {
                            if (!v2Obj.has(key)) {
                                JSONObject fidObj = new JSONObject();
                                fidObj.put("folderid", folderIdMap.get(key));
                                v2Obj.put(key, fidObj);
                            }
                        } catch (JSONException exception) {
                            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + exception.toString());
                        }
                    }

                    // This variant reports with the sync success code 100313, not with 100315.
                    FolderListFetcher.this.sendSuccess(100313);
                }
            }
            catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                if (e.toString().contains("CertPathValidatorException")) {
                    FolderListFetcher.this.sendCertError();
                }
                else {
                    FolderListFetcher.this.sendFailure(100316);
                }
            }
        }
    };

    private Runnable addFolderEntriesNestedTask = new Runnable() {
        @Override
        public void run() {
            try {
                FolderListFetcher.this.session.awsFolderName = new ArrayMap<>();
                folderIdMap = new ArrayMap<>();

                Integer status = browseFolder(folderPath, session.awsFolderName);
                if (status > 0)
                {
                    if (status == 2) {
                        FolderListFetcher.this.sendFailure(100314);
                    }
                    else
                    {
                        FolderListFetcher.this.sendFailure(100316);
                    }
                }
                else
                {
                    JSONObject v2Obj = FolderListFetcher.this.session.profileJson.getJSONObject("V2");
                    for (String key : folderIdMap.keySet()) {
                        try {
                            // Each name maps directly to its id string inside V2's
                            // targetFolderName object, replacing earlier values.
                            v2Obj.getJSONObject(targetFolderName).put(key, folderIdMap.get(key));
                        } catch (JSONException exception) {
                            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + exception.toString());
                        }
                    }

                    FolderListFetcher.this.sendSuccess(100315);
                }
            }
            catch (Exception e) {
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
                if (e.toString().contains("CertPathValidatorException")) {
                    FolderListFetcher.this.sendCertError();
                }
                else {
                    FolderListFetcher.this.sendFailure(100316);
                }
            }
        }
    };

    /**
     * Copies each listed folder's email-to-userId pair into both folderMap and folderIdMap; a
     * repeated name keeps the last id. Returns 0 on success, the server's or ApiException's status
     * on failure, or 999 for any other exception.
     */
    private Integer browseFolder(String sharecodeid, ArrayMap<String,String> folderMap) {
        int status = 0;
        BrowseResult resp;

        try {
            FavoriteListRequest req = new FavoriteListRequest(sharecodeid, 1, 0, 0, 0);
            resp = (BrowseResult) req.execute(apiClient);
            if (resp.getStatus() != 0) {
                status = resp.getStatus();
                this.lastStatus = status;
                this.lastMessage = "";
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + "Doing folderBrowse fail, status:" + String.valueOf(this.lastStatus));
                return this.lastStatus;
            }
            else {
                // An empty listing leaves both maps empty and still returns 0.
                if (resp.getTotalCount() > 0) {
                    for (UserInfo p : resp.getFolders()) {
                        folderMap.put(p.getEmail(), p.getUserId());
                        this.folderIdMap.put(p.getEmail(), p.getUserId());
                    }
                }
            }
        }catch(ApiException exception){
            // A certificate validation failure is passed on so the task can report it separately.
            if (exception.toString().contains("CertPathValidatorException")) {
                throw new RuntimeException(exception);
            }
            status = exception.status;
            this.lastStatus = status;
            this.lastMessage = exception.getMessage()!=null ? exception.getMessage(): "";
            Log.e("AiCam_Debug", "[" + FolderListFetcher.class.getSimpleName() +"] " + "Doing folderBrowse error:" + this.lastMessage, exception);

            status = this.lastStatus;
        }
        catch(Exception exception){
            // Any non-API exception, including an unexpected response type, maps to 999.
            status = 999;
            this.lastStatus = status;
            Log.e("AiCam_Debug", "[" + FolderListFetcher.class.getSimpleName() +"] " + "Doing folderBrowse error: ", exception);
        }

        return status;
    }

    // Stores the id of the first folder with the given name in folderPath.
    private Integer findFolder(String sharecodeid, String targetFolderName) {
        int status = 0;
        BrowseResult resp;

        try {
            FavoriteListRequest req = new FavoriteListRequest(sharecodeid, 1, 0, 0, 0);
            resp = (BrowseResult) req.execute(apiClient);
            if (resp.getStatus() != 0) {
                status = resp.getStatus();
                this.lastStatus = status;
                this.lastMessage = "";
                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + "Doing folderBrowse fail, status:" + String.valueOf(this.lastStatus));
                return this.lastStatus;
            }
            else {
                // This starts at -1, so an empty listing counts as not found.
                status = -1;
                if (resp.getTotalCount() > 0) {
                    for (UserInfo p : resp.getFolders()) {
                        // The first match wins; if none matches, folderPath is unchanged and the
                        // status is -1, so no other server is tried.
                        if (p.getEmail().equals(targetFolderName)) {
                            status = 0;
                            this.folderPath = p.getUserId();
                            String currentFolder = "currentFolder:" + p.getUserId();
                            String creationTime = "creationTime:" + p.getNickname();
                            break;
                        }
                    }
                }
            }
        }catch(ApiException exception){
            // A certificate validation failure is passed on so the task can report it separately.
            if (exception.toString().contains("CertPathValidatorException")) {
                throw new RuntimeException(exception);
            }
            status = exception.status;
            this.lastStatus = status;
            this.lastMessage = exception.getMessage()!=null ? exception.getMessage(): "";
            Log.e("AiCam_Debug", "[" + FolderListFetcher.class.getSimpleName() +"] " + "Doing folderBrowse error:" + this.lastMessage, exception);

            status = this.lastStatus;
        }
        catch(Exception exception){
            status = 999;
            this.lastStatus = status;
            Log.e("AiCam_Debug", "[" + FolderListFetcher.class.getSimpleName() +"] " + "Doing folderBrowse error: ", exception);
        }

        return status;
    }

    // On failure, retries the lookup against each alternative server until one succeeds.
    private boolean ensureCameraFolder(){
        String targetFolderName = "AiCAM";
        String shareCodeId = "-22";

        int status = this.findFolder(shareCodeId,targetFolderName);
        if (status > 0) {
            List<String> ids = this.apiClient.infoRelays;
            // A retry is attempted only when more than one relay is configured. Statuses 2, 218,
            // 225 and 235 fail at once without trying other relays.
            if (ids != null && ids.size() > 1) {
                if (status == 2 || status == 218 || status==225 || status == 235) {
                    return false;
                }
                else {
                    for (String key : this.apiClient.infoRelays) {
                        // The loop starts from the first relay, and infoRelay stays at the last
                        // relay tried. For example, with relays [a, b, c], if a fails and b
                        // returns 0, infoRelay stays b.
                        this.apiClient.infoRelay = key;
                        status = this.findFolder(shareCodeId, targetFolderName);
                        if (status == 0) {
                            break;
                        }
                    }
                }
            }
        }

        return (status == 0) ? true:false;
    }


    public void release(){
        // Removes queued tasks and quits the looper. Because every send method calls this, later
        // start calls post to a looper that has quit.
        if(workerHandler != null){
            workerHandler.removeCallbacksAndMessages(null);
        }

        if(thread != null){
            thread.quit();
        }
    }

    /**
     * The start methods differ only in the task they post. The constructor's path and id must suit
     * the task chosen.
     */
    public void startFolderSync(){
        workerHandler.post(syncFolderTask);
    }

    public void startAddFolderEntriesV2(){
        workerHandler.post(addFolderEntriesV2Task);
    }

    public void startAddFolderEntriesNested(){
        workerHandler.post(addFolderEntriesNestedTask);
    }

    public void startAddFolderEntries(){
        workerHandler.post(addFolderEntriesTask);
    }
}
