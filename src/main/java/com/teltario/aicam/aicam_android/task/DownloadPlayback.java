/*
 * Downloads a URL with an HTTP GET on its own HandlerThread and streams the body into a file under
 * the given parent directory. Progress, success (with the file's absolute path) and failure are
 * each posted to the caller's Handler as a Message with what 1002; arg1 and the Bundle's "message"
 * string tell them apart. The constructor builds the target File and starts the worker looper, and
 * start() posts the one download task. The task treats the status returned by downloadFile as the
 * outcome, and an exception as failure.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadPlayback {
    private Handler handler;
    private File file;
    private String url;
    private String filePath;

    private HandlerThread thread;
    private Handler workerHandler;

    /**
     * This size is used both as the read chunk size and as the BufferedOutputStream's buffer size.
     */
    private static int bufferSize = 1024;

    public DownloadPlayback(Handler handler, File parent, String url, String fileName){
        this.handler = handler;
        this.url = url;
        try {
            // new File throws when fileName is null, which leaves file null. The download then
            // fails inside downloadFile, and that failure is reported through the task's catch.
            file = new File(parent, fileName);
        }catch (Exception exception){
            Log.e("AiCam_Debug", "[" + DownloadPlayback.class.getSimpleName() + "] " + exception.toString());
        }

        thread = new HandlerThread("DownloadPlayback");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                int status = downloadFile(url);

                // Only status 200 counts as success. For any other status below 400, downloadFile
                // still writes the file, but the task reports failure.
                if (status == 200) {
                    DownloadPlayback.this.reportSuccess();
                }
                else {
                    DownloadPlayback.this.reportFailure();
                }

            } catch (Exception e) {
                DownloadPlayback.this.reportFailure();

                Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + e.toString());
            }
        }
    };

    private int downloadFile(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        // The timeouts are 60 seconds each, for connecting and for each read. A timeout surfaces
        // as an IOException.
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        try {
            // A connect failure here is only logged. getResponseCode below connects implicitly, so
            // a repeated failure propagates as an IOException to the task.
            conn.connect();
        }
        catch (IOException e) {
            Log.e("AiCam_Debug", "[" + DownloadPlayback.class.getSimpleName() + "] Get Connection Error:" + e.getMessage(), e);
        }

        int stat = conn.getResponseCode();

        String statusMessage = "[" + DownloadPlayback.class.getSimpleName() + "] conn status: " +
                String.valueOf(stat);

        InputStream is = null;
        FileOutputStream fos = null;

        try {
            // For error statuses, the error stream is opened only so it can be closed in finally.
            // Nothing is written, and the status is returned unchanged.
            if (stat >= 400) {
                is = conn.getErrorStream();
            }
            else {
                is = conn.getInputStream();
                // The content length is -1 when the server sends no length.
                int length = conn.getContentLength();
                double total = 0.0f;
                file.createNewFile();
                file.setWritable(true);
                fos = new FileOutputStream(file);
                BufferedOutputStream bufOutStream = new BufferedOutputStream(fos, bufferSize);
                byte[] tmpBuf = new byte[bufferSize];
                int size = 0;
                while (true) {
                    size = is.read(tmpBuf, 0, tmpBuf.length);
                    if (size < 0) {
                        break;
                    }
                    total+=size;
                    // For example, with length 2048 the first 1024-byte read gives total 1024 and
                    // progress 50.0. With length -1 the quotient is negative, and with length 0 it
                    // is not finite, so the check below skips reporting in both cases.
                    double progress = (total * 100)/length;
                    if (length > 0) {
                        reportProgress(progress);
                    }
                    bufOutStream.write(tmpBuf, 0, size);
                }
                // Closing the buffered stream flushes its last partial block into fos. The later
                // closes in finally have no further effect on streams that are already closed.
                bufOutStream.close();
                fos.close();
                is.close();
                // filePath is set only after the whole body has been read. reportSuccess puts it
                // into the "filepath" entry.
                filePath = file.getAbsolutePath();
            }
        }
        catch (Exception exception) {
            Log.e("AiCam_Debug", "[" + this.getClass().getSimpleName() + "] " + exception.toString());
            // Any failure while writing is wrapped as an IOException, which the task catches and
            // reports as failure.
            throw new IOException(exception);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            // The connection is disconnected on every path, including the rethrow above.
            conn.disconnect();
        }

        return stat;
    }

    private void reportProgress(double p){
        this.release();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100212;

        Bundle bundle = new Bundle();
        bundle.putString("message", "GET_DownloadProgress");
        bundle.putDouble("dlProgress", p);
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }

    private void reportSuccess(){
        // Drops pending worker posts and quits the looper before the result is posted to the
        // caller.
        this.release();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100210;

        Bundle bundle = new Bundle();
        bundle.putString("message", "SUCC_DownloadPlayback");
        bundle.putString("filepath", filePath);
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }

    private void reportFailure(){
        this.release();

        Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = 100211;

        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_DownloadPlayback");
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }

    /**
     * Removes queued runnables and quits the worker looper. Once the looper has quit, posts from
     * start() are not run.
     */
    public void release(){
        if(workerHandler != null){
            workerHandler.removeCallbacksAndMessages(null);
        }

        if(thread != null){
            thread.quit();
        }
    }

    public void start(){
        workerHandler.post(downloadTask);
    }
}
