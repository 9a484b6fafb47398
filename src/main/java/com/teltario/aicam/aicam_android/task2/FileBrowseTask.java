/*
 * Lists a cloud folder for the current device in the background and hands the result to
 * onBrowseComplete, or a non-zero status to onError, on the main thread. doInBackground picks the
 * folder path from the folder kind ("video", "alert" or "favorite") and the device generation,
 * then browseFolder sends one list request. If the response holds subfolders, each one's email and
 * user id go into entries, and browseFile lists that subfolder's files until the page size is
 * reached. Otherwise the response's files are taken directly. Paths containing ".od" go to
 * odFiles, all others to files.
 */
package com.teltario.aicam.aicam_android.task2;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.Entity.FavoriteEntity;

import app.cloud.sdk.api.ApiConstants;
import app.cloud.exception.ApiException;
import app.cloud.sdk.api.request.FavoriteListRequest;
import app.cloud.xml.BrowseResult;
import app.cloud.xml.FileMetadata;
import app.cloud.xml.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileBrowseTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Engine configuration from AiCamManager, passed to every request's execute.
     */
    protected ApiConstants client;
    private int page;
    private List<FavoriteEntity> files;
    private HashMap<String, String> entries;
    private List<FavoriteEntity> odFiles;

    private AiCamManager app = null;
    private String folderPath = "";
    private String folder;
    private int pageSize;
    /**
     * These three fields hold the latest request's outcome; browseFile overwrites them, so after
     * the subfolder loop they describe the last sub-request.
     */
    private BrowseResult response = null;
    private int sortMode;
    private int statusCode = 0;
    private String errorMessage = "";

    /**
     * folder stays null with this constructor, so setFolder must be called before execute; a
     * switch on a null String throws NullPointerException.
     */
    public FileBrowseTask(){
        initialize();
    }

    /**
     * Sort mode 1 by default; the favorite kind overrides it with 0.
     */
    public FileBrowseTask(String folder, int pageSize){
        this.folder = folder;
        this.pageSize = pageSize;
        this.sortMode = 1;
        initialize();
    }

    private void initialize () {
        this.app = AiCamManager.getInstance();
        this.client = app.engineConfig;
        this.page = 1;

        files = new ArrayList<>();
        entries = new HashMap<>();
        odFiles = new ArrayList<>();
    }

    private void PrintLog(String msg) {
        Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + msg);
    }

    private void PrintLog(String msg, Throwable tr) {
        Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + msg, tr);
    }

    /**
     * Main-thread hook for any non-zero status, including 999 for unexpected exceptions; empty
     * unless a subclass overrides it.
     */
    protected void onError(int statusCode) { }

    @Override
    protected Integer doInBackground(Void... params) {
        // For "video" and "alert", the path depends on the generation of the current device; an
        // unknown generation or any other folder kind leaves folderPath as "". A missing device
        // entry throws, is only logged, and leaves the path unchanged.
        switch(folder) {
            case "video" :
                try {
                    switch (app.deviceInfoMap.get(app.currentDeviceKey).getGeneration()) {
                        case "AiCam":
                            folderPath = app.awsFolderName.get("video");
                            break;
                        case "AiCam_2":
                            String trace = "[" + getClass().getSimpleName() + "] doInBackground AICAM_GENERATION_SECOND_NIGHTVIEW";
                            folderPath = app.awsFolderName.get("record");
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                    PrintLog(e.toString());
                }

                break;
            case "alert" :
                try {
                    switch (app.deviceInfoMap.get(app.currentDeviceKey).getGeneration()){
                        case "AiCam":
                            folderPath = app.awsFolderName.get("alert");
                            break;
                        case "AiCam_2":
                            folderPath = app.awsFolderName.get("alarm");
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                    PrintLog(e.toString());
                }

                break;
            case "favorite" :
                try {
                    // Favorites browse the pending device id with page 2 and sort 0. Page size 0
                    // makes files.size() >= pageSize always true in browseFolder, so subfolders
                    // are only recorded in entries and never browsed.
                    folderPath = app.pendingDeviceId;
                    pageSize = 0;
                    page = 2;
                    sortMode = 0;
                }catch (Exception e){
                    PrintLog(e.toString());
                }

                break;
        }

        int status;
        try {
            // The request asks for pageSize * 2 items; any non-API exception becomes status 999.
            status = browseFolder(new FavoriteListRequest(folderPath, page, 1, pageSize * 2, sortMode));
        } catch (Exception e) {
            PrintLog(e.toString());
            status = 999;
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (status == 0) {
            onBrowseComplete(files, entries, odFiles);
        } else {
            onError(status);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Main-thread hook for status 0 that receives the filled lists and map; empty unless a
     * subclass overrides it.
     */
    protected void onBrowseComplete(List<FavoriteEntity> files, HashMap<String, String> entries, List<FavoriteEntity> odFiles) {

    }

    private Integer browseFolder(FavoriteListRequest request) {
        try {
            response = (BrowseResult) request.execute(client);
            statusCode = response.getStatus();
            if (statusCode != 0) {
                errorMessage = "";
                PrintLog("Doing folderBrowse fail, status:" + statusCode);
                return statusCode;
            }
            if (response.getTotalCount() > 0) {
                if (response.getFolders().size() > 0) {
                    for (UserInfo item : response.getFolders()) {
                        entries.put(item.getEmail(), item.getUserId());
                        // Once either list reaches pageSize, later subfolders are only added to
                        // entries. A single sub-request can add up to pageSize * 2 items, so the
                        // lists may end up longer than pageSize.
                        if (files.size() >= pageSize || odFiles.size() >= pageSize)
                            continue;
                        try {
                            FavoriteListRequest subRequest = new FavoriteListRequest(item.getUserId(), page, 1, pageSize * 2, sortMode);
                            // The status from browseFile is ignored, so a failing subfolder is
                            // only logged and the browse still returns 0.
                            browseFile(subRequest);
                        } catch (Exception e) {
                            PrintLog(e.toString());
                        }
                    }
                } else {
                    for (FileMetadata file : response.getFiles()) {
                        // empty files are not listed
                        if (file.getSize() <= 0)
                            continue;
                        try {
                            FavoriteEntity img = new FavoriteEntity(file.getPath(), file.getName(), folder, file.getParentId());
                            // ".od" is matched anywhere in the path, not only as an extension.
                            List<FavoriteEntity> list = file.getPath().contains(".od") ? odFiles : files;
                            list.add(img);
                        } catch (Exception e) {
                            PrintLog( "add file fail: " + file.getPath() + " - " + e.toString());
                        }
                    }
                }
            }
            return 0;
        } catch (ApiException e) {
            // For API errors the status comes from the exception and is returned to onPostExecute.
            statusCode = e.status;
            errorMessage = e.getMessage();
            PrintLog( "Doing folderBrowse error:" + errorMessage, e);
        }
        return statusCode;
    }

    /**
     * Unlike the direct file branch of browseFolder, this keeps zero-size files and applies no
     * page-size limit.
     */
    private Integer browseFile(FavoriteListRequest request) {
        try {
            response = (BrowseResult) request.execute(client);
            statusCode = response.getStatus();
            if (statusCode != 0) {
                errorMessage = "";
                PrintLog("Doing folderBrowse fail, status:" + statusCode);
                return statusCode;
            }
            if (response.getTotalCount() > 0) {
                for (FileMetadata file : response.getFiles()) {
                    try {
                        FavoriteEntity img = new FavoriteEntity(file.getPath(), file.getName(), folder, file.getParentId());
                        List<FavoriteEntity> list = file.getPath().contains(".od") ? odFiles : files;
                        list.add(img);
                    } catch (Exception e) {
                        PrintLog( "add file fail: " + file.getPath() + " - " + e.toString());
                    }
                }
            }
        } catch (ApiException e) {
            statusCode = e.status;
            errorMessage = e.getMessage();
            PrintLog( "Doing fileBrowse error:" + errorMessage, e);
        }
        return statusCode;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
