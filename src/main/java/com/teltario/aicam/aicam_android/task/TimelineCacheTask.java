/*
 * Loads cached alert or video timeline records from an XML file on a worker thread and stores them
 * in static lists on LandscapeTimelineFragment2. taskName selects which pair of lists is written.
 * parseRecords returns the records from the last eight days, which replace the matching "all"
 * list, and appends older records to the matching "unused" list. startLoadRecords and
 * startLoadSettings post runnables with the same body. Every report to resultHandler carries
 * taskName in its Bundle, so one handler can tell alert results from video results.
 */
package com.teltario.aicam.aicam_android.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.aicam.aicam_android.Entity.FavoriteEntity;
import com.teltario.aicam.aicam_android.LandscapeTimelineFragment2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TimelineCacheTask {
    private Handler resultHandler = null;
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;

    private String taskName;
    private File cacheFile;

    public TimelineCacheTask(Handler resultHandler, String taskName, File cacheFile) {
        this.resultHandler = resultHandler;
        this.taskName = taskName;
        this.cacheFile = cacheFile;

        workerThread = new HandlerThread("ReadTimelinecache");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    private Runnable settingsTask = new Runnable() {
        public void run() {
            try {
                // A missing cache file skips parsing, and the finally block still posts success
                // with the static lists left unchanged.
                if (cacheFile.exists()) {
                    // The input stream is closed once parsing ends.
                    InputStream xmlFile = new BufferedInputStream(new FileInputStream(cacheFile));
                    try {
                        // A taskName other than "alert" or "video" opens and closes the file
                        // without touching any list.
                        switch (taskName) {
                            case "alert":
                                // The returned list replaces allAlertRecords, while the older
                                // records are appended to unusedAlertRecords in place.
                                LandscapeTimelineFragment2.allAlertRecords = parseRecords(xmlFile, LandscapeTimelineFragment2.unusedAlertRecords);
                                break;
                            case "video":
                                LandscapeTimelineFragment2.allVideoRecords = parseRecords(xmlFile, LandscapeTimelineFragment2.unusedVideoRecords);
                                break;
                        }
                    } finally {
                        xmlFile.close();
                    }
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                sendError();
            } finally {
                sendSuccess();
            }
        }
    };

    private Runnable recordsTask = new Runnable() {
        public void run() {
            try {
                if (cacheFile.exists()) {
                    InputStream xmlFile = new BufferedInputStream(new FileInputStream(cacheFile));
                    try {
                        switch (taskName) {
                            case "alert":
                                LandscapeTimelineFragment2.allAlertRecords = parseRecords(xmlFile, LandscapeTimelineFragment2.unusedAlertRecords);
                                break;
                            case "video":
                                LandscapeTimelineFragment2.allVideoRecords = parseRecords(xmlFile, LandscapeTimelineFragment2.unusedVideoRecords);
                                break;
                        }
                    } finally {
                        xmlFile.close();
                    }
                }
            } catch (Exception e) {
                Log.e("AiCam_Debug", "[" + getClass().getSimpleName() + "] " + e.toString());
                sendError();
            } finally {
                sendSuccess();
            }
        }
    };

    private void sendError() {
        stop();

        Message msg = Message.obtain();
        msg.what = 1005;
        msg.arg1 = 10052;

        Bundle bundle = new Bundle();
        bundle.putString("message", "FAIL_ReadTimelinecache");
        bundle.putString("taskname", taskName);
        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

    private void sendSuccess() {
        stop();

        Message msg = Message.obtain();
        msg.what = 1005;
        msg.arg1 = 10051;

        Bundle bundle = new Bundle();
        bundle.putString("message", "ReadTimelinecache_SUCC");
        bundle.putString("taskname", taskName);

        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

    /**
     * Clears queued runnables and quits the worker looper. Both senders call it, so a task cannot
     * be started again afterwards.
     */
    public void stop() {
        if (workerHandler != null)
            workerHandler.removeCallbacksAndMessages(null);

        if (workerThread != null)
            workerThread.quit();
    }

    /* Records older than eight days go into the given list; newer ones are returned */
    public List<FavoriteEntity> parseRecords(InputStream recordsFile, List<FavoriteEntity> regularRecords) {
        FavoriteEntity record = null;
        // text holds the most recent TEXT event. Each child end tag copies it into the current
        // record, so a field gets the text that sits just before its closing tag.
        String text = "";
        // The time zone affects only calendar fields, since getTimeInMillis is epoch milliseconds.
        // 691200000 ms is 8 × 86,400,000, which is eight days. Example: a record stamped eight
        // days and 1 ms ago is below targetTimestamp and goes into regularRecords.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        long targetTimestamp = calendar.getTimeInMillis() - 691200000L;
        List<FavoriteEntity> alertRecords = new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(recordsFile, null);
            int eventType = xpp.getEventType();

            // A record start tag creates a new entity, child end tags fill it in, and the record
            // end tag files it by age. A record that is not closed before the document ends is
            // never filed.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tagName.equalsIgnoreCase("record")) {
                            record = new FavoriteEntity();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagName.equalsIgnoreCase("record")) {
                            if (record.getTimestamp() < targetTimestamp) {
                                regularRecords.add(record);
                            } else {
                                alertRecords.add(record);
                            }
                        } else if (tagName.equalsIgnoreCase("fileId")) {
                            record.setFileId(text);
                        } else if (tagName.equalsIgnoreCase("rawfilename")) {
                            record.setRawFileName(text);
                        } else if (tagName.equalsIgnoreCase("timestamp")) {
                            // A non-numeric timestamp throws NumberFormatException, which the last
                            // catch handles. Parsing stops there, and the records already filed
                            // are kept.
                            record.setTimestamp(Long.parseLong(text));
                        } else if (tagName.equalsIgnoreCase("videoType")) {
                            record.setVideoType(text);
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("AiCam_Debug", "[" + TimelineCacheTask.class.getSimpleName() + "] XmlPullParserException: " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("AiCam_Debug", "[" + TimelineCacheTask.class.getSimpleName() + "] IOException: " + e.toString());
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + TimelineCacheTask.class.getSimpleName() + "] " + e.toString());
        }

        // Returns the recent records found before any error, or an empty list for an empty or
        // unreadable file. regularRecords is only appended to and is never cleared here.
        return alertRecords;
    }

    public void startLoadRecords() {
        workerHandler.post(recordsTask);
    }

    public void startLoadSettings() {
        workerHandler.post(settingsTask);
    }
}
