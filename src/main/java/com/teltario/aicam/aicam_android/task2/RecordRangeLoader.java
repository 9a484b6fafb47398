package com.teltario.aicam.aicam_android.task2;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;
import com.teltario.aicam.aicam_android.Entity.FavoriteEntity;

import app.cloud.exception.ApiException;
import app.cloud.sdk.api.ApiConstants;
import app.cloud.sdk.api.request.FileListRequest;
import app.cloud.xml.FileListResponse;
import app.cloud.xml.ShareItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the records of one cloud folder around a timestamp with a sliding browse: either the
 * records within durationInSeconds of the timestamp (negative: before it), or up to fetchAmount
 * records after (forwardFetch 1) or before (forwardFetch 0) it, optionally only names matching a
 * pattern. Subclasses get the records and the ".od" side files through onRecordsLoaded, or the
 * nonzero status through onError, on the UI thread.
 */
public class RecordRangeLoader extends AsyncTask<Void, Integer, Integer> {
    protected ApiConstants client;
    private AiCamManager app = null;
    private String folderId;
    private long timestamp;
    private int durationInSeconds = 0;
    private int fetchAmount = 0;
    private int forwardFetch = 0;
    private String pattern;
    private List<FavoriteEntity> records;
    private List<FavoriteEntity> odFiles;

    /** Time-window form: the records within durationInSeconds of timestamp. */
    public RecordRangeLoader(String folderId, String timestamp, int durationInSeconds) {
        this.folderId = folderId;
        this.timestamp = parseTimestamp(timestamp);
        this.durationInSeconds = durationInSeconds;
        initialize();
    }

    /** Count form: fetchAmount records after (forwardFetch 1) or before (0) timestamp. */
    public RecordRangeLoader(String folderId, String timestamp, int fetchAmount, int forwardFetch) {
        this(folderId, parseTimestamp(timestamp), fetchAmount, forwardFetch, null);
    }

    /** Count form with a file name pattern; an empty pattern matches every name. */
    public RecordRangeLoader(String folderId, long timestamp, int fetchAmount, int forwardFetch, String pattern) {
        this.folderId = folderId;
        this.timestamp = timestamp;
        this.fetchAmount = fetchAmount;
        this.forwardFetch = forwardFetch;
        this.pattern = pattern;
        initialize();
    }

    private void initialize() {
        this.app = AiCamManager.getInstance();
        this.client = app.engineConfig;
        records = new ArrayList<>();
        odFiles = new ArrayList<>();
    }

    private static long parseTimestamp(String timestamp) {
        try {
            return Long.parseLong(timestamp);
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + RecordRangeLoader.class.getSimpleName() + "] " + e.toString());
            return 0L;
        }
    }

    protected void onRecordsLoaded(List<FavoriteEntity> records, List<FavoriteEntity> odFiles) {

    }

    /** Gets the nonzero status: the server's, or 999 for a failed request. */
    protected void onError(int statusCode) { }

    @Override
    protected Integer doInBackground(Void... params) {
        int status;
        try {
            FileListRequest request;
            if (fetchAmount > 0) {
                request = new FileListRequest(folderId, timestamp, fetchAmount, forwardFetch, pattern);
            } else {
                request = new FileListRequest(folderId, timestamp, durationInSeconds);
            }
            FileListResponse response = (FileListResponse) request.execute(client);
            status = response.getStatus();
            if (status != 0) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Doing slidingBrowse fail, status:" + status);
                return status;
            }
            for (ShareItem file : response.getFiles()) {
                FavoriteEntity record = new FavoriteEntity(file.getPath(), file.getCode(), "", file.getName());
                // ".od" files are the object-detection side files of the records
                List<FavoriteEntity> list = file.getPath().contains(".od") ? odFiles : records;
                list.add(record);
            }
        } catch (ApiException e) {
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] Doing slidingBrowse error:" + e.getMessage(), e);
            status = e.status;
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
            status = 999;
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (status == 0) {
            onRecordsLoaded(records, odFiles);
        } else {
            onError(status);
        }
    }
}
