package com.teltario.aicam.aicam_android.worker;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers saved media with the system's media store, so snapshots and recordings show in the
 * gallery: every file in the folder whose name starts with the given name (a snapshot's file name,
 * or the prefix a recording's files were written with) is scanned as mimeType.
 */
public class FileSaveTask implements Runnable {
    private String path, name, mimeType;

    public FileSaveTask(String path, String name, String mimeType) {
        this.path = path;
        this.name = name;
        this.mimeType = mimeType;
    }

    @Override
    public void run() {
        File[] files = new File(path).listFiles();
        if (files == null) {
            Log.e("AiCam_Debug", "[" + FileSaveTask.class.getSimpleName() + "] no folder: " + path);
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(name)) {
                paths.add(file.getAbsolutePath());
            }
        }
        if (paths.isEmpty()) return;
        String[] mimeTypes = new String[paths.size()];
        for (int i = 0; i < mimeTypes.length; i++) {
            mimeTypes[i] = mimeType;
        }
        Log.i("AiCam_Debug", "[" + FileSaveTask.class.getSimpleName() + "] scan " + paths);
        MediaScannerConnection.scanFile(AiCamManager.getInstance().appContext,
                paths.toArray(new String[0]), mimeTypes, null);
    }
}
